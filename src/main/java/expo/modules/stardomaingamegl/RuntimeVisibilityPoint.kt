/*
 * One end of a visibility-blocking segment, in the design space of the visibility node's parent.
 */
package expo.modules.stardomaingamegl

data class RuntimeVisibilityPoint(val x: Double, val y: Double)
