/*
 * A Record that reports a scene as ready, with its node count, version, epoch and sequence.
 */
package expo.modules.stardomaingamegl

import expo.modules.kotlin.records.Field
import expo.modules.kotlin.records.Record

data class GameGlRuntimeReadyEvent(
  @Field val sceneId: String,
  @Field val nodeCount: Int,
  @Field val ready: Boolean,
  @Field val version: Int = 2,
  @Field val epoch: String = "",
  @Field val sequence: Long = 0
) : Record
