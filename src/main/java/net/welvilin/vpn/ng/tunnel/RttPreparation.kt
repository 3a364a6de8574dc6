/*
 * Runs one route-preparation pass. It returns at once if already synced. Otherwise it waits for a
 * complete RTT measurement while reporting progress, then tries the upload up to three times. Each
 * failing stage raises a RoutePreparationException naming that stage.
 */
package net.welvilin.vpn.ng.tunnel

import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/**
 * True only for a JSON object with integer status 200 and rttcnt_min above zero. A missing or
 * non-integer rttcnt_min counts as 0, and unparsable input gives false.
 */
fun rttUploadAccepted(body: String): Boolean =
    runCatching {
        val value = Json.parseToJsonElement(body).jsonObject
        value["status"]?.jsonPrimitive?.intOrNull == 200 &&
            (value["rttcnt_min"]?.jsonPrimitive?.intOrNull ?: 0) > 0
    }.getOrDefault(false)

suspend fun prepareRttForRoute(
    measurements: StateFlow<RttMeasurement>,
    isSynced: () -> Boolean,
    upload: suspend () -> Boolean,
    onProgress: (RoutePreparationProgress) -> Unit,
    measurementTimeoutMillis: Long = 600_000,
    retryDelay: suspend () -> Unit = { delay(2_000) }
) {
    if (isSynced()) return

    val measurement = withTimeoutOrNull(measurementTimeoutMillis) {
        // Reports progress for each state seen, starting with the current value, and stops at the
        // first complete one. The timeout turns a stalled measurement into a MEASUREMENT failure.
        measurements.first { state ->
            onProgress(
                RoutePreparationProgress(
                    AutomaticRoutePhase.MEASURING,
                    state.checked,
                    state.total
                )
            )
            state.complete
        }
    } ?: throw RoutePreparationException(RouteFailure.MEASUREMENT)

    if (!measurement.hasUsableResults) {
        throw RoutePreparationException(RouteFailure.MEASUREMENT)
    }

    onProgress(
        RoutePreparationProgress(
            AutomaticRoutePhase.SYNCING,
            measurement.checked,
            measurement.total
        )
    )
    // Up to three upload attempts, waiting between them but not after the last.
    repeat(3) { index ->
        if (upload()) return
        if (index < 2) retryDelay()
    }
    throw RoutePreparationException(RouteFailure.SYNC)
}
