/*
 * Pairs an APK file with its package, version code, SHA-256 and signer digests.
 */
package expo.modules.nativeappinstaller

import java.io.File

internal data class VerifiedApk(
  val file: File,
  val packageName: String,
  val versionCode: Long,
  val sha256: String,
  val signingCertificateSha256: Set<String>,
)
