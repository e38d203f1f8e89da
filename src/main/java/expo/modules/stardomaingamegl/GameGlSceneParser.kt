/*
 * Turns JSON text into an immutable scene description and into per-update dynamic state for a GL
 * game view. parseScene checks versions and design size, then reads a capped texture list and a
 * capped node list, and finally sorts the nodes by zIndex. Each node is built by parseNode and its
 * helpers parseAnimation, parseMotion and parsePulse. parseState builds a fresh set of per-node
 * overrides and takes any omitted clock fields from the previous state. The private JSONObject
 * extensions share the required and optional field rules, so missing or non-finite numbers throw
 * instead of quietly becoming zero.
 */
package expo.modules.stardomaingamegl

import org.json.JSONArray
import org.json.JSONObject

object GameGlSceneParser {
  fun parseScene(raw: String): GameGlSceneSpec {
    val root = JSONObject(raw)
    // A missing version reads as -1, so absent and mismatched versions are both rejected.
    if (root.optInt("engineApiVersion", -1) != GameGlProtocol.ENGINE_API_VERSION) {
      throw IllegalArgumentException("Unsupported game GL engine API version")
    }
    if (root.optInt("sceneSchemaVersion", -1) != GameGlProtocol.SCENE_SCHEMA_VERSION) {
      throw IllegalArgumentException("Unsupported game GL scene schema version")
    }

    val designWidth = root.requiredPositiveFloat("designWidth")
    val designHeight = root.requiredPositiveFloat("designHeight")

    // An absent textures array counts as empty. Textures must be parsed before nodes because
    // sprite nodes check their textureId against textureIds.
    val textureArray = root.optJSONArray("textures") ?: JSONArray()
    if (textureArray.length() > GameGlProtocol.MAX_TEXTURES) {
      throw IllegalArgumentException("Too many game GL textures")
    }
    val textures = ArrayList<GameGlTextureSpec>(textureArray.length())
    val textureIds = HashSet<String>()
    for (index in 0 until textureArray.length()) {
      val item = textureArray.optJSONObject(index) ?: error("Invalid texture at index $index")
      val id = item.requiredId("texture id")
      // HashSet.add returns false for an id already seen, which is how duplicates are caught.
      if (!textureIds.add(id)) {
        throw IllegalArgumentException("Duplicate game GL texture id: $id")
      }
      // premultipliedAlpha defaults to true when the field is absent.
      textures.add(
        GameGlTextureSpec(
          id = id,
          premultipliedAlpha = item.optBoolean("premultipliedAlpha", true),
          uri = item.requiredString("uri")
        )
      )
    }

    val nodeArray = root.optJSONArray("nodes") ?: JSONArray()
    if (nodeArray.length() > GameGlProtocol.MAX_NODES) {
      throw IllegalArgumentException("Too many game GL nodes")
    }
    val nodes = ArrayList<GameGlNode>(nodeArray.length())
    val nodeIds = HashSet<String>()
    for (index in 0 until nodeArray.length()) {
      val item = nodeArray.optJSONObject(index) ?: error("Invalid node at index $index")
      // parseNode receives the completed texture id set, so a sprite that names an undeclared
      // texture aborts the whole scene.
      val node = parseNode(item, textureIds)
      if (!nodeIds.add(node.id)) {
        throw IllegalArgumentException("Duplicate game GL node id: ${node.id}")
      }
      nodes.add(node)
    }

    // clearColor defaults to opaque black.
    val clearColor = parseColor(root.optString("clearColor", "#000000"))
    val fit = GameGlFit.fromWire(root.optString("fit"))
    // The scene's own id comes from the root object's "id" key.
    val sceneId = root.requiredId("scene id")

    // sortedBy is stable, so nodes with equal zIndex keep their JSON order; for example, nodes a,
    // b, c with zIndex 2, 0, 2 come out as b, a, c.
    return GameGlSceneSpec(
      id = sceneId,
      designWidth = designWidth,
      designHeight = designHeight,
      clearColor = clearColor,
      fit = fit,
      textures = textures,
      nodes = nodes.sortedBy { it.zIndex }
    )
  }

  /**
   * Null or blank input returns previous unchanged. Otherwise the result holds only the overrides
   * in this payload: overrides from previous are not merged in, and a repeated node id keeps its
   * last entry.
   */
  fun parseState(raw: String?, previous: GameGlDynamicState): GameGlDynamicState {
    if (raw.isNullOrBlank()) return previous
    val root = JSONObject(raw)
    val nodeArray = root.optJSONArray("nodes") ?: JSONArray()
    if (nodeArray.length() > GameGlProtocol.MAX_NODES) {
      throw IllegalArgumentException("Too many game GL state nodes")
    }
    val overrides = HashMap<String, GameGlNodeOverride>(nodeArray.length())
    for (index in 0 until nodeArray.length()) {
      val item = nodeArray.optJSONObject(index) ?: error("Invalid state node at index $index")
      val id = item.requiredId("state node id")
      overrides[id] = GameGlNodeOverride(
        alpha = item.optionalFloat("alpha")?.coerceIn(0f, 1f),
        frameRow = item.optionalInt("frameRow"),
        rotation = item.optionalFloat("rotation"),
        visible = item.optionalBoolean("visible"),
        x = item.optionalFloat("x"),
        y = item.optionalFloat("y")
      )
    }
    // elapsedMs and running fall back to previous when absent, but clockNs is always stamped with
    // System.nanoTime() at parse time.
    return GameGlDynamicState(
      elapsedMs = root.optionalFloat("elapsedMs")?.coerceAtLeast(0f) ?: previous.elapsedMs,
      running = root.optionalBoolean("running") ?: previous.running,
      clockNs = System.nanoTime(),
      nodeOverrides = overrides
    )
  }

  /**
   * Type matching ignores case, and an unknown or missing type throws IllegalStateException via
   * error().
   */
  private fun parseNode(item: JSONObject, textureIds: Set<String>): GameGlNode {
    val id = item.requiredId("node id")
    val zIndex = item.optInt("zIndex", 0)
    return when (item.optString("type").lowercase()) {
      "sprite" -> {
        val textureId = item.requiredString("textureId")
        if (!textureIds.contains(textureId)) {
          throw IllegalArgumentException("Unknown texture id $textureId for node $id")
        }
        // Anchors default to 0.5 and are clamped to 0..1. The source origin is clamped to be
        // non-negative, and sourceWidth and sourceHeight stay null when absent or are otherwise at
        // least 1.
        GameGlSpriteNode(
          id = id,
          zIndex = zIndex,
          alpha = item.floatOrDefault("alpha", 1f).coerceIn(0f, 1f),
          anchorX = item.floatOrDefault("anchorX", .5f).coerceIn(0f, 1f),
          anchorY = item.floatOrDefault("anchorY", .5f).coerceIn(0f, 1f),
          animation = parseAnimation(item.optJSONObject("animation")),
          blendMode = GameGlBlendMode.fromWire(item.optString("blendMode")),
          frameRow = item.optInt("frameRow", 0).coerceAtLeast(0),
          height = item.requiredPositiveFloat("height"),
          motion = parseMotion(item.optJSONObject("motion")),
          pulse = parsePulse(item.optJSONObject("pulse")),
          rotationDegrees = item.floatOrDefault("rotation", 0f),
          sourceHeight = item.optionalFloat("sourceHeight")?.coerceAtLeast(1f),
          sourceWidth = item.optionalFloat("sourceWidth")?.coerceAtLeast(1f),
          sourceX = item.floatOrDefault("sourceX", 0f).coerceAtLeast(0f),
          sourceY = item.floatOrDefault("sourceY", 0f).coerceAtLeast(0f),
          textureId = textureId,
          tint = parseColor(item.optString("tint", "#ffffff")),
          visible = item.optBoolean("visible", true),
          width = item.requiredPositiveFloat("width"),
          x = item.floatOrDefault("x", 0f),
          y = item.floatOrDefault("y", 0f)
        )
      }
      "polygon" -> {
        val points = item.optJSONArray("points") ?: error("Polygon $id has no points")
        // A polygon needs between 3 and 256 points inclusive.
        if (points.length() < 3 || points.length() > GameGlProtocol.MAX_POLYGON_POINTS) {
          throw IllegalArgumentException("Polygon $id has an invalid point count")
        }
        val coords = ArrayList<GameGlPoint>(points.length())
        for (pointIndex in 0 until points.length()) {
          val point = points.optJSONObject(pointIndex) ?: error("Invalid point $pointIndex in polygon $id")
          coords.add(GameGlPoint(point.requiredFloat("x"), point.requiredFloat("y")))
        }
        GameGlPolygonNode(
          id = id,
          zIndex = zIndex,
          visible = item.optBoolean("visible", true),
          color = parseColor(item.optString("color", "#ffffff")),
          points = coords
        )
      }
      else -> error("Unsupported game GL node type for $id")
    }
  }

  private fun parseAnimation(item: JSONObject?): GameGlSpriteAnimation? {
    if (item == null) return null
    // The grid is at least 1x1, and startFrame and frameCount are clamped against columns. For
    // example, columns 4 with startFrame 7 and frameCount 10 gives startFrame 3 and frameCount 4;
    // fps is clamped to 0.1..60.
    val columns = item.optInt("columns", 1).coerceAtLeast(1)
    val rows = item.optInt("rows", 1).coerceAtLeast(1)
    return GameGlSpriteAnimation(
      columns = columns,
      rows = rows,
      fps = item.floatOrDefault("fps", 12f).coerceIn(.1f, 60f),
      startFrame = item.optInt("startFrame", 0).coerceIn(0, columns - 1),
      frameCount = item.optInt("frameCount", columns).coerceIn(1, columns)
    )
  }

  private fun parseMotion(item: JSONObject?): GameGlPathMotion? {
    if (item == null) return null
    // A missing points array, or one with fewer than two points, disables motion instead of
    // failing, while more than 256 points throws.
    val points = item.optJSONArray("points") ?: return null
    if (points.length() < 2) return null
    if (points.length() > 256) {
      throw IllegalArgumentException("Path has too many points")
    }
    val coords = ArrayList<GameGlPoint>(points.length())
    for (index in 0 until points.length()) {
      val point = points.optJSONObject(index) ?: error("Invalid path point $index")
      coords.add(GameGlPoint(point.requiredFloat("x"), point.requiredFloat("y")))
    }
    return GameGlPathMotion(
      points = coords,
      speed = item.requiredPositiveFloat("speed"),
      loop = item.optBoolean("loop", false),
      pingPong = item.optBoolean("pingPong", false),
      startOffsetMs = item.floatOrDefault("startOffsetMs", 0f)
    )
  }

  private fun parsePulse(item: JSONObject?): GameGlPulse? {
    if (item == null) return null
    // Duration is at least 16 ms, and each alpha bound is clamped to 0..1 on its own.
    return GameGlPulse(
      durationMs = item.floatOrDefault("durationMs", 1000f).coerceAtLeast(16f),
      maximumAlpha = item.floatOrDefault("maxAlpha", 1f).coerceIn(0f, 1f),
      minimumAlpha = item.floatOrDefault("minAlpha", .5f).coerceIn(0f, 1f)
    )
  }

  /**
   * Accepts an optional leading # and exactly 6 or 8 hex digits. For example, "#FF8000" gives red
   * 1, green 128/255 ≈ 0.502, blue 0 and alpha 1; an 8-digit value carries alpha in its last byte.
   */
  private fun parseColor(value: String): GameGlColor {
    val hex = value.trim().removePrefix("#")
    val parsed = hex.toLongOrNull(16) ?: error("Invalid game GL color")
    return when (hex.length) {
      6 -> GameGlColor(
        red = ((parsed shr 16) and 0xFF) / 255f,
        green = ((parsed shr 8) and 0xFF) / 255f,
        blue = (parsed and 0xFF) / 255f,
        alpha = 1f
      )
      8 -> GameGlColor(
        red = ((parsed shr 24) and 0xFF) / 255f,
        green = ((parsed shr 16) and 0xFF) / 255f,
        blue = ((parsed shr 8) and 0xFF) / 255f,
        alpha = (parsed and 0xFF) / 255f
      )
      else -> error("Game GL colors must be #RRGGBB or #RRGGBBAA")
    }
  }

  /**
   * Absent keys and whitespace-only strings both count as missing, and the returned value is
   * trimmed.
   */
  private fun JSONObject.requiredString(name: String): String {
    val value = optString(name).trim()
    if (value.isEmpty()) throw IllegalStateException("Missing $name")
    return value
  }

  // Ids are limited to 96 characters from a restricted set.
  private fun JSONObject.requiredId(label: String): String {
    // Always reads the "id" key; label only appears in the error message.
    val value = requiredString("id")
    if (value.length > 96 || !Regex("[A-Za-z0-9._:-]+").matches(value)) {
      throw IllegalArgumentException("Invalid $label")
    }
    return value
  }

  private fun JSONObject.requiredFloat(name: String): Float {
    // An explicit JSON null counts as missing, and the NaN fallback makes values that cannot be
    // read as numbers fail the finiteness check.
    if (!has(name) || isNull(name)) throw IllegalArgumentException("Missing $name")
    val value = optDouble(name, Double.NaN)
    if (!value.isFinite()) throw IllegalArgumentException("Invalid $name")
    return value.toFloat()
  }

  private fun JSONObject.requiredPositiveFloat(name: String): Float {
    val value = requiredFloat(name)
    if (value <= 0f) throw IllegalArgumentException("$name must be positive")
    return value
  }

  /**
   * An absent key yields default, but a present non-finite value throws instead of falling back.
   */
  private fun JSONObject.floatOrDefault(name: String, default: Float): Float {
    val value = optDouble(name, default.toDouble())
    if (!value.isFinite()) throw IllegalArgumentException("Invalid $name")
    return value.toFloat()
  }

  /**
   * Present values go through requiredFloat, so an invalid value throws instead of becoming null.
   */
  private fun JSONObject.optionalFloat(name: String): Float? =
    if (has(name) && !isNull(name)) requiredFloat(name) else null

  private fun JSONObject.optionalInt(name: String): Int? =
    if (has(name) && !isNull(name)) optInt(name) else null

  private fun JSONObject.optionalBoolean(name: String): Boolean? =
    if (has(name) && !isNull(name)) optBoolean(name) else null
}
