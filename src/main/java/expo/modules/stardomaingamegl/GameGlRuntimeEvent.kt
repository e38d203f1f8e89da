/*
 * Expo record whose @Field properties become a JavaScript object describing a node animation
 * event, with type defaulting to "complete".
 */
package expo.modules.stardomaingamegl

import expo.modules.kotlin.records.Field
import expo.modules.kotlin.records.Record

data class GameGlRuntimeEvent(
  @Field val sceneId: String,
  @Field val epoch: String,
  @Field val nodeId: String,
  @Field val animationId: String,
  @Field val type: String = "complete",
) : Record
