/*
 * Reuses the base Spine module, only giving it its own module name.
 */
package expo.modules.stardomainspine

class DtsStyle2SpineModule : DaTaoShengSpineModule("StarDomainDtsStyle2Spine")
