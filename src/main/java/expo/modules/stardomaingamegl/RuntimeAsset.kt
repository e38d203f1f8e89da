package expo.modules.stardomaingamegl

/**
 * Refers to an asset by id and URI. maxEdge defaults to 4096 when it is omitted.
 */
internal data class RuntimeAsset(val id: String, val uri: String, val maxEdge: Int = RuntimeLimits.EDGE)
