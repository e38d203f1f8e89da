/*
 * Places a phase and its phase-local time on one round timeline, with phases in the order JOINING,
 * BETTING, WARNING, HUNT, RESULT. hitProgress ramps the ghost's room from 0 to 1, and the route
 * helpers find a point and a facing by arc length along a polyline.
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

  val eventProgress = progress.coerceIn(0f, 1f)
  var progressBeforeStepping = eventProgress <= 0.85f
  if (progressBeforeStepping) {
    return positionAlongRoute(
      route = route.subList(0, route.lastIndex),
      progress = eventProgress / 0.85f,
    )
  }

  // For example, progress 0.925 gives 0.075 / 0.15 = 0.5 along the final segment.
  val steppingProgress = eventProgress - 0.85f
  return positionAlongRoute(
    route = route.subList(route.lastIndex - 1, route.size),
    progress = steppingProgress / (1f - 0.85f),
  )
}

internal fun positionAlongRoute(route: List<DtsPoint>, progress: Float): DtsPoint {
  if (route.isEmpty()) return DtsPoint(0f, 0f)
  if (route.size == 1) return route.first()

  // Progress is clamped, so the position never leaves the route's ends.
  val clampProgress = progress.coerceIn(0f, 1f)
  var totalDistance = 0f
  for (index in 1 until route.size) {
    totalDistance += hypot(route[index].x - route[index - 1].x, route[index].y - route[index - 1].y)
  }
  var distanceLeft = totalDistance * clampProgress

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
