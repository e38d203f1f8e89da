/*
 * Data record carrying one performance summary: average fps, frame count, 95th-percentile frame
 * time, window length and label, plus optional text-raster-scale and shader-precision details that
 * stay null unless supplied.
 */
package expo.modules.stardomaingamegl

import expo.modules.kotlin.records.Field
import expo.modules.kotlin.records.Record

data class GameGlPerformanceEvent(
    @Field val averageFps: Double,
    @Field val frameCount: Int,
    @Field val frameP95Ms: Double,
    @Field val label: String,
    @Field val windowDurationMs: Double,
    @Field val requestedTextRasterScale: Double? = null,
    @Field val effectiveTextRasterScale: Double? = null,
    @Field val runtimeUvPrecision: String? = null,
    @Field val runtimeFragmentHighpPrecisionBits: Int? = null,
) : Record
