/*
 * Turns JSON text into a validated RuntimeScene and then folds later JSON packets into successive
 * RuntimeState values. scene() parses the asset lists and nodes once; packet() starts from the
 * previous state, or from the scene on reset, then applies texture removals and additions, node
 * removals, upserts and patches in that order before validating the whole result again. Every node
 * passes through node(), which checks its fields against the allow-lists below and the
 * type-specific limits. Any failed check throws through require, error or checkNotNull. Because
 * packet() edits only map copies, a rejected packet leaves the previous state as it was.
 */
package expo.modules.stardomaingamegl

import kotlin.math.abs
import kotlin.math.floor
import kotlin.math.max
import org.json.JSONArray
import org.json.JSONObject

/**
 * Each set lists the JSON keys a node of that type may carry on top of common; node() rejects any
 * other key.
 */
internal object RuntimeParser {
  private val common = setOf("id", "type", "parentId", "x", "y", "zIndex", "alpha",
    "scaleX", "scaleY", "rotation", "visible", "timeline", "parentBone", "boneInheritScale")
  private val sprite = setOf("textureId", "width", "height", "anchorX", "anchorY", "tint",
    "blendMode", "circleMask", "sourceX", "sourceY", "sourceWidth", "sourceHeight",
    "frameRow", "animation")
  private val polygon = setOf("points", "color", "colors")
  private val text = setOf("text", "fontId", "fontFamily", "fontSize", "width", "height",
    "color", "align", "anchorX", "anchorY", "fontWeight", "strokeColor", "strokeWidth")
  private val visibility = setOf("radius", "halfAngleDegrees", "rayCount", "segments",
    "gradient")

  /**
   * Caps are checked before the nodes are resolved against each other, so validate() sees the
   * complete node map with every parent and texture id it names.
   */
  fun scene(raw: String): RuntimeScene {
    // Counts UTF-16 characters, not bytes, unlike the packet limit.
    require(raw.length <= 4 * 1024 * 1024) { "Runtime scene exceeds 4 MiB" }
    val json = JSONObject(raw)
    require(json.integer("version") == 2L) { "Unsupported runtime version" }
    val textures = assets(json.array("textures"), RuntimeLimits.TEXTURES)
    val fonts = assets(json.array("fonts"), RuntimeLimits.FONTS)
    // nodes and rawNodes share keys; the raw JSON is kept so packet patches can be merged onto it
    // and parsed again.
    val nodes = linkedMapOf<String, RuntimeNode>()
    val rawNodes = linkedMapOf<String, JSONObject>()
    val nodeArray = json.array("nodes")
    require(nodeArray.length() <= RuntimeLimits.NODES) { "Too many runtime nodes" }
    for (index in 0 until nodeArray.length()) {
      val rawNode = nodeArray.getJSONObject(index); val node = node(rawNode)
      // put returns the earlier entry for a repeated id, so a second node with the same id fails
      // here.
      require(nodes.put(node.id, node) == null) { "Duplicate runtime node ${node.id}" }
      rawNodes[node.id] = rawNode
    }
    validate(nodes, textures.keys, fonts.keys)
    val fit = json.string("fit", "contain")
    require(fit in setOf("contain", "cover", "stretch")) { "Invalid fit" }
    // Defaults to 1.0 when absent; an explicit value must lie between 1 and 4 inclusive.
    val textRasterScale = if (json.has("textRasterScale")) json.number("textRasterScale") else 1.0
    require(textRasterScale in 1.0..4.0) { "Invalid text raster scale" }
    return RuntimeScene(json.id(), json.positive("designWidth"), json.positive("designHeight"), fit,
      color(json.string("clearColor", "#000000")), textures, fonts, nodes, rawNodes, textRasterScale)
  }

  /**
   * Returns null for a stale packet, meaning the caller keeps its current state; otherwise it
   * returns a new state and never mutates previous.
   */
  fun packet(raw: String, previous: RuntimeState, now: Long, paused: Boolean): RuntimeState? {
    // String.toByteArray encodes as UTF-8, so this limit counts encoded bytes, not characters.
    require(raw.toByteArray().size <= RuntimeLimits.PACKET_BYTES) { "Runtime packet exceeds 512 KiB" }
    val json = JSONObject(raw)
    require(json.integer("version") == 2L) { "Unsupported runtime packet version" }
    require(json.string("sceneId") == previous.scene.id) { "Runtime packet scene mismatch" }
    val epoch = json.string("epoch"); val sequence = json.integer("sequence")
    require(epoch.length in 1..160 && sequence >= 0) { "Invalid runtime epoch/sequence" }
    // Within an epoch the sequence orders packets; duplicate or older ones are ignored.
    if (epoch == previous.epoch && sequence <= previous.sequence) return null
    val reset = json.boolean("reset", false)
    // A packet may only open a new epoch if it also resets, so state never carries over from an
    // unrelated epoch.
    require(epoch == previous.epoch || reset) { "New runtime epoch requires reset" }
    val timeMs = json.number("timeMs"); require(timeMs >= 0) { "Negative runtime time" }
    // A reset restarts from the scene nodes, each with a fresh lifetime.
    val nodes = if (reset) previous.scene.nodes.mapValues { (_, node) ->
      node.copy(lifetime = runtimeNodeLifetimes.incrementAndGet())
    }.toMutableMap() else previous.nodes.toMutableMap()
    // A reset also restores the scene's raw JSON and textures, dropping everything earlier packets
    // added.
    val rawNodes = (if (reset) previous.scene.rawNodes else previous.rawNodes).toMutableMap()
    val textures = (if (reset) previous.scene.textures else previous.textures).toMutableMap()
    val removeTextures = json.array("removeTextures")
    require(removeTextures.length() <= RuntimeLimits.TEXTURES) { "Too many removed textures" }
    // Removals run before this packet's textures are added, so an id that is both removed and
    // listed ends up present with the new entry.
    for (index in 0 until removeTextures.length()) textures.remove(removeTextures.getString(index))
    textures.putAll(assets(json.array("textures"), RuntimeLimits.TEXTURES))
    // The 128 cap is checked on the merged map, after removals and additions.
    require(textures.size <= RuntimeLimits.TEXTURES) { "Too many runtime textures" }
    val remove = json.array("remove"); require(remove.length() <= RuntimeLimits.NODES) { "Too many removed nodes" }
    val removed = HashSet<String>(); for (index in 0 until remove.length()) removed += remove.getString(index)
    var changed = true
    // Repeats until a pass adds nothing, so removing a node also removes all its descendants.
    // Example: remove ["a"] with b under a and c under b adds b, then c, and a last pass finds no
    // change.
    while (changed) { changed = false; for (node in nodes.values) if (node.parentId in removed && removed.add(node.id)) changed = true }
    // Removal runs before upserts, so an id removed and upserted in one packet comes back as a new
    // node without the old lifetime.
    for (id in removed) { nodes.remove(id); rawNodes.remove(id) }
    val upserts = json.array("upsert"); require(upserts.length() <= RuntimeLimits.NODES) { "Too many upserts" }
    val upsertIds = HashSet<String>()
    for (index in 0 until upserts.length()) {
      val rawNode = upserts.getJSONObject(index)
      val parsed = node(rawNode)
      val existing = nodes[parsed.id]
      // An upsert replaces every field of an existing node except its lifetime.
      val node = if (existing == null) parsed else parsed.copy(
        lifetime = existing.lifetime,
      )
      // One packet may upsert a given id only once.
      require(upsertIds.add(node.id)) { "Duplicate upsert ${node.id}" }
      nodes[node.id] = node; rawNodes[node.id] = rawNode
    }
    val patchArray = json.array("patch"); require(patchArray.length() <= RuntimeLimits.NODES) { "Too many patches" }
    val patchIds = HashSet<String>()
    for (index in 0 until patchArray.length()) {
      val patch = patchArray.getJSONObject(index)
      val id = patch.id(); require(patchIds.add(id)) { "Duplicate patch $id" }
      // The patch is applied to a copy of the stored raw JSON; an id with no stored raw node stops
      // the packet with "Unknown patch node".
      val updatedRaw = JSONObject(
        rawNodes[id]?.toString() ?: error("Unknown patch node $id")
      )
      // Patch fields overwrite whole top-level values, such as an entire timeline object. Parsing
      // the merged object again applies every node check to the result, including a changed type.
      for (field in patch.keys()) updatedRaw.put(field, patch.get(field))
      val parsed = node(updatedRaw)
      // checkNotNull relies on nodes and rawNodes holding the same ids.
      nodes[id] = parsed.copy(lifetime = checkNotNull(nodes[id]).lifetime)
      rawNodes[id] = updatedRaw
    }
    // Packets cannot change fonts, so font references are checked against the scene's fonts.
    validate(nodes, textures.keys, previous.scene.fonts.keys)
    // Inside one epoch the time never drops below the value previous.timeAt(now) gives; after a
    // reset the packet's timeMs is taken as it is.
    val monotonicTimeMs =
      if (reset || epoch != previous.epoch) timeMs
      else max(timeMs, previous.timeAt(now))
    // The final argument records the sequence of the latest reset, carried forward unchanged by
    // packets that do not reset.
    return RuntimeState(previous.scene, epoch, sequence, monotonicTimeMs, now, !paused, LinkedHashMap(nodes), rawNodes,
      textures, if (reset) sequence else previous.resetSequence)
  }

  private fun node(item: JSONObject): RuntimeNode {
    val id = item.id(); val type = item.string("type")
    // An unknown type throws here, before any field is read.
    val allowed = common + when (type) {
      "sprite" -> sprite; "polygon" -> polygon; "text" -> text; "group" -> setOf("clipRect")
      "spine" -> setOf("spine", "textureId"); "visibility" -> visibility
      else -> throw IllegalStateException("Unsupported node type $type")
    }
    // Example: a "width" key on a polygon fails here, since only sprite and text allow it.
    for (key in item.keys()) require(key in allowed) { "Unknown node field $key" }
    val alpha = item.float("alpha", 1f); require(alpha in 0f..1f) { "Invalid alpha" }
    val parsed = RuntimeNode(id, type, item.optionalString("parentId"),
      item.float("x", 0f), item.float("y", 0f), item.float("zIndex", 0f), alpha,
      item.float("scaleX", 1f), item.float("scaleY", 1f), item.float("rotation", 0f),
      item.boolean("visible", true), timeline(item.optionalObject("timeline")))
    val withBone = parsed.copy(
      parentBone = item.optionalString("parentBone"),
      boneInheritScale = item.boolean("boneInheritScale", true),
    )
    when (type) {
      "polygon" -> {
        // Polygons need 3 to 256 points, each an object with numeric x and y.
        val array = item.array("points"); require(array.length() in 3..256) { "Invalid polygon point count" }
        val points = (0 until array.length()).map { index ->
          array.getJSONObject(index).let { RuntimePoint(it.float("x"), it.float("y")) }
        }
        val colorArray = item.array("colors")
        // Per-point colors are optional; when the array is empty, the single "color" value (white
        // by default) is repeated for every point.
        require(colorArray.length() == 0 || colorArray.length() == array.length()) { "Polygon colors must match points" }
        val colors = if (colorArray.length() == 0) {
          List(array.length()) { color(item.string("color", "#ffffff")) }
        } else List(colorArray.length()) { color(colorArray.getString(it)) }
        return withBone.copy(points = points, colors = colors)
      }
      "group" -> {
        // clipRect may be absent or null, leaving the group unclipped; when present, it takes only
        // x, y, width and height, with non-negative sizes.
        val rawClip = item.optionalObject("clipRect")
        var clipRect: RuntimeClipRect? = null
        if (rawClip != null) {
          for (field in rawClip.keys()) require(field in setOf("x", "y", "width", "height")) { "Unknown clip field" }
          val width = rawClip.number("width")
          val height = rawClip.number("height")
          require(width >= 0 && height >= 0) { "Negative clip size" }
          clipRect = RuntimeClipRect(
            rawClip.number("x"),
            rawClip.number("y"),
            width,
            height,
          )
        }
        return withBone.copy(clipRect = clipRect)
      }
      "spine" -> {
        val raw = item.getJSONObject("spine")
        val atlasUri = raw.string("atlasUri")
        val skeletonUri = raw.string("skeletonUri")
        val animation = raw.string("animation")
        require(listOf(atlasUri, skeletonUri).all {
          it.startsWith("file://") && it.length <= 4096
        } && animation.length in 1..160) { "Invalid Spine resource" }
        val speed = raw.float("speed", 1f)
        require(speed in 0f..4f) { "Invalid Spine speed" }
        val format = raw.string("format", "binary")
        require(format in setOf("binary", "json")) { "Invalid Spine format" }
        val playbackMode = raw.string("playbackMode", "legacy")
        require(playbackMode in setOf("legacy", "absolute")) { "Invalid Spine playback mode" }
        val skin = raw.optionalString("skin")
        // A skin key that is present, even as JSON null, must hold a string of 1 to 160
        // characters.
        require(!raw.has("skin") || skin?.length in 1..160) { "Invalid Spine skin" }
        return withBone.copy(textureId = item.string("textureId"), spine = RuntimeSpine(
          atlasUri, skeletonUri, animation, raw.number("startMs"), raw.boolean("loop", true),
          speed, format, skin, playbackMode,
        ))
      }
      "visibility" -> {
        // A visibility node's scale must stay at 1, both as a static value and in its timeline
        // tracks.
        for (field in listOf("scaleX", "scaleY")) require(!item.has(field) || item.number(field) == 1.0) {
          "Visibility own scale must be identity"
        }
        require(withBone.timeline?.tracks?.any { it.property == "scaleX" || it.property == "scaleY" } != true) {
          "Visibility cannot animate own scale"
        }
        val radius = item.number("radius"); val half = item.number("halfAngleDegrees")
        // The radius must be above 0 and at most 4096, and the half angle above 0 and at most 180
        // degrees.
        require(radius > 0 && radius <= 4096 && half > 0 && half <= 180) { "Invalid visibility radius or angle" }
        val rayCount = item.int("rayCount", 72); require(rayCount in 8..RuntimeLimits.VISIBILITY_RAYS) { "Invalid visibility ray count" }
        // array() would treat absent keys as empty, so presence is checked explicitly; segments
        // may still be an empty array.
        require(item.has("segments") && item.has("gradient")) { "Missing visibility geometry" }
        val segmentArray = item.array("segments")
        require(segmentArray.length() <= RuntimeLimits.VISIBILITY_SEGMENTS) { "Too many visibility segments" }
        val segments = (0 until segmentArray.length()).map { index ->
          val raw = segmentArray.getJSONObject(index)
          RuntimeVisibilitySegment(raw.getJSONObject("a").point(), raw.getJSONObject("b").point())
        }
        val gradientArray = item.array("gradient")
        require(gradientArray.length() in 2..8) { "Invalid visibility gradient count" }
        // Offsets must rise strictly from exactly 0 to exactly 1; for example 0, 0.5, 1 passes,
        // while 0, 0.5, 0.5, 1 or 0.2, 1 fails.
        var last = -1.0
        val gradient = (0 until gradientArray.length()).map { index ->
          val raw = gradientArray.getJSONObject(index)
          val offset = raw.number("offset")
          require(offset in 0.0..1.0 && offset > last) { "Visibility gradient must be strictly ordered" }
          val colorValue = raw.string("color")
          require(colorValue.matches(Regex("#[0-9a-fA-F]{8}"))) { "Visibility gradient requires RGBA" }
          last = offset
          RuntimeGradientStop(offset, color(colorValue))
        }
        require(gradient.first().offset == 0.0 && gradient.last().offset == 1.0) { "Visibility gradient must span radius" }
        return withBone.copy(visibility = RuntimeVisibility(radius, half, rayCount, segments, gradient))
      }
    }
    // Only sprite and text nodes reach this point, because the other types have already returned,
    // and both need a positive width and height.
    val width = item.positive("width"); val height = item.positive("height")
    val sized = withBone.copy(
      width = width, height = height, anchorX = item.float("anchorX", .5f),
      anchorY = item.float("anchorY", .5f),
    )
    if (type == "text") {
      require(width <= RuntimeLimits.EDGE && height <= RuntimeLimits.EDGE) { "Text exceeds texture edge limit" }
      val align = item.string("align", "center"); require(align in setOf("left", "center", "right")) { "Invalid text align" }
      val textValue = item.string("text", ""); require(textValue.length <= 8192) { "Text too long" }
      val fontSize = item.positive("fontSize"); require(fontSize <= 4096) { "Font size too large" }
      // The only accepted fontFamily is "Arial", and it cannot be combined with a fontId.
      val fontFamily = if (item.has("fontFamily")) item.string("fontFamily").also {
        require(it == "Arial" && !item.has("fontId")) { "Invalid font family" }
      } else null
      val fontId = item.optionalString("fontId")
      val textColor = color(item.string("color", "#ffffff"))
      val fontWeight = item.string("fontWeight", "normal").also { require(it in setOf("normal", "bold")) }
      val strokeColor = color(item.string("strokeColor", "#000000"))
      val strokeWidth = item.float("strokeWidth", 0f)
      require(strokeWidth in 0f..8f)
      return sized.copy(textStyle = RuntimeTextStyle(textValue, fontId, fontSize,
        width, height, textColor, align, fontWeight == "bold",
        strokeColor, strokeWidth, fontFamily))
    }
    val blend = item.string("blendMode", "normal")
    require(blend in setOf("normal", "additive")) { "Invalid blend mode" }
    val rawAnimation = item.optionalObject("animation")
    // frameCount defaults to columns. Example: columns 4 and rows 2 with no frameCount give 4
    // frames, startFrame must be 0 to 3, and frameRow must be 0 or 1.
    val animation = rawAnimation?.let {
      val columns = it.int("columns", 1); val rows = it.int("rows", 1)
      val count = it.int("frameCount", columns); val start = it.int("startFrame", 0)
      val fps = it.positive("fps")
      require(columns in 1..4096 && rows in 1..4096 && count in 1..columns &&
        start in 0 until columns && fps <= 240f) { "Invalid sprite animation" }
      RuntimeAnimation(columns, rows, count, fps, start)
    }
    val frameRow = item.int("frameRow", 0)
    require(frameRow >= 0 && (animation == null || frameRow < animation.rows)) { "Invalid frame row" }
    // Source offsets cannot be negative; source width and height are optional but must be positive
    // when given.
    val sourceX = item.float("sourceX", 0f); val sourceY = item.float("sourceY", 0f)
    require(sourceX >= 0 && sourceY >= 0) { "Invalid sprite source" }
    return sized.copy(
      textureId = item.string("textureId"),
      tint = color(item.string("tint", "#ffffff")), additive = blend == "additive",
      circleMask = item.boolean("circleMask", false),
      sourceX = sourceX, sourceY = sourceY,
      sourceWidth = item.optionalPositive("sourceWidth"),
      sourceHeight = item.optionalPositive("sourceHeight"), frameRow = frameRow, animation = animation)
  }

  private fun JSONObject.point() = RuntimeVisibilityPoint(number("x"), number("y"))

  /**
   * A null or absent timeline gives a node without one.
   */
  private fun timeline(item: JSONObject?): RuntimeTimeline? {
    if (item == null) return null
    val duration = item.number("durationMs"); val startAt = item.number("startMs")
    require(duration > 0) { "Invalid timeline time" }
    val loop = item.boolean("loop", false)
    require(!loop || duration > 0) { "Loop requires positive duration" }
    val trackArray = item.array("tracks"); require(trackArray.length() in 1..6) { "Invalid timeline track count" }
    val properties = HashSet<String>()
    val tracks = (0 until trackArray.length()).map { trackIndex ->
      val raw = trackArray.getJSONObject(trackIndex)
      val property = raw.string("property")
      // Only six properties can be animated, each at most once per timeline.
      require(property in setOf("x", "y", "alpha", "scaleX", "scaleY", "rotation") && properties.add(property)) { "Invalid/duplicate track property" }
      val easing = raw.string("easing", "linear")
      require(easing in setOf("linear", "easeOut", "easeInOut")) { "Invalid easing" }
      val keyframeArray = raw.array("keyframes"); require(keyframeArray.length() in 2..256) { "Invalid keyframe count" }
      var last = -1.0
      val keyframes = (0 until keyframeArray.length()).map { keyframeIndex ->
        val keyframe = keyframeArray.getJSONObject(keyframeIndex)
        val at = keyframe.number("atMs")
        val value = keyframe.float("value")
        // Keyframe times must rise strictly within 0..durationMs.
        require(at >= 0 && at <= duration && at > last) { "Keyframes must be ordered within duration" }
        if (property == "alpha") require(value in 0f..1f) { "Invalid keyframe alpha" }
        last = at
        RuntimeKeyframe(at, value)
      }
      // Example: with durationMs 500, keyframes at 0, 250 and 500 pass, but 0 and 250 fail because
      // the last one misses the end.
      require(keyframes.first().at == 0.0 && keyframes.last().at == duration) { "Keyframes must span timeline duration" }
      RuntimeTrack(property, keyframes, easing)
    }
    return RuntimeTimeline(item.id(), startAt, duration, loop, item.boolean("removeOnComplete", false), tracks, item.boolean("notifyOnComplete", false))
  }

  /**
   * Shared by scene() and packet() for checks that span the whole node map rather than one node.
   */
  private fun validate(nodes: Map<String, RuntimeNode>, textures: Set<String>, fonts: Set<String>) {
    require(nodes.size <= RuntimeLimits.NODES) { "Too many runtime nodes" }
    require(nodes.values.count { it.visibility != null } <= RuntimeLimits.VISIBILITY_NODES) { "Too many visibility nodes" }
    require(nodes.values.count { it.spine != null } <= 96) { "Too many Spine nodes" }
    // At most 32 distinct Spine keys may be in use at once, however many Spine nodes share them.
    require(nodes.values.mapNotNull { it.spine?.key }.distinct().size <= 32) { "Too many Spine assets" }
    val valid = HashSet<String>()
    for (node in nodes.values) {
      // A parentBone name must be 1 to 160 characters, and the node's parent must be a Spine node.
      require(node.parentBone == null || (node.parentBone.length in 1..160 &&
        nodes[node.parentId]?.spine != null)) { "Bone attachment requires Spine parent" }
      require(node.textureId == null || node.textureId in textures) { "Missing texture ${node.textureId}" }
      require(node.textStyle?.fontId == null || node.textStyle.fontId in fonts) { "Missing font ${node.textStyle?.fontId}" }
      // Walks up from each node until it reaches the root or a node already checked, so each chain
      // is walked only once. A repeated id on the path, as in a→b→a, is a cycle; a parentId with
      // no node is an error.
      val path = linkedSetOf<String>(); var current: RuntimeNode? = node
      while (current != null && current.id !in valid) {
        require(path.add(current.id)) { "Runtime parent cycle" }
        current = current.parentId?.let { nodes[it] ?: error("Missing parent $it") }
      }
      valid += path
    }
  }

  private fun assets(array: JSONArray, limit: Int): MutableMap<String, RuntimeAsset> {
    require(array.length() <= limit) { "Too many runtime assets" }
    val out = linkedMapOf<String, RuntimeAsset>()
    for (index in 0 until array.length()) {
      val raw = array.getJSONObject(index); val id = raw.id(); val uri = raw.string("uri")
      // Only local URIs are accepted: absolute paths or the file, asset and content schemes, up to
      // 4096 characters.
      require(uri.length <= 4096 && (uri.startsWith("/") || uri.startsWith("file://") || uri.startsWith("asset://") || uri.startsWith("content://"))) {
        "Runtime assets must be local files"
      }
      // maxEdge defaults to 4096 and must be between 1 and 4096.
      val maxEdge = raw.int("maxEdge", RuntimeLimits.EDGE); require(maxEdge in 1..RuntimeLimits.EDGE) { "Invalid asset maxEdge" }
      require(out.put(id, RuntimeAsset(id, uri, maxEdge)) == null) { "Duplicate runtime asset $id" }
    }
    return out
  }

  private fun color(raw: String): RuntimeColor {
    // Accepts #RRGGBB or #RRGGBBAA; six digits get an opaque alpha of ff appended. Example:
    // "#ff8000" becomes 0xff8000ff, giving r 1.0, g 128/255 ≈ 0.502, b 0.0, a 1.0.
    require(raw.matches(Regex("#[0-9a-fA-F]{6}([0-9a-fA-F]{2})?"))) { "Invalid runtime color" }
    var value = java.lang.Long.parseLong(raw.substring(1), 16); if (raw.length == 7) value = (value shl 8) or 0xff
    return RuntimeColor((value shr 24 and 0xff) / 255f, (value shr 16 and 0xff) / 255f,
      (value shr 8 and 0xff) / 255f, (value and 0xff) / 255f)
  }

  private fun JSONObject.id(): String = string("id").also {
    require(it.length in 1..160) { "Invalid runtime id" }
  }
  private fun JSONObject.string(name: String, fallback: String? = null): String {
    // A null fallback makes the key required; a JSON null or non-string value fails as invalid.
    if (!has(name)) return fallback ?: error("Missing $name")
    return get(name) as? String ?: error("Invalid $name")
  }
  private fun JSONObject.optionalString(name: String): String? =
    if (!has(name) || isNull(name)) null else string(name)

  /**
   * NaN fails the comparison, and infinities exceed Double.MAX_VALUE, so only finite numbers pass.
   */
  private fun JSONObject.number(name: String): Double = (get(name) as? Number)?.toDouble()?.also {
    require(abs(it) <= Double.MAX_VALUE) { "Nonfinite $name" }
  } ?: error("Invalid $name")

  private fun JSONObject.integer(name: String): Long = number(name).also {
    // The upper bound, 2^53 − 1, is the largest integer a double holds exactly; fractional and
    // negative values fail.
    require(it in 0.0..9_007_199_254_740_991.0 && it == floor(it)) { "Invalid integer $name" }
  }.toLong()

  private fun JSONObject.int(name: String, default: Int): Int =
    if (!has(name)) default else integer(name).also {
      // Absent keys take the default; present values must fit in a non-negative Int.
      require(it in 0L..Int.MAX_VALUE.toLong())
    }.toInt()

  private fun JSONObject.float(name: String, fallback: Float? = null): Float {
    if (!has(name)) return fallback ?: error("Missing $name")
    // Narrowing to Float turns values beyond Float range into infinity, which this check rejects;
    // for example 1e39 fails.
    val value = number(name).toFloat(); require(abs(value) <= Float.MAX_VALUE) { "Out of range $name" }; return value
  }
  private fun JSONObject.positive(name: String): Float = float(name).also { require(it > 0f) { "Nonpositive $name" } }
  private fun JSONObject.optionalPositive(name: String): Float? =
    if (!has(name) || isNull(name)) null else positive(name)

  /**
   * These helpers return the fallback, an empty array or null for absent keys, but a present value
   * of the wrong JSON type always throws.
   */
  private fun JSONObject.boolean(name: String, fallback: Boolean) = if (!has(name)) fallback else get(name) as? Boolean ?: error("Invalid $name")
  private fun JSONObject.array(name: String) = if (!has(name)) JSONArray() else get(name) as? JSONArray ?: error("Invalid $name")
  private fun JSONObject.optionalObject(name: String) = if (!has(name) || isNull(name)) null else get(name) as? JSONObject ?: error("Invalid $name")
}
