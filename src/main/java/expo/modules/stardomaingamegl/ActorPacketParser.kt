/*
 * Turns a JSON root into an ActorPacket, routing actor entries through actor, the samples block
 * through samples and every position through point, which narrows x and y to Float. A wrong
 * version, an oversized removal or release list, or a missing required nested object throws, so a
 * bad packet is rejected rather than partly built.
 */
package expo.modules.stardomaingamegl

import org.json.JSONArray
import org.json.JSONObject

internal object ActorPacketParser {
    fun parse(root: JSONObject): ActorPacket {
        // optInt falls back to -1, so a packet with no version field fails just like one with
        // another version; require throws IllegalArgumentException.
        require(root.optInt("version", -1) == GameGlProtocol.ACTORS_VERSION)
        return ActorPacket(
            epoch = root.string("epoch"),
            sequence = root.long("sequence"),
            reset = root.optBoolean("reset", false),
            nowMillis = root.number("nowMillis"),
            offsetMillis = root.optionalNumber("offsetMillis"),
            actors = root.array("actors")?.objects(128)?.map(::actor),
            samples = root.optJSONObject("samples")?.let(::samples),
            captures = root.array("captures")?.objects(128)?.map { capture ->
                ActorCaptureSpec(
                    key = capture.string("key"),
                    userId = capture.long("userId"),
                    position = point(capture.getJSONObject("position")),
                    startedAtClientMillis = capture.number("startedAtClientMillis"),
                    endsAtClientMillis = capture.number("endsAtClientMillis"),
                    actor = capture.optJSONObject("actor")?.let(::actor)
                )
            },
            reduceMotion = root.optionalBoolean("reduceMotion"),
            active = root.optionalBoolean("active"),
            pulseStartedAtMillis = root.optJSONObject("world")?.optionalNumber("pulseStartedAtMillis")
        )
    }

    private fun actor(json: JSONObject): ActorDescriptor {
        // A route is optional, but once present its points array is required, and each point plus
        // the start time and duration go into an ActorRoute.
        val route = json.optJSONObject("route")?.let { route ->
            ActorRoute(route.getJSONArray("points").objects(512).map(::point), route.number("startedAtMillis"), route.number("durationMs"))
        }
        // Nickname is cut to 96 characters and investedText to 40; shieldSeconds is truncated to
        // an Int and clamped, so 1500.7 becomes 999 and -3 becomes 0.
        return ActorDescriptor(
            json.long("userId"),
            json.optString("nickname", "").take(96),
            json.localUri("avatarUri", false),
            point(json.getJSONObject("position")),
            hidden = json.optBoolean("hidden", false),
            self = json.optBoolean("self", false),
            investedText = json.optionalString("investedText")?.take(40),
            shield = json.optBoolean("shield", false),
            shieldSeconds = json.optionalNumber("shieldSeconds")?.toInt()?.coerceIn(0, 999),
            route = route
        )
    }

    /**
     * Unlike the packet, this block requires its players and removedUserIds arrays, while captures
     * and releasedCaptures fall back to empty lists and a capture without bufferMs gets 100.0.
     */
    private fun samples(json: JSONObject): ActorSamples {
        return ActorSamples(
            epoch = json.string("epoch"),
            generation = json.long("generation"),
            reset = json.optBoolean("reset", false),
            offsetMillis = json.number("offsetMillis"),
            players = json.getJSONArray("players").objects(128).map { player ->
                ActorPose(player.long("userId"), point(player.getJSONObject("position")), player.number("atMillis"))
            },
            removedUserIds = json.getJSONArray("removedUserIds").let { removed ->
                require(removed.length() <= 128)
                // Each id is read with getLong, so a non-numeric entry throws instead of being
                // skipped.
                List(removed.length()) { removed.getLong(it) }
            },
            captures = json.array("captures")?.objects(128)?.map { capture ->
                ActorFreeze(capture.string("key"), capture.long("userId"), point(capture.getJSONObject("position")), capture.optionalNumber("bufferMs") ?: 100.0)
            } ?: emptyList(),
            releasedCaptures = json.array("releasedCaptures")?.let { releases ->
                require(releases.length() <= 256)
                // Released capture keys are read as strings, with the list capped at 256 entries.
                List(releases.length()) { releases.getString(it) }
            } ?: emptyList()
        )
    }

    private fun point(json: JSONObject) = ActorPoint(json.number("x").toFloat(), json.number("y").toFloat())
}
