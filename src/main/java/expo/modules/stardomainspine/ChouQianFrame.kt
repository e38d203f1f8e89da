/*
 * One animation frame: the mesh draw commands decoded for it, in file order.
 */
package expo.modules.stardomainspine

internal data class ChouQianFrame(val commands: Array<ChouQianFrameCommand>)
