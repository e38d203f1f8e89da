/*
 * Stand-in for Expo's function queues: where an AsyncFunction body runs.
 */
package expo.modules.kotlin.functions

enum class Queues {
  MAIN,
  DEFAULT
}
