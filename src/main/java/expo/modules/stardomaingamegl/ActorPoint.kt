/*
 * An actor's position in the scene's design space.
 */
package expo.modules.stardomaingamegl

data class ActorPoint(val x: Float, val y: Float)
