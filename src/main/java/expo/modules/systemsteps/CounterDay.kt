/*
 * Turns a cumulative since-boot counter into one date's step total, tracked per boot id.
 */
package expo.modules.systemsteps

data class CounterDay(
  val date: String,
  val boot: String,
  val raw: Long,
  val steps: Long
) {
  fun observe(day: String, bootId: String, count: Long, bootedToday: Boolean): CounterDay {
    if (day != date) {
      return CounterDay(day, bootId, count, if (bootedToday) count else 0L)
    }

    // The raw counter is cumulative since boot; only the increase is added to today's steps.
    val delta = when {
      // After a reboot, the new count is added only if booted today. A counter that went backwards
      // adds nothing.
      boot != bootId -> if (bootedToday) count else 0L
      count >= raw -> count - raw
      else -> 0L
    }
    return CounterDay(day, bootId, count, steps + delta)
  }
}
