/*
 * The pixel size of one text raster; pixels is its area, as a Long so that sums never overflow.
 */
package expo.modules.stardomaingamegl

internal data class RuntimeTextRasterSize(val width: Int, val height: Int) {
  val pixels: Long get() = width.toLong() * height
}
