/*
 * Computes a node's world-space affine matrix, alpha, clip and visibility from its static
 * properties, any timeline tracks sampled at the given time, and the parent's already-evaluated
 * transform. The parent must be evaluated before the child, because evaluate reads the parent's
 * fields. After evaluation, x and y map a local point to world space.
 */
package expo.modules.stardomaingamegl

internal class RuntimeTransform {
  var localX = 0f; var localY = 0f; var localRotation = 0f
  var a = 1f; var b = 0f; var c = 0f; var d = 1f
  var tx = 0f; var ty = 0f; var alpha = 1f; var visible = true; var clipRect: RuntimeClipRect? = null

  fun evaluate(node: RuntimeNode, time: Double, parent: RuntimeTransform?) {
    var x = node.x; var y = node.y; var sx = node.scaleX; var sy = node.scaleY; var alpha = node.alpha; var rotation = node.rotation
    node.timeline?.let {
      val local = it.localTime(time)
      // Track values override the static properties. If two tracks share a property, the later one
      // wins, and unknown property names are ignored.
      it.tracks.forEach { track -> val value = track.valueAt(local); when (track.property) {
        "x" -> x = value; "y" -> y = value; "scaleX" -> sx = value; "scaleY" -> sy = value; "alpha" -> alpha = value; "rotation" -> rotation = value
      }}
    }
    val radians = Math.toRadians(rotation.toDouble())
    val cos = kotlin.math.cos(radians).toFloat(); val sin = kotlin.math.sin(radians).toFloat()
    localX = x; localY = y; localRotation = rotation
    // The local matrix is rotation times scale, column-wise. For example, a rotation of 90 with sx
    // 2 and sy 1 gives a=0, b=2, c=-1, d=0.
    val localA = cos * sx; val localB = sin * sx; val localC = -sin * sy; val localD = cos * sy
    if (parent == null) { a = localA; b = localB; c = localC; d = localD; tx = x; ty = y }
    else {
      val pa = parent.a; val pb = parent.b; val pc = parent.c; val pd = parent.d
      // The world matrix is the parent matrix times the local matrix, with (a,b) as the first
      // column and (c,d) as the second.
      a = pa * localA + pc * localB; b = pb * localA + pd * localB; c = pa * localC + pc * localD; d = pb * localC + pd * localD
      // The node's position goes only through the parent matrix, so the node's own rotation and
      // scale turn it about its own origin.
      tx = pa * x + pc * y + parent.tx; ty = pb * x + pd * y + parent.ty
    }
    // The node's own alpha is clamped to 0..1 before it is multiplied by the parent's alpha. An
    // alpha of 1.5 under a parent at 0.5 gives 0.5.
    this.alpha = alpha.coerceIn(0f, 1f) * (parent?.alpha ?: 1f)
    // A node without its own clip inherits the parent's clip. Null means no clip at all.
    clipRect = parent?.clipRect?.let { parentClip -> node.clipRect?.let { parentClip.intersect(it) } ?: parentClip } ?: node.clipRect
    // The node is hidden if it or any ancestor is hidden, if its clip is empty, or if a
    // removeOnComplete timeline has completed.
    visible = node.visible && (parent?.visible ?: true) && clipRect?.empty != true && node.timeline?.let { it.removeOnComplete && it.complete(time) } != true
  }

  fun x(x: Float, y: Float) = a * x + c * y + tx

  fun y(x: Float, y: Float) = b * x + d * y + ty

  /**
   * Takes the parent's matrix, or identity when there is no parent, but keeps the child's alpha,
   * visibility and clip.
   */
  fun parentSpace(parent: RuntimeTransform?, child: RuntimeTransform) {
    a = parent?.a ?: 1f; b = parent?.b ?: 0f; c = parent?.c ?: 0f; d = parent?.d ?: 1f; tx = parent?.tx ?: 0f; ty = parent?.ty ?: 0f
    alpha = child.alpha; visible = child.visible; clipRect = child.clipRect
  }
}
