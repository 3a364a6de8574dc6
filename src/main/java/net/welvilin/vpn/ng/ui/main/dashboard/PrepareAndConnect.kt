/*
 * Runs the first connection: the view model prepares the config, and a failure sets the error
 * state. On success, setup finishes on the main dispatcher.
 */
package net.welvilin.vpn.ng.ui.main.dashboard

import androidx.compose.runtime.MutableState
import androidx.navigation.NavHostController
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import net.welvilin.vpn.ng.MainActivity
import net.welvilin.vpn.ng.serializable.SerializableSnapshotConfig
import net.welvilin.vpn.ng.ui_model.UiModelAppView

suspend fun prepareAndConnect(
  viewModel: UiModelAppView,
  config: SerializableSnapshotConfig,
  settingsSaved: MutableState<Boolean>,
  navController: NavHostController,
  activity: MainActivity?,
  error: MutableState<String?>,
  saving: MutableState<Boolean>,
) {
  try {
    val preparation = viewModel.prepareInitialConnection(config) { saved ->
      settingsSaved.value = saved
    }
    // first is the success flag and second is the error message, and returning here skips
    // navigation and connecting.
    if (!preparation.first) {
      error.value = preparation.second
      return
    }

    withContext(Dispatchers.Main.immediate) {
      connectAfterSetup(
        viewModel = viewModel,
        navController = navController,
        activity = activity,
      )
    }
  } finally {
    // saving is cleared on the error return, on exceptions and on cancellation alike.
    saving.value = false
  }
}
