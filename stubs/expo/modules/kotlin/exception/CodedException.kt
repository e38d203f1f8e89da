/*
 * Stand-in for Expo's coded exceptions: an error with a code that the JavaScript side receives.
 */
package expo.modules.kotlin.exception

open class CodedException(
  val code: String,
  message: String?,
  cause: Throwable?
) : Exception(message, cause)

object Exceptions {
  class MissingActivity : CodedException("ERR_MISSING_ACTIVITY", "The current activity is no longer available", null)

  class ReactContextLost : CodedException("ERR_REACT_CONTEXT_LOST", "The react context has been lost", null)
}
