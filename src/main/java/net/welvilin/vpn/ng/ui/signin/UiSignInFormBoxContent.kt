/*
 * Builds the sign-in card's content inside a height-aware box. It shows a header, an optional
 * notice, credential fields, a remember-me toggle, an error banner, a submit button, recovery
 * links, an optional return-to-guest link and a collapsible advanced section for firewall bypass
 * and diagnostics sharing. All form state is hoisted: the caller passes MutableState holders,
 * which this function reads and writes through delegated properties, so edits land directly in the
 * caller's state. Every control except the diagnostics row and its copy button is disabled while
 * isLoading is true, and editing either credential clears the error. The available height picks
 * the layout: below 520dp the form compacts and pins the submit button below the scrolling area.
 */
package net.welvilin.vpn.ng.ui.signin

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CheckboxDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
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
import net.welvilin.vpn.ng.R

/**
 * The opt-in is for ExperimentalLayoutApi, which covers the FlowRow holding the recovery links
 * below.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
internal fun BoxWithConstraintsScope.BoxFormBoxContent(
    canSubmit: Boolean,
    accent: Color,
    onAccent: Color,
    submit: () -> Unit,
    notice: String?,
    usernameState: MutableState<String>,
    passwordFocus: FocusRequester,
    rememberMeState: MutableState<Boolean>,
    onStartGuest: (suspend (Boolean) -> Pair<Boolean, String>)?,
    showExistingLoginState: MutableState<Boolean>,
    advancedExpandedState: MutableState<Boolean>,
    firewallBypassState: MutableState<Boolean>,
    bypassEditedState: MutableState<Boolean>,
    diagnosticsSharing: Boolean?,
    onDiagnosticsSharingChange: (Boolean) -> Unit,
    onCopyDiagnostics: () -> Unit,
    isLoadingState: MutableState<Boolean>,
    errorMessageState: MutableState<String?>,
    passwordState: MutableState<String>,
    passwordVisibleState: MutableState<Boolean>,
    onSignUp: () -> Unit,
    onFindUsername: () -> Unit,
    onForgotPassword: () -> Unit,
) {
    // maxHeight comes from the BoxWithConstraintsScope receiver, the height the parent allows. For
    // example, a 480dp-tall box is compact: the logo shrinks from 64dp to 40dp, the subtitle is
    // dropped, vertical padding goes from 32dp to 12dp and the submit button moves out of the
    // scroll area.
    val compact = maxHeight < 520.dp
    // Each delegated var writes straight through to the caller's MutableState, so an assignment
    // here both updates the caller and triggers recomposition.
    var username by usernameState
    var password by passwordState
    var rememberMe by rememberMeState
    var showExistingLogin by showExistingLoginState
    var advancedExpanded by advancedExpandedState
    var firewallBypassMode by firewallBypassState
    var bypassModeEdited by bypassEditedState
    // isLoading is a val here: this function only reads it, and nothing below ever changes it.
    val isLoading by isLoadingState
    var errorMessage by errorMessageState
    var passwordVisible by passwordVisibleState

    // widthIn comes before fillMaxWidth, so the column fills the width only up to 420dp.
    // fillMaxHeight gives the inner column's weight a bounded height to share.
    Column(
        modifier = Modifier
            .widthIn(max = 420.dp)
            .fillMaxWidth()
            .fillMaxHeight()
    ) {
        // weight(1f) gives the scrolling area whatever height is left after the pinned button in
        // compact mode. That bounded height is what lets verticalScroll work, and the remembered
        // scroll state keeps the position across recompositions.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .weight(1f)
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 24.dp, vertical = if (compact) 12.dp else 32.dp),
        ) {
            Row(
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The logo is treated as decorative, with a null description; the app name text
                // beside it carries the label.
                Image(
                    painter = painterResource(R.drawable.app),
                    contentDescription = null,
                    modifier = Modifier.size(if (compact) 40.dp else 64.dp),
                )
                Spacer(Modifier.width(16.dp))
                Column {
                    Text(
                        stringResource(R.string.app_name),
                        fontWeight = FontWeight.SemiBold,
                        style = MaterialTheme.typography.titleLarge,
                    )
                    if (!compact) {
                        Text(
                            stringResource(R.string.login),
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            style = MaterialTheme.typography.bodyLarge,
                        )
                    }
                }
            }
            Spacer(Modifier.height(if (compact) 16.dp else 28.dp))
            // When notice is null, neither the banner nor its trailing spacer is drawn.
            notice?.let { message ->
                Surface(
                    shape = RoundedCornerShape(12.dp),
                    color = MaterialTheme.colorScheme.secondaryContainer,
                ) {
                    Text(
                        message,
                        modifier = Modifier.padding(horizontal = 12.dp, vertical = 8.dp),
                        color = MaterialTheme.colorScheme.onSecondaryContainer,
                    )
                }
                Spacer(Modifier.height(12.dp))
            }
            // One colour set is shared by both fields so that they match; only the focused border,
            // cursor and label take the accent.
            val textFieldColors = OutlinedTextFieldDefaults.colors(
                focusedBorderColor = accent,
                cursorColor = accent,
                focusedLabelColor = accent,
            )
            // Clearing errorMessage on every edit removes a stale error as soon as the user types.
            // The keyboard avoids autocorrect and capitalisation, and Next moves focus to the
            // password field through passwordFocus.
            OutlinedTextField(
                value = username,
                onValueChange = {
                    username = it
                    errorMessage = null
                },
                modifier = Modifier.fillMaxWidth(),
                enabled = !isLoading,
                label = { Text(stringResource(R.string.login_hint)) },
                keyboardOptions = KeyboardOptions(
                    capitalization = KeyboardCapitalization.None,
                    autoCorrectEnabled = false,
                    keyboardType = KeyboardType.Ascii,
                    imeAction = ImeAction.Next,
                ),
                keyboardActions = KeyboardActions(onNext = { passwordFocus.requestFocus() }),
                singleLine = true,
                shape = RoundedCornerShape(12.dp),
                colors = textFieldColors,
            )
            Spacer(Modifier.height(12.dp))
            // passwordFocus is attached here, which is what lets the username field's Next action
            // land on this field. Done calls submit directly, the same callback the button uses.
            OutlinedTextField(
                value = password,
                onValueChange = {
                    password = it
                    errorMessage = null
                },
                modifier = Modifier
                    .fillMaxWidth()
                    .focusRequester(passwordFocus),
                enabled = !isLoading,
                label = { Text(stringResource(R.string.password)) },
                trailingIcon = {
                    TextButton(
                        onClick = { passwordVisible = !passwordVisible },
                        enabled = !isLoading,
                        modifier = Modifier.heightIn(min = 48.dp),
                    ) {
                        // Visibility is toggled by a text button, not an icon. Its label flips
                        // between the hide and show strings and matches the visualTransformation
                        // choice below.
                        Text(
                            stringResource(
                                if (passwordVisible) R.string.hide_password else R.string.show_password,
                            ),
                        )
                    }
                },
                keyboardOptions = KeyboardOptions(
                    keyboardType = KeyboardType.Password,
                    imeAction = ImeAction.Done,
                ),
                keyboardActions = KeyboardActions(onDone = { submit() }),
                visualTransformation = if (passwordVisible) {
                    VisualTransformation.None
                } else {
                    PasswordVisualTransformation()
                },
                singleLine = true,
                shape = RoundedCornerShape(12.dp),
                colors = textFieldColors,
            )
            // The whole row is the toggle target with Role.Checkbox, while the Checkbox's own
            // onCheckedChange is null. A tap anywhere on the 48dp row flips rememberMe, and
            // accessibility services see a single checkbox rather than two nested controls.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(min = 48.dp)
                    .toggleable(
                        value = rememberMe,
                        enabled = !isLoading,
                        role = Role.Checkbox,
                        onValueChange = { rememberMe = it },
                    ),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Checkbox(
                    checked = rememberMe,
                    onCheckedChange = null,
                    enabled = !isLoading,
                    colors = CheckboxDefaults.colors(
                        checkedColor = accent,
                        checkmarkColor = onAccent,
                    ),
                )
                Spacer(Modifier.width(10.dp))
                Text(
                    stringResource(R.string.remember_me),
                    style = MaterialTheme.typography.bodyMedium,
                )
            }
            // This banner appears only while errorMessage is non-null. The polite live region
            // makes screen readers announce the message when it appears or changes, without
            // interrupting.
            errorMessage?.let { message ->
                Surface(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(bottom = 12.dp)
                        .semantics { liveRegion = LiveRegionMode.Polite },
                    shape = RoundedCornerShape(12.dp),
                    color = MaterialTheme.colorScheme.errorContainer,
                ) {
                    Text(
                        message,
                        modifier = Modifier.padding(12.dp),
                        color = MaterialTheme.colorScheme.onErrorContainer,
                    )
                }
            }
            // Exactly one submit button renders: inline here when not compact, or pinned after the
            // scroll area when compact.
            if (!compact) {
                SignInSubmitButton(isLoading, canSubmit, accent, onAccent, submit)
            }
            Spacer(Modifier.height(8.dp))
            // FlowRow wraps the three links onto extra lines when the width is too narrow and
            // keeps each line centred. The test tags give UI tests stable handles.
            FlowRow(
                modifier = Modifier
                    .fillMaxWidth()
                    .testTag("signin-recovery-links"),
                horizontalArrangement = Arrangement.spacedBy(8.dp, Alignment.CenterHorizontally),
            ) {
                // Each recovery link only invokes the caller's callback; navigation is handled
                // outside this function.
                TextButton(
                    onClick = onSignUp,
                    enabled = !isLoading,
                    modifier = Modifier
                        .heightIn(min = 48.dp)
                        .testTag("signin-signup-request"),
                    colors = ButtonDefaults.textButtonColors(contentColor = accent),
                ) {
                    Text(stringResource(R.string.signup_request))
                }
                TextButton(
                    onClick = onFindUsername,
                    enabled = !isLoading,
                    modifier = Modifier
                        .heightIn(min = 48.dp)
                        .testTag("signin-find-username"),
                    colors = ButtonDefaults.textButtonColors(contentColor = accent),
                ) {
                    Text(stringResource(R.string.forgot_login))
                }
                TextButton(
                    onClick = onForgotPassword,
                    enabled = !isLoading,
                    modifier = Modifier
                        .heightIn(min = 48.dp)
                        .testTag("signin-forgot-password"),
                    colors = ButtonDefaults.textButtonColors(contentColor = accent),
                ) {
                    Text(stringResource(R.string.forgot_password))
                }
            }

            // Only the presence of onStartGuest is checked here; it is never invoked. The link
            // resets showExistingLogin to false and clears any error, leaving the caller to act on
            // that state.
            if (onStartGuest != null) {
                TextButton(
                    onClick = {
                        showExistingLogin = false
                        errorMessage = null
                    },
                    enabled = !isLoading,
                    modifier = Modifier
                        .align(Alignment.CenterHorizontally)
                        .heightIn(min = 48.dp)
                        .testTag("guest-back-to-welcome"),
                    colors = ButtonDefaults.textButtonColors(
                        contentColor = MaterialTheme.colorScheme.onSurfaceVariant
                    ),
                ) {
                    Text(stringResource(R.string.return_to_guest_entry))
                }
            }

            Spacer(Modifier.height(12.dp))

            HorizontalDivider(color = MaterialTheme.colorScheme.outlineVariant)

            // The header toggles the advanced section. Its label is built from plain English
            // literals rather than string resources, so it is not localised. For example, bypass
            // on and section open gives "Advanced options / network diagnostics (firewall bypass:
            // on, shown)".
            TextButton(
                onClick = { advancedExpanded = !advancedExpanded },
                enabled = !isLoading,
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(min = 48.dp),
                colors = ButtonDefaults.textButtonColors(
                    contentColor = MaterialTheme.colorScheme.onSurfaceVariant,
                ),
            ) {
                val stateLabel = if (firewallBypassMode) {
                    "firewall bypass: on"
                } else {
                    "firewall bypass: off"
                }
                val diagnosticsStateLabel = if (advancedExpanded) {
                    "shown"
                } else {
                    "hidden"
                }
                Text(
                    "Advanced options / network diagnostics ($stateLabel, $diagnosticsStateLabel)"
                )
            }
            // The section's rows exist only while advancedExpanded is true; collapsing it does not
            // reset their values.
            if (advancedExpanded) {
                // Toggling sets bypassModeEdited to true and never back to false, so switching the
                // mode on and off again still counts as edited. As with the checkbox, the Switch
                // has no handler of its own, and the row is the single target.
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .heightIn(min = 56.dp)
                        .toggleable(
                            value = firewallBypassMode,
                            enabled = !isLoading,
                            role = Role.Switch,
                            onValueChange = {
                                firewallBypassMode = it
                                bypassModeEdited = true
                            },
                        ),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Text(
                        stringResource(R.string.enable_firewall_bypass_mode),
                        modifier = Modifier.weight(1f),
                        style = MaterialTheme.typography.bodyMedium,
                    )
                    Spacer(Modifier.width(12.dp))
                    Switch(
                        checked = firewallBypassMode,
                        onCheckedChange = null,
                        enabled = !isLoading,
                    )
                }
                // When diagnosticsSharing is null, this whole row and the copy button are hidden.
                // There is no local state: the new value goes straight to
                // onDiagnosticsSharingChange, and the switch shows only whatever the caller passes
                // back on the next recomposition. Unlike the other controls, this row is not
                // disabled while loading.
                diagnosticsSharing?.let { sharing ->
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .toggleable(
                                value = sharing,
                                role = Role.Switch,
                                onValueChange = onDiagnosticsSharingChange,
                            )
                            .padding(vertical = 8.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Column(modifier = Modifier.weight(1f)) {
                            Text(
                                stringResource(R.string.diagnostics_sharing_title),
                                style = MaterialTheme.typography.bodyMedium,
                            )
                            Text(
                                stringResource(R.string.diagnostics_sharing_description),
                                color = MaterialTheme.colorScheme.onSurfaceVariant,
                                style = MaterialTheme.typography.bodySmall,
                            )
                        }
                        Spacer(Modifier.width(12.dp))
                        Switch(
                            checked = sharing,
                            onCheckedChange = null,
                        )
                    }
                    // Copying diagnostics is offered only when sharing is on and an error is
                    // currently shown. For example, sharing on with errorMessage null shows no
                    // button.
                    if (sharing && errorMessage != null) {
                        TextButton(
                            onClick = onCopyDiagnostics,
                        ) {
                            Text(stringResource(R.string.copy_diagnostics))
                        }
                    }
                }
            }
        }
        // On short screens the submit button stays pinned below the scrolling form.
        if (compact) {
            // Horizontal padding of 24dp matches the scroll content above, so the pinned button
            // lines up with the fields.
            SignInSubmitButton(
                isLoading = isLoading,
                enabled = canSubmit,
                containerColor = accent,
                contentColor = onAccent,
                onClick = submit,
                modifier = Modifier.padding(horizontal = 24.dp, vertical = 8.dp),
            )
        }
    }
}
