/*
 * Builds the sign-up screen with Jetpack Compose. UiSignUpScreen connects the view model,
 * navigation, agreement links and an optional diagnostics copy action to UiSignUpForm, which holds
 * every field, its validation and the request itself. Field errors appear after the first submit
 * attempt, and the email and confirmation fields also check themselves once focus leaves them
 * after having held it. The form calls onSignUp in a coroutine, disables input while it runs, and
 * either hands success to onSignedUp or shows the failure text in an error box above the button.
 * The small private composables render labels, icons and a password field with its own show/hide
 * toggle.
 */
package net.welvilin.vpn.ng.ui.signup

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.util.Patterns
import androidx.annotation.StringRes
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.calculateStartPadding
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.relocation.BringIntoViewRequester
import androidx.compose.foundation.relocation.bringIntoViewRequester
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material.icons.filled.KeyboardArrowUp
import androidx.compose.material.icons.filled.Visibility
import androidx.compose.material.icons.filled.VisibilityOff
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.CheckboxDefaults
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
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
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.luminance
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import androidx.navigation.NavHostController
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import net.welvilin.vpn.ng.MainApplication
import net.welvilin.vpn.ng.R
import net.welvilin.vpn.ng.ui_model.UiModelAppView

/**
 * Maps view-model state and navigation onto the form's callbacks, so the form itself never touches
 * the view model or the NavHostController.
 */
@Composable
fun UiSignUpScreen(
    viewModel: UiModelAppView,
    navController: NavHostController,
    snackbarHostState: SnackbarHostState,
) {
    // Collected as state so that when firewallTestInited changes, initialFirewallBypass is
    // recomputed and the form's LaunchedEffect can pick up the new value.
    val uiState by viewModel.uiState.collectAsState()
    val scope = rememberCoroutineScope()
    val uriHandler = LocalUriHandler.current
    val context = LocalContext.current
    // popBackStack returns false when no "sign_in" entry is on the back stack; only then is
    // sign_in navigated to fresh, with sign_up removed so Back cannot return here, and
    // launchSingleTop so no second sign_in copy is stacked.
    val returnToSignIn = {
        if (!navController.popBackStack("sign_in", false)) {
            navController.navigate("sign_in") {
                popUpTo("sign_up") { inclusive = true }
                launchSingleTop = true
            }
        }
    }
    // The copy action exists only when consent is exactly true; false or null yields a null
    // callback, and the form then shows no copy button at all.
    val diagnostics = MainApplication.instance.onboardingDiagnostics
    val diagnosticsConsent by diagnostics.consent.collectAsState()
    val copyDiagnostics: (() -> Unit)? = if (diagnosticsConsent == true) {
        {
            val clipboard =
                context.getSystemService(ClipboardManager::class.java)
            // A blank pending summary is replaced by a localized message, so the clipboard never
            // receives empty text.
            val summary = diagnostics.pendingSummary().ifBlank {
                context.getString(R.string.diagnostics_no_pending)
            }
            // getSystemService can return null, in which case the safe call skips the copy without
            // any error.
            clipboard?.setPrimaryClip(
                ClipData.newPlainText("Vendor diagnostics", summary),
            )
        }
    } else {
        null
    }

    // Firewall bypass starts on only when the firewall test has run and the config reports bypass
    // mode enabled; before the test runs it is false.
    UiSignUpForm(
        initialFirewallBypass = uiState.firewallTestInited && viewModel.appConfig.isFirewallBypassModeEnabled(),
        onSignUp = viewModel::signup,
        onSignedUp = {
            if (viewModel.uiState.value.signInUsername.isNotBlank()) {
                navController.navigate("main") {
                    popUpTo("sign_in") { inclusive = true }
                    launchSingleTop = true
                }
            } else {
                returnToSignIn()
            }
        },
        onBack = returnToSignIn,
        onTerms = { openAgreement(viewModel, uriHandler, scope, snackbarHostState, context, "tos") },
        onPrivacy = { openAgreement(viewModel, uriHandler, scope, snackbarHostState, context, "privacy_policy") },
        onCopyDiagnostics = copyDiagnostics,
    )
}

/**
 * Opens one agreement page in the browser; agreementKind comes only from the two callers above, as
 * "tos" or "privacy_policy".
 */
private fun openAgreement(
    viewModel: UiModelAppView,
    uriHandler: androidx.compose.ui.platform.UriHandler,
    scope: kotlinx.coroutines.CoroutineScope,
    snackbarHostState: SnackbarHostState,
    context: Context,
    agreementKind: String,
) {
    val url = viewModel.appConfig.u("https://vendor.example/agreement/$agreementKind")
    // If the URI cannot be opened, the user instead gets a snackbar that includes the URL, so they
    // can still reach the page by hand.
    try {
        uriHandler.openUri(url)
    } catch (e: Exception) {
        // showSnackbar suspends until the snackbar is dismissed, so it has to run in a coroutine
        // rather than inside the catch block.
        scope.launch {
            snackbarHostState.showSnackbar(context.getString(R.string.signin_browser_unavailable, url))
        }
    }
}

/**
 * onSignUp receives (username, password, email, firewallBypass) in that order, which differs from
 * the on-screen field order, and returns a Pair of a success flag and an optional server message.
 * Username, email, the terms box and the switches use rememberSaveable and survive activity
 * recreation; the two password fields use plain remember and come back empty.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun UiSignUpForm(
    initialFirewallBypass: Boolean = false,
    onSignUp: suspend (String, String, String, Boolean) -> Pair<Boolean, String?>,
    onSignedUp: () -> Unit,
    onBack: () -> Unit,
    onTerms: () -> Unit,
    onPrivacy: () -> Unit,
    onCopyDiagnostics: (() -> Unit)? = null,
) {
    var username by rememberSaveable { mutableStateOf("") }
    var email by rememberSaveable { mutableStateOf("") }
    var password by remember { mutableStateOf("") }
    var passwordConfirmation by remember { mutableStateOf("") }
    var termsAccepted by rememberSaveable { mutableStateOf(false) }
    // Seeded once from initialFirewallBypass; later changes arrive only through the LaunchedEffect
    // below.
    var firewallBypass by rememberSaveable {
        mutableStateOf(initialFirewallBypass)
    }
    var advancedExpanded by rememberSaveable { mutableStateOf(false) }
    // Set the first time the user flips the bypass switch and never cleared, which stops further
    // automatic syncing.
    var firewallBypassEdited by rememberSaveable { mutableStateOf(false) }
    // Runs again whenever initialFirewallBypass changes and copies it into the switch only while
    // the user has not touched it. Example: the form opens with false, the firewall test finishes
    // and the input becomes true, so the switch turns on; had the user toggled it first, it would
    // keep their choice.
    LaunchedEffect(initialFirewallBypass) {
        if (!firewallBypassEdited) firewallBypass = initialFirewallBypass
    }
    // Once true it stays true, so every required-field error stays live for the rest of the
    // session.
    var submitted by rememberSaveable { mutableStateOf(false) }
    // The focusedOnce flags matter because onFocusChanged also fires with an unfocused state when
    // the field is first attached. Without them, email and confirmation would count as blurred
    // before the user ever entered them.
    var emailBlurred by remember { mutableStateOf(false) }
    var emailFocusedOnce by remember { mutableStateOf(false) }
    var confirmationBlurred by remember { mutableStateOf(false) }
    var confirmationFocusedOnce by remember { mutableStateOf(false) }
    // While true, every input, link and button is disabled, and submit() returns immediately.
    var loading by remember { mutableStateOf(false) }
    // Cleared by any edit, so a stale server message never stays on screen beside changed input.
    var serverError by remember { mutableStateOf<String?>(null) }

    val usernameFocus = remember { FocusRequester() }
    val emailFocus = remember { FocusRequester() }
    val passwordFocus = remember { FocusRequester() }
    val confirmationFocus = remember { FocusRequester() }
    // Used by submit() to scroll the terms block into view when the terms box is the only thing
    // left unchecked.
    val termsBringIntoView = remember { BringIntoViewRequester() }
    val scope = rememberCoroutineScope()
    val focusManager = LocalFocusManager.current
    val hideKeyboard = LocalSoftwareKeyboardController.current
    // Strings are resolved here during composition because stringResource can only be called
    // there, while submit() and the coroutine run outside it.
    val requiredFieldMessage = stringResource(R.string.signup_required_field)
    val invalidEmailMessage = stringResource(R.string.signup_invalid_email)
    val emailInvalid = email.isNotBlank() && !Patterns.EMAIL_ADDRESS.matcher(email.trim()).matches()
    val usernameError = requiredFieldMessage.takeIf { submitted && username.isBlank() }
    // The required message wins over the format message. Before submit, a format error still shows
    // once the field has been left: typing "abc" and moving on shows the invalid-email text.
    val emailError = when {
        submitted && email.isBlank() -> requiredFieldMessage
        (submitted || emailBlurred) && emailInvalid -> invalidEmailMessage
        else -> null
    }
    val passwordError = requiredFieldMessage.takeIf { submitted && password.isBlank() }
    val passwordMismatchMessage = stringResource(R.string.signup_password_mismatch)
    // A mismatch is reported only once the confirmation has some text. Example: password "abc",
    // confirmation "ab", focus moved away → mismatch message; an empty confirmation shows nothing
    // until submit.
    val confirmationError = when {
        submitted && passwordConfirmation.isBlank() -> requiredFieldMessage
        (submitted || confirmationBlurred) && passwordConfirmation.isNotEmpty() &&
            password != passwordConfirmation -> passwordMismatchMessage
        else -> null
    }
    val signUpFailedMessage = stringResource(R.string.sign_up_failed)
    // Dark mode is inferred from the theme background's luminance rather than the system setting,
    // and it picks the accent resource and the matching content color used on buttons and
    // checkboxes.
    val darkTheme = MaterialTheme.colorScheme.background.luminance() < 0.5f
    val actionColor = colorResource(
        if (darkTheme) R.color.welvilin_light else R.color.welvilin_dark,
    )
    val onActionColor = if (darkTheme) Color(0xFF052844) else Color.White

    // Checks run in field order and only the first failing field takes focus, so a single submit
    // moves the user to the topmost problem. The network call is reached only when every check
    // passes, including the terms box.
    fun submit() {
        // Guards re-entry from both the button and the confirmation field's Done action while a
        // request is running.
        if (loading) return
        submitted = true
        serverError = null
        when {
            username.isBlank() -> usernameFocus.requestFocus()
            email.isBlank() || emailInvalid -> emailFocus.requestFocus()
            password.isBlank() -> passwordFocus.requestFocus()
            passwordConfirmation.isBlank() || password != passwordConfirmation ->
                confirmationFocus.requestFocus()
            // With the fields valid but the terms unchecked, the keyboard is hidden and focus
            // cleared first, so the scroll can bring the terms block into the space the keyboard
            // was covering.
            !termsAccepted -> {
                hideKeyboard?.hide()
                focusManager.clearFocus()
                scope.launch { termsBringIntoView.bringIntoView() }
            }
            else -> {
                loading = true
                hideKeyboard?.hide()
                focusManager.clearFocus()
                // Main.immediate keeps the state writes on the main thread and starts without an
                // extra dispatch when already on it. The scope comes from rememberCoroutineScope,
                // so leaving composition cancels the coroutine, but the finally block still runs.
                scope.launch(Dispatchers.Main.immediate) {
                    try {
                        val result = onSignUp(username, password, email, firewallBypass)
                        // A failure message that is null or blank falls back to the generic
                        // sign-up failure text.
                        if (result.first) {
                            onSignedUp()
                        } else {
                            serverError = result.second?.takeIf { it.isNotBlank() }
                                ?: signUpFailedMessage
                        }
                    } catch (cause: Throwable) {
                        // Exceptions from onSignUp are shown the same way as a failed result,
                        // using the exception message if it is not blank.
                        serverError = cause.message?.takeIf { it.isNotBlank() }
                            ?: signUpFailedMessage
                    } finally {
                        // Resets loading on every path, including exceptions, so the form never
                        // stays disabled.
                        loading = false
                    }
                }
            }
        }
    }

    // Safe-drawing and IME padding are applied before the constraints are measured, so maxHeight
    // below already excludes the on-screen keyboard.
    BoxWithConstraints(
        modifier = Modifier
            .fillMaxSize()
            .background(MaterialTheme.colorScheme.background)
            .safeDrawingPadding()
            .imePadding(),
        contentAlignment = Alignment.TopCenter,
    ) {
        // Below 520dp of usable height (for example, landscape with the keyboard open) the header
        // drops the app name, the logo shrinks from 48dp to 32dp and spacing tightens.
        val compactHeight = maxHeight < 520.dp
        // Caps the form at 420dp wide; the box's TopCenter alignment centers it on wide screens.
        Column(
            modifier = Modifier
                .widthIn(max = 420.dp)
                .fillMaxWidth()
                .fillMaxHeight(),
        ) {
            // weight(1f) gives the scrolling area whatever height is left, which keeps the error
            // box, copy button and submit button pinned at the bottom outside the scroll.
            Column(
                modifier = Modifier
                    .weight(1f)
                    .fillMaxWidth()
                    .verticalScroll(rememberScrollState())
                    .padding(horizontal = 24.dp, vertical = if (compactHeight) 4.dp else 16.dp),
            ) {
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // Back is disabled during a request so the user cannot leave while onSignUp is
                    // still running.
                    IconButton(onClick = onBack, enabled = !loading) {
                        backIcon()
                    }
                    Column(modifier = Modifier.weight(1f)) {
                        Text(
                            text = stringResource(R.string.sign_up),
                            style = MaterialTheme.typography.titleLarge,
                            fontWeight = FontWeight.SemiBold,
                        )
                        if (!compactHeight) {
                            Text(
                                text = stringResource(R.string.app_name),
                                style = MaterialTheme.typography.bodySmall,
                                color = MaterialTheme.colorScheme.onSurfaceVariant,
                            )
                        }
                    }
                    Image(
                        painter = painterResource(R.drawable.app),
                        contentDescription = null,
                        modifier = Modifier.size(if (compactHeight) 32.dp else 48.dp),
                    )
                }
                Spacer(Modifier.height(if (compactHeight) 8.dp else 16.dp))

                // One color set is shared by all four text fields so they use the same accent for
                // border, label and cursor.
                val fieldColors = OutlinedTextFieldDefaults.colors(
                    focusedBorderColor = actionColor,
                    focusedLabelColor = actionColor,
                    cursorColor = actionColor,
                )

                // ASCII keyboard with no autocorrect or capitalization, so the entered username is
                // not altered by the keyboard; Next moves focus to email.
                OutlinedTextField(
                    value = username,
                    onValueChange = {
                        username = it
                        serverError = null
                    },
                    modifier = Modifier
                        .fillMaxWidth()
                        .focusRequester(usernameFocus),
                    enabled = !loading,
                    label = { usernameLabel() },
                    supportingText = usernameError?.let { { usernameSupport(it) } },
                    isError = usernameError != null,
                    keyboardOptions = KeyboardOptions(
                        capitalization = KeyboardCapitalization.None,
                        autoCorrectEnabled = false,
                        keyboardType = KeyboardType.Ascii,
                        imeAction = ImeAction.Next,
                    ),
                    keyboardActions = KeyboardActions(onNext = { emailFocus.requestFocus() }),
                    singleLine = true,
                    shape = RoundedCornerShape(12.dp),
                    colors = fieldColors,
                )
                Spacer(Modifier.height(8.dp))
                OutlinedTextField(
                    value = email,
                    onValueChange = {
                        email = it
                        serverError = null
                    },
                    modifier = Modifier
                        .fillMaxWidth()
                        .focusRequester(emailFocus)
                        .onFocusChanged {
                            // Marks the field as blurred only after it has been focused at least
                            // once, which turns on the format check above.
                            if (it.isFocused) emailFocusedOnce = true
                            else if (emailFocusedOnce) emailBlurred = true
                        },
                    enabled = !loading,
                    label = { emailLabel() },
                    supportingText = emailError?.let { { emailSupport(it) } },
                    isError = emailError != null,
                    keyboardOptions = KeyboardOptions(
                        capitalization = KeyboardCapitalization.None,
                        autoCorrectEnabled = false,
                        keyboardType = KeyboardType.Email,
                        imeAction = ImeAction.Next,
                    ),
                    keyboardActions = KeyboardActions(onNext = { passwordFocus.requestFocus() }),
                    singleLine = true,
                    shape = RoundedCornerShape(12.dp),
                    colors = fieldColors,
                )
                Spacer(Modifier.height(8.dp))
                // Next moves focus to the confirmation field.
                SignUpPasswordField(
                    value = password,
                    onValueChange = {
                        password = it
                        serverError = null
                    },
                    label = R.string.password,
                    error = passwordError,
                    enabled = !loading,
                    imeAction = ImeAction.Next,
                    onImeAction = { confirmationFocus.requestFocus() },
                    colors = fieldColors,
                    modifier = Modifier.focusRequester(passwordFocus),
                )
                Spacer(Modifier.height(8.dp))
                // Done on the confirmation field calls submit(), the same path as the button.
                SignUpPasswordField(
                    value = passwordConfirmation,
                    onValueChange = {
                        passwordConfirmation = it
                        serverError = null
                    },
                    label = R.string.confirm_password,
                    error = confirmationError,
                    enabled = !loading,
                    imeAction = ImeAction.Done,
                    onImeAction = { submit() },
                    colors = fieldColors,
                    modifier = Modifier
                        .focusRequester(confirmationFocus)
                        .onFocusChanged {
                            // Same focused-once rule as the email field; it turns on the mismatch
                            // check after the user leaves the confirmation.
                            if (it.isFocused) confirmationFocusedOnce = true
                            else if (confirmationFocusedOnce) confirmationBlurred = true
                        },
                )
                Spacer(Modifier.height(8.dp))
                // The requester covers the whole terms block, so bringing it into view also
                // reveals the required-terms message and the links.
                Column(modifier = Modifier.bringIntoViewRequester(termsBringIntoView)) {
                    // 24dp checkbox plus the 10dp spacer gives 34dp, the x-offset of the checkbox
                    // label. The indent subtracts the TextButton's own start padding; with 12dp of
                    // padding, the FlowRow starts at 22dp so the link text lines up at 34dp.
                    val termsLeadingSpace = 24.dp + 10.dp
                    // Lines the link text up with the label next to the checkbox.
                    val termsTextIndent = termsLeadingSpace - ButtonDefaults.TextButtonContentPadding
                        .calculateStartPadding(LocalLayoutDirection.current)
                    // The whole row is the toggle, with Role.Checkbox for accessibility and a 48dp
                    // minimum touch height; the Checkbox has no callback so it does not handle the
                    // tap separately.
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .heightIn(min = 48.dp)
                            .toggleable(
                                value = termsAccepted,
                                onValueChange = { termsAccepted = it },
                                enabled = !loading,
                                role = Role.Checkbox,
                            ),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Checkbox(
                            checked = termsAccepted,
                            onCheckedChange = null,
                            enabled = !loading,
                            modifier = Modifier.size(24.dp),
                            colors = CheckboxDefaults.colors(
                                checkedColor = actionColor,
                                checkmarkColor = onActionColor,
                            ),
                        )
                        Spacer(Modifier.width(10.dp))
                        Text(
                            text = stringResource(R.string.terms_and_conditions),
                            style = MaterialTheme.typography.bodyMedium,
                        )
                    }
                    // Shown only after a submit attempt; the polite live region makes screen
                    // readers announce it when it appears.
                    if (submitted && !termsAccepted) {
                        Text(
                            text = stringResource(R.string.signup_terms_required),
                            style = MaterialTheme.typography.bodySmall,
                            color = MaterialTheme.colorScheme.error,
                            modifier = Modifier
                                .padding(start = termsLeadingSpace)
                                .semantics { liveRegion = LiveRegionMode.Polite },
                        )
                    }
                    // FlowRow lets the two links wrap onto a second line on narrow screens.
                    FlowRow(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(start = termsTextIndent),
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                    ) {
                        // The arguments follow termsLinks' parameter order, where the padding sits
                        // between the two callbacks.
                        termsLinks(actionColor, onTerms, ButtonDefaults.TextButtonContentPadding, onPrivacy, loading)
                    }
                }

                HorizontalDivider(color = MaterialTheme.colorScheme.outlineVariant)
                // Expanding and collapsing never clears serverError or changes the bypass value;
                // it only shows or hides the switch.
                TextButton(
                    onClick = { advancedExpanded = !advancedExpanded },
                    modifier = Modifier
                        .fillMaxWidth()
                        .heightIn(min = 48.dp),
                    enabled = !loading,
                    colors = ButtonDefaults.textButtonColors(
                        contentColor = MaterialTheme.colorScheme.onSurfaceVariant,
                    ),
                ) {
                    advancedToggleLabel(firewallBypass, advancedExpanded)
                }
                if (advancedExpanded) {
                    // Toggling marks the bypass as user-edited, which ends syncing from
                    // initialFirewallBypass, and clears any server error because the next request
                    // will differ.
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .heightIn(min = 56.dp)
                            .toggleable(
                                value = firewallBypass,
                                onValueChange = {
                                    firewallBypass = it
                                    firewallBypassEdited = true
                                    serverError = null
                                },
                                enabled = !loading,
                                role = Role.Switch,
                            ),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Text(
                            text = stringResource(R.string.enable_firewall_bypass_mode),
                            modifier = Modifier.weight(1f),
                            style = MaterialTheme.typography.bodyMedium,
                        )
                        Spacer(Modifier.width(12.dp))
                        // The Switch has no callback of its own; the toggleable row handles the
                        // tap and its semantics.
                        Switch(
                            checked = firewallBypass,
                            onCheckedChange = null,
                            enabled = !loading,
                        )
                    }
                }
            }

            // Sits outside the scrolling column, so the message stays visible next to the button;
            // height is capped at 120dp and serverErrorContent scrolls any overflow.
            serverError?.let {
                Surface(
                    modifier = Modifier
                        .padding(horizontal = 24.dp)
                        .fillMaxWidth()
                        .heightIn(max = 120.dp)
                        .semantics { liveRegion = LiveRegionMode.Polite },
                    shape = RoundedCornerShape(12.dp),
                    color = MaterialTheme.colorScheme.errorContainer,
                ) {
                    serverErrorContent(it)
                }
                // Appears only with an error and only when the screen passed a callback, which it
                // does only with diagnostics consent.
                onCopyDiagnostics?.let { copy ->
                    TextButton(onClick = copy) {
                        copyDiagnosticsLabel()
                    }
                }
            }

            // Disabled while loading, and submit() also checks loading itself.
            Button(
                onClick = { submit() },
                modifier = Modifier
                    .padding(horizontal = 24.dp, vertical = 8.dp)
                    .fillMaxWidth()
                    .heightIn(min = 52.dp),
                enabled = !loading,
                shape = RoundedCornerShape(12.dp),
                colors = ButtonDefaults.buttonColors(
                    containerColor = actionColor,
                    contentColor = onActionColor,
                ),
            ) {
                // The label swaps to a spinner while loading.
                signUpButtonLabel(loading)
            }
        }
    }
}

/**
 * The AutoMirrored arrow flips to point the other way in right-to-left layouts.
 */
@Composable
private fun backIcon() {
    Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = null)
}

@Composable
private fun usernameLabel() {
    Text(stringResource(R.string.username))
}

/**
 * Renders the error text as given; the field supplies it only when an error exists, and
 * emailSupport does the same for email.
 */
@Composable
private fun usernameSupport(message: String) {
    Text(message)
}

@Composable
private fun emailLabel() {
    Text(stringResource(R.string.email))
}

@Composable
private fun emailSupport(message: String) {
    Text(message)
}

/**
 * Emits two TextButtons into the caller's FlowRow. contentPadding is the same value the caller
 * subtracts when computing the indent, so changing it here without changing that calculation would
 * misalign the links.
 */
@Composable
private fun termsLinks(
    accent: Color,
    onTerms: () -> Unit,
    contentPadding: PaddingValues,
    onPrivacy: () -> Unit,
    loading: Boolean,
) {
    TextButton(
        onClick = onTerms,
        enabled = !loading,
        contentPadding = contentPadding,
        colors = ButtonDefaults.textButtonColors(contentColor = accent),
    ) {
        Text(stringResource(R.string.terms_of_service))
    }
    TextButton(
        onClick = onPrivacy,
        enabled = !loading,
        contentPadding = contentPadding,
        colors = ButtonDefaults.textButtonColors(contentColor = accent),
    ) {
        Text(stringResource(R.string.privacy_policy))
    }
}

/**
 * RowScope receiver because a TextButton's content is a Row; weight(1f) on the title pushes both
 * icons to the end.
 */
@Composable
private fun RowScope.advancedToggleLabel(firewallBypass: Boolean, expanded: Boolean) {
    Text(
        text = stringResource(R.string.advanced_settings),
        modifier = Modifier.weight(1f),
    )
    // The check mark shows that bypass is on even while the section is collapsed.
    if (firewallBypass) {
        Icon(Icons.Filled.Check, contentDescription = null)
    }
    Icon(
        if (expanded) Icons.Filled.KeyboardArrowUp else Icons.Filled.KeyboardArrowDown,
        contentDescription = null,
    )
}

/**
 * Scrolls inside the 120dp-capped Surface so long server messages stay readable.
 */
@Composable
private fun serverErrorContent(message: String) {
    Text(
        text = message,
        modifier = Modifier
            .verticalScroll(rememberScrollState())
            .padding(12.dp),
        color = MaterialTheme.colorScheme.onErrorContainer,
        style = MaterialTheme.typography.bodyMedium,
    )
}

@Composable
private fun copyDiagnosticsLabel() {
    Text(stringResource(R.string.copy_diagnostics))
}

/**
 * The spinner takes LocalContentColor, which the Button sets to its contentColor, so it matches
 * the label it replaces.
 */
@Composable
private fun signUpButtonLabel(loading: Boolean) {
    if (loading) {
        CircularProgressIndicator(
            modifier = Modifier.size(20.dp),
            color = LocalContentColor.current,
            strokeWidth = 2.dp,
        )
    } else {
        Text(stringResource(R.string.sign_up))
    }
}

/**
 * Shows the icon for the action the tap will take: VisibilityOff while the password is shown,
 * Visibility while it is hidden.
 */
@Composable
private fun passwordVisibilityIcon(visible: Boolean) {
    Icon(
        if (visible) Icons.Filled.VisibilityOff else Icons.Filled.Visibility,
        contentDescription = null,
    )
}

/**
 * Wraps OutlinedTextField with a password keyboard and a show/hide toggle. Both onNext and onDone
 * forward to onImeAction, but the keyboard only triggers the one matching imeAction.
 */
@Composable
private fun SignUpPasswordField(
    value: String,
    onValueChange: (String) -> Unit,
    @StringRes label: Int,
    error: String?,
    enabled: Boolean,
    imeAction: ImeAction,
    onImeAction: () -> Unit,
    colors: androidx.compose.material3.TextFieldColors,
    modifier: Modifier = Modifier,
) {
    // Each field keeps its own visibility flag in plain remember, so it resets to hidden when
    // recreated and the two fields toggle independently.
    var visible by remember { mutableStateOf(false) }
    OutlinedTextField(
        value = value,
        onValueChange = onValueChange,
        modifier = modifier.fillMaxWidth(),
        enabled = enabled,
        label = { Text(stringResource(label)) },
        trailingIcon = {
            IconButton(onClick = { visible = !visible }, enabled = enabled) {
                passwordVisibilityIcon(visible)
            }
        },
        supportingText = error?.let { { Text(it) } },
        isError = error != null,
        visualTransformation = if (visible) VisualTransformation.None else PasswordVisualTransformation(),
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password, imeAction = imeAction),
        keyboardActions = KeyboardActions(
            onNext = { onImeAction() },
            onDone = { onImeAction() },
        ),
        singleLine = true,
        shape = RoundedCornerShape(12.dp),
        colors = colors,
    )
}
