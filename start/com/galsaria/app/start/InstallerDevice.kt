/*
 * The device's part for NativeAppInstaller: puts a downloaded update into the app's cache
 * (native-updates/), sets the installed app's version code and signing certificates, allows or
 * refuses installing unknown apps for the app, takes the foreground activity away, and shows the
 * screen that the app started last (the installer or the settings screen).
 */
package com.galsaria.app.start

import android.content.pm.SigningInfo
import android.content.pm.Signature
import android.net.Uri
import java.io.File
import java.security.MessageDigest
import java.security.cert.CertificateFactory
import org.robolectric.Shadows.shadowOf

val installerSteps: Map<String, DeviceStep> = mapOf(
  // {"from": "path/x.apk", "name": "x.apk"}: prints the file URI, byte size and SHA-256 the app is given.
  "installerFile" to { step ->
    val file = File(activity.cacheDir, "native-updates/${step.getString("name")}")
    file.parentFile!!.mkdirs()
    File(step.getString("from")).copyTo(file, overwrite = true)
    val sha256 = MessageDigest.getInstance("SHA-256").digest(file.readBytes()).joinToString("") { "%02x".format(it) }
    "installerFile ${Uri.fromFile(file)} size=${file.length()} sha256=$sha256"
  },
  // {"versionCode": 1, "certificates": ["path/a.der"]}: the installed app, signed with APK Signature Scheme v2.
  "installerInstalled" to { step ->
    val paths = step.getJSONArray("certificates").let { list -> List(list.length()) { list.getString(it) } }
    val signers = paths.map { Signature(File(it).readBytes()) }
    val keys = paths.map { path -> File(path).inputStream().use { CertificateFactory.getInstance("X.509").generateCertificate(it).publicKey } }
    shadowOf(activity.packageManager).getInternalMutablePackageInfo(activity.packageName).apply {
      longVersionCode = step.getLong("versionCode")
      signingInfo = SigningInfo(2, signers, keys, null)
      // What GET_SIGNATURES gives, the only signer field before Android 9.
      signatures = signers.toTypedArray()
    }
    "installerInstalled versionCode=${step.getLong("versionCode")} signers=${signers.size}"
  },
  // {"allow": true}: the "install unknown apps" setting for this app.
  "installerUnknownApps" to { step ->
    shadowOf(activity.packageManager).setCanRequestPackageInstalls(step.getBoolean("allow"))
    "installerUnknownApps allow=${step.getBoolean("allow")}"
  },
  "installerNoActivity" to {
    appContext.currentActivity = null
    "installerNoActivity"
  },
  "installerStarted" to {
    idle()
    val intent = shadowOf(activity).nextStartedActivity
    if (intent == null) "installerStarted none" else "installerStarted ${intent.action} ${intent.data} " +
      "type=${intent.type} readGrant=${intent.flags and android.content.Intent.FLAG_GRANT_READ_URI_PERMISSION != 0}"
  },
)
