/*
 * Root screen of the app. It waits for the session to load, then hosts a navigation graph with
 * three routes: sign_in, sign_up and main. All routes share one UiModelAppView and one snackbar
 * host state. The sign-in flag from the view model's uiState does most of the work. It picks the
 * start route once, chooses which sign-in screen appears, gates the review prompt and the
 * onboarding diagnostics, and drives an effect that moves between sign_in and main whenever it
 * changes.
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
import net.welvilin.vpn.ng.MainApplication
import net.welvilin.vpn.ng.review.ReviewOpportunity
import net.welvilin.vpn.ng.ui.main.UiMainAppScreen
import net.welvilin.vpn.ng.ui.signin.UiSignInAutoScreen
import net.welvilin.vpn.ng.ui.signin.UiSignInScreen
import net.welvilin.vpn.ng.ui.signup.UiSignUpScreen
import net.welvilin.vpn.ng.ui_model.UiModelAppView

@Composable
fun UiWelvilinApp(
    view: UiModelAppView = viewModel(),
    controller: NavHostController = rememberNavController()
) {
    // Every branch below reads this snapshot, and a new emission from uiState recomposes the whole
    // tree.
    val uiState by view.uiState.collectAsState()
    val snackbarHostState =
        remember { SnackbarHostState() }
    // Start the firewall test once the session has loaded and the user is
    // not signed in.
    LaunchedEffect(uiState.sessionReady, uiState.signInIsSignedIn) {
        if (uiState.sessionReady && !uiState.signInIsSignedIn) {
            // The effect is keyed on both flags, so a later sign-out while the session is ready
            // starts the test again.
            view.firewallTestStart()
        }
    }

    // Show a loading indicator until the session has loaded.
    if (!uiState.sessionReady) {
        SessionLoadingScreen()
        // The return keeps the NavHost from being built until sessionReady is true. The firewall
        // effect above is still composed because it comes before this return.
        return
    }
    // The start route is taken from the sign-in state on first composition
    // and kept afterwards.
    val startRoute =
        remember {
            // Because remember has no keys, any later route change comes only from the effect at
            // the bottom, not from startDestination.
            if (uiState.signInIsSignedIn) {
                "main"
            } else {
                "sign_in"
            }
        }

    val onboardingDiagnostics = MainApplication.instance.onboardingDiagnostics
    val sharing by onboardingDiagnostics.consent.collectAsState()
    LaunchedEffect(sharing, uiState.signInIsSignedIn) {
        // A null consent and a false consent both skip the call. Signing out and back in while
        // sharing is true calls sessionReady again.
        if (sharing == true && uiState.signInIsSignedIn) {
            onboardingDiagnostics.sessionReady()
        }
    }
    // Review prompts come only in a signed-in session.
    ReviewOpportunity(allowed = uiState.signInIsSignedIn)

    val entry by controller.currentBackStackEntryAsState()
    val currentRoute = entry?.destination?.route

    Scaffold(
        snackbarHost = {
            if (currentRoute != "main") {
                // Only on the main route is no host placed in the scaffold. UiMainAppScreen gets
                // the same state object instead.
                SnackbarHost(snackbarHostState)
            }
        }
    ) { paddingValues ->
        NavHost(
            navController = controller,
            startDestination = startRoute
        ) {
            composable("sign_in") {
                // A signed-in user on this route sees a spinner until the effect below replaces it
                // with main.
                if (uiState.signInIsSignedIn) {
                    SessionLoadingScreen()
                } else if (!uiState.autoLoginTried &&
                    view.appConfig.isAutoLoginEnabled()
                ) {
                    // Once autoLoginTried is true, the manual form is always shown, even if auto
                    // login is enabled.
                    UiSignInAutoScreen(view, controller)
                } else {
                    UiSignInScreen(view, controller, snackbarHostState)
                }
            }
            composable("sign_up") {
                UiSignUpScreen(view, controller, snackbarHostState)
            }
            composable("main") {
                if (uiState.signInIsSignedIn) {
                    UiMainAppScreen(view, snackbarHostState)
                } else {
                    // A signed-out user on main sees a spinner until the effect pops back to
                    // sign_in.
                    SessionLoadingScreen()
                }
            }
        }

        // Keep the current route in step with the sign-in state.
        LaunchedEffect(uiState.signInIsSignedIn, currentRoute) {
            if (!uiState.signInIsSignedIn && currentRoute == "main") {
                controller.navigate(
                    "sign_in"
                ) {
                    // The inclusive pop removes main from the back stack, so Back cannot return to
                    // it. launchSingleTop keeps a rerun from stacking a second copy. Only sign_in
                    // and main are redirected, and sign_up is left as it is.
                    popUpTo("main") { inclusive = true }
                    launchSingleTop = true
                }
            } else if (uiState.signInIsSignedIn && currentRoute == "sign_in") {
                controller.navigate(
                    "main"
                ) {
                    popUpTo("sign_in") { inclusive = true }
                    launchSingleTop = true
                }
            }
        }
    }
}

@Composable
private fun SessionLoadingScreen() {
    // The same full-screen centred spinner covers session loading and both brief wrong-route
    // states.
    Box(
        modifier = Modifier.fillMaxSize(),
        contentAlignment = Alignment.Center
    ) {
        CircularProgressIndicator()
    }
}
