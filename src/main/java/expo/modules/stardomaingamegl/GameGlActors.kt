/*
 * The actor layer of the game view, and the JSONObject readers that its config and packets are
 * parsed with. The readers use require, so an out-of-range value throws IllegalArgumentException
 * and parsing fails; optional readers return null for absent or JSON-null keys.
 *
 * GameGlActors joins the actor pieces: configure parses ActorArtConfig and has GameGlActorArt
 * load the art off the main thread; accept parses packets (ActorPacketParser) into
 * GameGlActorRuntime, stale ones ignored; identity tiles are drawn off the main thread for each
 * visual key; on the GL thread render uploads the static art and the tiles into ActorAtlasLayout
 * pages and draws the entries in drawActorLayers order, with capture and shield tracks. One lock
 * guards everything the main, worker and GL threads share.
 */
package expo.modules.stardomaingamegl

import android.content.Context
import android.graphics.Bitmap
import android.opengl.GLES20
import android.opengl.GLUtils
import java.util.concurrent.Executors
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.sin
import org.json.JSONArray
import org.json.JSONObject

/**
 * NaN and infinities both fail the comparison and are rejected.
 */
internal fun JSONObject.number(key: String) =
    getDouble(key).also { require(abs(it) <= Double.MAX_VALUE) }

internal fun JSONObject.optionalNumber(key: String) =
    takeIf { has(key) && !isNull(key) }?.number(key)

internal fun JSONObject.long(key: String) =
    getLong(key).also { require(it >= 0) }

internal fun JSONObject.string(key: String) =
    getString(key).also { require(it.isNotBlank() && it.length <= 512) }

internal fun JSONObject.optionalString(key: String) =
    takeIf { has(key) && !isNull(key) }?.getString(key)

internal fun JSONObject.optionalBoolean(key: String) =
    takeIf { has(key) && !isNull(key) }?.getBoolean(key)

internal fun JSONObject.array(key: String) =
    takeIf { has(key) && !isNull(key) }?.getJSONArray(key)

internal fun JSONArray.objects(maximum: Int): List<JSONObject> {
    // Oversized arrays are rejected before any element is read.
    require(length() <= maximum)
    return (0 until length()).map { index -> getJSONObject(index) }
}

internal fun JSONObject.localUri(
    key: String,
    required: Boolean = true,
): String? {
    val value = optionalString(key)?.takeIf { it.isNotBlank() }
    require(!required || value != null)
    value ?: return null
    // A value containing "://" must use the file, asset or content scheme; plain paths pass.
    require(value.length <= 4_096 && (!value.contains("://") ||
                    value.startsWith("file://") ||
                    value.startsWith("asset://") ||
                    value.startsWith("content://")))
    return value
}

internal class GameGlActors(
  private val context: Context,
  private val requestFrame: () -> Unit,
  private val onReady: () -> Unit,
  private val onError: (String) -> Unit,
) {
  private val lock = Any()
  private val worker = Executors.newSingleThreadExecutor { task -> Thread(task, "StarDomainGameGL-actors").apply { isDaemon = true } }
  private val runtime = GameGlActorRuntime()
  private val shieldSurface = ActorShieldSurface()

  /** Bumped by every configure and by dispose, so late art and tiles of an older config are dropped. */
  private var generation = 0L
  private var art: ActorArtwork? = null
  private var disposed = false

  /** Tiles drawn by the worker and not yet uploaded, and every key drawn or asked for. */
  private val readyTiles = LinkedHashMap<ActorVisualKey, Bitmap>()
  private val knownKeys = HashSet<ActorVisualKey>()

  // GL thread state (also under the lock): atlas pages, the art they hold, tile slots by key.
  private val pages = ArrayList<Int>()
  private var uploadedArt: ActorArtwork? = null
  private val slots = HashMap<ActorVisualKey, Int>()
  private var readySent = false

  val actorCount: Int get() = synchronized(lock) { runtime.entries.size }

  fun configure(json: String?) {
    val config = try {
      json?.takeIf { it.isNotBlank() }?.let { parseConfig(JSONObject(it)) }
    } catch (error: Exception) {
      onError("Invalid actor config: ${error.message ?: error}")
      null
    }
    val current = synchronized(lock) {
      generation += 1
      art?.release()
      art = null
      runtime.clear()
      clearTiles()
      readySent = false
      generation
    }
    config ?: return
    worker.execute {
      val loaded = try {
        GameGlActorArt.load(context, config, current)
      } catch (error: Throwable) {
        if (synchronized(lock) { current == generation }) onError(error.message ?: "Unable to load actor art")
        return@execute
      }
      synchronized(lock) {
        if (current != generation) {
          loaded.release()
          return@execute
        }
        art = loaded
        requestTiles()
      }
      requestFrame()
    }
  }

  fun accept(packet: String) {
    val parsed = try {
      ActorPacketParser.parse(JSONObject(packet))
    } catch (error: Exception) {
      onError("Invalid actor packet: ${error.message ?: error}")
      return
    }
    synchronized(lock) {
      if (disposed || !runtime.accept(parsed, System.nanoTime())) return
      requestTiles()
    }
    requestFrame()
  }

  fun dispose() {
    synchronized(lock) {
      disposed = true
      generation += 1
      art?.release()
      art = null
      clearTiles()
      runtime.clear()
    }
    worker.shutdownNow()
  }

  /** GL thread: forgets the pages and programs of a context that is going away. */
  fun releaseGL() {
    synchronized(lock) {
      if (pages.isNotEmpty()) GLES20.glDeleteTextures(pages.size, pages.toIntArray(), 0)
      pages.clear()
      slots.clear()
      uploadedArt = null
      // Tiles are drawn again for the next context, and readiness is told again after its frame.
      knownKeys.clear()
      readySent = false
      shieldSurface.releaseGL()
      requestTiles()
    }
  }

  /** GL thread: draws the entries into the batch, inside the scene's frame. */
  fun render(batch: GameGlSpriteBatch, nowNanos: Long, paused: Boolean) {
    synchronized(lock) {
      val art = art ?: return
      upload(art)
      if (!runtime.hasActors) return
      val scale = art.config.designScale
      val clientNow = runtime.now(nowNanos)
      val positions = HashMap<ActorDrawEntry, ActorPoint>()
      fun at(entry: ActorDrawEntry) = positions.getOrPut(entry) { entry.capture?.point ?: runtime.point(entry.actor, clientNow) }
      drawActorLayers(
        runtime.entries,
        isSelf = { it.actor.self },
        identity = { entry ->
          val point = at(entry)
          val time = entry.capture?.elapsed(clientNow, paused)
          val lift = (time?.let(ActorCaptureTracks::lift) ?: 0f) * scale
          if (entry.actor.self && entry.actor.shield && entry.capture == null) drawShield(batch, art, entry.actor, point, clientNow)
          slots[entry.actor.visualKey()]?.let { slot ->
            val place = art.layout.slot(slot)
            val width = ActorTile.WIDTH * scale
            val height = art.tileHeight / art.rasterScale * scale
            batch.draw(
              textureHandle = pages[place.page], premultiplied = true,
              x = point.x - ActorTile.CENTER_X * scale, y = point.y - ActorTile.CENTER_Y * scale + lift,
              width = width, height = height,
              u0 = place.x / PAGE_EDGE, v0 = place.y / PAGE_EDGE,
              u1 = (place.x + art.tileWidth) / PAGE_EDGE, v1 = (place.y + art.tileHeight) / PAGE_EDGE,
              alpha = time?.let(ActorCaptureTracks::avatar) ?: 1f,
            )
          }
        },
        capture = { entry ->
          val capture = entry.capture ?: return@drawActorLayers
          val point = at(entry)
          val time = capture.elapsed(clientNow, paused)
          drawRegion(batch, art, "caught-ring", point.x, point.y, 50f * scale, 1f - time / 1_900f)
          drawRegion(batch, art, "warning", point.x + 14f * scale, point.y - 14f * scale, 15f * scale, ActorCaptureTracks.warning(time))
          for (layer in 0 until 3) {
            val opacity = ActorCaptureTracks.value(time, ActorCaptureTracks.trailOpacityTimes[layer], ActorCaptureTracks.trailOpacityValues[layer])
            val lift = ActorCaptureTracks.value(time, ActorCaptureTracks.trailLiftTimes[layer], ActorCaptureTracks.trailLiftValues[layer])
            drawRegion(batch, art, "trail-$layer", point.x + (layer - 1) * 10f * scale, point.y + lift * scale, 24f * scale, opacity, 48f * scale)
          }
          val soulY = point.y + ActorCaptureTracks.lift(time) * scale
          drawRegion(batch, art, "soul", point.x, soulY, 34f * scale, ActorCaptureTracks.soul(time))
          drawRegion(batch, art, "mote", point.x, soulY - 20f * scale, 14.3f * scale, ActorCaptureTracks.soul(time))
        },
      )
      if (!readySent) {
        readySent = true
        onReady()
      }
    }
  }

  /** The self actor's shield: glass, halo pulse, orbiting star and the seconds badge. */
  private fun drawShield(batch: GameGlSpriteBatch, art: ActorArtwork, actor: ActorDescriptor, point: ActorPoint, now: Double) {
    val scale = art.config.designScale
    val elapsed = runtime.shieldElapsed(actor.userId, now)
    val animated = runtime.active && !runtime.reduceMotion
    val pulse = runtime.shieldPulse(now)
    drawRegion(batch, art, "halo", point.x, point.y, (28f / scale + 40.8f) * scale, 0.6f + 0.4f * pulse)
    drawRegion(batch, art, "shield", point.x, point.y, 40f * scale, 1f)
    val glint = ActorShieldTracks.glint(elapsed, runtime.active, runtime.reduceMotion)
    shieldSurface.draw(batch, point.x, point.y, 40f * scale, glint, ActorShieldTracks.glintOpacity(glint), 1f)
    val angle = Math.toRadians(ActorShieldTracks.orbit(elapsed, animated).toDouble())
    drawRegion(batch, art, "star", point.x + 20f * scale * cos(angle).toFloat(), point.y + 20f * scale * sin(angle).toFloat(), 8f * scale, ActorShieldTracks.starOpacity(glint).coerceAtLeast(0.5f))
    val seconds = actor.shieldSeconds ?: return
    // The badge sits under the portrait with the seconds left, glyph by glyph.
    val badgeY = point.y + 22f * scale
    drawRegion(batch, art, "badge", point.x, badgeY, art.badgeWidth * scale, 1f, art.badgeHeight * scale)
    val text = "${seconds}s"
    var x = point.x - text.sumOf { (art.glyphAdvances[it] ?: 0f).toDouble() }.toFloat() * scale / 2f
    text.forEach { glyph ->
      val advance = (art.glyphAdvances[glyph] ?: 0f) * scale
      drawRegion(batch, art, "digit-$glyph", x + advance / 2f, badgeY, advance, 1f, art.badgeHeight * scale * 0.8f)
      x += advance
    }
  }

  /** Draws a named region of the static art centred on (x, y), [height] defaulting to [width]. */
  private fun drawRegion(batch: GameGlSpriteBatch, art: ActorArtwork, name: String, x: Float, y: Float, width: Float, alpha: Float, height: Float = width) {
    val region = art.regions[name] ?: return
    val page = pages.firstOrNull() ?: return
    batch.draw(
      textureHandle = page, premultiplied = true, x = x, y = y, width = width, height = height,
      u0 = region.left / PAGE_EDGE, v0 = region.top / PAGE_EDGE,
      u1 = (region.left + region.width) / PAGE_EDGE, v1 = (region.top + region.height) / PAGE_EDGE,
      alpha = alpha, anchorX = 0.5f, anchorY = 0.5f,
    )
  }

  /** Puts the static art on page 0 (once per art) and each drawn tile into a free slot. */
  private fun upload(art: ActorArtwork) {
    if (uploadedArt !== art) {
      if (pages.isNotEmpty()) GLES20.glDeleteTextures(pages.size, pages.toIntArray(), 0)
      pages.clear()
      slots.clear()
      bindPage(0)
      GLUtils.texSubImage2D(GLES20.GL_TEXTURE_2D, 0, 0, 0, art.atlas)
      uploadedArt = art
    }
    // Slots of actors no longer drawn are given back.
    val live = runtime.entries.mapTo(HashSet()) { it.actor.visualKey() }
    slots.keys.filter { it !in live }.forEach { slots.remove(it); knownKeys.remove(it) }
    val iterator = readyTiles.entries.iterator()
    while (iterator.hasNext()) {
      val (key, tile) = iterator.next()
      iterator.remove()
      if (key in live && key !in slots) {
        val index = generateSequence(0) { it + 1 }.first { it !in slots.values }
        val place = art.layout.slot(index)
        bindPage(place.page)
        GLUtils.texSubImage2D(GLES20.GL_TEXTURE_2D, 0, place.x, place.y, tile)
        slots[key] = index
      } else {
        knownKeys.remove(key)
      }
      tile.recycle()
    }
    GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0)
  }

  /** Binds atlas page [index], creating the empty pages up to it. */
  private fun bindPage(index: Int) {
    while (pages.size <= index) {
      val handle = IntArray(1)
      GLES20.glGenTextures(1, handle, 0)
      check(handle[0] != 0) { "Unable to create actor atlas page" }
      GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, handle[0])
      GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR)
      GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR)
      GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE)
      GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE)
      GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGBA, PAGE, PAGE, 0, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, null)
      pages += handle[0]
    }
    GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, pages[index])
  }

  /** Under the lock: asks the worker for tiles of the entries' visual keys not drawn yet. */
  private fun requestTiles() {
    val art = art ?: return
    val current = generation
    val wanted = runtime.entries.map { it.actor.visualKey() }.filter { knownKeys.add(it) }
    if (wanted.isEmpty()) return
    art.retain()
    worker.execute {
      try {
        wanted.forEach { key ->
          val tile = GameGlActorArt.identity(context, art, key)
          synchronized(lock) {
            if (current == generation) readyTiles.put(key, tile)?.recycle() else tile.recycle()
          }
        }
      } catch (error: Throwable) {
        if (synchronized(lock) { current == generation }) onError(error.message ?: "Unable to draw actor identity")
      } finally {
        art.release()
      }
      requestFrame()
    }
  }

  private fun clearTiles() {
    readyTiles.values.forEach { it.recycle() }
    readyTiles.clear()
    knownKeys.clear()
  }

  private fun parseConfig(root: JSONObject) = ActorArtConfig(
    defaultAvatarUri = requireNotNull(root.localUri("defaultAvatarUri")),
    shieldUri = requireNotNull(root.localUri("shieldUri")),
    soulUri = requireNotNull(root.localUri("soulUri")),
    gemUri = root.localUri("gemUri", required = false),
    fontUri = root.localUri("fontUri", required = false),
    rasterScale = root.optionalNumber("rasterScale")?.toFloat() ?: 3f,
    designScale = root.optionalNumber("designScale")?.toFloat() ?: 1f,
    fontScale = root.optionalNumber("fontScale")?.toFloat() ?: 1f,
    pixelRatio = root.optionalNumber("pixelRatio")?.toFloat() ?: 1f,
  )

  /** Where an identity tile's portrait centre sits, in logical tile units. */
  private object ActorTile {
    const val WIDTH = GameGlActorArt.LOGICAL_TILE_WIDTH
    const val CENTER_X = 48f
    const val CENTER_Y = 17f
  }

  private companion object {
    const val PAGE = 2048
    const val PAGE_EDGE = 2048f
  }
}
