/*
 * Stand-in for Expo's Promise: settles a JavaScript call once, from any thread.
 */
package expo.modules.kotlin

interface Promise {
  fun resolve(value: Any?)

  fun reject(code: String, message: String?, cause: Throwable?)
}
