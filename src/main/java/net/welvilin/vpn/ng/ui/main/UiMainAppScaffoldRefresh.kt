/*
 * Suspends while the view model refreshes the account on resume.
 */
package net.welvilin.vpn.ng.ui.main

import net.welvilin.vpn.ng.ui_model.UiModelAppView

internal suspend fun refreshAccount(viewModel: UiModelAppView) {
    viewModel.refreshAccountOnResume()
}
