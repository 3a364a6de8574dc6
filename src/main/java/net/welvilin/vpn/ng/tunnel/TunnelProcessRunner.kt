/*
 * Runs one tunnel session attempt in order: authenticate, configure the interface from the auth
 * config, then hand off to the data path, with each step opened as a journey stage and completed
 * before the next starts. Each failure maps to a journey reason, a connection failure and a
 * numeric message sent through sendMsg. The finally block calls finishSession once per run,
 * whether the run succeeds, fails, is interrupted or throws.
 */
package net.welvilin.vpn.ng.tunnel

import android.content.Context
import android.os.Build
import net.welvilin.vpn.ng.R
import net.welvilin.vpn.ng.diagnostics.JourneyOutcome
import net.welvilin.vpn.ng.diagnostics.JourneyReason
import net.welvilin.vpn.ng.diagnostics.JourneyStage
import net.welvilin.vpn.ng.diagnostics.VpnJourney
import net.welvilin.vpn.ng.singleton.SingletonLogger

internal class TunnelProcessRunner(
    private val context: Context,
    private val logger: SingletonLogger,
    private val connection: TunnelConnectionState,
    private val journey: VpnJourney,
    private val authenticate: () -> Pair<Int, String?>,
    private val lastTransportFailure: () -> JourneyReason?,
    private val authConfig: () -> String?,
    private val configure: (String?) -> Pair<Int, String?>,
    private val runDataPath: () -> Unit,
    private val sendMsg: (Int, String?) -> Unit,
    private val finishSession: () -> Unit,
) {
  fun run() {
    try {
      logger.i(TAG, "Getting info from master server. SDK_INT: ${Build.VERSION.SDK_INT}")
      journey.start(JourneyStage.VPN_AUTH, false)
      val authResult = authenticate()
      // A cancel during authentication returns without recording a journey failure, and the
      // finally block still ends the session.
      if (Thread.currentThread().isInterrupted ||
          connection.status.value.phase != TunnelPhase.CONNECTING) {
        return
      }
      val (connD, connS) = authResult
      if (connD != 200) {
        journey.finish(
            JourneyOutcome.FAILED,
            when (connD) {
              300 -> JourneyReason.SESSION_EXPIRED
              // For transport-level codes, the last recorded transport failure is used as the
              // reason, falling back to AUTH_UNREACHABLE; for example, 553 with no recorded
              // failure gives AUTH_UNREACHABLE.
              552, 553, 554, 555, 558 -> lastTransportFailure() ?: JourneyReason.AUTH_UNREACHABLE
              556 -> JourneyReason.SESSION_EXPIRED
              557 -> JourneyReason.AUTH_REJECTED
              else -> JourneyReason.AUTH_REJECTED
            },
            connD,
        )
        val safeErr = connS ?: "Unknown JNI error"
        logger.w(
            TAG,
            "MUDEXP_00021: Failed to authenticate: (status $connD LastError $safeErr)")
        // Codes 300 and 556 are treated as an expired session: they get the session-expired text,
        // SIGN_IN recovery and message 519, while every other non-200 code gets the login-fail
        // text with the error, RETRY recovery and message 500.
        val failureMessage =
            if (connD == 300 || connD == 556) {
              context.getString(R.string.workflow_session_expired)
            } else {
              "${context.getString(R.string.login_fail)}: $safeErr"
            }
        connection.fail(
            failureMessage,
            if (connD == 300 || connD == 556) TunnelRecovery.SIGN_IN else TunnelRecovery.RETRY,
        )
        sendMsg(
            if (connD == 300 || connD == 556) {
              519
            } else {
              500
            },
            failureMessage,
        )
      } else {
        journey.complete()
        journey.start(JourneyStage.VPN_RELAY_SELECTION, false)
        logger.i(TAG, "Successfully got params from master server.")
        val configResult = configure(authConfig())
        // A first value of -1 means configure failed, and any other value goes on to the data
        // path.
        if (configResult.first == -1) {
          val err = configResult.second ?: context.getString(R.string.failed_to_prepare_vpn)
          journey.finish(JourneyOutcome.FAILED, JourneyReason.INTERFACE_FAILED)
          logger.w(TAG, "MUDEXP_00022: Failed to configure VPN interface: $err")
          connection.fail(err)
          sendMsg(502, err)
        } else {
          journey.complete()
          journey.start(JourneyStage.VPN_BACKEND, false)
          logger.i(TAG, "VPN interface configured successfully.")
          runDataPath()
        }
      }
    } catch (e: InterruptedException) {
      // An interrupt is only logged, with no journey or connection failure recorded.
      logger.i(TAG, "VPN process thread interrupted. ${e.message}")
    } catch (e: Exception) {
      logger.e(TAG, "MUDEXP_00023: Unhandled exception in VPN process: $e", e)
      journey.finish(JourneyOutcome.FAILED, JourneyReason.UNKNOWN)
      val errorMessage = e.message ?: context.getString(R.string.failed_to_prepare_vpn)
      connection.fail(errorMessage)
      sendMsg(505, errorMessage)
    } finally {
      logger.i(TAG, "VPN process finishing.")
      finishSession()
      logger.i(TAG, "Exited the main VPN process.")
    }
  }

  companion object {
    private const val TAG = "tunnel"
  }
}
