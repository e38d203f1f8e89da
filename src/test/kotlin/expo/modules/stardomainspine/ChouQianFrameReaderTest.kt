/*
 * The CQF clip reader: a valid clip's colours land in the right channels (dark then light, stored
 * b, g, r, a), fixed-point positions and UVs scale, and each malformed header or body is refused.
 * The clips are served from a small asset-only APK written by the test.
 */
package expo.modules.stardomainspine

import android.content.Context
import android.content.ContextWrapper
import android.content.res.AssetManager
import org.robolectric.RuntimeEnvironment
import java.io.ByteArrayOutputStream
import java.io.DataOutputStream
import java.io.File
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ChouQianFrameReaderTest {
  /** A clip: header fields, then per frame its commands (one quad each unless told otherwise). */
  private fun clip(
    magic: String = "CQF1",
    version: Int = 1,
    frameCount: Int = 1,
    commandCount: Int = 1,
    vertexCount: Int = 4,
    trailing: Int = 0,
  ): ByteArray = ByteArrayOutputStream().also { bytes ->
    DataOutputStream(bytes).apply {
      writeBytes(magic)
      writeShort(version); writeShort(30); writeShort(10); writeShort(0)
      writeInt(frameCount); writeFloat(500f)
      repeat(maxOf(frameCount, 1)) {
        writeShort(commandCount)
        repeat(commandCount) {
          writeByte(1); writeByte(0)
          write(byteArrayOf(1, 2, 3, 4, 10, 20, 30, 40)) // dark b g r a, light b g r a
          writeShort(vertexCount); writeShort(3)
          repeat(vertexCount) { writeShort(500); writeShort(-250); writeShort(65535); writeShort(0) }
          repeat(3) { writeShort(it) }
        }
      }
      repeat(trailing) { writeByte(0) }
    }
  }.toByteArray()

  private fun assets(clips: Map<String, ByteArray>): Context {
    val apk = File.createTempFile("cqf", ".apk").apply { deleteOnExit() }
    ZipOutputStream(apk.outputStream()).use { zip ->
      clips.forEach { (name, data) -> zip.putNextEntry(ZipEntry("assets/t/$name")); zip.write(data); zip.closeEntry() }
    }
    val manager = AssetManager::class.java.getDeclaredConstructor().newInstance()
    AssetManager::class.java.getMethod("addAssetPath", String::class.java).invoke(manager, apk.path)
    return object : ContextWrapper(RuntimeEnvironment.getApplication()) {
      override fun getAssets() = manager
    }
  }

  @Test
  fun readsColoursPositionsAndUvsAndRefusesMalformedClips() {
    val context = assets(
      mapOf(
        "ok" to clip(), "magic" to clip(magic = "CQF2"), "version" to clip(version = 2), "frames" to clip(frameCount = 0),
        "commands" to clip(commandCount = 129), "mesh" to clip(vertexCount = 0), "trailing" to clip(trailing = 1),
      ),
    )
    val command = ChouQianAssetRepository.loadAnimation(context, "ok", "t", 2f).frameAt(0f).commands.single()
    assertEquals(listOf(30f, 20f, 10f, 40f).map { it / 255f }, listOf(command.lightR, command.lightG, command.lightB, command.lightA))
    assertEquals(listOf(3f, 2f, 1f, 4f).map { it / 255f }, listOf(command.darkR, command.darkG, command.darkB, command.darkA))
    assertEquals(listOf(100f, -50f), command.positions.take(2))
    assertEquals(listOf(1f, 0f), command.uvs.take(2))
    for (name in listOf("magic", "version", "frames", "commands", "mesh", "trailing")) {
      assertThrows(name, IllegalStateException::class.java) { ChouQianAssetRepository.loadAnimation(context, name, "t") }
    }
  }
}
