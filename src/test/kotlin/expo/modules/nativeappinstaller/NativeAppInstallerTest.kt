/*
 * NativeAppInstaller as the app joins it (through the registry, with the start's device steps):
 * the unknown-apps setting and its screen, APK verification with its codes in their order, and
 * handing a verified APK to the system installer. The APKs and certificates are test data made
 * by src/test/resources/nativeappinstaller/make-apks.sh.
 */
package expo.modules.nativeappinstaller

import android.content.Intent
import android.net.Uri
import android.os.Build
import android.provider.Settings
import androidx.core.content.FileProvider
import com.galsaria.app.start.Harness
import com.galsaria.app.start.installerSteps
import java.io.File
import java.security.MessageDigest
import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers

/**
 * Every case drives the module through harness.call and reads either the outcome's value or its
 * error code. A null code means the call resolved.
 */
@RunWith(RobolectricTestRunner::class)
class NativeAppInstallerTest {
  /**
   * A new Harness is made in start() before each case, so steps and calls act on that case's own
   * activity.
   */
  private lateinit var harness: Harness

  /** An APK in native-updates/ as the app is told of it: file URI, SHA-256 and byte size. */
  private data class Apk(val uri: String, val sha256: String, val size: String)

  @Before
  fun start() {
    harness = Harness()
    // Each test has its own cache folder while the process keeps FileProvider's roots and
    // Robolectric keeps the unknown-apps setting: start from a fresh process's state.
    ReflectionHelpers.getStaticField<HashMap<*, *>>(FileProvider::class.java, "sCache").clear()
    /**
     * Unknown-app installs start out denied. Cases that need them allow them with the same step.
     */
    step("installerUnknownApps", """{"allow": false}""")
  }

  /**
   * Looks up a named device step and runs it on the harness with the parsed JSON. getValue throws
   * NoSuchElementException for an op name that has no step.
   */
  private fun step(op: String, json: String = "{}") = installerSteps.getValue(op)(harness, JSONObject(json))

  /**
   * Parses the installerFile step's space-separated reply. Token 1 is the URI, token 2 carries
   * size= and token 3 carries sha256=, and the prefixes are dropped. The from argument lets one
   * data file be placed under another name.
   */
  private fun apk(name: String, from: String = name): Apk {
    val line = step("installerFile", """{"from": "$DATA/$from", "name": "$name"}""")!!.split(" ")
    return Apk(line[1], line[3].removePrefix("sha256="), line[2].removePrefix("size="))
  }

  /**
   * Records the installed version code and signer certificates, each named by key. For example,
   * installed(1, "a") points at DATA/a.der.
   */
  private fun installed(versionCode: Int, vararg keys: String) =
    step("installerInstalled", """{"versionCode": $versionCode, "certificates": [${keys.joinToString { "\"$DATA/$it.der\"" }}]}""")

  private fun call(function: String, vararg args: Any?) = harness.call("NativeAppInstaller", function, *args)

  /**
   * Arguments go in the module's order: URI, expected SHA-256, version code as a string, then byte
   * size as a string.
   */
  private fun verify(apk: Apk, versionCode: String, function: String = "verifyApk") =
    call(function, apk.uri, apk.sha256, versionCode, apk.size)

  /**
   * Gives lower-case hex with two digits per byte, the form that verifyApk returns.
   */
  private fun sha256(bytes: ByteArray) = MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }

  /**
   * Gives the digest of a certificate's DER bytes, the form in which signingCertificateSha256
   * lists signers.
   */
  private fun certificateSha256(key: String) = sha256(File("$DATA/$key.der").readBytes())

  @Test
  fun canRequestPackageInstallsFollowsTheDeviceSetting() {
    // start() set the setting to false, so the first call sees installs denied.
    assertEquals(false, call("canRequestPackageInstalls").value)
    step("installerUnknownApps", """{"allow": true}""")
    assertEquals(true, call("canRequestPackageInstalls").value)
  }

  @Test
  fun openInstallPermissionSettingsOpensTheScreenForThisApp() {
    // The call resolves with no code, and the intent it started is then read from the activity's
    // shadow.
    assertNull(call("openInstallPermissionSettings").code)
    val intent = shadowOf(harness.activity).nextStartedActivity
    assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, intent.action)
    assertEquals("package:com.galsaria.app", intent.dataString)
    // After installerNoActivity, the same call rejects with ERR_MISSING_ACTIVITY.
    step("installerNoActivity")
    assertEquals("ERR_MISSING_ACTIVITY", call("openInstallPermissionSettings").code)
  }

  @Test
  fun verifyApkResolvesAnUpdateSignedWithTheInstalledCertificate() {
    // Version 1 signed with certificate a is installed, so a2.apk is a higher version with the
    // same signer.
    installed(1, "a")
    val apk = apk("a2.apk")
    // The expected digest may come in upper case with spaces; the result is lower case.
    val outcome = call("verifyApk", apk.uri, " ${apk.sha256.uppercase()} ", "2", apk.size)
    assertEquals(
      mapOf(
        "packageName" to "com.galsaria.app",
        "versionCode" to "2",
        "sha256" to apk.sha256,
        "signingCertificateSha256" to listOf(certificateSha256("a")),
      ),
      outcome.value,
    )
  }

  @Test
  fun installVerifiedApkStartsTheSystemInstallerOnTheProvidersUri() {
    installed(1, "a")
    // Both install preconditions hold here: an installed signer that matches, and unknown-app
    // installs allowed.
    step("installerUnknownApps", """{"allow": true}""")
    val apk = apk("a2.apk")
    val outcome = verify(apk, "2", "installVerifiedApk")
    assertEquals(null, outcome.code)
    val intent = shadowOf(harness.activity).nextStartedActivity
    assertEquals(Intent.ACTION_VIEW, intent.action)
    // The system installer gets the FileProvider content URI under native_updates, not the file
    // URI passed to the module.
    assertEquals(Uri.parse("content://com.galsaria.app.nativeappinstaller.fileprovider/native_updates/a2.apk"), intent.data)
    assertEquals("application/vnd.android.package-archive", intent.type)
    // The mask keeps only the read-grant bit, so other flags on the intent don't affect the check.
    assertEquals(Intent.FLAG_GRANT_READ_URI_PERMISSION, intent.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION)
    // The same URI is also set in clipData, so the read grant travels with it.
    assertEquals(intent.data, intent.clipData!!.getItemAt(0).uri)
    // The installer reads the APK through the content URI.
    val read = harness.activity.contentResolver.openInputStream(intent.data!!)!!.use { it.readBytes() }
    assertArrayEquals(File("$DATA/a2.apk").readBytes(), read)
  }

  @Test
  fun installVerifiedApkVerifiesFirstThenNeedsPermissionAndAnActivity() {
    installed(1, "a")
    val apk = apk("a2.apk")
    val codes = mutableListOf<String?>()
    // The size "1" does not match the file, so verification fails before the permission is looked
    // at.
    codes += call("installVerifiedApk", apk.uri, apk.sha256, "2", "1").code
    // The APK is now valid but unknown-app installs are still denied.
    codes += verify(apk, "2", "installVerifiedApk").code
    step("installerUnknownApps", """{"allow": true}""")
    step("installerNoActivity")
    codes += verify(apk, "2", "installVerifiedApk").code
    assertEquals(listOf("ERR_APK_SIZE", "ERR_INSTALL_PERMISSION", "ERR_INSTALL_ACTIVITY"), codes)
    // None of the three failed attempts started an activity.
    assertNull(shadowOf(harness.activity).nextStartedActivity)
  }

  @Test
  fun verifyApkChecksInOrderEachWithItsOwnCode() {
    val a2 = apk("a2.apk")
    val b3 = apk("b3.apk")
    val other = apk("other2.apk")
    val cache = harness.activity.cacheDir
    // The bytes are not an archive, but they come with their real digest and their 14-byte size,
    // so only the archive check can fail.
    File(cache, "native-updates/broken.apk").writeText("not an archive")
    File(cache, "native-updates/sub").mkdirs()
    // Valid bytes placed outside the folder and in a subfolder make the URI cases fail on location
    // alone.
    File("$DATA/a2.apk").copyTo(File(cache, "a2.apk"))
    File("$DATA/a2.apk").copyTo(File(cache, "native-updates/sub/a2.apk"))
    // Turns a path relative to the cache folder into a file URI string.
    val uri = { path: String -> Uri.fromFile(File(cache, path)).toString() }
    val broken = Apk(uri("native-updates/broken.apk"), sha256("not an archive".toByteArray()), "14")
    // No installed signers: even the right APK fails, as the installed app is unsigned.
    val unsigned = verify(a2, "2").code
    installed(1, "a")
    // Each case breaks one check while the checks before it pass, so the expected list gives the
    // order. The order is URI, metadata, file presence, size, digest, archive, package, version
    // and then signature. The content case also carries a bad digest yet fails on the URI first,
    // and the size case carries a wrong digest yet fails on size first.
    val cases = listOf(
      "content" to call("verifyApk", "content://com.galsaria.app.nativeappinstaller.fileprovider/native_updates/a2.apk", "bad", "2", a2.size),
      "outside" to call("verifyApk", uri("a2.apk"), a2.sha256, "2", a2.size),
      "dot-dot" to call("verifyApk", uri("native-updates/../a2.apk"), a2.sha256, "2", a2.size),
      "subfolder" to call("verifyApk", uri("native-updates/sub/a2.apk"), a2.sha256, "2", a2.size),
      "digest" to call("verifyApk", uri("native-updates/none.apk"), "abc", "2", a2.size),
      "version 0" to call("verifyApk", a2.uri, a2.sha256, "0", a2.size),
      "size 1.5" to call("verifyApk", a2.uri, a2.sha256, "2", "1.5"),
      "missing" to call("verifyApk", uri("native-updates/none.apk"), a2.sha256, "2", a2.size),
      "size" to call("verifyApk", a2.uri, b3.sha256, "2", "8000"),
      "sha256" to call("verifyApk", a2.uri, b3.sha256, "2", a2.size),
      "invalid" to verify(broken, "2"),
      "package" to verify(other, "2"),
      "version" to verify(a2, "3"),
      "signature" to verify(b3, "3"),
    ).map { (name, outcome) -> "$name ${outcome.code}" }
    assertEquals(
      listOf(
        "content ERR_APK_URI", "outside ERR_APK_URI", "dot-dot ERR_APK_URI", "subfolder ERR_APK_URI",
        "digest ERR_APK_METADATA", "version 0 ERR_APK_METADATA", "size 1.5 ERR_APK_METADATA",
        "missing ERR_APK_MISSING", "size ERR_APK_SIZE", "sha256 ERR_APK_SHA256", "invalid ERR_APK_INVALID",
        "package ERR_APK_PACKAGE", "version ERR_APK_VERSION", "signature ERR_APK_SIGNATURE",
      ),
      cases,
    )
    // The unsigned code was taken before installed(1, "a") recorded any signer.
    assertEquals("ERR_APK_SIGNATURE", unsigned)
  }

  @Test
  fun aRotatedSignerPassesButOnlyAsANewerVersion() {
    installed(1, "a")
    val rotated = apk("rotated3.apk")
    // Signed with B, whose lineage rotates from the installed A.
    assertEquals(listOf(certificateSha256("b")), (verify(rotated, "3").value as Map<*, *>)["signingCertificateSha256"])
    // With version 3 installed, the same rotated APK is no longer newer, so it fails on the
    // version check.
    installed(3, "a")
    assertEquals("ERR_APK_VERSION", verify(rotated, "3").code)
  }

  @Test
  fun verifyApkComparesTheSignaturesFieldBeforeAndroid9() {
    installed(1, "a")
    val a2 = apk("a2.apk")
    val b3 = apk("b3.apk")
    // O_MR1 is API 27, below Android 9. finally restores SDK_INT because the field is static.
    ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", Build.VERSION_CODES.O_MR1)
    try {
      assertEquals(listOf(certificateSha256("a")), (verify(a2, "2").value as? Map<*, *>)?.get("signingCertificateSha256"))
      // b3 is signed by b, and on this path it fails the signature comparison.
      assertEquals("ERR_APK_SIGNATURE", verify(b3, "3").code)
    } finally {
      ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", 35)
    }
  }

  private companion object {
    /**
     * java.io.File resolves this relative path against the JVM's working directory.
     */
    const val DATA = "src/test/resources/nativeappinstaller"
  }
}
