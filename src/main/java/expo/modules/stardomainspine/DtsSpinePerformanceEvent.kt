/*
 * Holds one labelled window of frame-timing statistics (rate, percentile intervals, render times,
 * janky share) as an Expo record whose fields cross to JavaScript by name.
 */
package expo.modules.stardomainspine

import expo.modules.kotlin.records.Field
import expo.modules.kotlin.records.Record

data class DtsSpinePerformanceEvent(
  @Field val averageFps: Double,
  @Field val frameCount: Int,
  @Field val intervalP95Ms: Double,
  @Field val intervalP99Ms: Double,
  @Field val jankyIntervalPercent: Double,
  @Field val label: String,
  @Field val renderP95Ms: Double,
  @Field val renderP99Ms: Double,
  @Field val windowDurationMs: Double,
) : Record
