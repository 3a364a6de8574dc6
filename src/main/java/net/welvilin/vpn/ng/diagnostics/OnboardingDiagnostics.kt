package net.welvilin.vpn.ng.diagnostics

import java.io.IOException
import java.io.InterruptedIOException
import java.net.ConnectException
import java.net.NoRouteToHostException
import java.net.SocketTimeoutException
import java.net.UnknownHostException

import javax.net.ssl.SSLException

import kotlinx.serialization.SerializationException

/**
 * Maps a request failure to a journey reason.
 *
 * An offline network takes precedence over the type of [error].
 */
fun journeyNetworkReason(
	error: Throwable,
	network: JourneyNetwork,
): JourneyReason = when {
	network == JourneyNetwork.OFFLINE ->
		JourneyReason.NETWORK_UNAVAILABLE

	error is UnknownHostException ->
		JourneyReason.DNS_FAILURE

	error is SSLException ->
		JourneyReason.TLS_FAILURE

	// SocketTimeoutException extends InterruptedIOException; both are reported as a timeout.
	error is SocketTimeoutException || error is InterruptedIOException ->
		JourneyReason.REQUEST_TIMEOUT

	// This catches any remaining IOException, so it must stay below the DNS, TLS and timeout
	// checks, whose exceptions are all IOException subclasses.
	error is ConnectException || error is NoRouteToHostException || error is IOException ->
		JourneyReason.CONNECTION_FAILURE

	error is SerializationException ->
		JourneyReason.INVALID_RESPONSE

	else -> JourneyReason.UNKNOWN
}
