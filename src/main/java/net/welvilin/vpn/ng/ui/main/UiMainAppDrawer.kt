/*
 * Draws the app's modal navigation drawer in Jetpack Compose. UiMainAppDrawer reads state from the
 * view model, the navigation back stack and the screen configuration, then hands plain values and
 * callbacks to UiMainDrawerContent, which lays out every row through DrawerMenuItem. Navigation
 * callbacks navigate first and then close the drawer. Link callbacks close the drawer first and
 * then open the URI. Logout goes through LogoutConfirmationDialog, whose visibility is local state
 * in UiMainAppDrawer, and confirming it signs out, closes the drawer and dismisses any visible
 * snackbar.
 */
package net.welvilin.vpn.ng.ui.main

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.Logout
import androidx.compose.material.icons.automirrored.outlined.OpenInNew
import androidx.compose.material.icons.outlined.BugReport
import androidx.compose.material.icons.outlined.Description
import androidx.compose.material.icons.outlined.ExpandLess
import androidx.compose.material.icons.outlined.ExpandMore
import androidx.compose.material.icons.outlined.Forum
import androidx.compose.material.icons.outlined.Home
import androidx.compose.material.icons.outlined.Language
import androidx.compose.material.icons.outlined.NetworkCheck
import androidx.compose.material.icons.outlined.Person
import androidx.compose.material.icons.outlined.Settings
import androidx.compose.material.icons.outlined.Storage
import androidx.compose.material.icons.outlined.Topic
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.DrawerState
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalDrawerSheet
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.navigation.NavHostController
import androidx.navigation.compose.currentBackStackEntryAsState
import kotlinx.coroutines.launch
import net.welvilin.vpn.ng.ui_model.UiModelAppView

/**
 * Modal navigation drawer: header, main navigation, support links and logout.
 */
@Composable
fun UiMainAppDrawer(
    viewModel: UiModelAppView,
    navController: NavHostController,
    drawerState: DrawerState,
    snackbarHostState: SnackbarHostState,
) {
    // uiState supplies the header username; userInfo can be null, and then the guest check below
    // yields false.
    val uiState by viewModel.uiState.collectAsState()
    val userInfo by viewModel.userInfo.collectAsState()
    val scope = rememberCoroutineScope()
    var showLogoutDialog by remember { mutableStateOf(false) }
    val uriHandler = LocalUriHandler.current
    val navBackStackEntry by navController.currentBackStackEntryAsState()
    // Drops any query part so only the route name is compared, for example "Settings?x=1" becomes
    // "Settings"; with no back stack entry or no route the drawer treats Dashboard as current.
    val currentRoute = navBackStackEntry?.destination?.route?.substringBefore("?") ?: "Dashboard"

    val configuration = LocalConfiguration.current
    // Screen width minus 48dp, clamped to 240..320dp: a 360dp screen gives 312dp, a 600dp screen
    // gives 552dp clamped to 320dp, and a 260dp screen gives 212dp raised to 240dp.
    val drawerWidth = (configuration.screenWidthDp.dp - 48.dp).coerceIn(240.dp, 320.dp)

    ModalDrawerSheet(
        modifier = Modifier.width(drawerWidth),
        drawerContainerColor = MaterialTheme.colorScheme.surface,
    ) {
        // The content receives only plain values and callbacks, so it holds no reference to the
        // view model, nav controller or drawer state.
        UiMainDrawerContent(
            username = uiState.signInUsername,
            currentRoute = currentRoute,
            onNavigate = { route ->
                scope.launch {
                    // popUpTo Dashboard with inclusive false removes everything above Dashboard,
                    // so the stack holds Dashboard plus at most the new target; saveState and
                    // restoreState false discard popped screens' state and start the target fresh,
                    // and launchSingleTop reuses a target already on top instead of stacking a
                    // copy.
                    navController.navigate(route.name) {
                        popUpTo(UiMainScreenRoute.Dashboard.name) {
                            inclusive = false
                            saveState = false
                        }
                        launchSingleTop = true
                        restoreState = false
                    }
                    // close() is a suspend call, which is why both callbacks run inside
                    // scope.launch; here it runs after navigate, so the new screen is already
                    // chosen while the drawer animates shut.
                    drawerState.close()
                }
            },
            onOpenLink = { url ->
                scope.launch {
                    // Awaiting close() before openUri lets the drawer finish closing before the
                    // app hands the link off to another app.
                    drawerState.close()
                    uriHandler.openUri(url)
                }
            },
            onLogout = { showLogoutDialog = true },
            isGuest = userInfo?.guest == true,
        )
    }

    // This flag uses remember rather than rememberSaveable, so unlike the expand flag in the
    // content it does not survive activity recreation.
    if (showLogoutDialog) {
        // On confirm the dialog is hidden at once, while sign-out, drawer close and snackbar
        // dismissal run afterwards in the launched coroutine.
        LogoutConfirmationDialog(
            onConfirm = {
                scope.launch {
                    // Once signed out, UiWelvilinApp replaces the main screen with sign-in, so
                    // Back cannot return to the signed-in screens.
                    viewModel.signOut()
                    drawerState.close()
                    // currentSnackbarData is null when no snackbar is showing, and the call then
                    // does nothing.
                    snackbarHostState.currentSnackbarData?.dismiss()
                }
                showLogoutDialog = false
            },
            onDismiss = { showLogoutDialog = false },
        )
    }
}

/**
 * Holds no state except the expand flag; each item's highlight comes from comparing currentRoute
 * with literal route names, and some items also light up for related routes.
 */
@Composable
fun UiMainDrawerContent(
    username: String,
    currentRoute: String,
    onNavigate: (UiMainScreenRoute) -> Unit,
    onOpenLink: (String) -> Unit,
    onLogout: () -> Unit,
    isGuest: Boolean = false,
) {
    // Saved across recreation, starts collapsed, and is kept even while the drawer is closed.
    var extLinksExpanded by rememberSaveable { mutableStateOf(false) }

    // Because padding comes after verticalScroll, the 12dp padding scrolls along with the content,
    // and the scroll lets the whole list be reached on short screens.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(12.dp)
            .testTag("main-drawer"),
    ) {
        // ── Header ─────────────────────────────────────────────────────────
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 8.dp, vertical = 16.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            // The logo is decorative and has a null content description, so accessibility services
            // skip it.
            Image(
                painter = painterResource(net.welvilin.vpn.ng.R.drawable.app),
                contentDescription = null,
                modifier = Modifier.size(28.dp),
            )
            // The weight gives the text column all the width left beside the 28dp logo, which is
            // what lets a long username be cut off with an ellipsis.
            Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
                Text(
                    text = stringResource(net.welvilin.vpn.ng.R.string.app_name),
                    style = MaterialTheme.typography.titleMedium,
                )
                // A blank username hides the second line entirely, even for guests; with a
                // non-blank name, guests see the guest label instead of the name.
                if (username.isNotBlank()) {
                    Text(
                        text = if (isGuest) stringResource(net.welvilin.vpn.ng.R.string.guest_account) else username,
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                }
            }
        }

        // ── ACTIVE NAV (4 items, account-state agnostic) ──────────────────
        DrawerMenuItem(
            label = stringResource(net.welvilin.vpn.ng.R.string.dashboard),
            icon = Icons.Outlined.Home,
            selected = currentRoute == "Dashboard",
            testTag = "drawer-item-Dashboard",
            onClick = { onNavigate(UiMainScreenRoute.Dashboard) },
        )
        // Also highlighted while the Credits route is current.
        DrawerMenuItem(
            label = stringResource(net.welvilin.vpn.ng.R.string.account),
            icon = Icons.Outlined.Person,
            selected = currentRoute == "Account" ||
                currentRoute == "Credits",
            testTag = "drawer-item-Account",
            onClick = { onNavigate(UiMainScreenRoute.Account) },
        )
        DrawerMenuItem(
            label = stringResource(net.welvilin.vpn.ng.R.string.nodes_title),
            icon = Icons.Outlined.Storage,
            selected = currentRoute == "Nodes",
            testTag = "drawer-item-Nodes",
            onClick = { onNavigate(UiMainScreenRoute.Nodes) },
        )
        // Prefix match, so any route whose name begins with "Settings" highlights this item.
        DrawerMenuItem(
            label = stringResource(net.welvilin.vpn.ng.R.string.settings),
            icon = Icons.Outlined.Settings,
            selected = currentRoute.startsWith("Settings"),
            testTag = "drawer-item-Settings",
            onClick = { onNavigate(UiMainScreenRoute.Settings) },
        )

        // Separates the four main destinations from the support section.
        HorizontalDivider(
            modifier = Modifier.padding(horizontal = 8.dp, vertical = 12.dp),
            color = MaterialTheme.colorScheme.outlineVariant,
        )

        Text(
            text = stringResource(net.welvilin.vpn.ng.R.string.menu_support),
            modifier = Modifier.padding(horizontal = 12.dp, vertical = 4.dp),
            style = MaterialTheme.typography.labelMedium,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
        // External items pass no testTag or selected flag, so they get the defaults of an empty
        // tag and never show as selected.
        DrawerMenuItem(
            label = stringResource(net.welvilin.vpn.ng.R.string.drawer_document),
            icon = Icons.Outlined.Description,
            external = true,
            onClick = { onOpenLink("https://docs.app.example") },
        )
        // Diagnostics is an in-app route, unlike the neighbouring link items, so it navigates and
        // can be highlighted.
        DrawerMenuItem(
            label = stringResource(net.welvilin.vpn.ng.R.string.diagnostic_title),
            icon = Icons.Outlined.NetworkCheck,
            selected = currentRoute == "Diagnostics",
            testTag = "drawer-item-Diagnostics",
            onClick = { onNavigate(UiMainScreenRoute.Diagnostics) },
        )
        // Also highlighted while the PacketCapture route is current.
        DrawerMenuItem(
            label = stringResource(net.welvilin.vpn.ng.R.string.drawer_report_problem),
            icon = Icons.Outlined.BugReport,
            selected = currentRoute == "ReportProblem" ||
                currentRoute == "PacketCapture",
            testTag = "drawer-item-ReportProblem",
            onClick = { onNavigate(UiMainScreenRoute.ReportProblem) },
        )

        // Hidden for guest accounts.
        if (!isGuest) {
            // For guests this row is left out, so the section goes straight from reporting a
            // problem to the website and forums toggle.
            DrawerMenuItem(
                label = stringResource(net.welvilin.vpn.ng.R.string.workflow_my_requests),
                icon = Icons.Outlined.Topic,
                external = true,
                onClick = { onOpenLink("https://app.example/forums/iwrote") },
            )
        }
        // This row only flips extLinksExpanded and never navigates; its label joins the two
        // sub-item labels with a middle dot, and the trailing chevron shows which way the next tap
        // will go.
        DrawerMenuItem(
            label = "${stringResource(net.welvilin.vpn.ng.R.string.drawer_website)} · " +
                stringResource(net.welvilin.vpn.ng.R.string.drawer_forums),
            icon = Icons.Outlined.Language,
            trailingIcon = if (extLinksExpanded) Icons.Outlined.ExpandLess else Icons.Outlined.ExpandMore,
            testTag = "drawer-external",
            onClick = { extLinksExpanded = !extLinksExpanded },
        )
        // The sub-items are indented by 12dp; for guests only the forums link appears here.
        if (extLinksExpanded) {
            // Only the indent padding is added here; each sub-item still fills the remaining width
            // as a normal row.
            Column(modifier = Modifier.padding(start = 12.dp)) {
                // Hidden for guest accounts.
                if (!isGuest) {
                    DrawerMenuItem(
                        label = stringResource(net.welvilin.vpn.ng.R.string.drawer_website),
                        icon = Icons.Outlined.Language,
                        external = true,
                        onClick = { onOpenLink("https://app.example/admin/front") },
                    )
                }
                DrawerMenuItem(
                    label = stringResource(net.welvilin.vpn.ng.R.string.drawer_forums),
                    icon = Icons.Outlined.Forum,
                    external = true,
                    onClick = { onOpenLink("https://forums.app.example") },
                )
            }
        }

        // Separates the support section from the logout row at the bottom.
        HorizontalDivider(
            modifier = Modifier.padding(horizontal = 8.dp, vertical = 12.dp),
            color = MaterialTheme.colorScheme.outlineVariant,
        )

        // ── Logout ────────────────────────────────────────────────────────
        DrawerMenuItem(
            label = stringResource(net.welvilin.vpn.ng.R.string.menu_logout),
            icon = Icons.AutoMirrored.Outlined.Logout,
            onClick = onLogout,
        )
    }
}

/**
 * Draws one row whose colours and font weight depend on selected; trailingIcon and external decide
 * what appears at the row's end.
 */
@Composable
private fun DrawerMenuItem(
    label: String,
    icon: ImageVector,
    selected: Boolean = false,
    external: Boolean = false,
    trailingIcon: ImageVector? = null,
    testTag: String = "",
    onClick: () -> Unit,
) {
    // A selected row gets a 10% alpha tint of the primary colour, while other rows match the
    // drawer surface and look flat.
    val container = if (selected) MaterialTheme.colorScheme.primary.copy(alpha = 0.10f) else MaterialTheme.colorScheme.surface
    val content = if (selected) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.onSurface

    // This Surface overload takes selected and onClick, making the whole row one clickable target;
    // the test tag is applied even when it is the empty default.
    Surface(
        selected = selected,
        onClick = onClick,
        modifier = Modifier
            .fillMaxWidth()
            .testTag(testTag),
        shape = RoundedCornerShape(12.dp),
        color = container,
        contentColor = content,
    ) {
        // heightIn keeps every row at least 48dp tall, whatever the label length.
        Row(
            modifier = Modifier
                .heightIn(min = 48.dp)
                .padding(horizontal = 12.dp, vertical = 10.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // The icon is decorative, so screen readers announce only the label.
            Icon(imageVector = icon, contentDescription = null, modifier = Modifier.size(20.dp))
            Text(
                text = label,
                modifier = Modifier.weight(1f),
                style = MaterialTheme.typography.bodyMedium,
                fontWeight = if (selected) FontWeight.SemiBold else FontWeight.Normal,
            )
            // External links fall back to an "open in new" marker.
            if (trailingIcon != null || external) {
                Icon(
                    imageVector = trailingIcon ?: Icons.AutoMirrored.Outlined.OpenInNew,
                    contentDescription = null,
                    modifier = Modifier.size(16.dp),
                    tint = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
        }
    }
}

/**
 * Stateless wrapper: a back press or outside tap calls onDismiss, just like the cancel button, so
 * only the confirm button triggers logout.
 */
@Composable
private fun LogoutConfirmationDialog(
    onConfirm: () -> Unit,
    onDismiss: () -> Unit,
) {
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(onClick = onConfirm) {
                Text(stringResource(net.welvilin.vpn.ng.R.string.logout_confirm_ok))
            }
        },
        dismissButton = {
            TextButton(onClick = onDismiss) {
                Text(stringResource(net.welvilin.vpn.ng.R.string.logout_confirm_cancel))
            }
        },
        title = { Text(stringResource(net.welvilin.vpn.ng.R.string.logout_confirm_title)) },
        text = { Text(stringResource(net.welvilin.vpn.ng.R.string.logout_confirm_body)) },
    )
}
