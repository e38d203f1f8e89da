/*
 * Draws the da-tao-sheng round in a 1080x2400 design space from baked clips: spectators idle,
 * members walk in along their routes and idle in their rooms, the own player travels to its
 * target, the warning clip plays in WARNING, and in HUNT the ghost runs its route, then attacks
 * at its hit point while the players in its room die.
 *
 * The helpers place a phase and its phase-local time on one round timeline, with phases in the
 * order JOINING, BETTING, WARNING, HUNT, RESULT. hitProgress ramps the ghost's room from 0 to 1,
 * and the route helpers find a point and a facing by arc length along a polyline.
 */
package expo.modules.stardomainspine

import kotlin.math.hypot

private const val BETTING_DURATION_MS = 45000f
private const val GHOST_HIT_TIME_MS = 8706.7f
private const val GHOST_TRAVEL_DURATION_MS = 7440f
private const val HUNT_DURATION_MS = 9300f
private const val JOINING_DURATION_MS = 6000f
private const val JOIN_TRAVEL_DURATION_MS = 1900f
private const val PLAYER_DEATH_DURATION_MS = 533.3f
private const val RESULT_DURATION_MS = 5200f
private const val WARNING_DURATION_MS = 1700f

// 各阶段时长；整局时间线按阶段顺序依次累加。
internal fun phaseDurationMs(phase: DtsPhase) = when (phase) {
  DtsPhase.JOINING -> JOINING_DURATION_MS
  DtsPhase.BETTING -> BETTING_DURATION_MS
  DtsPhase.WARNING -> WARNING_DURATION_MS
  DtsPhase.HUNT -> HUNT_DURATION_MS
  DtsPhase.RESULT -> RESULT_DURATION_MS
}

/**
 * Adds the durations of all earlier phases to the phase-local time; for example, HUNT at 1000 ms
 * gives 6000 + 45000 + 1700 + 1000 = 53700.
 */
internal fun roundElapsedMs(phase: DtsPhase, elapsedMs: Float): Float {
  val bettingEndMs = JOINING_DURATION_MS + BETTING_DURATION_MS
  val startMs = when (phase) {
    // JOINING starts the round, so its elapsed time is returned unchanged.
    DtsPhase.JOINING -> return elapsedMs
    DtsPhase.BETTING -> JOINING_DURATION_MS
    DtsPhase.WARNING -> bettingEndMs
    DtsPhase.HUNT -> bettingEndMs + WARNING_DURATION_MS
    DtsPhase.RESULT ->
      bettingEndMs + WARNING_DURATION_MS + HUNT_DURATION_MS
  }

  return elapsedMs + startMs
}

/**
 * Only the ghost's room gets nonzero progress. During HUNT it stays 0 until 8706.7 ms and reaches
 * 1 after 533.3 ms more, so 8973.35 ms gives 0.5. RESULT holds it at 1.
 */
internal fun hitProgress(phase: DtsPhase, elapsedMs: Float, roomIndex: Int, ghostRoom: Int) =
  if (roomIndex != ghostRoom) {
    0f
  } else if (phase == DtsPhase.RESULT) {
    1f
  } else if (phase == DtsPhase.HUNT) {
    ((elapsedMs - GHOST_HIT_TIME_MS) / PLAYER_DEATH_DURATION_MS).coerceIn(0f, 1f)
  } else {
    0f
  }

// 前 85% 的进度走到倒数第二个点，剩余进度走完最后一段。
internal fun positionAlongEntranceRoute(route: List<DtsPoint>, progress: Float): DtsPoint {
  // Routes with fewer than two points fall back to plain route interpolation.
  if (route.size < 2) return positionAlongRoute(route, progress)

  val clampedProgress = progress.coerceIn(0f, 1f)
  if (clampedProgress <= 0.85f) {
    return positionAlongRoute(
      route = route.subList(0, route.lastIndex),
      progress = clampedProgress / 0.85f,
    )
  }

  // For example, progress 0.925 gives 0.075 / 0.15 = 0.5 along the final segment.
  val steppingProgress = clampedProgress - 0.85f
  return positionAlongRoute(
    route = route.subList(route.lastIndex - 1, route.size),
    progress = steppingProgress / (1f - 0.85f),
  )
}

internal fun positionAlongRoute(route: List<DtsPoint>, progress: Float): DtsPoint {
  if (route.isEmpty()) return DtsPoint(0f, 0f)
  if (route.size == 1) return route.first()

  // Progress is clamped, so the position never leaves the route's ends.
  val clampedProgress = progress.coerceIn(0f, 1f)
  var totalDistance = 0f
  for (index in 1 until route.size) {
    totalDistance += hypot(route[index].x - route[index - 1].x, route[index].y - route[index - 1].y)
  }
  var distanceLeft = totalDistance * clampedProgress

  var segmentLastIndex = 1
  while (segmentLastIndex < route.size) {
    val start = route[segmentLastIndex - 1]
    val end = route[segmentLastIndex]
    val segmentDistance = hypot(end.x - start.x, end.y - start.y)

    // The final segment always returns, which absorbs any float rounding left in distanceLeft.
    if ((distanceLeft <= segmentDistance) || (segmentLastIndex == route.lastIndex)) {
      // A zero-length segment snaps to its end point instead of dividing by zero.
      val segmentProgress = if (segmentDistance == 0f) 1f else distanceLeft / segmentDistance
      return DtsPoint(
        x = start.x + (end.x - start.x) * segmentProgress,
        y = start.y + (end.y - start.y) * segmentProgress,
      )
    }

    distanceLeft -= segmentDistance
    segmentLastIndex++
  }

  return route.last()
}

// 人物朝向沿当前移动段判断；没有水平位移的段保持上一段方向。
internal fun facingAlongRoute(route: List<DtsPoint>, progress: Float): Float {
  var totalDistance = 0f
  for (index in 1 until route.size) {
    totalDistance += hypot(route[index].x - route[index - 1].x, route[index].y - route[index - 1].y)
  }
  var distanceLeft = totalDistance * progress.coerceIn(0f, 1f)
  // Facing stays left (-1) when no segment up to the current one moves horizontally, which
  // includes empty and single-point routes.
  var facing = -1f
  var segmentLastIndex = 1

  while (segmentLastIndex < route.size) {
    val start = route[segmentLastIndex - 1]
    val end = route[segmentLastIndex]
    val dx = end.x - start.x
    val segmentDistance = hypot(dx, end.y - start.y)

    // Facing is updated before the stop check, so the current segment's direction wins when it
    // moves horizontally.
    if (dx != 0f) facing = if (dx > 0f) 1f else -1f
    if ((distanceLeft <= segmentDistance) || (segmentLastIndex == route.lastIndex)) break
    distanceLeft -= segmentDistance
    segmentLastIndex++
  }

  return facing
}

// Facing for positionAlongEntranceRoute's timing: the leading segments take 85% of the progress,
// the final step faces along the last segment.
internal fun facingAlongEntranceRoute(route: List<DtsPoint>, progress: Float): Float =
  if (route.size > 2 && progress <= 0.85f) {
    facingAlongRoute(route.subList(0, route.lastIndex), progress / 0.85f)
  } else {
    facingAlongRoute(route, 1f)
  }

// A route that does not end at its target gets the target as its last point.
private fun routeTo(route: List<DtsPoint>, target: DtsPoint) =
  if (route.lastOrNull() == target) route else route + target

/**
 * One clip to draw: its time (wrapped when it loops), its anchor point and its facing (1 as
 * baked, -1 mirrored).
 */
internal data class DtsFigure(
  val asset: DaTaoShengSkeletonAsset,
  val clip: String,
  val elapsedMs: Float,
  val position: DtsPoint,
  val facing: Float,
  val loop: Boolean,
)

internal class DaTaoShengNativeScene(private val assets: LoadedDaTaoShengAssets) {
  fun draw(renderer: DaTaoShengGlBatchRenderer, state: DtsRenderState, nowNanos: Long) {
    figures(state, nowNanos).forEach { drawFigure(renderer, it) }
  }

  /** The clips of one frame, back to front. */
  internal fun figures(state: DtsRenderState, nowNanos: Long): List<DtsFigure> {
    val scene = state.scene
    val phaseMs = state.projectedElapsedMs(nowNanos)
    val roundMs = roundElapsedMs(state.phase, phaseMs)
    // Negative before HUNT; RESULT continues it past the hunt's end.
    val huntMs = roundMs - roundElapsedMs(DtsPhase.HUNT, 0f)
    val animationMs = state.projectedAnimationElapsedMs(nowNanos)
    // Play time since the scene was configured: it stops at a pause, and a resume moves the
    // scene's anchor past the paused stretch.
    val sinceConfiguredMs = ((if (state.paused) state.animationObservedAtNanos else nowNanos) - scene.configuredAtNanos)
      .coerceAtLeast(0L) / 1_000_000f
    val figures = ArrayList<DtsFigure>()

    // A standing player idles, or dies while its room is hit.
    fun stand(asset: DaTaoShengSkeletonAsset, roomIndex: Int, position: DtsPoint, facing: Float, idleMs: Float) {
      val hit = hitProgress(state.phase, phaseMs, roomIndex, state.ghostRoom)
      figures += if (hit > 0f) {
        DtsFigure(asset, "death", hit * PLAYER_DEATH_DURATION_MS, position, facing, loop = false)
      } else {
        DtsFigure(asset, "idle", idleMs, position, facing, loop = true)
      }
    }

    scene.spectators.forEach { spectator ->
      figures += DtsFigure(assets.otherPlayer, "idle", animationMs + spectator.animationOffsetMs, spectator.position, -1f, loop = true)
    }
    scene.members.forEach { member ->
      val walkedMs = member.entranceElapsedMs?.plus(sinceConfiguredMs) ?: (roundMs - member.joinedAtMs)
      // Not joined yet.
      if (walkedMs < 0f) return@forEach
      val route = routeTo(member.route, member.target)
      val progress = walkedMs / JOIN_TRAVEL_DURATION_MS
      val memberAnimationMs = animationMs + member.animationOffsetMs
      if (progress < 1f) {
        figures += DtsFigure(
          assets.otherPlayer, "walk", memberAnimationMs, positionAlongEntranceRoute(route, progress),
          facingAlongEntranceRoute(route, progress), loop = true,
        )
      } else if (!member.transientOnly) {
        stand(assets.otherPlayer, member.roomIndex, member.target, facingAlongRoute(route, 1f), memberAnimationMs)
      }
    }
    scene.own?.let { own ->
      val route = routeTo(own.route, own.target)
      val progress = own.travelElapsedMs?.let { (it + sinceConfiguredMs) / JOIN_TRAVEL_DURATION_MS } ?: 1f
      if (progress < 1f) {
        figures += DtsFigure(
          assets.ownPlayer, "walk", animationMs, positionAlongRoute(route, progress),
          facingAlongRoute(route, progress), loop = true,
        )
      } else {
        stand(assets.ownPlayer, own.roomIndex, own.target, facingAlongRoute(route, 1f), animationMs)
      }
    }

    if (huntMs >= 0f) {
      val hitPoint = scene.ghostHitPoint ?: positionAlongRoute(scene.ghostRoute, 1f)
      if (huntMs < GHOST_TRAVEL_DURATION_MS) {
        val progress = huntMs / GHOST_TRAVEL_DURATION_MS
        figures += DtsFigure(
          assets.ghost, "run", huntMs, positionAlongRoute(scene.ghostRoute, progress),
          facingAlongRoute(scene.ghostRoute, progress), loop = true,
        )
      } else {
        // Facing 0 keeps the facing of the route's end.
        val facing = if (scene.ghostAttackFacing != 0) scene.ghostAttackFacing.toFloat() else facingAlongRoute(scene.ghostRoute, 1f)
        figures += DtsFigure(assets.ghost, "attack", huntMs - GHOST_TRAVEL_DURATION_MS, hitPoint, facing, loop = false)
      }
      // The selected room's hit shows the damage clip where the ghost strikes.
      if (state.phase == DtsPhase.HUNT && phaseMs >= GHOST_HIT_TIME_MS && state.selectedRoom == state.ghostRoom) {
        figures += DtsFigure(assets.damage, "damage", phaseMs - GHOST_HIT_TIME_MS, hitPoint, 1f, loop = false)
      }
    }
    if (state.phase == DtsPhase.WARNING) {
      figures += DtsFigure(assets.warning, "warning", phaseMs, DtsPoint(DtsRenderThread.DESIGN_WIDTH / 2f, DtsRenderThread.DESIGN_HEIGHT / 2f), 1f, loop = true)
    }
    return figures
  }

  private fun drawFigure(renderer: DaTaoShengGlBatchRenderer, figure: DtsFigure) {
    val clip = figure.asset.animations.getValue(figure.clip)
    val elapsedMs = if (figure.loop && clip.durationMs > 0f) figure.elapsedMs % clip.durationMs else figure.elapsedMs
    clip.frameAt(elapsedMs).commands.forEach { command ->
      // Mirroring negates each x about the clip's anchor.
      val positions = if (figure.facing < 0f) {
        FloatArray(command.positions.size) { index -> if (index % 2 == 0) -command.positions[index] else command.positions[index] }
      } else {
        command.positions
      }
      renderer.drawBaked(
        figure.asset.texture,
        command.blendMode,
        positions,
        command.uvs,
        command.indices,
        command.lightR,
        command.lightG,
        command.lightB,
        command.lightA,
        command.darkR,
        command.darkG,
        command.darkB,
        command.darkA,
        figure.position.x,
        // Baked clips are y-up; scene points are top-down.
        DtsRenderThread.DESIGN_HEIGHT - figure.position.y,
      )
    }
  }
}
