/*
 * Renders the account page and turns taps on it into view-model calls, navigation or browser
 * links. UiMainAccountScreen collects the view model's userInfo, accountRefreshError and uiState
 * flows, keeps the local refresh and guest-busy flags and the delete-confirmation dialog, and
 * passes plain values and callbacks to UiMainAccountContent. UiMainAccountContent keeps no state
 * apart from its scroll position and picks a pending card, a guest card or the credit and
 * data-plan cards from the user value. The refresh and guest-busy flags are MutableState objects
 * read through delegated vars and also handed to the suspend helpers, so both sides read and write
 * the same value. Each button disables itself on these flags, so a second tap while work is
 * running does nothing.
 */
package net.welvilin.vpn.ng.ui.main.account

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.OpenInNew
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.ReceiptLong
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.Shop
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.graphics.luminance
import androidx.navigation.NavHostController
import kotlinx.coroutines.launch
import net.welvilin.vpn.ng.R
import net.welvilin.vpn.ng.serializable.SerializableUserInfoUser
import net.welvilin.vpn.ng.ui_model.UiModelAppView

/**
 * Stateful entry point that owns the page's local state and coroutines and delegates all drawing
 * to UiMainAccountContent.
 */
@Composable
fun UiMainAccountScreen(
    viewModel: UiModelAppView,
    navController: NavHostController,
    snackbarHostState: SnackbarHostState,
    modifier: Modifier = Modifier
) {
    // The context is needed outside composition, for the Google Play history call and for reading
    // the no-browser message inside a coroutine, where stringResource cannot be called.
    val context = LocalContext.current
    val uriHandler = LocalUriHandler.current
    // Coroutines launched from this scope are cancelled when the screen leaves composition, so any
    // work started here must also cope with cancellation.
    val coroutineScope = rememberCoroutineScope()
    val userInfo by viewModel.userInfo.collectAsState()
    val accountRefreshError by viewModel.accountRefreshError.collectAsState()
    val uiState by viewModel.uiState.collectAsState()
    // Kept as state objects as well, because the account actions clear them when they finish.
    val isRefreshing = remember { mutableStateOf(false) }
    // Writing isRefreshingAccount changes the same state object that is handed to
    // refreshAccountAndNotify, so the spinner and the helper always agree.
    var isRefreshingAccount by isRefreshing
    val guestBusy = remember { mutableStateOf(false) }
    var guestConversionBusy by guestBusy
    // Only this composable reads this flag, so a plain delegated var is enough here.
    var confirmDeleteGuestAccount by remember { mutableStateOf(false) }
    // Both messages are resolved during composition because the click lambdas and coroutines below
    // cannot call stringResource.
    val guestConversionFailedMessage = stringResource(R.string.guest_conversion_failed)
    val workflowStopTimeoutMessage = stringResource(R.string.workflow_stop_timeout)

    if (confirmDeleteGuestAccount) {
        // Dismissing or cancelling only closes the dialog; confirming closes it and sets the busy
        // flag before the deletion starts, so the guest buttons are disabled from that moment.
        AlertDialog(
            onDismissRequest = { confirmDeleteGuestAccount = false },
            title = { Text(stringResource(R.string.guest_delete_action)) },
            text = { Text(stringResource(R.string.guest_delete_confirmation)) },
            confirmButton = {
                TextButton(
                    onClick = {
                        confirmDeleteGuestAccount = false
                        guestConversionBusy = true
                        // Nothing is shown on success; a failure shows its message. The busy
                        // flag is cleared when the deletion finishes.
                        coroutineScope.launch {
                            deleteGuestAccount(viewModel, snackbarHostState, guestBusy)
                        }
                    }
                ) { Text(stringResource(R.string.guest_delete_action)) }
            },
            dismissButton = {
                TextButton(onClick = { confirmDeleteGuestAccount = false }) {
                    Text(stringResource(R.string.cancel))
                }
            }
        )
    }

    // Keyed on Unit, this runs once each time the screen enters composition and not on
    // recomposition; uiState is read only at that moment, so a blank sign-in name at entry means
    // no automatic refresh and no spinner.
    LaunchedEffect(Unit) {
        if (uiState.signInUsername.isNotBlank()) {
            // The spinner stays on until refreshAccountOnResume returns; the finally clears it
            // even if the call throws or the screen is left mid-refresh.
            isRefreshingAccount = true
            try {
                viewModel.accountPageOpened()
                viewModel.refreshAccountOnResume()
            } finally {
                isRefreshingAccount = false
            }
        }
    }
    // Resolved here because the refresh coroutine cannot call stringResource itself.
    val refreshSuccessMessage = stringResource(R.string.refresh_user_info_success)
    val refreshFailedMessage = stringResource(R.string.refresh_user_info_failed)

    // While userInfo is still null the sign-in name from uiState is shown instead, so the header
    // is not empty before the first load.
    UiMainAccountContent(
        username = userInfo?.username ?: uiState.signInUsername,
        user = userInfo,
        isRefreshing = isRefreshingAccount,
        onRefresh = {
            if (!isRefreshingAccount) {
                // The flag is set before the coroutine starts, so a second tap in the same frame
                // fails the !isRefreshingAccount check instead of starting a second refresh.
                isRefreshingAccount = true
                // The refresh re-enables the button on success, failure and cancellation.
                coroutineScope.launch {
                    refreshAccountAndNotify(
                        viewModel,
                        snackbarHostState,
                        refreshSuccessMessage,
                        refreshFailedMessage,
                        isRefreshing
                    )
                }
            }
        },
        onBuyCredits = { navController.navigate("Credits") },
        onGooglePlayHistory = {
            viewModel.openGooglePlayPurchaseHistory(context)
        },
        onWelvilinHistory = {
            uriHandler.openUri("https://vpn-vendor.example/admin/credits/history")
        },
        onChangePlan = {
            viewModel.accountPageOpened()
            try {
                // If the link cannot be opened, for example because no browser is installed,
                // openUri throws and the user gets a snackbar.
                uriHandler.openUri("https://vpn-vendor.example/admin/user/dataplan/modify")
            } catch (e: Exception) {
                // showSnackbar suspends until the snackbar is dismissed, so it needs a coroutine;
                // the text comes from context because this runs outside composition.
                coroutineScope.launch {
                    snackbarHostState.showSnackbar(
                        context.getString(R.string.no_browser_installed)
                    )
                }
            }
        },
        modifier = modifier,
        errorMessage = accountRefreshError,
        busy = guestConversionBusy,
        onConvert = {
            if (!guestConversionBusy) {
                // Conversion, sign-in and deletion all share guestBusy, so only one guest action
                // can run at a time and all three guest buttons follow it.
                guestConversionBusy = true
                // The busy flag is cleared however the conversion ends, so a failed or cancelled
                // conversion does not leave the guest buttons disabled.
                coroutineScope.launch {
                    openGuestConversionLink(
                        viewModel,
                        uriHandler,
                        snackbarHostState,
                        guestConversionFailedMessage,
                        guestBusy
                    )
                }
            }
        },
        onSignIn = {
            if (!guestConversionBusy) {
                // Same guard as conversion: the flag is set synchronously, before the sign-in
                // coroutine starts.
                guestConversionBusy = true
                coroutineScope.launch {
                    signInWithConvertedAccount(
                        viewModel,
                        snackbarHostState,
                        workflowStopTimeoutMessage,
                        guestBusy
                    )
                }
            }
        },
        onDelete = { confirmDeleteGuestAccount = true }
    )
}

/**
 * All data and callbacks come in as parameters, so the page can be drawn from fixed values; the
 * defaults suit callers that never show a guest account.
 */
@Composable
fun UiMainAccountContent(
    username: String,
    user: SerializableUserInfoUser?,
    isRefreshing: Boolean,
    onRefresh: () -> Unit,
    onBuyCredits: () -> Unit,
    onGooglePlayHistory: () -> Unit,
    onWelvilinHistory: () -> Unit,
    onChangePlan: () -> Unit,
    modifier: Modifier = Modifier,
    errorMessage: String? = null,
    busy: Boolean = false,
    onConvert: () -> Unit = {},
    onSignIn: () -> Unit = {},
    onDelete: () -> Unit = {}
) {
    val scrollState = rememberScrollState()
    val accent = accountAccentColor()
    // Only a non-null user flagged as guest counts as a guest; while user is null the pending card
    // shows and the payment history section stays visible.
    val isGuestAccount = user?.guest == true

    // The outer column fills the screen and scrolls, and the inner column is capped at 600dp and
    // centred, so wide screens get a centred column rather than stretched cards.
    Column(
        modifier = modifier
            .fillMaxSize()
            .verticalScroll(scrollState)
            .padding(horizontal = 20.dp)
            .padding(top = 8.dp, bottom = 24.dp),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Column(
            modifier = Modifier.widthIn(max = 600.dp).fillMaxWidth(),
            verticalArrangement = Arrangement.spacedBy(20.dp),
            horizontalAlignment = Alignment.Start
        ) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // The avatar background is the accent colour at 8% opacity behind a full-strength
                // icon.
                Surface(
                    color = accent.copy(alpha = 0.08f),
                    shape = androidx.compose.foundation.shape.CircleShape
                ) {
                    Icon(
                        imageVector = Icons.Default.Person,
                        contentDescription = null,
                        tint = accent,
                        modifier = Modifier.padding(12.dp).size(24.dp)
                    )
                }
                Column(
                    verticalArrangement = Arrangement.spacedBy(2.dp),
                    horizontalAlignment = Alignment.Start,
                    modifier = Modifier.weight(1f)
                ) {
                    Text(
                        text = stringResource(R.string.account_signed_in_as),
                        style = MaterialTheme.typography.labelMedium,
                        color = MaterialTheme.colorScheme.onSurfaceVariant
                    )
                    // Guests always see the guest label whatever the username; for other accounts
                    // a blank username, such as "" from an unset sign-in name, shows the
                    // unknown-status text.
                    Text(
                        text = if (isGuestAccount) stringResource(R.string.guest_account) else username.ifBlank { stringResource(R.string.unknown_status) },
                        style = MaterialTheme.typography.titleMedium,
                        fontWeight = FontWeight.SemiBold,
                        maxLines = 2,
                        overflow = TextOverflow.Ellipsis
                    )
                }

                // Resolved outside the semantics block because that lambda is not composable and
                // cannot call stringResource.
                val refreshDescription = stringResource(R.string.account_refresh_user_info)
                // While refreshing the button is disabled and a spinner of about the icon's size
                // replaces the refresh icon, so the header row keeps its height.
                IconButton(
                    onClick = onRefresh,
                    enabled = !isRefreshing,
                    modifier = Modifier.semantics { contentDescription = refreshDescription }
                ) {
                    if (isRefreshing) {
                        CircularProgressIndicator(
                            modifier = Modifier.size(22.dp),
                            strokeWidth = 2.dp,
                            color = accent
                        )
                    } else {
                        Icon(Icons.Default.Refresh, contentDescription = null, tint = accent)
                    }
                }
            }

            // A refresh error adds a second refresh action next to the message; it follows the
            // same isRefreshing flag as the header button.
            errorMessage?.let {
                Text(it, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodyMedium)
                TextButton(onClick = onRefresh, enabled = !isRefreshing) {
                    Text(stringResource(R.string.account_refresh_user_info))
                }
            }

            // Exactly one body appears: the pending note when nothing has loaded, the guest card
            // for guests, or the credit and data-plan cards otherwise.
            if (user == null) {
                Surface(shape = MaterialTheme.shapes.large, color = MaterialTheme.colorScheme.surfaceContainer) {
                    Text(
                        text = stringResource(R.string.account_refresh_pending),
                        modifier = Modifier.padding(16.dp)
                    )
                }
            } else if (isGuestAccount) {
                GuestAccountCard(busy, onConvert, onSignIn, onDelete)
            } else {
                UiMainAccountCreditStatusCard(userInfo = user, onBuyCredits = onBuyCredits)
                UiMainAccountDataPlanCard(userInfo = user, onChangePlan = onChangePlan)
            }

            // The payment history links are hidden only for guests, so they also show while user
            // is still null.
            if (!isGuestAccount) {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp), horizontalAlignment = Alignment.Start) {
                    Text(
                        text = stringResource(R.string.account_payment_history_title),
                        style = MaterialTheme.typography.titleSmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant
                    )
                    Surface(shape = MaterialTheme.shapes.large, color = MaterialTheme.colorScheme.surfaceContainerLow) {
                        Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                            AccountHistoryRow(Icons.Default.Shop, stringResource(R.string.account_history_google_play), onGooglePlayHistory)
                            // The 56dp inset equals 16dp row padding plus the 24dp icon plus 16dp
                            // spacing, so the divider starts under the title text, not under the
                            // icon.
                            HorizontalDivider(
                                modifier = Modifier.padding(start = 56.dp),
                                color = MaterialTheme.colorScheme.outlineVariant.copy(alpha = 0.5f)
                            )
                            AccountHistoryRow(Icons.Default.ReceiptLong, stringResource(R.string.account_history_welvilin), onWelvilinHistory)
                        }
                    }
                }
            }
        }
    }
}

/**
 * All three actions are disabled together while busy, matching the shared flag that the caller
 * sets for conversion, sign-in and deletion.
 */
@Composable
private fun GuestAccountCard(busy: Boolean, onConvert: () -> Unit, onSignIn: () -> Unit, onDelete: () -> Unit) {
    Surface(shape = MaterialTheme.shapes.large, color = MaterialTheme.colorScheme.surfaceContainerLow) {
        Column(
            modifier = Modifier.fillMaxWidth().padding(20.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
            horizontalAlignment = Alignment.Start
        ) {
            Text(
                stringResource(R.string.guest_account),
                style = MaterialTheme.typography.titleLarge,
                fontWeight = FontWeight.SemiBold
            )
            Text(
                stringResource(R.string.guest_account_description),
                style = MaterialTheme.typography.bodyMedium
            )
            // The minimum height keeps the button from shrinking when the 20dp spinner replaces
            // its label.
            Button(
                onClick = onConvert,
                enabled = !busy,
                modifier = Modifier.fillMaxWidth().heightIn(min = 48.dp)
            ) {
                if (busy) {
                    CircularProgressIndicator(modifier = Modifier.size(20.dp), strokeWidth = 2.dp)
                } else {
                    Text(stringResource(R.string.guest_convert_account))
                }
            }
            Text(
                stringResource(R.string.guest_conversion_return),
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant
            )
            OutlinedButton(
                onClick = onSignIn,
                enabled = !busy,
                modifier = Modifier.fillMaxWidth()
            ) {
                Text(stringResource(R.string.sign_in))
            }
            // The error colour marks deletion as destructive; the tap only asks the caller to show
            // the confirmation dialog.
            TextButton(
                onClick = onDelete,
                enabled = !busy,
                modifier = Modifier.align(Alignment.End),
                colors = ButtonDefaults.textButtonColors(
                    contentColor = MaterialTheme.colorScheme.error
                )
            ) {
                Text(stringResource(R.string.guest_delete_action))
            }
        }
    }
}

/**
 * The whole row is one click target through the Surface's onClick; the transparent colour lets the
 * parent card's colour show through.
 */
@Composable
private fun AccountHistoryRow(icon: ImageVector, title: String, onClick: () -> Unit) {
    Surface(
        onClick = onClick,
        color = Color.Transparent,
        modifier = Modifier
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(min = 60.dp)
                .padding(horizontal = 16.dp, vertical = 14.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(16.dp)
        ) {
            Icon(
                imageVector = icon,
                contentDescription = null,
                tint = MaterialTheme.colorScheme.onSurfaceVariant,
                modifier = Modifier.size(24.dp)
            )
            Text(
                text = title,
                style = MaterialTheme.typography.bodyLarge,
                modifier = Modifier.weight(1f)
            )
            // Only the trailing icon has a description, which tells screen-reader users that the
            // row opens outside the app; the leading icon is decorative.
            Icon(
                Icons.Default.OpenInNew,
                contentDescription = stringResource(R.string.open_in_new_desc),
                tint = MaterialTheme.colorScheme.onSurfaceVariant,
                modifier = Modifier.size(18.dp)
            )
        }
    }
}

@Composable
fun accountAccentColor(): Color {
    // A surface luminance below 0.5 counts as a dark theme and selects the light accent; for
    // example, a surface luminance of 0.1 gives welvilin_light and 0.9 gives welvilin_dark, so the
    // accent keeps contrast against the surface.
    val isDark = MaterialTheme.colorScheme.surface.luminance() < 0.5f
    return androidx.compose.ui.res.colorResource(
        if (isDark) R.color.welvilin_light else R.color.welvilin_dark
    )
}
