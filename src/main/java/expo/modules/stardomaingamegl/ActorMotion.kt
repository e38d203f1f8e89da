/*
 * Rebuilds smoothed actor positions from timestamped pose batches by keeping a short, time-ordered
 * history per user and interpolating at one delayed shared instant. read has samples to use only
 * after append has stored them. append updates capture state, may wipe the histories, and then
 * stores the epoch, generation and offset that the next append compares against and that read
 * uses. The capture maps freeze a position per key and point each user to the key it currently
 * holds, so read can still place a captured user whose track is gone.
 */
package expo.modules.stardomaingamegl

import kotlin.math.max

/**
 * Time-buffered motion history per actor, fed by sample batches.
 *
 * Every actor is read at one shared instant, `clientNow + offsetMillis - bufferMs`, from its own
 * retained samples. Capture keys hold a frozen position for the captured actor; while that actor
 * has no history, reads return the frozen position instead of the caller's fallback.
 */
internal class ActorMotion {
    /**
     * Each deque holds strictly increasing atMillis values, oldest first, because append skips
     * older samples and replaces samples with an equal time.
     */
    private val tracks = HashMap<Long, ArrayDeque<ActorPose>>()
    var epoch: String = ""
        private set
    /**
     * The generation of the stored batch. If it or the epoch changes, the stored history is
     * replaced on the next append.
     */
    var generation: Long = -1L
        private set
    /** Added to `clientNow` to read the shared instant. */
    var offsetMillis: Double = 0.0
        private set

    /**
     * Frozen positions keyed by `ActorCaptureSpec.key`, each paired with the captured user id.
     * Entries persist until the key is released or dropped by a reset or a new epoch.
     */
    private val freezes = HashMap<String, Pair<Long, ActorPoint>>()
    /** The capture key currently held for each captured user id. */
    private val captureKeyByUser = HashMap<Long, String>()

    /** The frozen position for a capture key, if still held. */
    fun frozen(key: String): ActorPoint? = freezes[key]?.second

    /** Drop all state to return to a fresh slate for a new session. */
    fun clear() {
        epoch = ""
        generation = -1L
        offsetMillis = 0.0
        tracks.clear()
        freezes.clear()
        captureKeyByUser.clear()
    }

    /** The retained sample count for `userId`. */
    fun historySize(userId: Long): Int = tracks[userId]?.size ?: 0

    /** Whether `userId` has history. */
    fun hasTrack(userId: Long): Boolean = tracks.containsKey(userId)

    /**
     * Segment-interpolated position for `userId` at `clientNow + offset - bufferMs`. Instants
     * before the first or after the last sample snap to that sample. Without history, a captured
     * actor returns its frozen position, any other actor `fallback`.
     */
    fun read(userId: Long, clientNow: Double, bufferMs: Double, fallback: ActorPoint): ActorPoint {
        val history = tracks[userId]
        if (history == null || history.isEmpty()) {
            // No history: a captured actor stays at its frozen position.
            return captureKeyByUser[userId]?.let(freezes::get)?.second ?: fallback
        }
        val renderAt = clientNow + offsetMillis - bufferMs
        val first = history.first()
        if (renderAt > history.last().atMillis) return history.last().position
        if (renderAt <= first.atMillis) return first.position
        // Walks backwards to find the newest sample at or before renderAt and pairs it with the
        // sample after it. Example: low at 100 ms (0,0), high at 200 ms (10,0) and renderAt 150
        // give t 0.5 and the point (5,0).
        for (index in history.lastIndex - 1 downTo 0) {
            val low = history[index]
            if (renderAt < low.atMillis) continue
            val high = history[index + 1]
            if (renderAt > high.atMillis) return high.position
            // The 1 ms floor keeps the division finite if two neighbouring samples share a time.
            val span = max(1.0, high.atMillis - low.atMillis)
            val t = ((renderAt - low.atMillis) / span).toFloat()
            return ActorPoint(
                low.position.x + (high.position.x - low.position.x) * t,
                low.position.y + (high.position.y - low.position.y) * t,
            )
        }
        return first.position
    }

    /**
     * Ingest a batch: update captures, replace the history on a reset, epoch or generation change,
     * drop removed tracks, append players in time order, and adopt the batch's epoch, generation
     * and offset.
     */
    fun append(batch: ActorSamples, clientNow: Double) {
        val epochChanged = epoch != batch.epoch
        // Compared against the values stored by the previous append, before they are overwritten
        // at the end of this method.
        val replace = batch.reset || epochChanged || generation != batch.generation

        // Captures from another epoch are not carried over.
        if (epochChanged) {
            freezes.clear()
            captureKeyByUser.clear()
        }

        // A reset keeps only the captures the batch still lists.
        if (batch.reset) {
            val liveKeys = HashSet<String>()
            for (freeze in batch.captures) liveKeys.add(freeze.key)
            freezes.keys.retainAll(liveKeys)
            // captureKeyByUser is keyed by user id, so this filter checks the key each entry holds
            // rather than the entry's own key.
            captureKeyByUser.entries.removeAll { !liveKeys.contains(it.value) }
        }

        for (key in batch.releasedCaptures) {
            val released = freezes.remove(key)
            // A later capture may have pointed this user at a different key, and that newer link
            // is left in place.
            if (released != null && captureKeyByUser[released.first] == key) {
                captureKeyByUser.remove(released.first)
            }
        }

        // New captures are seeded from the current read while the stored history stays valid,
        // otherwise from the capture's own position.
        for (freeze in batch.captures) {
            if (!freezes.containsKey(freeze.key)) {
                // The seeding read runs here, before the history is cleared or removed below, so
                // it still sees the old samples; when the history is about to be replaced, the
                // capture's own position is used instead.
                val seed = if (epochChanged || replace)
                    freeze.position
                else
                    read(freeze.userId, clientNow, freeze.bufferMs, freeze.position)
                freezes[freeze.key] = freeze.userId to seed
                captureKeyByUser[freeze.userId] = freeze.key
            }
        }

        if (replace) tracks.clear()
        for (userId in batch.removedUserIds) tracks.remove(userId)

        // Each track keeps at most 32 samples; older samples are skipped and equal times replace
        // the newest sample.
        for (pose in batch.players) {
            val queue = tracks.getOrPut(pose.userId) { ArrayDeque(32) }
            val last = queue.lastOrNull()
            // Example: with the newest sample at 500 ms, a pose at 480 is skipped, a pose at 500
            // replaces the newest sample, and a pose at 520 is appended after the oldest sample is
            // evicted if 32 are already held.
            if (last != null && pose.atMillis < last.atMillis) continue
            if (last?.atMillis == pose.atMillis) {
                queue.removeLast()
            }
            if (queue.size >= 32) queue.removeFirst()
            queue.addLast(pose)
        }

        // From here on, read uses this batch's offset and the next append compares against this
        // epoch and generation.
        epoch = batch.epoch
        generation = batch.generation
        offsetMillis = batch.offsetMillis
    }

}
