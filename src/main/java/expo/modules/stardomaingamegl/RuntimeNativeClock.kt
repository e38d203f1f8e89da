/*
 * Callers pass the current time as an argument, and all access synchronizes on the instance.
 */
package expo.modules.stardomaingamegl

// Clock that excludes the time spent while suspended.
internal class RuntimeNativeClock {
    private var excludedNanos = 0L
    private var pausedAt: Long? = null

    /**
     * While paused, time freezes at pausedAt: with pausedAt 500 and excludedNanos 100, any now
     * gives 400.
     */
    @Synchronized
    fun at(now: Long): Long = (pausedAt ?: now) - excludedNanos

    @Synchronized
    fun suspend(suspended: Boolean, now: Long) {
        if (suspended && pausedAt == null) pausedAt = now
        else if (!suspended) pausedAt?.let {
            // Resuming adds the pause span, never negative, so readings continue without a jump.
            excludedNanos += (now - it).coerceAtLeast(0)
            pausedAt = null
        }
    }
}
