/*
 * Checks a downloaded APK update for this same app and, if every check passes, hands it to the
 * system installer. JavaScript calls verifyApk or installVerifiedApk with a file URI and the
 * expected SHA-256, version code and byte size, all as strings. Both calls run verifiedApk, which
 * keeps the file inside the cache's native-updates folder and checks metadata, size, digest,
 * package name, version and signers, throwing a coded exception at the first failure. Installing
 * also needs the unknown-sources permission, which canRequestPackageInstalls reports and
 * openInstallPermissionSettings lets the user grant, plus a foreground activity.
 */
package expo.modules.nativeappinstaller

import android.content.ClipData
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.provider.Settings
import androidx.core.content.FileProvider
import expo.modules.kotlin.Promise
import expo.modules.kotlin.exception.CodedException
import expo.modules.kotlin.exception.Exceptions
import expo.modules.kotlin.functions.Queues
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition
import java.io.File
import java.io.FileInputStream
import java.security.MessageDigest

class NativeAppInstallerModule : Module() {
  override fun definition() = ModuleDefinition {
    Name("NativeAppInstaller")

    AsyncFunction("canRequestPackageInstalls") {
      requireContext().packageManager.canRequestPackageInstalls()
    }

    AsyncFunction("openInstallPermissionSettings") {
      // Starting the settings screen needs a foreground Activity, so with none the call fails with
      // MissingActivity.
      val activity = appContext.currentActivity ?: throw Exceptions.MissingActivity()
      activity.startActivity(
        Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:${requireContext().packageName}")),
      )
    }.runOnQueue(Queues.MAIN)

    // Runs every check without installing, and resolves with the package name, the version code as
    // a decimal string, the digest and the sorted signer digests.
    AsyncFunction("verifyApk") { fileUri: String, sha256: String, versionCode: String, byteSize: String ->
      verifiedApk(fileUri, sha256, versionCode, byteSize).asMap()
    }

    AsyncFunction("installVerifiedApk") { fileUri: String, sha256: String, versionCode: String, byteSize: String, promise: Promise ->
      try {
        // Verification runs again here, so the file is checked as it is at install time.
        val verified = verifiedApk(fileUri, sha256, versionCode, byteSize)
        val context = requireContext()
        // Permission is checked after verification, so a bad file reports its verification code
        // even when permission is also missing.
        if (!context.packageManager.canRequestPackageInstalls()) {
          promise.reject("ERR_INSTALL_PERMISSION", "请先允许晨帆安装应用", null)
          return@AsyncFunction
        }
        val activity = appContext.currentActivity
        if (activity == null) {
          promise.reject("ERR_INSTALL_ACTIVITY", "当前页面无法打开系统安装器", null)
          return@AsyncFunction
        }

        // The authority must match a declared FileProvider whose paths cover native-updates.
        // Otherwise getUriForFile throws, and the outer catch rejects with ERR_APK_VERIFY.
        val installUri = FileProvider.getUriForFile(
          context,
          "${context.packageName}.nativeappinstaller.fileprovider",
          verified.file,
        )
        // The read grant covers both the data URI and the ClipData URI, so the installer can open
        // the content URI.
        val intent = Intent(Intent.ACTION_VIEW).apply {
          setDataAndType(installUri, APK_MIME_TYPE)
          clipData = ClipData.newRawUri("app-update", installUri)
          addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }

        // The promise settles inside this posted callback, not when the surrounding block returns.
        activity.runOnUiThread {
          try {
            activity.startActivity(intent)
            promise.resolve(null)
          } catch (throwable: Throwable) {
            promise.reject("ERR_INSTALLER_UNAVAILABLE", "无法打开系统安装器", throwable)
          }
        }
      } catch (throwable: Throwable) {
        // A CodedException keeps its code and message, while any other failure, such as an I/O
        // error, becomes ERR_APK_VERIFY.
        val codedException = throwable as? CodedException
        promise.reject(
          codedException?.code ?: "ERR_APK_VERIFY",
          codedException?.message ?: "安装包校验失败",
          throwable,
        )
      }
    }
  }

  /**
   * Checks run from cheapest to costliest: metadata, file presence, length, full hash, archive
   * parse, then package, version and signers. Each check throws its own error code.
   */
  private fun verifiedApk(
    fileUri: String,
    expectedSha256: String,
    expectedVersionCode: String,
    expectedByteSize: String,
  ): VerifiedApk {
    val context = requireContext()
    val packageManager = context.packageManager
    val file = fileFromUri(fileUri)
    // For example, a 64-character uppercase digest with surrounding spaces is trimmed and
    // lowercased, then must be exactly 64 characters of 0-9 and a-f.
    val expectedDigest = expectedSha256.trim().lowercase()
    if (!SHA256_PATTERN.matches(expectedDigest)) {
      throw AppInstallerException("ERR_APK_METADATA", "安装包校验信息无效")
    }
    val expectedCode = expectedVersionCode.toLongOrNull()
      ?: throw AppInstallerException("ERR_APK_METADATA", "安装包版本信息无效")
    val expectedSize = expectedByteSize.toLongOrNull()
      ?: throw AppInstallerException("ERR_APK_METADATA", "安装包大小信息无效")
    // "0" parses but fails here. "1.5" or an empty string already fail toLongOrNull.
    if (expectedCode <= 0 || expectedSize <= 0) {
      throw AppInstallerException("ERR_APK_METADATA", "安装包信息无效")
    }
    if (!file.isFile || !file.canRead()) {
      throw AppInstallerException("ERR_APK_MISSING", "安装包下载不完整")
    }
    // Comparing lengths first means a truncated download is rejected without being read in full.
    if (file.length() != expectedSize) {
      throw AppInstallerException("ERR_APK_SIZE", "安装包大小校验失败")
    }

    val actualDigest = sha256(file)
    if (actualDigest != expectedDigest) {
      throw AppInstallerException("ERR_APK_SHA256", "安装包完整性校验失败")
    }

    val packageInfo = packageArchiveInfo(packageManager, file)
      ?: throw AppInstallerException("ERR_APK_INVALID", "安装包格式无效")

    val currentPackage = context.packageName
    val current = installedPackageInfo(packageManager, currentPackage)
    val packageVersion = packageInfo.longVersionCodeCompat()
    val currentVersion = current.longVersionCodeCompat()
    if (packageInfo.packageName != context.packageName) {
      throw AppInstallerException("ERR_APK_PACKAGE", "安装包应用标识不匹配")
    }
    // With 41 installed and 42 expected, an archive at 42 passes, while 41 or 43 fails.
    if (packageVersion != expectedCode || packageVersion <= currentVersion) {
      throw AppInstallerException("ERR_APK_VERSION", "安装包版本不是有效的新版本")
    }

    val packageSigners = packageInfo.currentSignerDigests()
    val packageHistoricalSigners = packageInfo.signerHistoryDigests()
    val currentSigners = current.currentSignerDigests()
    // Multiple signers must match exactly; a single signer may appear anywhere in the new APK's rotation history.
    val samePackageSigner = if (packageInfo.hasMultipleSigners() || current.hasMultipleSigners()) {
      packageSigners.isNotEmpty() && packageSigners == currentSigners
    } else {
      // If the installed app is signed by A and the new APK rotated from A to B, the history {A,
      // B} contains {A}, so the check passes. An empty current signer set always fails.
      currentSigners.isNotEmpty() && packageHistoricalSigners.containsAll(currentSigners)
    }
    if (!samePackageSigner) {
      throw AppInstallerException("ERR_APK_SIGNATURE", "安装包签名与当前应用不一致")
    }

    // The result carries the new APK's current signers, not its history.
    return VerifiedApk(file, packageInfo.packageName, packageVersion, actualDigest, packageSigners)
  }

  /**
   * Sorting gives the signer list a stable order.
   */
  private fun VerifiedApk.asMap(): Map<String, Any> = mapOf(
    "packageName" to packageName,
    "versionCode" to versionCode.toString(),
    "sha256" to sha256,
    "signingCertificateSha256" to signingCertificateSha256.sorted(),
  )

  private fun requireContext(): Context = appContext.reactContext ?: throw Exceptions.ReactContextLost()

  private fun fileFromUri(fileUri: String): File {
    val uri = Uri.parse(fileUri)
    if (uri.scheme != "file" || uri.path.isNullOrBlank()) {
      throw AppInstallerException("ERR_APK_URI", "安装包文件地址无效")
    }

    // canonicalFile resolves ".." and symbolic links first, so ".../native-updates/../x.apk"
    // fails. A file in a subfolder of native-updates also fails, because its parent must equal
    // that folder exactly.
    val file = File(uri.path!!).canonicalFile
    val nativeUpdateDirectory = File(requireContext().cacheDir, "native-updates").canonicalFile
    if (file.parentFile?.canonicalFile != nativeUpdateDirectory) {
      throw AppInstallerException("ERR_APK_URI", "安装包文件位置无效")
    }
    return file
  }

  /**
   * Returns null when the archive can't be parsed. GET_SIGNING_CERTIFICATES fills in signingInfo on
   * API 28 and later; older versions know only GET_SIGNATURES, which fills in signatures.
   */
  private fun packageArchiveInfo(packageManager: PackageManager, file: File): PackageInfo? =
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
      packageManager.getPackageArchiveInfo(
        file.absolutePath,
        PackageManager.PackageInfoFlags.of(PackageManager.GET_SIGNING_CERTIFICATES.toLong()),
      )
    } else {
      @Suppress("DEPRECATION")
      packageManager.getPackageArchiveInfo(
        file.absolutePath,
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) PackageManager.GET_SIGNING_CERTIFICATES else PackageManager.GET_SIGNATURES,
      )
    }

  /**
   * Looks up this app's own package. NameNotFoundException becomes ERR_INSTALLED_PACKAGE.
   */
  private fun installedPackageInfo(packageManager: PackageManager, packageName: String): PackageInfo =
    try {
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
        packageManager.getPackageInfo(
          packageName,
          PackageManager.PackageInfoFlags.of(PackageManager.GET_SIGNING_CERTIFICATES.toLong()),
        )
      } else {
        @Suppress("DEPRECATION")
        packageManager.getPackageInfo(
          packageName,
          if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) PackageManager.GET_SIGNING_CERTIFICATES else PackageManager.GET_SIGNATURES,
        )
      }
    } catch (throwable: PackageManager.NameNotFoundException) {
      throw AppInstallerException("ERR_INSTALLED_PACKAGE", "无法读取当前应用信息", throwable)
    }

  /**
   * From API 28 the long code also carries the major version bits. Before that, only the int
   * versionCode exists.
   */
  private fun PackageInfo.longVersionCodeCompat(): Long =
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
      longVersionCode
    } else {
      @Suppress("DEPRECATION")
      versionCode.toLong()
    }

  /**
   * Each signer certificate becomes the lowercase hex SHA-256 of its encoded bytes. Using a set
   * drops duplicates and makes comparison independent of order.
   */
  private fun PackageInfo.currentSignerDigests(): Set<String> =
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
      signingInfo?.apkContentsSigners.orEmpty().mapTo(mutableSetOf()) { signature ->
        digest(signature.toByteArray())
      }
    } else {
      @Suppress("DEPRECATION")
      signatures.orEmpty().mapTo(mutableSetOf()) { signature -> digest(signature.toByteArray()) }
    }

  /**
   * With one signer, signingCertificateHistory lists the rotation lineage, including the current
   * certificate. With several signers there is no lineage, so the current signers are used.
   */
  private fun PackageInfo.signerHistoryDigests(): Set<String> =
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
      val signingInfo = signingInfo
      val signers = if (signingInfo?.hasMultipleSigners() == true) {
        signingInfo.apkContentsSigners
      } else {
        signingInfo?.signingCertificateHistory.orEmpty()
      }
      signers.mapTo(mutableSetOf()) { signature -> digest(signature.toByteArray()) }
    } else {
      @Suppress("DEPRECATION")
      signatures.orEmpty().mapTo(mutableSetOf()) { signature -> digest(signature.toByteArray()) }
    }

  /**
   * Always false below API 28, so older devices take the containsAll branch, where history and
   * current signers are the same set.
   */
  private fun PackageInfo.hasMultipleSigners(): Boolean =
    Build.VERSION.SDK_INT >= Build.VERSION_CODES.P && signingInfo?.hasMultipleSigners() == true

  /**
   * Reads the file in chunks of DEFAULT_BUFFER_SIZE so the APK is never held whole in memory. use
   * closes the stream even when a read throws.
   */
  private fun sha256(file: File): String {
    val digest = MessageDigest.getInstance("SHA-256")
    FileInputStream(file).use { input ->
      val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
      while (true) {
        val read = input.read(buffer)
        if (read < 0) {
          break
        }
        digest.update(buffer, 0, read)
      }
    }
    return digest.digest().toHex()
  }

  private fun digest(bytes: ByteArray): String = MessageDigest.getInstance("SHA-256").digest(bytes).toHex()

  /**
   * Each byte becomes two lowercase hex digits, so 0x0a gives "0a" and -1 gives "ff". A 32-byte
   * digest therefore gives 64 characters that SHA256_PATTERN accepts.
   */
  private fun ByteArray.toHex(): String = joinToString(separator = "") { byte -> "%02x".format(byte) }

  private companion object {
    const val APK_MIME_TYPE = "application/vnd.android.package-archive"
    /**
     * The pattern is anchored and accepts only lowercase letters, which is why the expected digest
     * is lowercased before matching.
     */
    val SHA256_PATTERN = Regex("^[a-f0-9]{64}$")
  }
}
