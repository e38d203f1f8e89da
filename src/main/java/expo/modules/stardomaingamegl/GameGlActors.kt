/*
 * Private JSONObject readers that use require, so an out-of-range value throws
 * IllegalArgumentException and parsing fails. Optional readers return null for absent or JSON-null
 * keys.
 */
package expo.modules.stardomaingamegl

import kotlin.math.abs
import org.json.JSONArray
import org.json.JSONObject

/**
 * NaN and infinities both fail the comparison and are rejected.
 */
private fun JSONObject.number(key: String) =
    getDouble(key).also { require(abs(it) <= Double.MAX_VALUE) }

private fun JSONObject.optionalNumber(key: String) =
    takeIf { has(key) && !isNull(key) }?.number(key)

private fun JSONObject.long(key: String) =
    getLong(key).also { require(it >= 0) }

private fun JSONObject.string(key: String) =
    getString(key).also { require(it.isNotBlank() && it.length <= 512) }

private fun JSONObject.optionalString(key: String) =
    takeIf { has(key) && !isNull(key) }?.getString(key)

private fun JSONObject.optionalBoolean(key: String) =
    takeIf { has(key) && !isNull(key) }?.getBoolean(key)

private fun JSONObject.array(key: String) =
    takeIf { has(key) && !isNull(key) }?.getJSONArray(key)

private fun JSONArray.objects(maximum: Int): List<JSONObject> {
    // Oversized arrays are rejected before any element is read.
    require(length() <= maximum)
    return (0 until length()).map { index -> getJSONObject(index) }
}

private fun JSONObject.localUri(
    key: String,
    required: Boolean = true,
): String? {
    val value = optionalString(key)?.takeIf { it.isNotBlank() }
    require(!required || value != null)
    value ?: return null
    // A value containing "://" must use the file, asset or content scheme; plain paths pass.
    require(value.length <= 4_096 && (!value.contains("://") ||
                    value.startsWith("file://") ||
                    value.startsWith("asset://") ||
                    value.startsWith("content://")))
    return value
}
