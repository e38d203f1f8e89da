/*
 * Pairs an actor with an optional capture for drawing.
 */
package expo.modules.stardomaingamegl

data class ActorDrawEntry(
    val actor: ActorDescriptor,
    val capture: ActorCapture?,
)
