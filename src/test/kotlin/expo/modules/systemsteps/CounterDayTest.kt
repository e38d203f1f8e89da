/*
 * The rule that turns the since-boot step counter into today's total: a new day starts from the
 * raw value only when the phone booted that day; within one boot the growth is added; a reboot
 * adds its count only when it happened today; a counter that went backwards adds nothing.
 */
package expo.modules.systemsteps

import org.junit.Assert.assertEquals
import org.junit.Test

class CounterDayTest {
  private val saved = CounterDay("2026-12-16", "7", 1000, 400)

  @Test
  fun newDayStartsFromTheRawValueOnlyAfterABootThatDay() {
    assertEquals(CounterDay("2026-12-17", "7", 1200, 0), saved.observe("2026-12-17", "7", 1200, false))
    assertEquals(CounterDay("2026-12-17", "8", 90, 90), saved.observe("2026-12-17", "8", 90, true))
  }

  @Test
  fun sameDayAddsGrowthWithinABootAndTodaysRebootCount() {
    assertEquals(CounterDay("2026-12-16", "7", 1050, 450), saved.observe("2026-12-16", "7", 1050, false))
    // The counter went backwards without a new boot id: nothing is added.
    assertEquals(CounterDay("2026-12-16", "7", 900, 400), saved.observe("2026-12-16", "7", 900, true))
    assertEquals(CounterDay("2026-12-16", "8", 30, 430), saved.observe("2026-12-16", "8", 30, true))
    assertEquals(CounterDay("2026-12-16", "8", 30, 400), saved.observe("2026-12-16", "8", 30, false))
  }
}
