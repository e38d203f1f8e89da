/*
 * Coded installer error with a string code, message and optional cause.
 */
package expo.modules.nativeappinstaller

import expo.modules.kotlin.exception.CodedException

internal class AppInstallerException(
  code: String,
  message: String,
  cause: Throwable? = null,
) : CodedException(code, message, cause)
