package expo.modules.stardomaingamegl

/**
 * One actor-animation packet.
 *
 * It can carry the actor descriptors ([actors]), the motion samples ([samples]) with their clock
 * offset ([offsetMillis]) and the captures ([captures]). Any of these parts may be null.
 *
 * [epoch] identifies the world the packet belongs to, [sequence] orders packets, and [nowMillis]
 * is the sender's clock at the packet.
 */
internal data class ActorPacket(
    val epoch: String,
    val sequence: Long,
    val reset: Boolean,
    val nowMillis: Double,
    val offsetMillis: Double?,
    val actors: List<ActorDescriptor>?,
    val samples: ActorSamples?,
    val captures: List<ActorCaptureSpec>?,
    val reduceMotion: Boolean?,
    val active: Boolean?,
    /** Start time of the pulse in ms, or null when there is none. */
    val pulseStartedAtMillis: Double? = null,
)
