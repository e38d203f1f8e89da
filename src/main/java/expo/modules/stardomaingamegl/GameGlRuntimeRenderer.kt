/*
 * Draws a prepared runtime scene with OpenGL ES 2.0 and reports readiness, timeline completions
 * and upload errors through the constructor callbacks. onSurfaceCreated must run first on the GL
 * thread to build the shader program and a one-pixel white texture. render then installs any
 * pending prepared scene from resources, evaluates node transforms in topological order, and
 * appends triangles to one interleaved vertex array that flush draws whenever texture, blend, mask
 * or scissor changes. presented, called after a frame is shown, turns the completions gathered by
 * that frame into callbacks and removal requests. release and releaseCurrent delete the GL objects
 * this renderer created.
 */
package expo.modules.stardomaingamegl

import android.opengl.GLES20
import android.opengl.GLUtils
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.ArrayList
import java.util.HashMap
import java.util.HashSet
import java.util.IdentityHashMap
import kotlin.math.floor

/**
 * onReady receives a snapshot, a flag that is true from presented and false from release, and a
 * generation. onComplete receives scene id, epoch, node id, timeline id and generation. onError
 * receives a message and the generation returned by rejectCandidate.
 */
internal class GameGlRuntimeRenderer(
  private val resources: GameGlRuntimeResources,
  private val onReady: (RuntimeReadySnapshot, Boolean, Int) -> Unit,
  private val onComplete: (String, String, String, String, Int) -> Unit,
  private val onError: (String, Int) -> Unit,
) {
  private var program = 0
  private var positionAttribute = 0
  private var uvAttribute = 0
  private var localAttribute = 0
  private var colorAttribute = 0
  private var textureUniform = 0
  private var circleUniform = 0
  private var white = 0
  /**
   * Keyed by RuntimeImage identity, so a texture survives an install only when the next scene
   * reuses the same image object.
   */
  private val textures = IdentityHashMap<RuntimeImage, Int>()
  private val spines = HashMap<String, RuntimeSpineInstance>()
  /**
   * Scratch transform handed to RuntimeSpineInstance.attached when a child node follows a bone.
   */
  private val spineParent = RuntimeTransform()
  /**
   * Spine instances write their vertex data into this direct native-order buffer; it is created
   * lazily on the first spine draw.
   */
  private val spineBuffer by lazy(LazyThreadSafetyMode.NONE) { ByteBuffer.allocateDirect(1179648).order(ByteOrder.nativeOrder()) }
  private val spineFloats by lazy(LazyThreadSafetyMode.NONE) { spineBuffer.asFloatBuffer() }
  private var current: RuntimePrepared? = null
  private val transforms = HashMap<String, RuntimeTransform>()
  private val visibilityMesh by lazy(LazyThreadSafetyMode.NONE) { RuntimeVisibilityMesh() }
  private val visibilityTransform = RuntimeTransform()
  /**
   * Completion identities already reported in the current epoch; cleared when the epoch or the
   * scene changes.
   */
  private val completed = HashSet<RuntimeCompletionIdentity>()
  private val completionKeys = HashMap<String, RuntimeCompletionIdentity>()
  /**
   * Node ids whose removal has already been sent to resources since the last install.
   */
  private val scheduledRemovals = HashSet<String>()
  /**
   * Nodes whose timeline completed during the last render; presented consumes them and then clears
   * the list.
   */
  private val completionFrame = ArrayList<RuntimeNode>()
  private var eventEpoch = ""
  private val readiness = RuntimeReadiness()
  private var lastPresentedState: RuntimeState? = null
  private var lastPresentedGeneration = -1
  var nodeCount = 0; private set
  var uvPrecision = "mediump"; private set
  var fragmentHighpPrecisionBits = 0; private set
  /**
   * CPU staging array, 10 floats per vertex; count is the number of floats written so far.
   */
  private val vertices = FloatArray(15360)
  private val buffer = ByteBuffer.allocateDirect(vertices.size * Float.SIZE_BYTES).order(ByteOrder.nativeOrder()).asFloatBuffer()
  private var count = 0
  private var batchTexture = 0
  private var batchAdditive = false
  private var batchCircle = false
  private var batchScissor: RuntimeScissor? = null
  /**
   * Reassigned at the start of every render before any vertex is mapped.
   */
  private lateinit var viewport: GameGlViewportTransform

  /**
   * Must run with a GL context current. Precision is queried before linking because the shader
   * source depends on uvPrecision.
   */
  fun onSurfaceCreated() {
    val range = IntArray(2); val precision = IntArray(1)
    GLES20.glGetShaderPrecisionFormat(GLES20.GL_FRAGMENT_SHADER, GLES20.GL_HIGH_FLOAT, range, 0, precision, 0)
    checkGl("runtime UV precision query")
    fragmentHighpPrecisionBits = precision[0]
    uvPrecision = RuntimeUvShaders.precision(range[0], range[1], precision[0])
    program = linkProgram()
    positionAttribute = GLES20.glGetAttribLocation(program, "a_position")
    uvAttribute = GLES20.glGetAttribLocation(program, "a_uv")
    localAttribute = GLES20.glGetAttribLocation(program, "a_local")
    colorAttribute = GLES20.glGetAttribLocation(program, "a_color")
    textureUniform = GLES20.glGetUniformLocation(program, "u_texture")
    circleUniform = GLES20.glGetUniformLocation(program, "u_circle")
    // One RGBA pixel bound to untextured polygon and visibility triangles, so every draw goes
    // through the same textured shader.
    val pixel = ByteBuffer.allocateDirect(4).put(byteArrayOf(-1, -1, -1, -1)).apply { flip() }
    val texture = IntArray(1)
    GLES20.glGenTextures(1, texture, 0)
    white = texture[0]
    GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, white)
    textureParameters()
    GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGBA, 1, 1, 0, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, pixel)
    checkGl("runtime shader initialization")
  }

  /**
   * Returns false when resources are disabled or nothing is installed, otherwise true after
   * drawing a frame.
   */
  fun render(now: Long, width: Int, height: Int): Boolean {
    if (!resources.enabled) { releaseCurrent(); return false }
    // A pending candidate wins; only when none is pending and nothing is installed does resources
    // get asked to restore one.
    val next = resources.takePending() ?: if (current == null) resources.restoreForContext() else null
    // Candidates from a generation that is no longer current are released without being installed.
    if (next != null && !resources.isCurrentGeneration(next.generation)) { next.release() } else if (next != null) {
      try { install(next) } catch (error: Throwable) {
        // If install throws, the previous scene stays current; onError fires only when
        // rejectCandidate returns a generation.
        val generation = resources.rejectCandidate(next, current)
        next.release(); generation?.let { onError(error.message ?: "Runtime texture upload failed", it) }
      }
    }
    val prepared = current ?: return false
    val state = prepared.state; val scene = state.scene
    val time = state.timeAt(resources.presentationNanos(now))
    // Width and height are coerced to at least 1 so the viewport and fit never work with zero
    // size.
    viewport = GameGlViewportTransform(scene.designHeight, scene.designWidth, GameGlFit.fromWire(scene.fit), height.coerceAtLeast(1), width.coerceAtLeast(1))
    GLES20.glViewport(0, 0, width.coerceAtLeast(1), height.coerceAtLeast(1))
    GLES20.glDisable(GLES20.GL_DEPTH_TEST)
    GLES20.glDisable(GLES20.GL_CULL_FACE)
    // Resetting batchScissor with the GL scissor test keeps selectScissor's cached state in step
    // with GL.
    GLES20.glDisable(GLES20.GL_SCISSOR_TEST)
    batchScissor = null
    GLES20.glClearColor(scene.clearColor.r,scene.clearColor.g,scene.clearColor.b,scene.clearColor.a)
    GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT)
    GLES20.glEnable(GLES20.GL_BLEND)
    if (eventEpoch != state.epoch) { eventEpoch = state.epoch; completed.clear() }
    completionFrame.clear(); nodeCount = 0
    // Parents come before children, so a parent's transform is already evaluated when a child
    // reads it; install created one transform per node, which the checkNotNull relies on.
    prepared.topologicalNodes.forEach { node ->
      val transform = checkNotNull(transforms[node.id]); var parent = node.parentId?.let { transforms[it] }
      val parentBone = node.parentBone
      if (parentBone != null && parent != null) {
        // For bone-attached nodes the parent's spine instance supplies the bone's transform,
        // written into spineParent, in place of the parent transform.
        parent = checkNotNull(spines[node.parentId]).attached(parent, parentBone, node.boneInheritScale, spineParent)
      }
      transform.evaluate(node, time, parent)
      node.spine?.let { asset -> spines[node.id]?.update(asset, time) }
      val timeline = node.timeline
      // A node is collected only with a non-empty epoch and a completed timeline, and only while
      // its notification is still unreported or its removal is still unscheduled; reporting waits
      // for presented.
      if (state.epoch.isNotEmpty() && timeline?.complete(time) == true &&
        ((timeline.notifyOnComplete && completionKeys[node.id] !in completed) ||
          (timeline.removeOnComplete && node.id !in scheduledRemovals))) completionFrame += node
      // Counts every visible evaluated node, groups included, even though groups are never drawn.
      if (transform.visible) nodeCount += 1
    }
    prepared.drawNodes.forEach { node ->
      val transform = checkNotNull(transforms[node.id])
      // Hidden, fully transparent and group nodes add no geometry.
      if (!transform.visible || transform.alpha <= 0f || node.type == "group") return@forEach
      val scissor = transform.clipRect?.let {
        runtimeScissor(it, scene.designWidth, scene.designHeight, scene.fit, width, height)
      }
      // A clip rectangle that maps to an empty scissor hides the node entirely.
      if (scissor != null && scissor.empty) return@forEach
      selectScissor(scissor)
      when (node.type) {
        "sprite" -> drawSprite(node, transform, checkNotNull(prepared.textures[node.textureId]), time)
        "spine" -> {
          // Returns the vertex count written into spineBuffer; a negative value means the geometry
          // did not fit.
          val vertexCount = checkNotNull(spines[node.id]).geometry(spineBuffer)
          check(vertexCount >= 0) { "Spine geometry exceeds budget" }
          val texture = checkNotNull(textures[prepared.textures[node.textureId]])
          // Spine geometry holds 9 floats per vertex: x, y, u, v, r, g, b, a and an additive flag.
          for (index in 0 until vertexCount) {
            // Selecting once per three vertices lets each triangle carry its own additive flag,
            // and a batch split can only fall between triangles, never inside one.
            val base = index * 9; if (index % 3 == 0) select(texture, spineFloats[base + 8] > 0f, false, 3)
            vertex(transform,spineFloats[base],spineFloats[base+1],spineFloats[base+2],spineFloats[base+3],0f,0f,RuntimeColor(spineFloats[base+4],spineFloats[base+5],spineFloats[base+6],spineFloats[base+7]))
          }
        }
        "polygon" -> drawPolygon(node, transform)
        "text" -> prepared.textImages[node.id]?.let { drawQuad(node, transform, checkNotNull(textures[it]), 0f,0f,1f,1f,RuntimeColor(1f,1f,1f,1f)) }
        "visibility" -> drawVisibility(node, transform)
        else -> {}
      }
    }
    // Draws whatever the last node left in the batch.
    flush()
    // Restores scissor, blend and program state so later GL users start clean.
    GLES20.glDisable(GLES20.GL_SCISSOR_TEST); batchScissor = null; GLES20.glDisable(GLES20.GL_BLEND); GLES20.glUseProgram(0)
    checkGl("runtime frame")
    return true
  }

  val requestedTextRasterScale: Double? get() = current?.state?.scene?.textRasterScale
  val effectiveTextRasterScale: Double? get() = current?.effectiveTextRasterScale

  /**
   * Ignored when the installed scene's generation is no longer current.
   */
  fun presented() { val prepared = current ?: return; if (!resources.isCurrentGeneration(prepared.generation)) return
    lastPresentedState = prepared.state; lastPresentedGeneration = prepared.generation
    // readiness decides whether this presentation yields a snapshot; onReady fires only when it
    // does.
    readiness.presented(prepared.state, prepared.generation)?.let { onReady(it, true, prepared.generation) }
    val committedRemovals = ArrayList<RuntimeNode>()
    completionFrame.forEach { node ->
      val timeline = node.timeline ?: return@forEach
      if (timeline.notifyOnComplete) {
        val key = checkNotNull(completionKeys[node.id])
        // Both the local set and resources.claimCompletion must accept the key; the local add runs
        // first, so a key whose claim is refused is still never retried in this epoch.
        if (completed.add(key) && resources.claimCompletion(node.id, timeline.id))
          onComplete(prepared.state.scene.id, prepared.state.epoch, node.id, timeline.id, prepared.generation)
      }
      // The set add ensures each node's removal is requested at most once per install.
      if (timeline.removeOnComplete && scheduledRemovals.add(node.id)) committedRemovals += node
    }
    if (committedRemovals.isNotEmpty()) resources.removeCompleted(
      prepared.generation, prepared.state.scene.id, prepared.state.epoch, committedRemovals
    )
    completionFrame.clear()
  }

  /**
   * Uploads only images without a texture. If any upload fails, just the textures created in this
   * call are deleted and the error is rethrown, leaving current and textures untouched. Example:
   * old images {A, B}, next {B, C}: C is uploaded, A is deleted, B is kept.
   */
  private fun install(next: RuntimePrepared) {
    val uploaded = IdentityHashMap<RuntimeImage, Int>(); val maxTextureSize = IntArray(1)
    GLES20.glGetIntegerv(GLES20.GL_MAX_TEXTURE_SIZE, maxTextureSize, 0)
    try {
      next.images.forEach { image ->
        if (!textures.containsKey(image)) {
          // Bitmaps larger than GL_MAX_TEXTURE_SIZE on either side are rejected before any GL
          // allocation.
          require(image.bitmap.width <= maxTextureSize[0] && image.bitmap.height <= maxTextureSize[0]) { "Runtime image exceeds device texture size" }
          val texture = IntArray(1); GLES20.glGenTextures(1, texture, 0)
          if (texture[0] == 0) error("Cannot allocate runtime texture"); uploaded[image] = texture[0]
          GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texture[0]); textureParameters(); GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, image.bitmap, 0); checkGl("runtime texture upload")
        }
      }
    } catch (error: Throwable) { uploaded.values.toIntArray().takeIf(IntArray::isNotEmpty)?.let { GLES20.glDeleteTextures(it.size, it, 0) }; throw error }
    textures.iterator().let { iterator ->
      while (iterator.hasNext()) { val entry = iterator.next(); if (entry.key !in next.images) { GLES20.glDeleteTextures(1,intArrayOf(entry.value),0); iterator.remove() } }
    }
    textures.putAll(uploaded)
    val previous = current
    // Scenes are compared by reference, not by content.
    val sceneChanged = previous?.state?.scene !== next.state.scene
    if (sceneChanged) { completed.clear(); eventEpoch = "" }
    spines.iterator().let { iterator -> while (iterator.hasNext()) {
      val entry = iterator.next(); val node = next.state.nodes[entry.key]
      // A spine instance survives only when scene and epoch are unchanged, its node still exists
      // with the same lifetime, and that node still points at the same spine data object.
      if (sceneChanged || previous?.state?.epoch != next.state.epoch || node == null || node.lifetime != entry.value.lifetime ||
        node.spine?.let { next.spines[it.key] } !== entry.value.data) { entry.value.dispose(); iterator.remove() }
    } }
    // Spine nodes without a surviving instance get a new one built from the next scene's spine
    // data.
    next.state.nodes.values.forEach { node -> node.spine?.let { spine -> if (node.id !in spines) spines[node.id] = RuntimeSpineInstance(checkNotNull(next.spines[spine.key]),node.lifetime) } }
    current = next
    // The previous scene is released only after the next one is installed.
    previous?.release()
    // Transforms are rebuilt for every node on each install, so no evaluated state carries over
    // between scenes.
    transforms.clear(); next.state.nodes.keys.forEach { transforms[it] = RuntimeTransform() }
    completionKeys.clear(); scheduledRemovals.clear()
    next.state.nodes.values.forEach { node -> node.timeline?.let {
      // The identity includes epoch and lifetime, so the same node and timeline recreated with a
      // new lifetime can complete again.
      completionKeys[node.id] = RuntimeCompletionIdentity(next.state.epoch,node.id,node.lifetime,it.id)
    } }
    // Drops reported identities that no longer exist in the new scene.
    completed.retainAll(completionKeys.values.toSet())
    resources.reconcileCompletions(next)
  }

  private fun drawSprite(node: RuntimeNode, transform: RuntimeTransform, image: RuntimeImage, time: Double) {
    val width = image.bitmap.width.toFloat(); val height = image.bitmap.height.toFloat()
    // Without a source rectangle the whole bitmap is used.
    var x = node.sourceX; var y = node.sourceY; var w = node.sourceWidth ?: width; var h = node.sourceHeight ?: height
    node.animation?.let { animation ->
      val index = ((animation.startFrame + floor(time / 1_000.0 * animation.fps).toLong() % animation.frameCount) % animation.columns).toInt()
      // Example: a 256x128 bitmap with 4 columns, 2 rows, column 2 and frameRow 1 gives x 128, y
      // 64, w 64, h 64, so the UVs run from 0.5, 0.5 to 0.75, 1.
      x = index * (width / animation.columns); y = node.frameRow * (height / animation.rows)
      w = width / animation.columns; h = height / animation.rows
    }
    drawQuad(node, transform, checkNotNull(textures[image]), x/width,y/height,(x+w)/width,(y+h)/height,node.tint)
  }

  private fun drawQuad(node: RuntimeNode, transform: RuntimeTransform, texture: Int, u0: Float, v0: Float, u1: Float, v1: Float, color: RuntimeColor) {
    select(texture, node.additive, node.circleMask, 6)
    // The quad is placed around the anchor: width 100 with anchorX 0.5 spans -50 to 50 in node
    // space.
    val left = -node.width * node.anchorX; val top = -node.height * node.anchorY; val right = left + node.width; val bottom = top + node.height
    // Two triangles; the local coordinates run 0 to 1 across the quad for the circle mask.
    vertex(transform,left,top,u0,v0,0f,0f,color); vertex(transform,left,bottom,u0,v1,0f,1f,color); vertex(transform,right,bottom,u1,v1,1f,1f,color)
    vertex(transform,right,bottom,u1,v1,1f,1f,color); vertex(transform,right,top,u1,v0,1f,0f,color); vertex(transform,left,top,u0,v0,0f,0f,color)
  }

  /**
   * Triangle fan from point 0: four points give triangles (0,1,2) and (0,2,3); fewer than three
   * points draw nothing. Each vertex takes the color at the same index.
   */
  private fun drawPolygon(node: RuntimeNode, transform: RuntimeTransform) { (1 until node.points.lastIndex).forEach { index -> select(white,false,false,3)
    vertex(transform,node.points[0].x,node.points[0].y,0f,0f,0f,0f,node.colors[0]); vertex(transform,node.points[index].x,node.points[index].y,0f,0f,0f,0f,node.colors[index]); vertex(transform,node.points[index+1].x,node.points[index+1].y,0f,0f,0f,0f,node.colors[index+1]) } }

  private fun drawVisibility(node: RuntimeNode, transform: RuntimeTransform) {
    val visibility = checkNotNull(node.visibility)
    // The mesh is built from the node's local position and rotation; visibilityTransform then
    // applies the parent's space to it.
    visibilityMesh.build(visibility,transform.localX.toDouble(),transform.localY.toDouble(),transform.localRotation.toDouble())
    visibilityTransform.parentSpace(node.parentId?.let(transforms::get),transform)
    val mesh = visibilityMesh.vertices
    for (index in 0 until visibilityMesh.vertexCount) {
      if (index % 3 == 0) select(white,false,false,3)
      // Each mesh vertex holds 6 floats: x, y and an RGBA color. They are written in the 10-float
      // layout with zero UV and local coordinates.
      val base = index * 6
      vertices[count++] = viewport.mapX(visibilityTransform.x(mesh[base], mesh[base + 1]))
      vertices[count++] = viewport.mapY(visibilityTransform.y(mesh[base], mesh[base + 1]))
      vertices[count++] = 0f
      vertices[count++] = 0f
      vertices[count++] = 0f
      vertices[count++] = 0f
      vertices[count++] = mesh[base + 2]
      vertices[count++] = mesh[base + 3]
      vertices[count++] = mesh[base + 4]
      vertices[count++] = mesh[base + 5] * visibilityTransform.alpha
    }
  }

  private fun select(texture: Int, additive: Boolean, circle: Boolean, needed: Int) {
    // Flushes when texture, blend mode or circle mask changes, or when needed vertices of 10
    // floats would overflow the staging array.
    if (batchTexture != texture || batchAdditive != additive || batchCircle != circle || count + needed * 10 > vertices.size) flush()
    batchTexture = texture; batchAdditive = additive; batchCircle = circle
  }

  private fun selectScissor(scissor: RuntimeScissor?) {
    if (batchScissor == scissor) return
    // Scissor is GL state applied at draw time, so pending triangles must be drawn before it
    // changes.
    flush(); batchScissor = scissor
    if (scissor == null) GLES20.glDisable(GLES20.GL_SCISSOR_TEST)
    else { GLES20.glEnable(GLES20.GL_SCISSOR_TEST); GLES20.glScissor(scissor.x,scissor.y,scissor.width,scissor.height) }
  }

  // Each vertex is 10 floats: position, uv, local coordinates and color.
  private fun vertex(transform: RuntimeTransform, x: Float, y: Float, u: Float, v: Float, localX: Float, localY: Float, color: RuntimeColor) {
    // Positions pass through the node transform and then the viewport; vertex alpha is multiplied
    // by the transform's alpha.
    vertices[count++] = viewport.mapX(transform.x(x, y)); vertices[count++] = viewport.mapY(transform.y(x, y))
    vertices[count++] = u; vertices[count++] = v
    vertices[count++] = localX; vertices[count++] = localY
    vertices[count++] = color.r; vertices[count++] = color.g; vertices[count++] = color.b; vertices[count++] = color.a * transform.alpha
  }

  private fun flush() {
    // Source factor is ONE, so blending does not scale color by alpha; additive batches add the
    // destination unchanged.
    if (count == 0) return; GLES20.glUseProgram(program); GLES20.glBlendFunc(GLES20.GL_ONE,if (batchAdditive) GLES20.GL_ONE else GLES20.GL_ONE_MINUS_SRC_ALPHA)
    GLES20.glActiveTexture(GLES20.GL_TEXTURE0); GLES20.glBindTexture(GLES20.GL_TEXTURE_2D,batchTexture); GLES20.glUniform1i(textureUniform,0); GLES20.glUniform1f(circleUniform,if(batchCircle)1f else 0f)
    buffer.clear(); buffer.put(vertices,0,count); buffer.flip()
    // Stride 40 bytes is 10 floats; position, UV, local and color start at float offsets 0, 2, 4
    // and 6.
    attribute(positionAttribute,2,0); attribute(uvAttribute,2,2); attribute(localAttribute,2,4); attribute(colorAttribute,4,6); GLES20.glDrawArrays(GLES20.GL_TRIANGLES,0,count/10)
    GLES20.glDisableVertexAttribArray(positionAttribute); GLES20.glDisableVertexAttribArray(uvAttribute); GLES20.glDisableVertexAttribArray(localAttribute); GLES20.glDisableVertexAttribArray(colorAttribute); count = 0
  }

  /**
   * The FloatBuffer position is in floats, so the offset selects where this attribute starts
   * within each vertex.
   */
  private fun attribute(location: Int, size: Int, offset: Int) { buffer.position(offset); GLES20.glEnableVertexAttribArray(location); GLES20.glVertexAttribPointer(location,size,GLES20.GL_FLOAT,false,40,buffer) }
  private fun textureParameters() { GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D,GLES20.GL_TEXTURE_MIN_FILTER,GLES20.GL_LINEAR); GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D,GLES20.GL_TEXTURE_MAG_FILTER,GLES20.GL_LINEAR); GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D,GLES20.GL_TEXTURE_WRAP_S,GLES20.GL_CLAMP_TO_EDGE); GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D,GLES20.GL_TEXTURE_WRAP_T,GLES20.GL_CLAMP_TO_EDGE) }
  /**
   * Frees per-scene objects only; the program and the white texture stay for the next scene on the
   * same surface.
   */
  private fun releaseCurrent() { textures.values.toIntArray().takeIf(IntArray::isNotEmpty)?.let { GLES20.glDeleteTextures(it.size,it,0) }; spines.values.forEach(RuntimeSpineInstance::dispose); spines.clear(); textures.clear(); current?.release(); current = null; transforms.clear(); readiness.clear(); lastPresentedState = null; lastPresentedGeneration = -1 }
  /**
   * Reports the last presented state as no longer shown before freeing everything, including
   * program and white texture.
   */
  fun release() { lastPresentedState?.let { onReady(RuntimeReadySnapshot.from(it), false, lastPresentedGeneration) }; releaseCurrent(); if (program != 0) GLES20.glDeleteProgram(program); program = 0; white.takeIf { it != 0 }?.let { GLES20.glDeleteTextures(1,intArrayOf(it),0) }; white = 0 }
  /**
   * Throws with the GL error code in hexadecimal; only one queued error is read per call.
   */
  private fun checkGl(label: String) { val error = GLES20.glGetError(); if (error != GLES20.GL_NO_ERROR) error("$label failed (GL 0x${error.toString(16)})") }
  /**
   * Shaders are deleted right after linking, and the vertex shader is also deleted if the fragment
   * shader fails to compile.
   */
  private fun linkProgram(): Int { val vertex = shader(GLES20.GL_VERTEX_SHADER,RuntimeUvShaders.vertex(uvPrecision)); val fragment = try { shader(GLES20.GL_FRAGMENT_SHADER,RuntimeUvShaders.fragment(uvPrecision)) } catch (error: Throwable) { GLES20.glDeleteShader(vertex); throw error }; val program = GLES20.glCreateProgram(); GLES20.glAttachShader(program,vertex); GLES20.glAttachShader(program,fragment); GLES20.glLinkProgram(program); GLES20.glDeleteShader(vertex); GLES20.glDeleteShader(fragment); val status=IntArray(1); GLES20.glGetProgramiv(program,GLES20.GL_LINK_STATUS,status,0); if(status[0]==0){ val log=GLES20.glGetProgramInfoLog(program); GLES20.glDeleteProgram(program); error("Runtime shader link failed: $log") }; return program }
  /**
   * On a compile failure the shader is deleted and its info log becomes the error message.
   */
  private fun shader(type: Int, source: String): Int { val shader=GLES20.glCreateShader(type); GLES20.glShaderSource(shader,source); GLES20.glCompileShader(shader); val status=IntArray(1); GLES20.glGetShaderiv(shader,GLES20.GL_COMPILE_STATUS,status,0); if(status[0]==0){ val log=GLES20.glGetShaderInfoLog(shader); GLES20.glDeleteShader(shader); error("Runtime shader compile failed: $log") }; return shader }
}
