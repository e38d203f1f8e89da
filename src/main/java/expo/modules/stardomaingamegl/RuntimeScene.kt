/*
 * Holds a parsed scene: its design size and fit mode, clear color, texture and font assets by key,
 * and nodes both typed and as raw JSON.
 */
package expo.modules.stardomaingamegl

import org.json.JSONObject

internal data class RuntimeScene(
    val id: String,
    val designWidth: Float,
    val designHeight: Float,
    val fit: String,
    val clearColor: RuntimeColor,
    val textures: Map<String, RuntimeAsset>,
    val fonts: Map<String, RuntimeAsset>,
    val nodes: LinkedHashMap<String, RuntimeNode>,
    val rawNodes: Map<String, JSONObject>,
    val textRasterScale: Double = 1.0,
)
