/*
 * Draws a Spine character scene each frame from the scene spec held in the render state. When the
 * spec object changes, `draw` records the switch time and re-syncs fixed-capacity actor and flight
 * pools, so existing skeletons are reused by key. While an actor's flight animation is playing,
 * the actor is hidden and the flight slot draws it instead. DU_JIE scenes add a looping ambient
 * layer plus shield and lightning effects, timed from when the spec was applied; other scenes draw
 * the optional settlement timeline. Every skeleton is reset to its setup pose and fully re-posed
 * on each draw, so no pose carries over between frames.
 */
package expo.modules.stardomainspine

import com.badlogic.gdx.math.Vector2
import com.badlogic.gdx.utils.Array as GdxArray
import com.badlogic.gdx.utils.FloatArray
import com.esotericsoftware.spine.Animation
import com.esotericsoftware.spine.Animation.MixBlend
import com.esotericsoftware.spine.Animation.MixDirection
import com.esotericsoftware.spine.Event
import com.esotericsoftware.spine.Skeleton
import kotlin.math.max
import kotlin.math.min

internal class GameCharacterNativeScene(
  private val assets: LoadedGameCharacterAssets,
  settlementAssets: LoadedShenZunSettlementAssets?,
) {
  /**
   * Compared by reference in `draw`, so a new spec object triggers a resync even when its contents
   * equal the old one.
   */
  private var appliedSpec: GameCharacterSceneSpec? = null
  /**
   * Scene-clock time at which the current spec was first drawn; DU_JIE effects measure their time
   * from here.
   */
  private var specAppliedAtElapsedMs = 0f

  private val actorPool = ActorPool(assets.player, ACTOR_POOL_CAPACITY)
  private val flightPool = FlightPool(assets.flight, FLIGHT_POOL_CAPACITY)
  private val ambient = SimpleInstance(assets.ambient, "animation")
  /**
   * One lightning instance per realm, each bound to its own animation a1 to a5 and indexed by
   * realm number.
   */
  private val lightning = Array(5) { SimpleInstance(assets.lightning, "a${it + 1}") }
  private val shields = Array(5) { SimpleInstance(assets.shield, "daiji") }
  private val settlementTimeline = settlementAssets?.let(::ShenZunSettlementTimelinePlayer)

  /**
   * Looks up the fixed-name animations used later by actors and shields once, when the scene is
   * built.
   */
  init {
    assets.player.requireAnimation("animation")
    assets.shield.requireAnimation("daiji")
    assets.shield.requireAnimation("shibai")
  }

  fun draw(
    renderer: DaTaoShengGlBatchRenderer,
    state: GameCharacterRenderState,
    nowNanos: Long,
  ) {
    val scene = state.scene
    val elapsedMs = state.projectedElapsedMs(nowNanos)
    if (appliedSpec !== scene) {
      appliedSpec = scene
      specAppliedAtElapsedMs = elapsedMs
      actorPool.sync(scene.actors)
      // New flights take this time as their start, so their animation begins on the frame the spec
      // arrived.
      flightPool.sync(scene.flights, elapsedMs)
    }

    if (scene.kind == GameCharacterSceneKind.DU_JIE) {
      // The ambient layer sits at the design center at scale 1 and loops on the scene clock, not
      // on time since the spec changed.
      ambient.setTransform(scene.designWidth / 2f, scene.designHeight / 2f, 1f)
      ambient.apply(elapsedMs, loop = true)
      renderer.draw(ambient.skeleton, false)
    }

    // Actors that are currently mid-flight are drawn by the flight pool instead.
    val hiddenActors = flightPool.flyingActorKeys(elapsedMs)
    // Draw order is ambient, then actors, then flights, then effects, so each layer paints over
    // the ones before it.
    actorPool.draw(renderer, elapsedMs, scene.designWidth, scene.designHeight, hiddenActors)
    flightPool.draw(renderer, elapsedMs, scene.designHeight)

    if (scene.kind == GameCharacterSceneKind.DU_JIE) {
      // Effect time restarts from zero for every new spec; the spec's own strike and break offsets
      // are added on top.
      drawDujieEffects(renderer, scene.effect, elapsedMs - specAppliedAtElapsedMs, scene.designWidth, scene.designHeight)
    } else {
      settlementTimeline?.draw(renderer, scene.settlement, elapsedMs, scene.designHeight)
    }
  }

  private fun drawDujieEffects(
    renderer: DaTaoShengGlBatchRenderer,
    effect: GameCharacterEffectSpec?,
    sinceConfiguredMs: Float,
    designWidth: Float,
    designHeight: Float,
  ) {
    if (effect == null) return
    val centerX = designWidth / 2f
    val centerY = designHeight / 2f

    if (effect.phase == "attention" || effect.phase == "strike" || effect.phase == "break") {
        // Shields are drawn in realm order 0, 1, 2, 4, 3, so realm 3 paints last and on top.
        for (index in DUJIE_REALM_RENDER_ORDER) {
          val transform = SHIELD_TRANSFORMS[index]
          // A shield counts as failed only in the break phase and only at `failedRealm`; a null
          // `failedRealm` matches no index.
          val failed = effect.phase == "break" && index == effect.failedRealm
          val instance = shields[index]
          instance.setTransform(
            centerX + transform.x + (effect.realmOffsetsX.getOrNull(index) ?: 0f),
            centerY + transform.y,
            transform.scale,
          )
          // Healthy shields sample daiji at time 0, so they hold its first frame. A failed shield
          // plays shibai once, for example breakElapsedMs 200 plus 300 ms since configured gives
          // 0.5 s, held at the last frame after the duration.
          val shieldElapsedMs = if (failed) (effect.breakElapsedMs ?: 0f) + sinceConfiguredMs else 0f
          instance.apply(shieldElapsedMs, if (failed) "shibai" else "daiji", !failed)
          renderer.draw(instance.skeleton, false)
      }
    }

    val strikeRealm = effect.strikeRealm
    // The strike realm must be a valid index (0 to 4); any other value draws no lightning.
    if (effect.phase == "strike" && strikeRealm != null && strikeRealm in lightning.indices) {
      val instance = lightning[strikeRealm]
      instance.setTransform(
        centerX + (effect.realmOffsetsX.getOrNull(strikeRealm) ?: 0f),
        centerY,
        1f,
      )
      // Plays without looping, so after the animation ends it holds its final pose.
      instance.apply((effect.strikeElapsedMs ?: 0f) + sinceConfiguredMs, loop = false)
      renderer.draw(instance.skeleton, false)
    }
  }

  /**
   * Owns `capacity` reusable slots; after each sync, `active` holds the assigned slots packed in
   * spec order, with `activeCount` entries.
   */
  private class ActorPool(asset: GameCharacterSkeletonAsset, capacity: Int) {
    private val slots = Array(capacity) { ActorSlot(asset) }
    private val active = arrayOfNulls<ActorSlot>(capacity)
    private var activeCount = 0

    fun sync(specs: List<GameCharacterActorSpec>) {
      // Slots whose key left the spec list are freed first, so they can take new keys in the same
      // pass.
      val live = specs.asSequence().map { it.key }.toHashSet()
      for (slot in slots) {
        if (slot.key != null && slot.key !in live) slot.release()
      }

      val byKey = slots.mapNotNull { slot -> slot.key?.let { it to slot } }.toMap()
      val freeSlots = ArrayDeque(slots.filter { it.key == null })
      activeCount = 0
      // Only the first `capacity` specs are considered; a new key with no free slot left is
      // skipped and not drawn.
      for (spec in specs.take(active.size)) {
        val slot = byKey[spec.key] ?: freeSlots.removeFirstOrNull() ?: continue
        slot.assign(spec)
        active[activeCount++] = slot
      }
      // Clears the tail so slots from the previous sync are not referenced past `activeCount`.
      for (index in activeCount until active.size) active[index] = null
    }

    fun draw(
      renderer: DaTaoShengGlBatchRenderer,
      elapsedMs: Float,
      designWidth: Float,
      designHeight: Float,
      flyingActorKeys: Set<String>,
    ) {
      for (index in 0 until activeCount) {
        val slot = active[index] ?: continue
        if (slot.key !in flyingActorKeys) {
          slot.draw(renderer, elapsedMs, designWidth, designHeight)
        }
      }
    }
  }

  private class ActorSlot(private val asset: GameCharacterSkeletonAsset) {
    var key: String? = null
      private set
    private var spec: GameCharacterActorSpec? = null
    private var skinName: String? = null
    private var anchorX = 0f
    private var anchorY = 0f
    private val events = GdxArray<Event>()
    private val skeleton = Skeleton(asset.skeletonData)

    fun assign(value: GameCharacterActorSpec) {
      key = value.key
      spec = value
      // `skinName` starts null, so the first assign always applies the skin; later assigns with
      // the same skin keep the cached foot anchor.
      if (skinName != value.skin) {
        skinName = value.skin
        skeleton.skin = asset.skeletonData.findSkin(value.skin)
          ?: error("Missing Spine skin ${value.skin}")
        skeleton.setSlotsToSetupPose()
        computeFootAnchor()
      }
    }

    fun release() {
      key = null
      spec = null
    }

    fun draw(
      renderer: DaTaoShengGlBatchRenderer,
      elapsedMs: Float,
      designWidth: Float,
      designHeight: Float,
    ) {
      val current = spec ?: return
      val animation = asset.requireAnimation("animation")
      // The per-actor offset desynchronizes identical actors, and negative times clamp to 0.
      // Example: elapsed 1500 ms, offset 250 ms, duration 1.2 s gives 1.75 % 1.2 = 0.55 s.
      val timeSeconds = max(0f, (elapsedMs + current.animationOffsetMs) / 1000f)
      val wrappedTime = if (animation.duration > 0f) timeSeconds % animation.duration else 0f
      // Resetting before applying stops keys from an earlier frame lingering on bones the
      // animation does not touch.
      skeleton.setToSetupPose()
      animation.apply(skeleton, -1f, wrappedTime, true, events, 1f, MixBlend.replace, MixDirection.`in`)
      skeleton.setScale(current.scale, current.scale)
      val targetX = designWidth / 2f + current.x
      val targetY = designHeight / 2f + current.y
      // The anchor was measured at scale 1, so it is scaled here. Example: anchorX 40, scale 0.5,
      // targetX 540 places the skeleton at x 520, so the feet land on the target.
      if (current.anchorMode == GameCharacterAnchorMode.FOOT) {
        skeleton.setPosition(
          targetX - anchorX * current.scale,
          targetY - anchorY * current.scale,
        )
      } else {
        skeleton.setPosition(targetX, targetY)
      }
      skeleton.updateWorldTransform()
      renderer.draw(skeleton, true)
    }

    // Anchor at the horizontal center and bottom of the unscaled first-frame bounds.
    private fun computeFootAnchor() {
      val animation = asset.requireAnimation("animation")
      // Origin position and unit scale make the bounds below skeleton-local; `draw` overwrites
      // both later.
      skeleton.setScale(1f, 1f)
      skeleton.setPosition(0f, 0f)
      skeleton.setToSetupPose()
      animation.apply(skeleton, -1f, 0f, true, events, 1f, MixBlend.replace, MixDirection.`in`)
      skeleton.updateWorldTransform()
      val offset = Vector2()
      val size = Vector2()
      // `getBounds` yields the bottom-left corner and the size of the posed attachments' world
      // bounds.
      skeleton.getBounds(offset, size, FloatArray())
      anchorX = offset.x + size.x / 2f
      anchorY = offset.y
    }
  }

  /**
   * Same slot reuse as ActorPool, but each flight also keeps the scene time at which it started.
   */
  private class FlightPool(asset: GameCharacterSkeletonAsset, capacity: Int) {
    private val slots = Array(capacity) { FlightSlot(asset) }
    private val active = arrayOfNulls<FlightSlot>(capacity)
    private var activeCount = 0

    fun sync(specs: List<GameCharacterFlightSpec>, elapsedMs: Float) {
      val live = specs.asSequence().map { it.key }.toHashSet()
      for (slot in slots) {
        if (slot.key != null && slot.key !in live) slot.release()
      }
      val byKey = slots.mapNotNull { slot -> slot.key?.let { it to slot } }.toMap()
      val freeSlots = ArrayDeque(slots.filter { it.key == null })
      activeCount = 0
      for (spec in specs.take(active.size)) {
        val existing = byKey[spec.key]
        val slot = existing ?: freeSlots.removeFirstOrNull() ?: continue
        // A retained flight keeps its start time, animation and skin; only the spec fields read at
        // draw time and the actor key are refreshed.
        if (existing == null) slot.assign(spec, elapsedMs) else slot.updateSpec(spec)
        active[activeCount++] = slot
      }
      for (index in activeCount until active.size) active[index] = null
    }

    /**
     * Only flights inside their playing window hide their actor; before the start or after the
     * end, the actor is drawn normally.
     */
    fun flyingActorKeys(elapsedMs: Float): Set<String> = buildSet {
      for (index in 0 until activeCount) {
        val slot = active[index] ?: continue
        if (slot.isAnimating(elapsedMs)) slot.actorKey?.let(::add)
      }
    }

    fun draw(renderer: DaTaoShengGlBatchRenderer, elapsedMs: Float, designHeight: Float) {
      for (index in 0 until activeCount) active[index]?.draw(renderer, elapsedMs, designHeight)
    }
  }

  private class FlightSlot(private val asset: GameCharacterSkeletonAsset) {
    var key: String? = null
      private set
    var actorKey: String? = null
      private set
    private var spec: GameCharacterFlightSpec? = null
    private var animation: Animation? = null
    private var startedAtElapsedMs = 0f
    private val events = GdxArray<Event>()
    private val skeleton = Skeleton(asset.skeletonData)

    fun assign(value: GameCharacterFlightSpec, elapsedMs: Float) {
      key = value.key
      actorKey = value.actorKey
      spec = value
      animation = asset.requireAnimation(value.animation)
      skeleton.skin = asset.skeletonData.findSkin(value.skin)
        ?: error("Missing Spine skin ${value.skin}")
      skeleton.setSlotsToSetupPose()
      // A positive offset makes the flight appear already in progress. Example: elapsed 1000 ms
      // with offset 300 ms starts it at 700 ms, so it samples 0.3 s on this frame; a negative
      // offset delays it.
      startedAtElapsedMs = elapsedMs - value.startOffsetMs
    }

    fun updateSpec(value: GameCharacterFlightSpec) {
      spec = value
      actorKey = value.actorKey
    }

    fun release() {
      key = null
      actorKey = null
      spec = null
      animation = null
    }

    fun isAnimating(elapsedMs: Float): Boolean {
      val current = animation ?: return false
      val offsetMs = elapsedMs - startedAtElapsedMs
      // The playing window is [0, duration) in milliseconds; released slots have no animation and
      // report false.
      return offsetMs >= 0f && offsetMs < current.duration * 1000f
    }

    fun draw(renderer: DaTaoShengGlBatchRenderer, elapsedMs: Float, designHeight: Float) {
      val current = spec ?: return
      val currentAnimation = animation ?: return
      val offsetMs = elapsedMs - startedAtElapsedMs
      if (offsetMs < 0f || offsetMs >= currentAnimation.duration * 1000f) return
      val sampledSeconds = min(currentAnimation.duration, offsetMs / 1000f)
      skeleton.setToSetupPose()
      currentAnimation.apply(skeleton, -1f, sampledSeconds, false, events, 1f, MixBlend.replace, MixDirection.`in`)
      skeleton.setScale(current.scale, current.scale)
      // originY is measured downward from the top, so it is flipped against designHeight into the
      // skeleton's y-up space.
      skeleton.setPosition(current.originX, designHeight - current.originY)
      skeleton.updateWorldTransform()
      renderer.draw(skeleton, false)
    }
  }

  private class SimpleInstance(
    private val asset: GameCharacterSkeletonAsset,
    initialAnimationName: String,
  ) {
    val skeleton = Skeleton(asset.skeletonData)
    private var animation = asset.requireAnimation(initialAnimationName)
    private val events = GdxArray<Event>()

    fun setTransform(x: Float, y: Float, scale: Float) {
      skeleton.setPosition(x, y)
      skeleton.setScale(scale, scale)
    }

    /**
     * Leaving the name at its default keeps the current animation; a different name swaps it in
     * before sampling.
     */
    fun apply(elapsedMs: Float, animationName: String = animation.name, loop: Boolean) {
      if (animation.name != animationName) animation = asset.requireAnimation(animationName)
      val timeSeconds = max(0f, elapsedMs / 1000f)
      // Looping wraps time by the duration. Non-looping, or a zero-length animation, clamps to the
      // duration and holds the last pose.
      val sampledSeconds = if (loop && animation.duration > 0f) {
        timeSeconds % animation.duration
      } else {
        min(timeSeconds, animation.duration)
      }
      skeleton.setToSetupPose()
      animation.apply(skeleton, -1f, sampledSeconds, loop, events, 1f, MixBlend.replace, MixDirection.`in`)
      skeleton.updateWorldTransform()
    }
  }

  private data class ShieldTransform(
    val scale: Float,
    val x: Float,
    val y: Float,
  )

  private companion object {
    /**
     * Caps on how many actors and flights can be drawn at once; extra specs beyond these are
     * ignored by the pools.
     */
    const val ACTOR_POOL_CAPACITY = 101
    const val FLIGHT_POOL_CAPACITY = 101

    val DUJIE_REALM_RENDER_ORDER = intArrayOf(0, 1, 2, 4, 3)

    /**
     * Indexed by realm: per-shield scale and offset from the design center, with per-realm
     * realmOffsetsX added to x at draw time.
     */
    val SHIELD_TRANSFORMS = arrayOf(
      ShieldTransform(scale = 0.82f, x = -276f, y = 320f),
      ShieldTransform(scale = 0.78f, x = 325f, y = 318f),
      ShieldTransform(scale = 1.08f, x = -22.5f, y = -45f),
      ShieldTransform(scale = 0.90f, x = -289.5f, y = -395f),
      ShieldTransform(scale = 0.86f, x = 293f, y = -312.5f),
    )
  }
}

/**
 * Looks up a named animation in an asset's skeleton data and throws IllegalStateException when it
 * is absent.
 */
private fun GameCharacterSkeletonAsset.requireAnimation(name: String): Animation {
  return checkNotNull(skeletonData.findAnimation(name)) {
    "Missing Spine animation $name"
  }
}
