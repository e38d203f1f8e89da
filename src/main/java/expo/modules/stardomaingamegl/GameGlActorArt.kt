/*
 * Builds the bitmap art that game actors are drawn from. load decodes the configured avatar,
 * shield, soul and optional gem images, and draws them with vector shapes (rings, halo, trails,
 * badge, digit glyphs, mote, star) into one square atlas. Each slot's pixel rectangle is recorded
 * by name, and the font measurements are handed to ActorArtwork with it. identity then takes that
 * artwork and renders a per-actor tile: a circular portrait, a nickname and, for the self actor,
 * an invested-value chip that copies the gem slot out of the atlas. Both entry points recycle the
 * bitmaps they created before rethrowing a failure. visualKey copies the descriptor fields that
 * an identity tile is drawn from into an ActorVisualKey.
 */
package expo.modules.stardomaingamegl

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.BitmapShader
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.LinearGradient
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Path
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.Shader
import android.graphics.Typeface
import android.net.Uri
import java.io.File
import java.io.InputStream
import java.util.Locale
import kotlin.math.ceil

internal object GameGlActorArt {
    /**
     * Side length in pixels of the square static atlas; every slot packed by put must fit inside
     * it.
     */
    const val STATIC_EDGE = 1024
    const val TILE_WIDTH = 288
    const val TILE_HEIGHT = 192

    /**
     * Logical design units of an identity tile: identity draws at these coordinates, so x = 48 is
     * the tile's horizontal center.
     */
    const val LOGICAL_TILE_WIDTH = 96f
    const val LOGICAL_TILE_HEIGHT = 64f

    fun load(
        context: Context,
        config: ActorArtConfig,
        generation: Long,
    ): ActorArtwork {
        // Decoded with a 192 target edge and kept in the returned artwork: it feeds the two
        // default portraits here and is identity's fallback when a custom avatar is absent or
        // fails to decode.
        val defaultAvatar = bitmap(context, config.defaultAvatarUri, 192)
        val atlas = Bitmap.createBitmap(STATIC_EDGE, STATIC_EDGE, Bitmap.Config.ARGB_8888)
        val regions = linkedMapOf<String, ActorArtRegion>()
        try {
            val font = font(context, config.fontUri)
            // Converts design units to drawing units; for example designScale 2 gives sp = 0.5, so
            // all sp-based strokes and gaps halve.
            val sp = 1f / config.designScale
            val digitMetrics = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                typeface = font
                // The 6.2 floor stops small sp values from shrinking digits: with sp = 0.5, 5.5 ×
                // 0.5 = 2.75 loses to 6.2, which is then multiplied by fontScale.
                textSize = Math.max(5.5f * sp, 6.2f) * config.fontScale
            }
            // The ten digits plus "s" each get their own atlas slot and an entry in glyphAdvances.
            val digitText = "0123456789s"
            val glyphAdvances = digitText.associateWith { digitMetrics.measureText(it.toString()) }
            // Badge height is the rounded-up font line height plus 2.4 sp and 1.4 sp of vertical
            // padding.
            val badgeHeight = ceil(digitMetrics.fontMetrics.bottom - digitMetrics.fontMetrics.top) +
                2.4f * sp + 1.4f * sp
            // At least 28 units wide; otherwise wide enough for four of the widest glyphs plus
            // fixed gaps, with 5 used only if no widths were measured.
            val badgeWidth = Math.max(
                28f,
                2f * sp + 3.4f + 7.2f * sp + 1.4f * sp + (glyphAdvances.values.maxOrNull() ?: 5f) * 4f,
            )
            val atlasCanvas = Canvas(atlas)
            var x = 0
            var y = 0
            var rowHeight = 0
            // Packs each drawing into the next free slot of the static atlas, row by row.
            fun put(name: String, width: Int, height: Int, draw: (Canvas) -> Unit) {
                // Wraps to a new row when the slot would pass the right edge; y moves down by the
                // tallest slot of the finished row.
                if (x + width > STATIC_EDGE) {
                    x = 0
                    y += rowHeight
                    rowHeight = 0
                }
                // Throwing here aborts the whole load, and the outer catch recycles the atlas.
                require(y + height <= STATIC_EDGE) { "Actor static atlas exceeded budget" }
                atlasCanvas.save()
                atlasCanvas.translate(x.toFloat(), y.toFloat())
                // The clip keeps glows and shadow layers from bleeding into neighbouring slots.
                atlasCanvas.clipRect(0, 0, width, height)
                draw(atlasCanvas)
                atlasCanvas.restore()
                // Regions keep insertion order; putting the same name again would overwrite the
                // earlier rectangle.
                regions[name] = ActorArtRegion(x, y, width, height)
                x += width
                rowHeight = maxOf(rowHeight, height)
            }
            // The source is decoded near twice the slot edge, drawn scaled into an edge × edge
            // square, and recycled even if put throws.
            fun putImage(name: String, uri: String, edge: Int) {
                val image = bitmap(context, uri, edge)
                try {
                    put(name, edge, edge) { canvas ->
                        canvas.drawBitmap(image, null, RectF(0f, 0f, edge.toFloat(), edge.toFloat()), imagePaint())
                    }
                } finally {
                    image.recycle()
                }
            }
            putImage("shield", config.shieldUri, 256)
            putImage("soul", config.soulUri, 256)
            // The gem slot is optional; identity checks for the "gem" region before drawing its
            // icon.
            config.gemUri?.let { putImage("gem", it, 48) }

            // Two 128-pixel default portraits drawn in a 34-unit space (a radius 17 circle
            // centered at 17,17); the self variant differs only in ring width and color.
            listOf(false, true).forEach { self ->
                put(if (self) "default-self" else "default", 128, 128) { canvas ->
                    canvas.scale(128f / 34f, 128f / 34f)
                    portrait(canvas, defaultAvatar, 17f, 17f, self, sp)
                }
            }
            // The 50-unit space is scaled to 160 pixels; the radius is inset by half the 2.2 sp
            // stroke so the stroke's outer edge sits at 17.
            put("caught-ring", 160, 160) { canvas ->
                canvas.scale(160f / 50f, 160f / 50f)
                val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                    color = Color.rgb(255, 61, 50)
                    style = Paint.Style.STROKE
                    strokeWidth = 2.2f * sp
                    setShadowLayer(8f * sp, 0f, 0f, Color.rgb(255, 37, 31))
                }
                canvas.drawCircle(25f, 25f, 17f - 1.1f * sp, paint)
            }
            put("warning", 64, 64) { canvas ->
                canvas.scale(64f / 15f, 64f / 15f)
                val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                    color = Color.rgb(142, 52, 48)
                }
                canvas.drawCircle(7.5f, 7.5f, 7f, paint)
                paint.color = Color.rgb(229, 202, 165)
                paint.style = Paint.Style.STROKE
                paint.strokeWidth = 1f
                canvas.drawCircle(7.5f, 7.5f, 7f, paint)
                paint.style = Paint.Style.FILL
                paint.typeface = font
                paint.textSize = 12f
                paint.textAlign = Paint.Align.CENTER
                paint.color = Color.rgb(240, 228, 205)
                // Ascent is negative, so shifting the baseline by half of ascent plus descent
                // centers the glyph vertically at 7.5.
                canvas.drawText("!", 7.5f, 7.5f - (paint.ascent() + paint.descent()) / 2f, paint)
            }
            put("halo", 256, 256) { canvas ->
                val haloExtent = 28f * sp + 40.8f
                val scale = 256f / haloExtent
                canvas.scale(scale, scale)
                val center = haloExtent / 2f
                val fill = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                    color = Color.argb(20, 255, 196, 58)
                    setShadowLayer(7f * sp, 0f, 0f, Color.argb(209, 255, 194, 67))
                }
                canvas.drawCircle(center, center, 20.4f, fill)
                fill.clearShadowLayer()
                fill.style = Paint.Style.STROKE
                fill.strokeWidth = 2f * sp
                fill.color = Color.argb(138, 255, 218, 119)
                // Inset by sp, half the 2 sp stroke, so the ring's outer edge meets the filled
                // disc.
                canvas.drawCircle(center, center, 20.4f - sp, fill)
            }
            // Three 64×128 trail slots in a 24×48 space; index 1 uses a mirrored path, while 0 and
            // 2 share the same shape.
            repeat(3) { index ->
                put("trail-$index", 64, 128) { canvas ->
                    canvas.scale(64f / 24f, 128f / 48f)
                    val path = Path()
                    if (index == 1) {
                        path.moveTo(14f, 0f)
                        path.cubicTo(23f, 13f, 18f, 18f, 12f, 24f)
                        path.cubicTo(6f, 30f, 8f, 37f, 14f, 48f)
                        path.cubicTo(2f, 36f, 2f, 27f, 9f, 19f)
                        path.cubicTo(15f, 12f, 18f, 9f, 14f, 0f)
                    } else {
                        path.moveTo(10f, 0f)
                        path.cubicTo(2f, 11f, 5f, 18f, 12f, 24f)
                        path.cubicTo(19f, 30f, 17f, 38f, 10f, 48f)
                        path.cubicTo(23f, 35f, 23f, 27f, 16f, 19f)
                        path.cubicTo(9f, 12f, 7f, 8f, 10f, 0f)
                    }
                    path.close()
                    val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                        // A vertical gradient, transparent at the top and bottom, so the trail
                        // fades out at both ends.
                        shader = LinearGradient(
                            0f, 0f, 0f, 48f,
                            intArrayOf(
                                0x00EEE8D6, 0xD9EEE8D6.toInt(),
                                0xA6CFD7C5.toInt(), 0x00B9C7B4,
                            ),
                            floatArrayOf(0f, .28f, .58f, 1f),
                            Shader.TileMode.CLAMP,
                        )
                    }
                    canvas.drawPath(path, paint)
                }
            }

            put("badge", 256, 128) { canvas ->
                canvas.scale(256f / (badgeWidth + 8f * sp), 128f / (8f * sp + badgeHeight))
                val badgePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                    color = Color.argb(209, 58, 37, 10)
                    setShadowLayer(4f * sp, 0f, 0f, Color.argb(184, 255, 195, 79))
                }
                // A corner radius of half the height gives the badge pill-shaped ends.
                val radius = badgeHeight / 2f
                canvas.drawRoundRect(
                    4f * sp, 4f * sp, 4f * sp + badgeWidth, 4f * sp + badgeHeight,
                    radius, radius,
                    badgePaint,
                )
                badgePaint.clearShadowLayer()
                badgePaint.style = Paint.Style.STROKE
                badgePaint.strokeWidth = .7f * sp
                badgePaint.color = Color.argb(224, 255, 230, 157)
                // Inset by 0.35 sp, half the 0.7 sp stroke, so the outline stays inside the filled
                // shape.
                canvas.drawRoundRect(
                    4.35f * sp, 4.35f * sp, 3.65f * sp + badgeWidth, 3.65f * sp + badgeHeight,
                    radius, radius,
                    badgePaint,
                )
            }

            // Each glyph is stretched to fill a 64×96 slot with 2 sp margins, whatever its advance
            // width, so the real widths are kept in glyphAdvances.
            digitText.forEach { current ->
                put("digit-$current", 64, 96) { canvas ->
                    canvas.scale(
                        64f / (glyphAdvances.getValue(current) + 4f * sp),
                        96f / (digitMetrics.fontMetrics.bottom - digitMetrics.fontMetrics.top + 4f * sp),
                    )
                    val digit = Paint(digitMetrics).apply {
                        color = Color.rgb(255, 242, 187)
                        setShadowLayer(2f * sp, 0f, 0f, Color.rgb(109, 60, 8))
                    }
                    // fontMetrics.top is negative, so this baseline puts the glyph's top edge at
                    // the 2 sp margin.
                    canvas.drawText(current.toString(), 2f * sp, 2f * sp - digit.fontMetrics.top, digit)
                }
            }

            put("mote", 64, 64) { canvas ->
                canvas.scale(64f / 14.3f, 64f / 14.3f)
                val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                    color = Color.rgb(255, 240, 166)
                    setShadowLayer(3f, 0f, 0f, Color.rgb(255, 196, 63))
                }
                // A 1.15-radius dot whose 3-unit glow fills most of the 14.3-unit slot.
                canvas.drawCircle(7.15f, 7.15f, 1.15f, paint)
            }
            put("star", 64, 64) { canvas ->
                canvas.scale(64f / 8f, 64f / 8f)
                val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.rgb(255, 249, 217) }
                // Two crossing rounded bars form a plus-shaped star.
                canvas.drawRoundRect(3.45f, 0f, 4.55f, 8f, .55f, .55f, paint)
                canvas.drawRoundRect(0f, 3.45f, 8f, 4.55f, .55f, .55f, paint)
            }
            put("badge-gem", 64, 64) { canvas ->
                canvas.scale(64f / (8f * sp + 3.4f), 64f / (8f * sp + 3.4f))
                val dot = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                    color = Color.rgb(255, 240, 170)
                    setShadowLayer(2f * sp, 0f, 0f, Color.argb(230, 255, 207, 85))
                }
                // The dot's center, 4 sp + 1.7, is half of the 8 sp + 3.4 extent, so it sits
                // mid-slot.
                canvas.drawCircle(4f * sp + 1.7f, 4f * sp + 1.7f, 1.7f, dot)
            }
            // Used only for measuring; the text sizes match identity's name and invested-value
            // paints.
            val nicknamePaint = Paint().apply {
                typeface = font
                textSize = Math.max(7f * sp, 7.5f) * config.fontScale
            }
            val investmentPaint = Paint().apply {
                typeface = font
                textSize = Math.max(7f * sp, 7f) * config.fontScale
            }
            // Logical tile height: the 34-unit portrait, both text line heights and the sp-based
            // gaps.
            val height = 3f * sp + 34f +
                ceil(nicknamePaint.fontMetrics.bottom - nicknamePaint.fontMetrics.top) +
                ceil(investmentPaint.fontMetrics.bottom - investmentPaint.fontMetrics.top) +
                2f * sp
            // Tile width in pixels, for example rasterScale 3 gives ceil(3 × 96) = 288.
            val tileWidth = ceil(config.rasterScale * LOGICAL_TILE_WIDTH).toInt()
            // The logical height never goes below 64 and is converted with the same pixels per
            // unit as the width; a height of 60 becomes 64 × 288 / 96 = 192.
            val tileHeight = ceil(maxOf(LOGICAL_TILE_HEIGHT, height) * (tileWidth / LOGICAL_TILE_WIDTH)).toInt()
            require(tileWidth <= STATIC_EDGE && tileHeight <= STATIC_EDGE) {
                "Actor identity exceeded the readable texture budget"
            }
            // Used atlas height, rounded up to a multiple of 64 rows.
            val atlasHeight = (regions.values.maxOf { it.top + it.height } + 63) / 64 * 64
            return ActorArtwork(
                generation,
                config,
                font,
                defaultAvatar,
                atlas,
                regions,
                tileWidth,
                tileHeight,
                atlasHeight,
                badgeWidth,
                badgeHeight,
                glyphAdvances,
            )
        } catch (failure: Throwable) {
            defaultAvatar.recycle()
            atlas.recycle()
            throw failure
        }
    }

    /**
     * Returns a new tile that the caller owns; the tile is recycled only when rendering throws.
     */
    fun identity(context: Context, art: ActorArtwork, key: ActorVisualKey): Bitmap {
        val tile = Bitmap.createBitmap(art.tileWidth, art.tileHeight, Bitmap.Config.ARGB_8888)
        val rasterScale = art.rasterScale
        val sp = 1f / art.config.designScale
        var avatar: Bitmap? = null
        try {
            // A custom avatar is decoded only when it differs from the default URI; any decode
            // Exception falls back to the shared default avatar, which is never recycled here.
            avatar = key.avatarUri
                ?.takeIf { it != art.config.defaultAvatarUri }
                ?.let {
                    try {
                        bitmap(context, it, 160)
                    } catch (ignored: Exception) {
                        null
                    }
                }
            val canvas = Canvas(tile)
            canvas.scale(rasterScale, rasterScale)
            // The portrait circle is centered horizontally at 48 with its top at y = 0.
            portrait(canvas, avatar ?: art.defaultAvatar, 48f, 17f, key.self, sp)
            val labelPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                typeface = art.font
                textSize = Math.max(7f * sp, 7.5f) * art.config.fontScale
                color = Color.rgb(243, 231, 207)
                textAlign = Paint.Align.CENTER
                setShadowLayer(2f * sp, 0f, sp, Color.rgb(2, 2, 2))
            }
            // cursorY is the running vertical cursor, starting 2 sp below the 34-unit portrait.
            var cursorY = 34f + 2f * sp
            val nameHeight = ceil(labelPaint.fontMetrics.bottom - labelPaint.fontMetrics.top).toFloat()
            // Hidden non-self actors draw no name, but the cursor still advances, so the layout
            // below stays the same.
            if (key.self || !key.hidden) {
                // The self name may use 92 units and others 80, minus 6 sp of side padding.
                val name = ellipsize(key.nickname, labelPaint, (if (key.self) 92f else 80f) - 6f * sp)
                canvas.drawText(name, 48f, cursorY - labelPaint.fontMetrics.top, labelPaint)
            }
            cursorY += nameHeight + sp
            if (key.self) {
                val text = key.investedText
                if (!text.isNullOrEmpty()) {
                    labelPaint.clearShadowLayer()
                    labelPaint.textSize = Math.max(7f * sp, 7f) * art.config.fontScale
                    labelPaint.color = Color.rgb(243, 229, 166)
                    val iconSize = Math.max(7f * sp, 7f)
                    val value = ellipsize(text, labelPaint, 92f - 8f * sp - iconSize)
                    val valueWidth = labelPaint.measureText(value)
                    val gem = art.regions.containsKey("gem")
                    val padding = 3f * sp
                    // The chip is centered on 48: the value width plus an optional icon and gap,
                    // plus padding on both sides; with valueWidth 30, iconSize 7, sp 1 and a gem,
                    // left = 48 − 39 / 2 − 3 = 25.5 and right = 70.5.
                    val left = 48f - (valueWidth + if (gem) iconSize + 2f * sp else 0f) / 2f - padding
                    val valueHeight = ceil(labelPaint.fontMetrics.bottom - labelPaint.fontMetrics.top).toFloat()
                    // Chip height is the taller of icon and text line, plus 2 sp divided by
                    // pixelRatio.
                    val chipHeight = maxOf(iconSize, valueHeight) + 2f * sp / art.config.pixelRatio
                    val chip = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.argb(230, 26, 20, 11) }
                    val bottom = cursorY + chipHeight
                    val right = LOGICAL_TILE_WIDTH - left
                    canvas.drawRoundRect(left, cursorY, right, bottom, padding, padding, chip)
                    chip.style = Paint.Style.STROKE
                    chip.strokeWidth = sp / art.config.pixelRatio
                    chip.color = Color.argb(163, 224, 190, 111)
                    canvas.drawRoundRect(left, cursorY, right, bottom, padding, padding, chip)
                    if (gem) {
                        // The gem slot is copied from the atlas into an icon square centered
                        // vertically in the chip.
                        val region = art.regions.getValue("gem")
                        val iconLeft = left + padding
                        canvas.drawBitmap(
                            art.atlas,
                            Rect(region.left, region.top, region.left + region.width, region.top + region.height),
                            RectF(
                                iconLeft,
                                (chipHeight - iconSize) / 2f + cursorY,
                                iconLeft + iconSize,
                                (chipHeight + iconSize) / 2f + cursorY,
                            ),
                            imagePaint(),
                        )
                    }
                    // The text shifts right by half the icon plus its gap, so icon and text
                    // together stay centered.
                    canvas.drawText(
                        value,
                        48f + if (gem) (iconSize + 2f * sp) / 2f else 0f,
                        cursorY + sp / art.config.pixelRatio - labelPaint.fontMetrics.top,
                        labelPaint,
                    )
                }
            }
            return tile
        } catch (failure: Throwable) {
            tile.recycle()
            throw failure
        } finally {
            avatar?.recycle()
        }
    }

    /**
     * Draws a dark backing disc, fills it with the source image through a BitmapShader, then
     * strokes a ring whose width and color depend on self.
     */
    private fun portrait(canvas: Canvas, source: Bitmap, cx: Float, cy: Float, self: Boolean, sp: Float) {
        val radius = 17f
        val paint = Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG).apply {
            color = Color.rgb(23, 26, 25)
        }
        canvas.drawCircle(cx, cy, radius, paint)
        // The image is scaled to cover the 34-unit diameter; a 160×80 source gets max(34/160,
        // 34/80) = 0.425, becomes 68×34, and the circle crops the sides.
        val scale = maxOf(radius * 2f / source.width, radius * 2f / source.height)
        val matrix = Matrix().apply {
            setScale(scale, scale)
            postTranslate(cx - source.width * scale / 2f, cy - source.height * scale / 2f)
        }
        val shader = BitmapShader(source, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP).apply {
            setLocalMatrix(matrix)
        }
        paint.shader = shader
        canvas.drawCircle(cx, cy, radius, paint)
        paint.shader = null
        paint.style = Paint.Style.STROKE
        paint.strokeWidth = if (self) 1.8f * sp else 1.2f * sp
        val red = if (self) 244 else 181
        val green = if (self) 216 else 154
        val blue = if (self) 131 else 106
        paint.color = Color.rgb(red, green, blue)
        // The ring is inset by half its stroke so it stays inside radius 17.
        canvas.drawCircle(cx, cy, radius - paint.strokeWidth / 2f, paint)
    }

    /**
     * Input is capped at 96 characters. If it still doesn't fit, characters are dropped from the
     * end until value plus "…" fits, removing a trailing surrogate pair as a unit. The result may
     * be a lone "…".
     */
    private fun ellipsize(input: String, paint: Paint, width: Float): String {
        var value = input.take(96)
        if (paint.measureText(value) <= width) return value
        while (value.isNotEmpty() && paint.measureText("$value…") > width) {
            value = value.dropLast(if (value.length >= 2 && value.last().isLowSurrogate()) 2 else 1)
        }
        return "$value…"
    }

    private fun imagePaint(): Paint =
        Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG)

    /**
     * A blank value falls back to the system serif; the asset scheme loads from app assets after
     * stripping the leading slash; file and schemeless values load from disk; anything else
     * throws.
     */
    private fun font(context: Context, raw: String?): Typeface {
        if (raw.isNullOrBlank()) return Typeface.create("serif", Typeface.NORMAL)
        val uri = Uri.parse(raw)
        return when (uri.scheme?.lowercase(Locale.ROOT)) {
            "asset" -> Typeface.createFromAsset(context.assets, uri.path.orEmpty().removePrefix("/"))
            "file", "", null -> Typeface.createFromFile(File(uri.path ?: raw))
            else -> error("Actor font must be a downloaded local file")
        }
    }

    /**
     * Opens the raw image source by scheme: app assets, a ContentResolver stream, which must be
     * non-null, or a file path; other schemes throw.
     */
    private fun stream(context: Context, raw: String): InputStream {
        val uri = Uri.parse(raw)
        return when (uri.scheme?.lowercase(Locale.ROOT)) {
            "asset" -> context.assets.open(uri.path.orEmpty().removePrefix("/"))
            "content" -> requireNotNull(context.contentResolver.openInputStream(uri))
            "file" -> File(requireNotNull(uri.path)).inputStream()
            "", null -> File(raw).inputStream()
            else -> error("Actor images must be downloaded local files")
        }
    }

    /**
     * The first pass reads only the bounds, so the stream is opened again for the real decode.
     * Sizes outside 1..16384 on either side are rejected.
     */
    private fun bitmap(context: Context, raw: String, edge: Int): Bitmap {
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        stream(context, raw).use { BitmapFactory.decodeStream(it, null, bounds) }
        require(bounds.outWidth in 1..16_384 && bounds.outHeight in 1..16_384) { "Invalid actor image size" }
        var sample = 1
        // Doubles the sample until the longest side is at most twice the edge; 4000 pixels with
        // edge 256 goes 1, 2, 4, 8, giving 500.
        while (maxOf(bounds.outWidth, bounds.outHeight) / sample > edge * 2) sample *= 2
        val options = BitmapFactory.Options().apply {
            // Disables density scaling, so the sample size alone sets the decoded size.
            inScaled = false
            inPreferredConfig = Bitmap.Config.ARGB_8888
            inSampleSize = sample
        }
        return stream(context, raw).use { BitmapFactory.decodeStream(it, null, options) }
            ?: error("Actor image decode failed")
    }
}

internal fun ActorDescriptor.visualKey(): ActorVisualKey =
  ActorVisualKey(avatarUri = avatarUri, nickname = nickname, self = self, hidden = hidden, investedText = investedText)
