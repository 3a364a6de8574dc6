/*
 * Renders the app's top-level UI from one shared view model's state: a spinner until the session
 * is ready, then a navigation host whose visible screen follows the signed-in flag. The same view
 * model, navigation controller and snackbar host state are passed to the sign-in, sign-up and main
 * screens. Effects call firewallTestStart for a ready, signed-out session and move between the
 * sign-in and main routes when the signed-in flag changes.
 */
package net.welvilin.vpn.ng.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavHostController
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.currentBackStackEntryAsState
import androidx.navigation.compose.rememberNavController
import net.welvilin.vpn.ng.ui.main.UiMainAppScreen
import net.welvilin.vpn.ng.ui.signin.UiSignInAutoScreen
import net.welvilin.vpn.ng.ui.signin.UiSignInScreen
import net.welvilin.vpn.ng.ui.signup.UiSignUpScreen
import net.welvilin.vpn.ng.ui_model.UiModelAppView

@Composable
fun UiWelvilinApp(
    view: UiModelAppView = viewModel(),
    controller: NavHostController = rememberNavController(),
) {
    val uiState by view.uiState.collectAsState()
    val snackbarHostState = remember { SnackbarHostState() }

    // Keyed on both flags, so the effect reruns whenever either one changes. It calls
    // firewallTestStart each time the pair becomes ready and signed out, for example at startup
    // and again after a sign-out.
    LaunchedEffect(uiState.sessionReady, uiState.signInIsSignedIn) {
        if (uiState.sessionReady && !uiState.signInIsSignedIn) {
            view.firewallTestStart()
        }
    }

    // Returning early means the NavHost and its remembered start route are not created until the
    // session state is known.
    if (!uiState.sessionReady) {
        SessionLoadingScreen()
        return
    }
    // remember has no keys, so the start route is fixed at first composition. Later sign-in
    // changes are handled by the route-syncing effect, not by changing startDestination.
    val startRoute = remember {
        if (uiState.signInIsSignedIn) {
            "main"
        } else {
            "sign_in"
        }
    }

    val entry by controller.currentBackStackEntryAsState()
    val currentRoute = entry?.destination?.route

    // The snackbar host is left out on the main route, so messages posted to snackbarHostState
    // there are not shown by this scaffold.
    Scaffold(
        snackbarHost = {
            if (currentRoute != "main") {
                SnackbarHost(snackbarHostState)
            }
        }
    ) { _ ->
        NavHost(
            navController = controller,
            startDestination = startRoute,
        ) {
            composable("sign_in") {
                // This spinner covers the moment after sign-in, before the effect below navigates
                // to main.
                if (uiState.signInIsSignedIn) {
                    SessionLoadingScreen()
                } else if (!uiState.autoLoginTried && view.appConfig.isAutoLoginEnabled) {
                    // Auto sign-in is offered only when the app config enables it and
                    // autoLoginTried is still false. Otherwise the manual sign-in form is shown.
                    UiSignInAutoScreen(
                        view,
                        controller,
                    )
                } else {
                    UiSignInScreen(
                        view,
                        controller,
                        snackbarHostState,
                    )
                }
            }

            composable("sign_up") {
                UiSignUpScreen(
                    view,
                    controller,
                    snackbarHostState,
                )
            }

            composable("main") {
                if (uiState.signInIsSignedIn) {
                    UiMainAppScreen(
                        view,
                        snackbarHostState,
                    )
                } else {
                    // This spinner covers the gap after a sign-out, until the effect navigates
                    // back to sign_in.
                    SessionLoadingScreen()
                }
            }
        }

        // Keep the shown route in step with the sign-in state.
        LaunchedEffect(uiState.signInIsSignedIn, currentRoute) {
            // Each navigation pops the route it leaves, inclusive, so Back cannot return to it.
            // launchSingleTop keeps a second copy of the target off the top of the stack.
            if (!uiState.signInIsSignedIn && currentRoute == "main") {
                controller.navigate("sign_in") {
                    popUpTo("main") { inclusive = true }
                    launchSingleTop = true
                }
            } else if (uiState.signInIsSignedIn && currentRoute == "sign_in") {
                controller.navigate("main") {
                    popUpTo("sign_in") { inclusive = true }
                    launchSingleTop = true
                }
            }
        }
    }
}

/**
 * Shows a full-screen centred progress indicator while the session loads and during route
 * hand-offs.
 */
@Composable
private fun SessionLoadingScreen() {
    Box(
        modifier = Modifier.fillMaxSize(),
        contentAlignment = Alignment.Center,
    ) {
        CircularProgressIndicator()
    }
}
