/*
 * Applies ordered actor packets to per-epoch state and derives, at draw time, what to draw and
 * where. accept takes a packet and the monotonic nanos when it was observed. It rejects stale
 * sequences, resets on a new epoch or a reset flag, and re-anchors the clock. It then updates
 * activity, motion samples, captures and pending departures, and rebuilds entries only when
 * membership may have changed. now, point, shieldElapsed and shieldPulse read that shared state
 * for each frame, and drawActorLayers fixes the order in which entries are drawn.
 */
package expo.modules.stardomaingamegl

import kotlin.math.max

internal class GameGlActorRuntime {
    var epoch = ""
        private set
    var sequence = -1L
        private set
    var active = true
        private set
    var reduceMotion = false
        private set

    private var actors = emptyMap<Long, ActorDescriptor>()
    private val captures = linkedMapOf<String, ActorCapture>()
    private val pendingDepartures = linkedMapOf<String, Pair<ActorDescriptor, Double>>()
    private val seenCaptures = linkedSetOf<String>()
    private val lastPresentedPositions = hashMapOf<Long, ActorPoint>()
    val motion = ActorMotion()
    private var anchorClientMillis = 0.0
    private var anchorNanos = 0L
    private var offsetMillis = 0.0
    private var inactiveAtMillis = 0.0
    private var pulseStartedAtMillis: Double? = null
    private val shieldStartedAtMillis = hashMapOf<Long, Double>()

    var entries: List<ActorDrawEntry> = emptyList()
        private set
    var hasActors = false
        private set

    /**
     * Extrapolates client time from the last packet's nowMillis plus the nanos elapsed since it
     * was observed, clamping earlier readings to the anchor; e.g. anchor 1000 ms and 2,500,000 ns
     * later gives 1002.5.
     */
    fun now(nowNanos: Long): Double {
        return anchorClientMillis + max(0L, nowNanos - anchorNanos) / 1_000_000.0
    }

    /**
     * A self actor with a route reads it at clientNow shifted by offsetMillis. Others read motion,
     * frozen at inactiveAtMillis while inactive, passing 100.0, or 0.0 for the self actor or under
     * reduced motion.
     */
    fun point(actor: ActorDescriptor, clientNow: Double): ActorPoint {
        // While inactive, other actors keep their last presented position.
        if (!active && !actor.self) {
            lastPresentedPositions[actor.userId]?.let { return it }
        }
        val point =
            if (actor.self && actor.route != null) {
                actor.route.positionAt(clientNow + offsetMillis, actor.position)
            } else {
                motion.read(
                    actor.userId,
                    if (active || actor.self) clientNow else inactiveAtMillis,
                    if (reduceMotion || actor.self) 0.0 else 100.0,
                    actor.position,
                )
            }
        // Only other actors are remembered, which is what the inactive branch above returns.
        if (!actor.self) lastPresentedPositions[actor.userId] = point
        return point
    }

    fun consumeCaptures() {
        captures.values.forEach { it.consumed = true }
    }

    fun shieldElapsed(userId: Long, now: Double): Double {
        // An actor with no recorded start counts as starting now, so elapsed is 0.
        val started = shieldStartedAtMillis[userId] ?: now
        return max(0.0, now - started)
    }

    fun shieldPulse(now: Double): Float {
        // Phase is measured from pulseStartedAtMillis; with none recorded the phase is 0.
        return ActorShieldTracks.pulse(
            now - (pulseStartedAtMillis ?: now),
            active && !reduceMotion,
        )
    }

    /**
     * Returns every field to its initial state; accept calls this on reset or epoch change before
     * applying the packet.
     */
    fun clear() {
        epoch = ""
        sequence = -1
        actors = emptyMap()
        captures.clear()
        seenCaptures.clear()
        pendingDepartures.clear()
        entries = emptyList()
        hasActors = false
        motion.clear()
        active = true
        reduceMotion = false
        offsetMillis = 0.0
        lastPresentedPositions.clear()
        inactiveAtMillis = 0.0
        pulseStartedAtMillis = null
        shieldStartedAtMillis.clear()
    }

    fun accept(
        packet: ActorPacket,
        observedNanos: Long,
    ): Boolean {
        // Within one epoch a sequence not above the last accepted is rejected with no changes,
        // e.g. "a"/5 after "a"/5 returns false; a new epoch is accepted at any sequence.
        if (packet.epoch == epoch && packet.sequence <= sequence) return false
        if (packet.reset || packet.epoch != epoch) clear()
        epoch = packet.epoch
        sequence = packet.sequence
        anchorClientMillis = packet.nowMillis
        anchorNanos = observedNanos
        // Absent optional fields keep their previous values.
        packet.offsetMillis?.let { offsetMillis = it }

        val wasNormal = active && !reduceMotion
        packet.active?.let { nextActive ->
            if (active && !nextActive) inactiveAtMillis = packet.nowMillis
            active = nextActive
        }
        packet.reduceMotion?.let { reduceMotion = it }
        // Precedence: the packet's value, then the existing one, then this packet's time.
        pulseStartedAtMillis = packet.pulseStartedAtMillis ?: pulseStartedAtMillis ?: packet.nowMillis
        val nowIsNormal = active && !reduceMotion
        // When the normal-animation mode flips, every tracked shield restarts at this packet's
        // time.
        if (wasNormal != nowIsNormal) {
            shieldStartedAtMillis.keys.forEach {
                shieldStartedAtMillis[it] = packet.nowMillis
            }
        }

        // Frozen samples of known actors hold them as pending departures
        // until their capture arrives or they expire.
        var sampledDeparturesChanged = false
        // Samples tagged with another epoch are ignored.
        packet.samples?.takeIf { it.epoch == epoch }?.let { samples ->
            samples.captures.forEach { sample ->
                if (!pendingDepartures.containsKey(sample.key) &&
                    !captures.containsKey(sample.key)
                ) {
                    actors[sample.userId]?.let {
                        pendingDepartures[sample.key] = it to packet.nowMillis
                        sampledDeparturesChanged = true
                    }
                }
            }
            motion.append(samples, packet.nowMillis)
            offsetMillis = samples.offsetMillis
            // Departures whose key has no frozen sample are dropped, and any removal counts as a
            // membership change.
            sampledDeparturesChanged =
                pendingDepartures.keys.removeAll { motion.frozen(it) == null } ||
                    sampledDeparturesChanged
        }

        val nextActors = packet.actors?.associateBy { it.userId }
        val liveKeys = packet.captures?.mapTo(hashSetOf(), ActorCaptureSpec::key)
        var capturedDeparturesChanged = false
        packet.captures?.let { captureSpecs ->
            liveKeys?.let { captures.keys.retainAll(it) }
            captureSpecs.forEach { spec ->
                if (spec.key in captures || spec.key in seenCaptures) return@forEach
                // The actor comes from known actors, then the spec itself, then this packet's
                // list; an unresolved spec is skipped.
                val actor =
                    actors[spec.userId]
                        ?: spec.actor
                        ?: nextActors?.get(spec.userId)
                        ?: return@forEach
                // Start from the frozen sample, or the currently presented point.
                val startPoint = motion.frozen(spec.key) ?: point(actor, packet.nowMillis)
                captures[spec.key] = ActorCapture(spec, actor, startPoint)
                capturedDeparturesChanged = pendingDepartures.remove(spec.key) != null || capturedDeparturesChanged
                seenCaptures.add(spec.key)
                // Bound the seen-key history by dropping the oldest key.
                if (seenCaptures.size > 2_048) seenCaptures.remove(seenCaptures.first())
            }
        }

        // Without an actor list the previous actors stay.
        if (nextActors != null) {
            actors = nextActors
            hasActors = true
        }
        // Paused or reduced-motion views skip capture animations.
        if (!active || reduceMotion) consumeCaptures()

        val now = packet.nowMillis
        var departureChanged = false
        // Departures stored more than 3000 ms of packet time ago expire, e.g. one stored at 1000
        // is removed once now exceeds 4000.
        pendingDepartures.entries.removeAll { (_, value) ->
            val storedAt = value.second
            val expired = now - storedAt > 3_000.0
            departureChanged = departureChanged || expired
            expired
        }
        // Only these changes rebuild the draw list; otherwise entries stay as they were.
        val membershipChanged =
            nextActors != null ||
                packet.captures != null ||
                capturedDeparturesChanged ||
                departureChanged ||
                sampledDeparturesChanged ||
                packet.reset

        if (membershipChanged) {
            val capturedActors = captures.values.mapTo(hashSetOf()) { it.actor.userId }
            // Departing actors keep being drawn with their stored descriptor unless the current
            // list already has them.
            val presentedActors = actors.toMutableMap()
            pendingDepartures.values.forEach { (actor, _) ->
                presentedActors.putIfAbsent(actor.userId, actor)
            }
            // A captured actor appears only as its capture entry; sorting puts false before true,
            // so the self actor comes last, with ties ordered by userId.
            entries =
                (
                    presentedActors.values
                        .filter { it.userId !in capturedActors }
                        .map { ActorDrawEntry(it, null) } +
                        captures.values.map { ActorDrawEntry(it.actor, it) }
                ).sortedWith(
                    compareBy<ActorDrawEntry> { it.actor.self }
                        .thenBy { it.actor.userId },
                )
            // Positions of actors no longer drawn are forgotten.
            lastPresentedPositions.keys.retainAll(entries.mapTo(hashSetOf()) { it.actor.userId })
            // Shield timing applies only to a self actor with a shield and no capture; new ones
            // start now and existing ones keep their start.
            val shieldActors = entries
                .filter { it.actor.self && it.actor.shield && it.capture == null }
                .mapTo(hashSetOf()) { it.actor.userId }
            shieldStartedAtMillis.keys.retainAll(shieldActors)
            shieldActors.forEach {
                shieldStartedAtMillis.putIfAbsent(it, packet.nowMillis)
            }
        }
        // Every accepted packet returns true, whether or not entries were rebuilt.
        return true
    }
}

// Draws other actors' identities, then their captures, and the self actor last.
fun <T> drawActorLayers(
    entries: List<T>,
    isSelf: (T) -> Boolean,
    identity: (T) -> Unit,
    capture: (T) -> Unit,
) {
    entries.forEach { if (!isSelf(it)) identity(it) }
    entries.forEach { if (!isSelf(it)) capture(it) }
    // The self entry draws identity and capture back to back, so both sit over every other layer.
    entries.forEach {
        if (isSelf(it)) {
            identity(it)
            capture(it)
        }
    }
}
