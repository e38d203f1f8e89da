/*
 * Holds one immutable scene node that points to its parent by id and carries its transform,
 * opacity, visibility and optional timeline, plus optional sprite, shape, text, clipping,
 * visibility and skeleton-attachment data; changes are made by building new instances.
 */
package expo.modules.stardomaingamegl

/**
 * Omitting lifetime draws a fresh value from runtimeNodeLifetimes; copy() keeps the existing
 * lifetime unless one is passed.
 */
internal data class RuntimeNode(
    val id: String,
    val type: String,
    val parentId: String?,
    val x: Float,
    val y: Float,
    val zIndex: Float,
    val alpha: Float,
    val scaleX: Float,
    val scaleY: Float,
    val rotation: Float,
    val visible: Boolean,
    val timeline: RuntimeTimeline?,
    val textureId: String? = null,
    val width: Float = 0f,
    val height: Float = 0f,
    val anchorX: Float = 0.5f,
    val anchorY: Float = 0.5f,
    val tint: RuntimeColor = RuntimeColor(1f, 1f, 1f, 1f),
    val additive: Boolean = false,
    val circleMask: Boolean = false,
    val sourceX: Float = 0f,
    val sourceY: Float = 0f,
    val sourceWidth: Float? = null,
    val sourceHeight: Float? = null,
    val frameRow: Int = 0,
    val animation: RuntimeAnimation? = null,
    val points: List<RuntimePoint> = emptyList(),
    val colors: List<RuntimeColor> = emptyList(),
    val textStyle: RuntimeTextStyle? = null,
    val lifetime: Long = runtimeNodeLifetimes.incrementAndGet(),
    val clipRect: RuntimeClipRect? = null,
    val visibility: RuntimeVisibility? = null,
    val spine: RuntimeSpine? = null,
    val parentBone: String? = null,
    val boneInheritScale: Boolean = true,
)
