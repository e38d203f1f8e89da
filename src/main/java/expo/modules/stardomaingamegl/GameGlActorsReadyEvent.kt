/*
 * Event record carrying the actor count, with version 1 and ready true by default.
 */
package expo.modules.stardomaingamegl

import expo.modules.kotlin.records.Field
import expo.modules.kotlin.records.Record

data class GameGlActorsReadyEvent(
    @Field val actorCount: Int,
    @Field val version: Int = 1,
    @Field val ready: Boolean = true,
) : Record
