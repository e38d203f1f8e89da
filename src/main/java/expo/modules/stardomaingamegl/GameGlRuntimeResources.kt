/*
 * Reads a whole encoded image stream into memory. It fails on overflow past the limit, on an empty
 * stream, or on a read that returns zero bytes.
 */
package expo.modules.stardomaingamegl

import java.io.ByteArrayOutputStream
import java.io.InputStream

internal fun runtimeEncodedImageBytes(
  input: InputStream,
  limit: Int = 32 * 1024 * 1024
): ByteArray {
  require(limit in 1..(32 * 1024 * 1024))
  // Both the buffer and the initial capacity are capped at 8 KiB or the limit.
  val output = ByteArrayOutputStream(minOf(limit, 8_192))
  val buffer = ByteArray(minOf(limit, 8_192))
  var total = 0
  while (true) {
    // Allow one byte past the limit so an oversized stream is detected.
    val read = input.read(buffer, 0, minOf(buffer.size, limit - total + 1))
    if (read < 0) break
    require(read > 0) { "Runtime image stream did not advance" }
    total += read
    require(total <= limit) { "Runtime encoded image exceeds 32 MiB" }
    output.write(buffer, 0, read)
  }
  require(total > 0) { "Runtime image is empty" }
  return output.toByteArray()
}
