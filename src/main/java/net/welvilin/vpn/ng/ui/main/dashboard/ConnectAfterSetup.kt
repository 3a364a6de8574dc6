/*
 * Finishes connection setup by clearing the pending connection change and returning to the
 * Dashboard route. It then starts the VPN through the activity, or cancels the journey.
 */
package net.welvilin.vpn.ng.ui.main.dashboard

import androidx.navigation.NavHostController
import net.welvilin.vpn.ng.MainActivity
import net.welvilin.vpn.ng.ui_model.UiModelAppView

suspend fun connectAfterSetup(
  viewModel: UiModelAppView,
  navController: NavHostController,
  activity: MainActivity?,
) {
  viewModel.dismissConnectionChange()
  navController.popBackStack(
    route = "Dashboard",
    inclusive = false,
  )

  // With no activity the VPN is not started, so the connection journey is cancelled instead.
  if (activity != null) {
    activity.prepareAndConnectVpnService()
  } else {
    viewModel.cancelConnectionJourney()
  }
}
