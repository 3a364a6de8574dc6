/*
 * Renders the screen for buying credits: a stateful entry composable reads the view model's UI,
 * user and billing flows and turns view model calls into callbacks for a stateless content
 * composable. The content shows an account header with the balance, then one of several bodies (no
 * username, purchase complete, catalog loading, catalog error, product picker), and a bottom bar
 * whose single button changes meaning with the purchase phase. The chosen product is kept as two
 * saveable strings scoped to the username, and it is matched back against the current catalog on
 * every recomposition.
 */
package net.welvilin.vpn.ng.ui.main.credits

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AccountCircle
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.ErrorOutline
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.luminance
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.navigation.NavHostController
import java.text.NumberFormat
import net.welvilin.vpn.ng.R
import net.welvilin.vpn.ng.serializable.SerializableUserInfoUser
import net.welvilin.vpn.ng.ui.main.dashboard.getActivity
import net.welvilin.vpn.ng.ui_model.UiModelAppView
import net.welvilin.vpn.ng.ui_service.CreditProduct
import net.welvilin.vpn.ng.ui_service.CreditPurchasePhase
import net.welvilin.vpn.ng.ui_service.CreditsBillingState
import net.welvilin.vpn.ng.ui_service.CreditsCatalogPhase

/**
 * Stateful entry point that reads three view model flows and passes them down with the view
 * model's billing actions as callbacks, so the content composable holds no view model reference.
 */
@Composable
fun UiMainCreditsBillingScreen(
    viewModel: UiModelAppView,
    navController: NavHostController,
    modifier: Modifier = Modifier
) {
    val context = LocalContext.current

    // Keyed on Unit, so billing preparation runs once each time this composable enters
    // composition, not on every recomposition; the retry button reuses the same call.
    LaunchedEffect(Unit) {
        viewModel.prepareCreditsBilling()
    }

    // Each collected flow triggers recomposition of the content whenever the view model emits a
    // new value.
    val uiState by viewModel.uiState.collectAsState()
    val user by viewModel.userInfo.collectAsState()
    val billing by viewModel.creditsBillingState.collectAsState()

    // The purchase callback only reaches the view model when the context resolves to an activity;
    // if that lookup yields null, the tap does nothing. On completion the finished purchase is
    // dismissed before the back stack is popped.
    UiCreditsPurchaseContent(
        username = uiState.signInUsername,
        user = user,
        billing = billing,
        onRetry = viewModel::prepareCreditsBilling,
        onPurchase = { product ->
            context.getActivity()?.let { activity -> viewModel.purchaseCredit(product, activity) }
        },
        onCheckPurchase = viewModel::checkCreditPurchase,
        onComplete = {
            viewModel.dismissCompletedCreditPurchase()
            navController.popBackStack()
        },
        modifier = modifier
    )
}

/**
 * Stateless layout driven only by its parameters and the saved selection, which lets it be shown
 * with any billing state. The scrolling body is weighted above a fixed bottom bar that holds the
 * status text and the action button.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
internal fun UiCreditsPurchaseContent(
    username: String,
    user: SerializableUserInfoUser?,
    billing: CreditsBillingState,
    onRetry: () -> Unit,
    onPurchase: (CreditProduct) -> Unit,
    onCheckPurchase: () -> Unit,
    onComplete: () -> Unit,
    modifier: Modifier = Modifier
) {
    // A surface luminance below 0.5 is treated as a dark theme, which selects the light accent
    // colour and a dark foreground for text on accent-coloured buttons.
    val isDark = MaterialTheme.colorScheme.surface.luminance() < 0.5f
    val accent = colorResource(if (isDark) R.color.welvilin_light else R.color.welvilin_dark)
    val accentForeground = if (isDark) Color(0xFF052844) else Color.White
    // The selection is stored as plain strings because the product object itself is not saved.
    // Both values are keyed on the username, so a different username starts with no selection.
    val selectionAccount = rememberSaveable(username) { mutableStateOf<String?>(null) }
    val selectedKey = rememberSaveable(username) { mutableStateOf<String?>(null) }
    // The selected product is looked up again on each composition by id and selection key. For
    // example, if a reload changes an item's priceMicros from 990000 to 1990000, its key no longer
    // matches, the result is null and the buy button is disabled until the user picks again.
    val selectedProduct = billing.products.firstOrNull {
        it.id == selectionAccount.value && it.selectionKey() == selectedKey.value
    }
    // New purchases need a signed-in username and the billing state's own permission to choose;
    // this flag gates both the cards and the buy button.
    val canStartNewPurchase = username.isNotBlank() && billing.canChoose
    val complete = billing.purchase == CreditPurchasePhase.COMPLETE
    val textMeasurer = rememberTextMeasurer()
    val priceStyle = MaterialTheme.typography.titleLarge.copy(fontWeight = FontWeight.SemiBold)

    Column(modifier = modifier.fillMaxSize()) {
        // A weight of 1 gives the scrolling body all height left over after the bottom bar, so the
        // action button stays on screen however long the content is.
        Column(
                modifier = Modifier
                        .weight(1f)
                        .fillMaxWidth()
                        .verticalScroll(rememberScrollState())
                        .padding(horizontal = 20.dp, vertical = 12.dp),
                horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // The 480dp cap keeps the content in a readable column on wide screens while still
            // filling narrower ones.
            Column(
                    modifier = Modifier.widthIn(max = 480.dp).fillMaxWidth(),
                    verticalArrangement = Arrangement.spacedBy(20.dp),
                    horizontalAlignment = Alignment.Start
            ) {
                // The account header is shown only when a username is present.
                if (username.isNotBlank()) {
                    Surface(
                            shape = MaterialTheme.shapes.large,
                            color = accent.copy(alpha = 0.07f)
                    ) {
                        Row(
                                modifier = Modifier.fillMaxWidth().padding(16.dp),
                                verticalAlignment = Alignment.CenterVertically,
                                horizontalArrangement = Arrangement.spacedBy(12.dp)
                        ) {
                            Icon(Icons.Default.AccountCircle, contentDescription = null, modifier = Modifier.size(28.dp), tint = accent)
                            Text(
                                    text = username,
                                    modifier = Modifier.weight(1f),
                                    style = MaterialTheme.typography.titleMedium,
                                    maxLines = 2,
                                    overflow = TextOverflow.Ellipsis
                            )
                            Column(horizontalAlignment = Alignment.End) {
                                Text(
                                        text = stringResource(R.string.credits_account_balance),
                                        style = MaterialTheme.typography.labelMedium,
                                        color = MaterialTheme.colorScheme.onSurfaceVariant
                                )
                                // The balance uses the default locale's number format with exactly
                                // two decimals followed by the currency, for example 12.5 with EUR
                                // gives "12.50 EUR" in a US locale. The trim drops the trailing
                                // space when the currency is empty, and a null user shows the
                                // loading placeholder.
                                val balance = user?.let {
                                    NumberFormat.getNumberInstance().apply {
                                        minimumFractionDigits = 2
                                        maximumFractionDigits = 2
                                    }.format(it.payCredits) + " " + it.payCurrency
                                }?.trim() ?: stringResource(R.string.loading_placeholder)
                                Text(
                                        text = balance,
                                        style = MaterialTheme.typography.titleMedium,
                                        color = accent
                                )
                            }
                        }
                    }
                }

                // Branch order sets priority: a missing username wins, then a completed purchase,
                // which hides the catalog whatever its phase, then loading, then error, and only
                // then the product picker.
                if (username.isBlank()) {
                    CreditsMessage(stringResource(R.string.credits_buy_no_username))
                } else if (complete) {
                    Icon(Icons.Default.CheckCircle, contentDescription = null, modifier = Modifier.size(48.dp), tint = accent)
                    Text(stringResource(R.string.credits_purchase_complete), style = MaterialTheme.typography.headlineSmall)
                    Text(stringResource(R.string.credits_buy_thankyou), style = MaterialTheme.typography.bodyLarge)
                } else if (billing.catalog == CreditsCatalogPhase.IDLE || billing.catalog == CreditsCatalogPhase.LOADING) {
                    Column(
                            modifier = Modifier.fillMaxWidth().padding(vertical = 32.dp),
                            horizontalAlignment = Alignment.CenterHorizontally,
                            verticalArrangement = Arrangement.spacedBy(16.dp)
                    ) {
                        CircularProgressIndicator(modifier = Modifier.size(28.dp), color = accent, strokeWidth = 3.dp)
                        Text(stringResource(R.string.credits_products_loading), style = MaterialTheme.typography.bodyMedium)
                    }
                } else if (billing.catalog == CreditsCatalogPhase.ERROR) {
                    CreditsMessage(stringResource(R.string.credits_products_failed))
                    // Retry calls the same preparation the entry composable launches on first
                    // composition.
                    OutlinedButton(
                            onClick = onRetry,
                            modifier = Modifier.align(Alignment.Start),
                            colors = ButtonDefaults.outlinedButtonColors(contentColor = accent)
                    ) { Text(stringResource(R.string.credits_products_retry)) }
                } else {
                    Text(
                            text = stringResource(R.string.credits_choose_amount),
                            style = MaterialTheme.typography.titleLarge
                    )
                    // At 360dp or wider the cards wrap two per row; each is (maxWidth − 12dp) / 2
                    // wide so that two cards plus the 12dp gap fill the row exactly, for example
                    // 400dp gives 194dp cards.
                    BoxWithConstraints(Modifier.fillMaxWidth()) {
                        if (maxWidth >= 360.dp) {
                            FlowRow(
                                    horizontalArrangement = Arrangement.spacedBy(12.dp),
                                    verticalArrangement = Arrangement.spacedBy(12.dp)
                            ) {
                                billing.products.forEach { item ->
                                    val itemKey = item.selectionKey()
                                    UiCreditAmountCard(
                                            product = item,
                                            price = item.price,
                                            textMeasurer = textMeasurer,
                                            priceStyle = priceStyle,
                                            selected = item.id == selectionAccount.value && itemKey == selectedKey.value,
                                            enabled = canStartNewPurchase,
                                            accent = accent,
                                            onSelect = {
                                                selectionAccount.value = item.id
                                                selectedKey.value = itemKey
                                            },
                                            modifier = Modifier.width((this@BoxWithConstraints.maxWidth - 12.dp) / 2)
                                    )
                                }
                            }
                        } else {
                            // Below 360dp the cards stack in one full-width column.
                            Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                                billing.products.forEach { item ->
                                    val itemKey = item.selectionKey()
                                    UiCreditAmountCard(
                                            product = item,
                                            price = item.price,
                                            textMeasurer = textMeasurer,
                                            priceStyle = priceStyle,
                                            selected = item.id == selectionAccount.value && itemKey == selectedKey.value,
                                            enabled = canStartNewPurchase,
                                            accent = accent,
                                            onSelect = {
                                                selectionAccount.value = item.id
                                                selectedKey.value = itemKey
                                            },
                                            modifier = Modifier.fillMaxWidth()
                                    )
                                }
                            }
                        }
                    }
                }
            }
        }

        Surface(shadowElevation = 4.dp) {
            Column(
                    modifier = Modifier.fillMaxWidth().padding(horizontal = 20.dp, vertical = 12.dp),
                    horizontalAlignment = Alignment.CenterHorizontally
            ) {
                Column(
                        modifier = Modifier.widthIn(max = 480.dp).fillMaxWidth(),
                        verticalArrangement = Arrangement.spacedBy(8.dp),
                        horizontalAlignment = Alignment.Start
                ) {
                    // VERIFYING and PENDING show fixed messages, REVIEW prefers the billing error
                    // over its default review text, and every other phase shows the error if there
                    // is one, otherwise nothing.
                    val statusText = when (billing.purchase) {
                        CreditPurchasePhase.VERIFYING -> R.string.buy_dialog_msg
                        CreditPurchasePhase.PENDING -> R.string.credits_payment_pending
                        CreditPurchasePhase.REVIEW -> billing.errorRes ?: R.string.credits_review_purchase
                        else -> billing.errorRes
                    }
                    statusText?.let {
                        Text(
                                stringResource(it),
                                style = MaterialTheme.typography.bodyMedium,
                                color = if (billing.errorRes != null) {
                                    MaterialTheme.colorScheme.error
                                } else {
                                    MaterialTheme.colorScheme.onSurfaceVariant
                                },
                                modifier = Modifier
                                        .heightIn(max = 100.dp)
                                        .verticalScroll(rememberScrollState())
                        )
                    }

                    // The store hint appears only before any purchase has started and only for a
                    // signed-in user.
                    if (billing.purchase == CreditPurchasePhase.IDLE && username.isNotBlank()) {
                        Text(
                                stringResource(R.string.credits_play_hint),
                                style = MaterialTheme.typography.bodySmall,
                                color = MaterialTheme.colorScheme.onSurfaceVariant
                        )
                    }

                    val verifying = billing.purchase == CreditPurchasePhase.VERIFYING
                    val opening = billing.purchase == CreditPurchasePhase.OPENING
                    val review = billing.purchase == CreditPurchasePhase.REVIEW || billing.purchase == CreditPurchasePhase.PENDING
                    // The button is enabled to finish a completed purchase, to re-check a purchase
                    // under review or pending, or to buy when new purchases are allowed and a
                    // product from the current catalog is selected; a blank username disables it
                    // in every case.
                    val enabled = username.isNotBlank() && (complete || review || (canStartNewPurchase && selectedProduct != null))

                    // The click follows the same priority as the enabled rule: complete first,
                    // then review, then buying the selected product; if none applies the click
                    // does nothing.
                    Button(
                            onClick = {
                                when {
                                    complete -> onComplete()
                                    review -> onCheckPurchase()
                                    selectedProduct != null -> onPurchase(selectedProduct)
                                }
                            },
                            modifier = Modifier.fillMaxWidth().heightIn(min = 56.dp),
                            enabled = enabled,
                            colors = ButtonDefaults.buttonColors(containerColor = accent, contentColor = accentForeground)
                    ) {
                        // VERIFYING and OPENING show a small spinner in the button's content
                        // colour beside their text; the other phases show text only.
                        when {
                            verifying -> { CircularProgressIndicator(modifier = Modifier.size(18.dp), strokeWidth = 2.dp, color = LocalContentColor.current); Spacer(Modifier.width(10.dp)); Text(stringResource(R.string.buy_dialog_msg)) }
                            opening -> { CircularProgressIndicator(modifier = Modifier.size(18.dp), strokeWidth = 2.dp, color = LocalContentColor.current); Spacer(Modifier.width(10.dp)); Text(stringResource(R.string.stripe_opening)) }
                            complete -> Text(stringResource(R.string.credits_continue))
                            review -> Text(stringResource(R.string.credits_continue_after_payment))
                            else -> Text(selectedProduct?.price?.let { stringResource(R.string.credits_buy_amount, it) } ?: stringResource(R.string.credits_choose_amount))
                        }
                    }
                }
            }
        }
    }
}

/**
 * Shared layout for the blocking messages shown when there is no username or the catalog failed:
 * an outline icon above body text.
 */
@Composable
private fun CreditsMessage(message: String) {
    Column(verticalArrangement = Arrangement.spacedBy(12.dp), horizontalAlignment = Alignment.Start) {
        Icon(Icons.Default.ErrorOutline, contentDescription = null, modifier = Modifier.size(32.dp), tint = MaterialTheme.colorScheme.onSurfaceVariant)
        Text(message, style = MaterialTheme.typography.bodyLarge)
    }
}

/**
 * Joins price in micros, currency and offer token with "|" so that entries sharing an id but
 * differing in price, currency or offer get separate selections, and a changed price or offer
 * clears a saved selection.
 */
private fun CreditProduct.selectionKey(): String = "$priceMicros|$currency|$offerToken"
