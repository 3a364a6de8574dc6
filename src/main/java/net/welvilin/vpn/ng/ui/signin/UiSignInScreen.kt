/*
 * Renders the sign-in flow as either a guest welcome screen or a username and password form,
 * chosen by the saved showExistingLogin flag inside UiSignInForm. UiSignInScreen collects the view
 * model's flows and the diagnostics consent. It then hands UiSignInForm plain values plus
 * callbacks for navigation, clipboard writes and browser pages, and UiSignInForm owns all form
 * state. Sign-in, guest start and guest forget run as suspend callbacks in a coroutine that sets
 * isLoading first and clears it in a finally block, so controls stay disabled while a request is
 * pending. A successful sign-in or guest start calls onSignedIn. A failure shows the returned
 * message, or a localized fallback when that message is blank.
 */
package net.welvilin.vpn.ng.ui.signin

import android.content.ClipData
import android.content.ClipboardManager
import androidx.compose.foundation.background
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.luminance
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.navigation.NavHostController
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import net.welvilin.vpn.ng.MainApplication
import net.welvilin.vpn.ng.ui_model.UiModelAppView
import net.welvilin.vpn.ng.R

/**
 * Bridges the view model to UiSignInForm. Each collected StateFlow recomposes this function when
 * it changes, and each lambda turns a form event into a view-model call, a navigation step or a
 * clipboard write. diagnosticsConsent is passed as `== true`, so the form always receives a
 * non-null value and always shows the consent switch. A null consent is shown as off.
 */
@Composable
fun UiSignInScreen(viewModel: UiModelAppView, navController: NavHostController, snackbarHostState: SnackbarHostState) {
    val scope = rememberCoroutineScope()
    val uriHandler = LocalUriHandler.current
    val context = LocalContext.current
    val uiState by viewModel.uiState.collectAsState()
    val registrationResult by viewModel.registrationResult.collectAsState()
    val signInNotice by viewModel.signInNotice.collectAsState()
    val guestCaptchaUsername by viewModel.guestCaptchaUsername.collectAsState()
    // Resolved here because onRegisteredUsernameConsumed runs outside composition, where the
    // composable stringResource cannot be called.
    val signupSuccessMessage = stringResource(R.string.signup_success)
    val diagnostics = MainApplication.instance.onboardingDiagnostics
    val diagnosticsConsent by diagnostics.consent.collectAsState()

    // initialFirewallBypass is true only after the firewall test has run and the config enables
    // bypass mode. The form keys a LaunchedEffect on it, so the switch follows this value as it
    // changes until the user edits the switch.
    UiSignInForm(
        initialRememberMe = viewModel.appConfig.isAutoLoginEnabled(),
        initialUsername = viewModel.suggestedUsername,
        initialFirewallBypass = uiState.firewallTestInited && viewModel.appConfig.isFirewallBypassModeEnabled(),
        registeredUsername = registrationResult?.username,
        onRegisteredUsernameConsumed = {
            val registrationMessage = registrationResult?.message?.takeIf { it.isNotBlank() } ?: signupSuccessMessage
            viewModel.consumeRegistrationResult()
            scope.launch {
                // showSnackbar suspends until the snackbar is gone, so it runs in the remembered
                // scope. The message was read from registrationResult before
                // consumeRegistrationResult, and a missing or blank message becomes the signup
                // success text.
                snackbarHostState.showSnackbar(registrationMessage)
            }
        },
        onSignIn = viewModel::signIn,
        onSignedIn = {
            navController.navigate("main") {
                // Removing sign_in from the back stack means Back from main does not return to
                // this screen. launchSingleTop stops a second main entry from being pushed if
                // onSignedIn fires twice.
                popUpTo("sign_in") { inclusive = true }
                launchSingleTop = true
            }
        },
        onSignUp = {
            navController.navigate("sign_up")
        },
        onFindUsername = {
            openRecoveryPage(viewModel, uriHandler, scope, snackbarHostState, context, "find_id")
        },
        onForgotPassword = {
            openRecoveryPage(viewModel, uriHandler, scope, snackbarHostState, context, "find_pwd")
        },
        diagnosticsConsent = diagnosticsConsent == true,
        onDiagnosticsConsentChange = diagnostics::setConsent,
        onCopyDiagnostics = {
            val clipboard = context.getSystemService(ClipboardManager::class.java)
            val summary = diagnostics.pendingSummary().ifBlank { context.getString(R.string.diagnostics_no_pending) }
            clipboard?.setPrimaryClip(ClipData.newPlainText("Example diagnostics", summary))
        },
        onStartGuest = viewModel::startGuest,
        preferExistingLogin = viewModel.preferExistingLogin,
        onTerms = {
            openRecoveryPage(viewModel, uriHandler, scope, snackbarHostState, context, "agreement/tos")
        },
        onPrivacy = {
            openRecoveryPage(viewModel, uriHandler, scope, snackbarHostState, context, "agreement/privacy_policy")
        },
        onForgetGuest = viewModel::forgetGuest,
        notice = signInNotice,
        onGuestCaptcha = guestCaptchaUsername?.let {
            {
                // This callback exists only while guestCaptchaUsername is non-null. It copies that
                // username to the clipboard and then opens the captcha page, so the username is
                // already on the clipboard when the page loads.
                val cm = context.getSystemService(ClipboardManager::class.java)
                cm?.setPrimaryClip(ClipData.newPlainText(context.getString(R.string.guest_clipboard_label), it))
                // Opened directly with openUrl, so unlike the recovery pages this address does not
                // go through appConfig.u.
                openUrl(uriHandler, scope, snackbarHostState, context, "https://vpn-service.example/signin_captcha")
            }
        },
    )
}

/**
 * Any exception thrown by openUri is swallowed here and reported as a snackbar, with the url
 * formatted into signin_browser_unavailable. No error reaches the click handler.
 */
private fun openUrl(
    uriHandler: androidx.compose.ui.platform.UriHandler,
    scope: kotlinx.coroutines.CoroutineScope,
    snackbarHostState: SnackbarHostState,
    context: android.content.Context,
    url: String,
) {
    try {
        uriHandler.openUri(url)
    } catch (_: Exception) {
        // showSnackbar is a suspend call, so it is launched in the caller's composition-bound
        // scope.
        scope.launch {
            snackbarHostState.showSnackbar(context.getString(R.string.signin_browser_unavailable, url))
        }
    }
}

/**
 * Builds the page address from a fixed base plus recoveryPath, for example "find_id" or
 * "agreement/privacy_policy", and passes it through viewModel.appConfig.u. openUrl then opens the
 * result. The recovery, terms and privacy links all use this one path.
 */
private fun openRecoveryPage(
    viewModel: UiModelAppView,
    uriHandler: androidx.compose.ui.platform.UriHandler,
    scope: kotlinx.coroutines.CoroutineScope,
    snackbarHostState: SnackbarHostState,
    context: android.content.Context,
    recoveryPath: String,
) {
    openUrl(uriHandler, scope, snackbarHostState, context, viewModel.appConfig.u("https://vpn-service.example/$recoveryPath"))
}

/**
 * Takes only plain values and callbacks, so it holds no reference to the view model. onSignIn and
 * onStartGuest return a (success, message) pair, and onForgetGuest returns only success. A null
 * onStartGuest disables guest mode entirely, and a null onGuestCaptcha or onForgetGuest hides the
 * matching action.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun UiSignInForm(
    initialRememberMe: Boolean = false,
    initialUsername: String = "",
    initialFirewallBypass: Boolean = false,
    registeredUsername: String? = null,
    onRegisteredUsernameConsumed: () -> Unit = {},
    onSignIn: suspend (String, String, Boolean, Boolean) -> Pair<Boolean, String>,
    onSignedIn: () -> Unit,
    onSignUp: () -> Unit,
    onFindUsername: () -> Unit,
    onForgotPassword: () -> Unit,
    diagnosticsConsent: Boolean? = null,
    onDiagnosticsConsentChange: (Boolean) -> Unit = {},
    onCopyDiagnostics: () -> Unit = {},
    onStartGuest: (suspend (Boolean) -> Pair<Boolean, String>)? = null,
    preferExistingLogin: Boolean = false,
    onTerms: () -> Unit = {},
    onPrivacy: () -> Unit = {},
    onForgetGuest: (suspend () -> Boolean)? = null,
    notice: String? = null,
    onGuestCaptcha: (() -> Unit)? = null,
) {
    // Picks the starting mode. The form shows if no guest callback exists, the caller prefers it,
    // or a username is prefilled. For example, onStartGuest set, preferExistingLogin false and
    // initialUsername "" start on the guest welcome. The initializer runs once, so later parameter
    // changes switch modes only through the effects below.
    var showExistingLogin by rememberSaveable {
        mutableStateOf(onStartGuest == null || preferExistingLogin || initialUsername.isNotBlank())
    }
    // Plain remember, so the forget dialog does not come back after the activity is recreated.
    var confirmForget by remember { mutableStateOf(false) }
    var username by rememberSaveable { mutableStateOf(initialUsername) }
    // Kept out of saved instance state, so the password is cleared on recreation while the
    // username, remember-me and bypass choices survive.
    var password by remember { mutableStateOf("") }
    var rememberMe by rememberSaveable { mutableStateOf(initialRememberMe) }
    var firewallBypass by rememberSaveable { mutableStateOf(initialFirewallBypass) }
    var showAdvanced by rememberSaveable { mutableStateOf(false) }
    // Set once the user touches the bypass switch. After that, the effect below stops overwriting
    // firewallBypass with the suggested value.
    var bypassEdited by rememberSaveable { mutableStateOf(false) }

    // Follow the suggested bypass mode until the user changes it.
    LaunchedEffect(initialFirewallBypass) {
        // Reruns whenever initialFirewallBypass changes, for example false to true once the
        // firewall test finishes. It applies the new value only while the user has not edited the
        // switch.
        if (!bypassEdited) {
            firewallBypass = initialFirewallBypass
        }
    }

    // The visibility toggle, loading flag and error text are transient and reset on recreation.
    var passwordVisible by remember { mutableStateOf(false) }
    var isLoading by remember { mutableStateOf(false) }
    var errorMessage by remember { mutableStateOf<String?>(null) }

    // Any non-null notice forces the form so the notice is visible. Nothing here switches back
    // when the notice clears.
    LaunchedEffect(notice) {
        if (notice != null) {
            showExistingLogin = true
        }
    }

    // A freshly registered account switches to the sign-in form with its username filled in.
    LaunchedEffect(registeredUsername) {
        // A null value is ignored. The form is reset before the consume callback runs. In
        // UiSignInScreen, that callback calls consumeRegistrationResult and shows a snackbar.
        if (registeredUsername != null) {
            showExistingLogin = true
            username = registeredUsername
            password = ""
            passwordVisible = false
            errorMessage = null
            onRegisteredUsernameConsumed()
        }
    }

    // Attached to the password field, so the username field's Next action moves focus there.
    val focusRequester = remember { FocusRequester() }
    val focusManager = LocalFocusManager.current
    val keyboardController = LocalSoftwareKeyboardController.current
    val scope = rememberCoroutineScope()
    val loginFailed = stringResource(R.string.login_failed)
    // A background luminance below 0.5 counts as dark. A white background has luminance 1.0, so it
    // gets the welvilin_dark button color with white text.
    val isDarkBackground = MaterialTheme.colorScheme.background.luminance() < 0.5f
    val buttonColor = colorResource(if (isDarkBackground) R.color.welvilin_light else R.color.welvilin_dark)
    val buttonContentColor = if (isDarkBackground) Color(0xFF052844) else Color.White
    // Both fields must be non-blank, so a username of only spaces keeps submit disabled.
    val canSubmit = !isLoading && username.isNotBlank() && password.isNotBlank()

    // Shared by the button and the password field's Done action. The guard here matters because
    // the Done key does not respect the button's enabled state.
    val submit: () -> Unit = {
        if (canSubmit && !isLoading) {
            isLoading = true
            errorMessage = null
            // The keyboard is hidden and focus cleared before the request, so the loading state
            // and any error are not covered by the keyboard.
            keyboardController?.hide()
            focusManager.clearFocus()
            // Main.immediate runs the coroutine's first part without a redispatch when already on
            // the main thread. onSignIn therefore starts right away with the current field values.
            scope.launch(Dispatchers.Main.immediate) {
                try {
                    val (success, message) = onSignIn(username, password, rememberMe, firewallBypass)
                    if (success) {
                        onSignedIn()
                    } else {
                        // A blank failure message falls back to the localized login_failed text.
                        errorMessage = message.ifBlank { loginFailed }
                    }
                } finally {
                    // In a finally block, isLoading resets even if onSignIn throws or the scope is
                    // cancelled when this composable leaves composition.
                    isLoading = false
                }
            }
        }
    }

    // Guest mode shows only when a guest callback exists and the user has not switched to the
    // form.
    if (onStartGuest != null && !showExistingLogin) {
        // Resolved during composition so the coroutines below can use the text.
        val startFailed = stringResource(R.string.guest_start_failed)
        val forgetFailed = stringResource(R.string.guest_forget_failed)

        // The confirmation dialog needs both the flag and a forget callback. Dismissing it or
        // pressing cancel only clears the flag.
        if (confirmForget && onForgetGuest != null) {
            AlertDialog(
                onDismissRequest = { confirmForget = false },
                confirmButton = {
                    TextButton(onClick = {
                        confirmForget = false
                        isLoading = true
                        errorMessage = null
                        scope.launch {
                            try {
                                // Only a false result is shown, as forgetFailed. On success this
                                // form changes nothing, and any follow-up comes from the caller's
                                // state.
                                if (!onForgetGuest()) {
                                    errorMessage = forgetFailed
                                }
                            } finally {
                                isLoading = false
                            }
                        }
                    }) {
                        Text(stringResource(R.string.guest_forget_confirm))
                    }
                },
                dismissButton = {
                    TextButton(onClick = { confirmForget = false }) {
                        Text(stringResource(R.string.cancel))
                    }
                },
                title = { Text(stringResource(R.string.guest_forget_title)) },
                text = { Text(stringResource(R.string.guest_forget_message)) },
            )
        }

        // The captcha and forget actions appear only after an error. Forget is also hidden
        // whenever a captcha callback exists. So a failed start offers captcha if
        // guestCaptchaUsername is set, otherwise forget if onForgetGuest is set, and never both.
        UiGuestWelcome(
            isLoading = isLoading,
            errorMessage = errorMessage,
            onStart = {
                if (!isLoading) {
                    isLoading = true
                    errorMessage = null
                    // Passes the current firewallBypass. That switch exists only in the form, so
                    // here it holds the suggested value or the user's last edit there.
                    scope.launch(Dispatchers.Main.immediate) {
                        try {
                            val (success, message) = onStartGuest(firewallBypass)
                            if (success) {
                                // Success leaves navigation to onSignedIn, the same path a
                                // password sign-in uses.
                                onSignedIn()
                            } else {
                                // A blank failure message falls back to guest_start_failed.
                                errorMessage = message.ifBlank { startFailed }
                            }
                        } finally {
                            isLoading = false
                        }
                    }
                }
            },
            onExistingLogin = {
                showExistingLogin = true
                errorMessage = null
            },
            onTerms = onTerms,
            onPrivacy = onPrivacy,
            onForget = if (onForgetGuest != null && errorMessage != null && onGuestCaptcha == null) {
                { confirmForget = true }
            } else {
                null
            },
            onGuestCaptcha = if (errorMessage != null) onGuestCaptcha else null,
            containerColor = buttonColor,
            contentColor = buttonContentColor,
        )
    } else {
        // safeDrawingPadding and then imePadding keep the form clear of system bars and of the
        // on-screen keyboard.
        BoxWithConstraints(
            modifier = Modifier
                .fillMaxSize()
                .background(MaterialTheme.colorScheme.background)
                .safeDrawingPadding()
                .imePadding(),
            contentAlignment = Alignment.TopCenter,
        ) {
            // Capped at 420dp wide so it stays readable on tablets. It scrolls when fields, notice
            // and error exceed the height left after the keyboard inset.
            Column(
                modifier = Modifier
                    .widthIn(max = 420.dp)
                    .fillMaxWidth()
                    .verticalScroll(rememberScrollState())
                    .padding(horizontal = 24.dp, vertical = 32.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.spacedBy(16.dp),
            ) {
                Image(
                    painter = painterResource(R.drawable.app),
                    contentDescription = null,
                    modifier = Modifier.size(72.dp),
                )
                Text(
                    text = stringResource(R.string.app_name),
                    fontWeight = FontWeight.SemiBold,
                    style = MaterialTheme.typography.titleLarge,
                )
                // The notice sits in a polite live region, so screen readers announce it when it
                // appears without interrupting other speech.
                notice?.let {
                    Surface(
                        modifier = Modifier
                            .fillMaxWidth()
                            .semantics { liveRegion = LiveRegionMode.Polite },
                        shape = MaterialTheme.shapes.medium,
                        color = MaterialTheme.colorScheme.secondaryContainer,
                    ) {
                        Text(
                            text = it,
                            modifier = Modifier.padding(12.dp),
                            color = MaterialTheme.colorScheme.onSecondaryContainer,
                            style = MaterialTheme.typography.bodyMedium,
                        )
                    }
                }
                // Disabled while loading, so the username cannot change while a request using it
                // is in flight.
                OutlinedTextField(
                    value = username,
                    onValueChange = { username = it },
                    modifier = Modifier
                        .fillMaxWidth()
                        .testTag("username"),
                    enabled = !isLoading,
                    label = { Text(stringResource(R.string.username)) },
                    singleLine = true,
                    keyboardOptions = KeyboardOptions(imeAction = ImeAction.Next),
                    keyboardActions = KeyboardActions(onNext = { focusRequester.requestFocus() }),
                )
                // The Done action calls submit, which still checks canSubmit. The trailing button
                // only flips passwordVisible, which switches the visual transformation, and the
                // stored text is unchanged.
                OutlinedTextField(
                    value = password,
                    onValueChange = { password = it },
                    modifier = Modifier
                        .fillMaxWidth()
                        .focusRequester(focusRequester)
                        .testTag("password"),
                    enabled = !isLoading,
                    label = { Text(stringResource(R.string.password)) },
                    singleLine = true,
                    visualTransformation = if (passwordVisible) VisualTransformation.None else PasswordVisualTransformation(),
                    trailingIcon = {
                        TextButton(onClick = { passwordVisible = !passwordVisible }) {
                            Text(stringResource(if (passwordVisible) R.string.hide_password else R.string.show_password))
                        }
                    },
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password, imeAction = ImeAction.Done),
                    keyboardActions = KeyboardActions(onDone = { submit() }),
                )
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // Its value goes into onSignIn as the third argument. It starts from
                    // initialRememberMe and survives recreation.
                    Checkbox(
                        checked = rememberMe,
                        onCheckedChange = { rememberMe = it },
                        enabled = !isLoading,
                    )
                    Text(stringResource(R.string.remember_me))
                }
                // The toggle state is saveable, so the advanced section stays open across
                // recreation.
                TextButton(onClick = { showAdvanced = !showAdvanced }) {
                    Text(stringResource(R.string.advanced_options))
                }
                if (showAdvanced) {
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.spacedBy(12.dp),
                    ) {
                        // Any user change sets bypassEdited, which stops later
                        // initialFirewallBypass updates from overriding the choice.
                        Switch(
                            checked = firewallBypass,
                            onCheckedChange = {
                                firewallBypass = it
                                bypassEdited = true
                            },
                            enabled = !isLoading,
                        )
                        Text(stringResource(R.string.firewall_bypass_mode))
                    }
                    // Hidden when consent is null. UiSignInScreen never passes null, so there it
                    // always shows.
                    if (diagnosticsConsent != null) {
                        Row(
                            modifier = Modifier.fillMaxWidth(),
                            verticalAlignment = Alignment.CenterVertically,
                            horizontalArrangement = Arrangement.spacedBy(12.dp),
                        ) {
                            // The checked value comes from the caller, and the change is passed
                            // straight out without local state. Unlike the other controls, this
                            // switch is not disabled while loading.
                            Switch(
                                checked = diagnosticsConsent,
                                onCheckedChange = onDiagnosticsConsentChange,
                            )
                            Text(stringResource(R.string.diagnostics_consent))
                        }
                    }
                    // Available whatever the consent setting. In UiSignInScreen it copies the
                    // pending summary, or diagnostics_no_pending when that summary is blank.
                    TextButton(onClick = onCopyDiagnostics) {
                        Text(stringResource(R.string.diagnostics_copy))
                    }
                }
                // Errors use a polite live region so a failed sign-in is announced.
                errorMessage?.let {
                    Text(
                        text = it,
                        modifier = Modifier
                            .fillMaxWidth()
                            .semantics { liveRegion = LiveRegionMode.Polite },
                        color = MaterialTheme.colorScheme.error,
                        style = MaterialTheme.typography.bodyMedium,
                    )
                }
                // canSubmit is already false while loading, so the spinner always shows inside a
                // disabled button.
                SignInSubmitButton(
                    isLoading = isLoading,
                    enabled = canSubmit,
                    containerColor = buttonColor,
                    contentColor = buttonContentColor,
                    onClick = submit,
                )
                // FlowRow wraps the three links onto more lines when they do not fit the width.
                FlowRow(
                    horizontalArrangement = Arrangement.spacedBy(8.dp, Alignment.CenterHorizontally),
                ) {
                    TextButton(onClick = onFindUsername, enabled = !isLoading) {
                        Text(stringResource(R.string.find_username))
                    }
                    TextButton(onClick = onForgotPassword, enabled = !isLoading) {
                        Text(stringResource(R.string.forgot_password))
                    }
                    TextButton(onClick = onSignUp, enabled = !isLoading) {
                        Text(stringResource(R.string.signup))
                    }
                }
                // Returns to the guest welcome and clears the error, so a form error is not shown
                // as a guest failure.
                if (onStartGuest != null) {
                    TextButton(
                        onClick = {
                            showExistingLogin = false
                            errorMessage = null
                        },
                        enabled = !isLoading,
                    ) {
                        Text(stringResource(R.string.guest_back))
                    }
                }
            }
        }
    }
}

/**
 * Stateless: UiSignInForm passes in all state and decisions, including whether the captcha and
 * forget actions exist. Every control is disabled while isLoading is true.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun UiGuestWelcome(
    isLoading: Boolean,
    errorMessage: String?,
    onStart: () -> Unit,
    onExistingLogin: () -> Unit,
    onTerms: () -> Unit,
    onPrivacy: () -> Unit,
    onForget: (() -> Unit)?,
    onGuestCaptcha: (() -> Unit)?,
    containerColor: Color,
    contentColor: Color,
) {
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(MaterialTheme.colorScheme.background)
            .safeDrawingPadding(),
        contentAlignment = Alignment.Center,
    ) {
        Column(
            modifier = Modifier
                .widthIn(max = 420.dp)
                .fillMaxWidth()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 24.dp, vertical = 32.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(16.dp),
        ) {
            Image(
                painter = painterResource(R.drawable.app),
                contentDescription = null,
                modifier = Modifier.size(72.dp),
            )
            Text(
                text = stringResource(R.string.app_name),
                fontWeight = FontWeight.SemiBold,
                style = MaterialTheme.typography.titleLarge,
            )
            Text(
                text = stringResource(R.string.guest_welcome_title),
                fontWeight = FontWeight.SemiBold,
                textAlign = TextAlign.Center,
                style = MaterialTheme.typography.headlineSmall,
            )
            Text(
                text = stringResource(R.string.guest_welcome_description),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                textAlign = TextAlign.Center,
                style = MaterialTheme.typography.bodyLarge,
            )
            // The error sits in a polite live region so screen readers announce a failed start or
            // forget.
            errorMessage?.let {
                Surface(
                    modifier = Modifier
                        .fillMaxWidth()
                        .semantics { liveRegion = LiveRegionMode.Polite },
                    shape = MaterialTheme.shapes.medium,
                    color = MaterialTheme.colorScheme.errorContainer,
                ) {
                    Text(
                        text = it,
                        modifier = Modifier.padding(12.dp),
                        color = MaterialTheme.colorScheme.onErrorContainer,
                        style = MaterialTheme.typography.bodyMedium,
                    )
                }
            }
            // Present only when the caller passed a captcha callback, which UiSignInForm does only
            // after an error.
            onGuestCaptcha?.let {
                OutlinedButton(
                    onClick = it,
                    modifier = Modifier
                        .fillMaxWidth()
                        .testTag("guest-captcha"),
                    enabled = !isLoading,
                ) {
                    Text(stringResource(R.string.guest_captcha))
                }
            }
            Button(
                onClick = onStart,
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(min = 56.dp)
                    .testTag("guest-start"),
                enabled = !isLoading,
                shape = RoundedCornerShape(12.dp),
                colors = ButtonDefaults.buttonColors(containerColor = containerColor, contentColor = contentColor),
            ) {
                // The spinner and the guest_starting label replace the idle label only while
                // loading.
                if (isLoading) {
                    CircularProgressIndicator(
                        modifier = Modifier.size(20.dp),
                        color = LocalContentColor.current,
                        strokeWidth = 2.dp,
                    )
                    Spacer(Modifier.width(10.dp))
                }
                Text(
                    text = stringResource(if (isLoading) R.string.guest_starting else R.string.guest_start_free),
                    style = MaterialTheme.typography.titleMedium,
                )
            }
            Text(
                text = stringResource(R.string.guest_continue_terms),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                textAlign = TextAlign.Center,
                style = MaterialTheme.typography.bodySmall,
            )
            FlowRow(
                horizontalArrangement = Arrangement.spacedBy(8.dp, Alignment.CenterHorizontally),
            ) {
                TextButton(onClick = onTerms, enabled = !isLoading) {
                    Text(stringResource(R.string.terms_of_service))
                }
                TextButton(onClick = onPrivacy, enabled = !isLoading) {
                    Text(stringResource(R.string.privacy_policy))
                }
            }
            HorizontalDivider(color = MaterialTheme.colorScheme.outlineVariant)
            // Calls onExistingLogin, which switches UiSignInForm to the password form and clears
            // the error.
            OutlinedButton(
                onClick = onExistingLogin,
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(min = 48.dp)
                    .testTag("existing-signin"),
                enabled = !isLoading,
            ) {
                Text(stringResource(R.string.guest_existing_signin))
            }
            // Null unless UiSignInForm decided to offer forgetting the guest. Pressing it opens
            // the confirmation dialog rather than acting at once.
            onForget?.let {
                TextButton(onClick = it, enabled = !isLoading) {
                    Text(stringResource(R.string.guest_forget))
                }
            }
        }
    }
}

/**
 * The caller's modifier comes first, and full width and a 52dp minimum height are always added
 * after it.
 */
@Composable
internal fun SignInSubmitButton(
    isLoading: Boolean,
    enabled: Boolean,
    containerColor: Color,
    contentColor: Color,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    Button(
        onClick = onClick,
        modifier = modifier
            .fillMaxWidth()
            .heightIn(min = 52.dp),
        enabled = enabled,
        shape = RoundedCornerShape(12.dp),
        colors = ButtonDefaults.buttonColors(containerColor = containerColor, contentColor = contentColor),
    ) {
        // The spinner takes LocalContentColor, so it follows the button's content color, including
        // the disabled color, which is shown whenever isLoading is true.
        if (isLoading) {
            CircularProgressIndicator(
                modifier = Modifier.size(20.dp),
                color = LocalContentColor.current,
                strokeWidth = 2.dp,
            )
            Spacer(Modifier.width(10.dp))
        }
        Text(
            text = stringResource(if (isLoading) R.string.signing_in_status else R.string.login),
            style = MaterialTheme.typography.titleMedium,
        )
    }
}
