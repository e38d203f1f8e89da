/*
 * Loads timeline clips from a JSON asset and packs every sprite those clips reference into one
 * atlas bitmap, then hands the result to a callback on the main thread. load submits loadAssets to
 * a single background thread. loadAssets parses the clips through parseClips, parseNode and the
 * track parsers, gathers the sprite names, and passes them to buildAtlas, which decodes,
 * shelf-packs and draws the sprites and records their normalized regions. The Future of the first
 * load is cached, so every caller shares the same work and the same outcome.
 */
package expo.modules.stardomainspine

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.os.Handler
import android.os.Looper
import java.util.concurrent.Callable
import java.util.concurrent.Executors
import java.util.concurrent.Future
import kotlin.math.max
import org.json.JSONArray
import org.json.JSONObject

internal object ShenZunSettlementAssetRepository {
  /**
   * Asset folder that holds both the timeline JSON and the sprite PNGs.
   */
  private const val ROOT = "stardomain-spine/shenzun-settlement"
  /**
   * Rows wrap at this width, and horizontal region coordinates are divided by it.
   */
  private const val ATLAS_WIDTH = 2048
  /**
   * Checked against the atlas height after it is rounded up to a power of two.
   */
  private const val MAX_ATLAS_HEIGHT = 2048
  /**
   * Gap in pixels left of the first column, above the first row and between neighbouring sprites
   * and rows.
   */
  private const val PADDING = 2
  /**
   * A single thread runs tasks in submission order, which lets the delivery task in load wait on
   * the load task without stalling.
   */
  private val executor = Executors.newSingleThreadExecutor()
  private val mainHandler = Handler(Looper.getMainLooper())
  /**
   * Read and set only inside synchronized(this) and never cleared, so all calls after the first
   * reuse this Future and its result or error.
   */
  private var pendingLoad: Future<LoadedShenZunSettlementAssets>? = null

  /**
   * The callback receives exactly one of assets or error, always posted to the main looper.
   */
  fun load(
    context: Context,
    callback: (LoadedShenZunSettlementAssets?, Throwable?) -> Unit,
  ) {
    // Keeps the background task from holding the caller's context.
    val appContext = context.applicationContext
    // The check and the set share one lock, so two callers arriving together cannot submit two
    // loads.
    val future = synchronized(this) {
      pendingLoad ?: executor
        .submit(Callable { loadAssets(appContext) })
        .also { pendingLoad = it }
    }

    // Runs after the load task on the single-threaded executor, so the result is ready here.
    executor.execute {
      try {
        // An exception thrown inside loadAssets arrives here wrapped in an ExecutionException.
        val assets = future.get()
        mainHandler.post { deliverResult(callback, assets) }
      } catch (error: Throwable) {
        mainHandler.post { deliverError(callback, error) }
      }
    }
  }

  private fun deliverResult(
    callback: (LoadedShenZunSettlementAssets?, Throwable?) -> Unit,
    assets: LoadedShenZunSettlementAssets,
  ) {
    callback(assets, null)
  }

  private fun deliverError(
    callback: (LoadedShenZunSettlementAssets?, Throwable?) -> Unit,
    error: Throwable,
  ) {
    // Unwraps the ExecutionException so the callback sees the original failure; an error without a
    // cause is passed unchanged.
    callback(null, error.cause ?: error)
  }

  private fun loadAssets(context: Context): LoadedShenZunSettlementAssets {
    // Expects a top-level object with a "clips" object keyed by clip name; a missing key throws,
    // and the throw reaches the callback as an error.
    val clips = context.assets.open("$ROOT/cocos-timelines.json").use { input ->
      JSONObject(input.bufferedReader().readText()).getJSONObject("clips")
    }
    val parsedClips = parseClips(clips)
    // The sorted set removes duplicate sprites shared across nodes or clips, so each PNG is
    // decoded only once.
    val spriteNames = parsedClips.values
      .flatMap { clip -> clip.nodes.mapNotNull { it.sprite } }
      .toSortedSet()
    val atlas = buildAtlas(context, spriteNames)
    return LoadedShenZunSettlementAssets(
      clips = parsedClips,
      regions = atlas.second,
      texture = atlas.first,
    )
  }

  private fun buildAtlas(
    context: Context,
    spriteNames: Set<String>,
  ): Pair<AndroidBitmapTexture, Map<String, ShenZunSpriteRegion>> {
    // TY_chunhei is read from the root folder; every other sprite is read from effects/.
    val sources = spriteNames.map { name ->
      val path = if (name == "TY_chunhei") "$ROOT/$name.png" else "$ROOT/effects/$name.png"
      val bitmap = BitmapFactory.Options().apply {
        // ARGB_8888 with inScaled off keeps the decoded pixel size equal to the file's, whatever
        // the screen density, so the regions match the PNG.
        inPreferredConfig = Bitmap.Config.ARGB_8888
        inScaled = false
      }.let { options ->
        context.assets.open(path).use { input ->
          BitmapFactory.decodeStream(input, null, options)
        }
      } ?: error("Unable to decode ShenZun settlement sprite $path")
      // Decoding fails loudly instead of leaving a gap in the atlas.
      SourceBitmap(name = name, bitmap = bitmap)
    }.sortedWith(compareByDescending<SourceBitmap> { it.bitmap.height }.thenBy { it.name })

    // Shelf packing: fill rows left to right, starting a new row when the width runs out.
    var cursorX = PADDING
    var cursorY = PADDING
    var rowHeight = 0
    val placements = ArrayList<Placement>(sources.size)

    sources.forEach { source ->
      val bitmap = source.bitmap
      // Example: with cursorX 1900 and a 200-pixel-wide sprite, 1900 + 200 + 2 = 2102 > 2048, so
      // the sprite starts a new row.
      if (cursorX + bitmap.width + PADDING > ATLAS_WIDTH) {
        cursorX = PADDING
        // The new row starts below the tallest sprite of the finished row.
        cursorY += rowHeight + PADDING
        rowHeight = 0
      }
      placements.add(Placement(name = source.name, bitmap = bitmap, x = cursorX, y = cursorY))
      cursorX += bitmap.width + PADDING
      rowHeight = max(rowHeight, bitmap.height)
    }

    // Sprites are sorted tallest first, so each row's first sprite sets that row's height.
    // Example: last row at y 1000 with height 300 gives 1302.
    val totalHeight = cursorY + rowHeight + PADDING
    // nextPowerOfTwo(1302) is 2048, which passes; a total of 2050 would round to 4096 and fail the
    // check.
    val atlasHeight = nextPowerOfTwo(totalHeight)
    check(atlasHeight <= MAX_ATLAS_HEIGHT) {
      "ShenZun settlement atlas is too tall: $totalHeight"
    }

    val atlas = Bitmap.createBitmap(ATLAS_WIDTH, atlasHeight, Bitmap.Config.ARGB_8888)
    val canvas = Canvas(atlas)
    val regions = HashMap<String, ShenZunSpriteRegion>(placements.size)

    placements.forEach { placement ->
      canvas.drawBitmap(placement.bitmap, placement.x.toFloat(), placement.y.toFloat(), null)
      // Values are, in order, the bottom edge (y + height) / atlasHeight, the left edge, the right
      // edge and the top edge y / atlasHeight. Example: a 100×50 sprite at (2, 2) in a 2048×64
      // atlas gives 52/64 = 0.8125, 2/2048, 102/2048 and 2/64 = 0.03125.
      regions[placement.name] = ShenZunSpriteRegion(
        (placement.y + placement.bitmap.height) / atlasHeight.toFloat(),
        placement.x / ATLAS_WIDTH.toFloat(),
        (placement.x + placement.bitmap.width) / ATLAS_WIDTH.toFloat(),
        placement.y / atlasHeight.toFloat(),
      )
      // The source bitmap is already copied into the atlas, so it is freed here; placements must
      // not be drawn again after this loop.
      placement.bitmap.recycle()
    }

    return AndroidBitmapTexture(atlas) to regions
  }

  /**
   * LinkedHashMap keeps the clips in the order the JSON object iterates its keys.
   */
  private fun parseClips(root: JSONObject): Map<String, ShenZunTimelineClip> {
    val clips = LinkedHashMap<String, ShenZunTimelineClip>()
    val iterator = root.keys()
    while (iterator.hasNext()) {
      val name = iterator.next()
      val clip = root.getJSONObject(name)
      val nodesJson = clip.getJSONArray("nodes")
      val parsedNodes = ArrayList<ParsedNode>(nodesJson.length())
      for (index in 0 until nodesJson.length()) {
        parsedNodes.add(parseNode(nodesJson.getJSONObject(index)))
      }

      // Nodes without a known parent become roots; the others are listed under their parent's index.
      val idToIndex = parsedNodes.mapIndexed { index, node -> node.id to index }.toMap()
      val childLists = Array(parsedNodes.size) { ArrayList<Int>() }
      val roots = ArrayList<Int>()

      parsedNodes.forEachIndexed { index, node ->
        val parentIndex = node.parent?.let(idToIndex::get)
        if (parentIndex == null) {
          roots.add(index)
        } else {
          childLists[parentIndex].add(index)
        }
      }

      // Each child list keeps the file order of the nodes.
      val nodes = parsedNodes.mapIndexed { index, node ->
        ShenZunTimelineNode(
          active = node.active,
          anchorX = node.anchorX,
          anchorXTrack = node.anchorXTrack,
          anchorY = node.anchorY,
          anchorYTrack = node.anchorYTrack,
          angle = node.angle,
          angleTrack = node.angleTrack,
          children = childLists[index].toIntArray(),
          height = node.height,
          opacity = node.opacity,
          opacityTrack = node.opacityTrack,
          positionTrack = node.positionTrack,
          positionX = node.positionX,
          positionY = node.positionY,
          scaleX = node.scaleX,
          scaleXTrack = node.scaleXTrack,
          scaleY = node.scaleY,
          scaleYTrack = node.scaleYTrack,
          sprite = node.sprite,
          width = node.width,
        )
      }

      clips[name] = ShenZunTimelineClip(
        durationSeconds = clip.getDouble("duration").toFloat(),
        nodes = nodes,
        roots = roots.toIntArray(),
      )
    }
    return clips
  }

  /**
   * id, position, scale, size and anchor are required, and each array must hold at least two
   * numbers. Active defaults to true, angle to 0 and opacity to 255.
   */
  private fun parseNode(item: JSONObject): ParsedNode {
    val position = item.getJSONArray("position")
    val scale = item.getJSONArray("scale")
    val size = item.getJSONArray("size")
    val anchor = item.getJSONArray("anchor")
    // When "tracks" is absent this is null, and every track below becomes null.
    val tracks = item.optJSONObject("tracks")

    return ParsedNode(
      id = item.getInt("id"),
      parent = if (item.isNull("parent")) null else item.getInt("parent"),
      active = item.optBoolean("active", true),
      positionX = position.getDouble(0).toFloat(),
      positionY = position.getDouble(1).toFloat(),
      angle = item.optDouble("angle", 0.0).toFloat(),
      scaleX = scale.getDouble(0).toFloat(),
      scaleY = scale.getDouble(1).toFloat(),
      width = size.getDouble(0).toFloat(),
      height = size.getDouble(1).toFloat(),
      anchorX = anchor.getDouble(0).toFloat(),
      anchorY = anchor.getDouble(1).toFloat(),
      opacity = item.optDouble("opacity", 255.0).toFloat(),
      sprite = if (item.isNull("sprite")) null else item.getString("sprite"),
      positionTrack = parseVectorTrack(tracks?.optJSONArray("position")),
      angleTrack = parseScalarTrack(tracks?.optJSONArray("angle")),
      scaleXTrack = parseScalarTrack(tracks?.optJSONArray("scaleX")),
      scaleYTrack = parseScalarTrack(tracks?.optJSONArray("scaleY")),
      opacityTrack = parseScalarTrack(tracks?.optJSONArray("opacity")),
      anchorXTrack = parseScalarTrack(tracks?.optJSONArray("anchorX")),
      anchorYTrack = parseScalarTrack(tracks?.optJSONArray("anchorY")),
    )
  }

  /**
   * An absent or empty keyframe array returns null rather than an empty track, so the node keeps
   * its static value.
   */
  private fun parseScalarTrack(keyframes: JSONArray?): ScalarTrack? {
    if (keyframes == null || keyframes.length() == 0) {
      return null
    }
    val values = ArrayList<ScalarKeyframe>(keyframes.length())
    for (index in 0 until keyframes.length()) {
      val item = keyframes.getJSONObject(index)
      values.add(
        ScalarKeyframe(
          curve = parseCurve(item.opt("curve")),
          time = item.getDouble("frame").toFloat(),
          value = item.getDouble("value").toFloat(),
        ),
      )
    }
    return ScalarTrack(values)
  }

  /**
   * Each keyframe value must be an array whose first two entries are x and y.
   */
  private fun parseVectorTrack(keyframes: JSONArray?): VectorTrack? {
    if (keyframes == null || keyframes.length() == 0) {
      return null
    }
    val values = ArrayList<VectorKeyframe>(keyframes.length())
    for (index in 0 until keyframes.length()) {
      val item = keyframes.getJSONObject(index)
      val value = item.getJSONArray("value")
      values.add(
        VectorKeyframe(
          curve = parseCurve(item.opt("curve")),
          time = item.getDouble("frame").toFloat(),
          x = value.getDouble(0).toFloat(),
          y = value.getDouble(1).toFloat(),
        ),
      )
    }
    return VectorTrack(values)
  }

  /**
   * A string becomes a named easing and an array of exactly four numbers becomes bezier values.
   * Any other shape, or a missing curve, gives null.
   */
  private fun parseCurve(value: Any?): TimelineCurve? {
    return when (value) {
      is String -> TimelineCurve(name = value)
      is JSONArray -> {
        if (value.length() == 4) {
          TimelineCurve(
            bezier = FloatArray(4) { index -> value.getDouble(index).toFloat() },
          )
        } else {
          null
        }
      }
      else -> null
    }
  }

  /**
   * Returns the smallest power of two at or above value, for example 1302 becomes 2048; inputs of
   * 1 or less return 1.
   */
  private fun nextPowerOfTwo(value: Int): Int {
    var size = 1
    while (size < value) {
      size = size shl 1
    }
    return size
  }

  /**
   * Holds the raw id and parent id until parseClips turns them into child index arrays.
   */
  private data class ParsedNode(
    val active: Boolean,
    val anchorX: Float,
    val anchorXTrack: ScalarTrack?,
    val anchorY: Float,
    val anchorYTrack: ScalarTrack?,
    val angle: Float,
    val angleTrack: ScalarTrack?,
    val height: Float,
    val id: Int,
    val opacity: Float,
    val opacityTrack: ScalarTrack?,
    val parent: Int?,
    val positionTrack: VectorTrack?,
    val positionX: Float,
    val positionY: Float,
    val scaleX: Float,
    val scaleXTrack: ScalarTrack?,
    val scaleY: Float,
    val scaleYTrack: ScalarTrack?,
    val sprite: String?,
    val width: Float,
  )

  /**
   * x and y are the sprite's top-left pixel in the atlas.
   */
  private data class Placement(
    val bitmap: Bitmap,
    val name: String,
    val x: Int,
    val y: Int,
  )

  /**
   * Pairs a decoded sprite with its name so they can be sorted together before packing.
   */
  private data class SourceBitmap(
    val bitmap: Bitmap,
    val name: String,
  )
}
