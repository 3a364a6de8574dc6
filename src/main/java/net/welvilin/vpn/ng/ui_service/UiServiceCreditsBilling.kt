/*
 * Sells one-time credit products through Play Billing and has a server verify each purchase before
 * the purchase is consumed. connectBillingClient opens or reuses a BillingClient, loads the fixed
 * product list into a catalog and re-checks outstanding purchases. launchBillingFlow re-reads the
 * chosen product and opens the Play sheet only if its price and offer are unchanged. Purchases
 * from onPurchasesUpdated or queryPurchases go to consumePurchase, which posts the purchase JSON
 * with the username, then consumes the purchase and marks the checkout complete. All progress is
 * published in one StateFlow holding a catalog phase and a purchase phase, and a per-checkout
 * number plus identity checks on the client make stale answers be dropped.
 */
package net.welvilin.vpn.ng.ui_service

import android.content.Context
import androidx.activity.ComponentActivity
import androidx.annotation.StringRes
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.ConsumeParams
import com.android.billingclient.api.PendingPurchasesParams
import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.QueryProductDetailsParams
import com.android.billingclient.api.QueryProductDetailsResult
import com.android.billingclient.api.QueryPurchasesParams
import java.io.IOException
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import net.welvilin.vpn.ng.MainApplication
import net.welvilin.vpn.ng.R
import net.welvilin.vpn.ng.network.awaitText
import net.welvilin.vpn.ng.serializable.SerializableSignIn
import net.welvilin.vpn.ng.singleton.SingletonApplicationContext
import net.welvilin.vpn.ng.singleton.SingletonLogger
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

/**
 * Each constructor argument can be replaced, for example in tests. The default client allows
 * pending one-time purchases and reconnects on its own. Each call to verificationClient builds a
 * fresh OkHttp client whose whole call is capped at 60 seconds. The scope runs on the main
 * dispatcher under a SupervisorJob, so one failing child does not cancel the others.
 * timeoutMillis, 15 000 by default, bounds both the catalog load and the opening of the purchase
 * sheet.
 */
class UiServiceCreditsBilling(
    private val createClient: (Context, PurchasesUpdatedListener) -> BillingClient = { context, listener ->
        BillingClient
            .newBuilder(context)
            .setListener(listener)
            .enablePendingPurchases(PendingPurchasesParams.newBuilder().enableOneTimeProducts().build())
            .enableAutoServiceReconnection()
            .build()
    },
    internal val verificationClient: () -> OkHttpClient = {
        OkHttpClient
            .Builder()
            .callTimeout(60, TimeUnit.SECONDS) // Maximum time for the entire call to finish
            .build()
    },
    internal val scope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate),
    private val timeoutMillis: Long = 15_000,
) : PurchasesUpdatedListener {
    companion object {
        /**
         * The Play product type string, used both for the catalog and product queries and for the
         * purchase query.
         */
        private const val INAPP = "inapp"

        /**
         * The catalog is sorted by position in this list, so reordering it reorders the products
         * shown.
         */
        private val PRODUCT_IDS = listOf("mcvusd0499", "mcvusd0999", "mcvusd1999", "mcvusd2999", "mcvusd4999", "mcvusd9999")
    }

    private val app = SingletonApplicationContext.getContext() as MainApplication
    internal val logger = SingletonLogger.getInstance()
    // Set only by launchBillingFlow, and queryPurchases does nothing while it is null, so
    // outstanding purchases are not re-checked before the first checkout in this instance.
    private var currentUsername: String? = null
    // The live client. Every callback compares its own client with this field by identity, so
    // answers from a client that was ended or replaced are ignored.
    private var billingClient: BillingClient? = null
    private var catalogTimeout: Job? = null
    // Each checkout takes the next number, and purchaseFailed increments it, so a late product
    // answer or timer from an older checkout no longer matches and does nothing.
    private var checkoutRequest = 0
    private var checkoutTimeout: Job? = null
    internal var onUserInfoRefreshNeeded: (suspend () -> Unit)? = null

    // Tokens whose verification is in flight. add returns false for a duplicate, so a purchase
    // reported by both onPurchasesUpdated and queryPurchases is sent to the server once. Each exit
    // path removes the token again.
    internal val verifyingTokens = ConcurrentHashMap.newKeySet<String>()

    internal val _state = MutableStateFlow(CreditsBillingState())
    val state = _state.asStateFlow()

    fun setUserInfoRefreshCallback(callback: suspend () -> Unit) {
        onUserInfoRefreshNeeded = callback
    }

    // A call made while the catalog is already LOADING returns at once, so repeated taps do not
    // start a second client or timer.
    fun connectBillingClient() {
        if (_state.value.catalog == CreditsCatalogPhase.LOADING) {
            return
        }
        _state.update { it.copy(catalog = CreditsCatalogPhase.LOADING) }
        catalogTimeout?.cancel()
        // If the catalog is still LOADING after timeoutMillis, the client is ended and cleared.
        // Clearing the field makes any late callback from it fail the identity check.
        catalogTimeout = scope.launch {
            delay(timeoutMillis)
            if (_state.value.catalog == CreditsCatalogPhase.LOADING) {
                billingClient?.endConnection()
                billingClient = null
                catalogFailed()
            }
        }
        // A ready client is reused, and only the product and purchase queries are repeated.
        if (billingClient?.isReady == true) {
            queryProducts(billingClient!!)
            queryPurchases()
            return
        }
        // The old client, if any, is ended before its replacement is stored, so only one
        // connection stays open.
        billingClient?.endConnection()
        val client = createClient(app.applicationContext, this)
        billingClient = client
        client.startConnection(object : BillingClientStateListener {
            override fun onBillingSetupFinished(result: BillingResult) {
                if (billingClient !== client) return
                if (result.responseCode == BillingClient.BillingResponseCode.OK) {
                    queryProducts(client)
                    queryPurchases()
                    return
                }
                logger.w("billing", "MUDEXP_00340: Billing setup failed: ${result.responseCode}")
                catalogFailed()
            }

            // A lost connection marks the catalog as failed. It also fails a checkout that was
            // still waiting for its sheet to open, because that sheet can no longer appear.
            override fun onBillingServiceDisconnected() {
                if (billingClient === client) {
                    catalogFailed()
                    if (_state.value.purchase == CreditPurchasePhase.OPENING) {
                        purchaseFailed(R.string.credits_buy_client_error)
                    }
                }
            }
        })
    }

    // The timer is cancelled so it cannot later overwrite the ERROR, or a later READY, set by
    // another path.
    private fun catalogFailed() {
        catalogTimeout?.cancel()
        _state.update { it.copy(catalog = CreditsCatalogPhase.ERROR) }
    }

    // Returns null for details without one-time offer details. The catalog's mapNotNull and the
    // checkout's null check both drop such products.
    internal fun creditProduct(productDetails: ProductDetails): CreditProduct? {
        val oneTime = productDetails.oneTimePurchaseOfferDetails ?: return null
        return CreditProduct(
            productDetails.productId,
            productDetails.name,
            oneTime.formattedPrice,
            oneTime.priceAmountMicros,
            oneTime.priceCurrencyCode,
            oneTime.offerToken,
        )
    }

    private fun queryProducts(client: BillingClient) {
        val productList = PRODUCT_IDS.map { productId ->
            QueryProductDetailsParams.Product.newBuilder()
                .setProductId(productId)
                .setProductType(INAPP)
                .build()
        }

        val queryProductDetailsParams = QueryProductDetailsParams.newBuilder()
            .setProductList(productList)
            .build()

        client.queryProductDetailsAsync(queryProductDetailsParams) { billingResult, productDetailsResult ->
            if (billingClient !== client) return@queryProductDetailsAsync
            // Any answer from the current client ends the load timer, whether it succeeded or not.
            catalogTimeout?.cancel()
            // Play may answer in any order. If it returns mcvusd1999 and then mcvusd0499, indexOf
            // gives 2 and 0, so mcvusd0499 is listed first.
            val products = productDetailsResult.productDetailsList
                .mapNotNull(::creditProduct)
                .sortedBy { PRODUCT_IDS.indexOf(it.id) }
            // An OK answer with no usable products still counts as a catalog error.
            if (billingResult.responseCode == BillingClient.BillingResponseCode.OK && products.isNotEmpty()) {
                _state.update { it.copy(catalog = CreditsCatalogPhase.READY, products = products) }
                return@queryProductDetailsAsync
            }
            catalogFailed()
        }
    }

    // Incrementing the counter invalidates the running checkout and its timer. With review set,
    // the phase becomes REVIEW, which is one of the two phases checkPurchase accepts for a retry;
    // otherwise it returns to IDLE. The message is kept in errorRes.
    internal fun purchaseFailed(@StringRes message: Int, review: Boolean = false) {
        checkoutRequest++
        checkoutTimeout?.cancel()
        _state.update {
            it.copy(
                purchase = if (review) {
                    CreditPurchasePhase.REVIEW
                } else {
                    CreditPurchasePhase.IDLE
                },
                errorRes = message,
            )
        }
    }

    // Runs only from REVIEW or PENDING. Setting VERIFYING lets queryPurchases tell a user-started
    // check apart and return to REVIEW when nothing is found.
    fun checkPurchase() {
        if (_state.value.purchase != CreditPurchasePhase.REVIEW &&
            _state.value.purchase != CreditPurchasePhase.PENDING
        ) {
            return
        }
        _state.update { it.copy(purchase = CreditPurchasePhase.VERIFYING, errorRes = null) }
        // Without a ready client the phase goes back to REVIEW and a reconnect starts; once
        // connected, the reconnect queries purchases itself.
        if (billingClient?.isReady != true) {
            purchaseFailed(R.string.credits_review_purchase, review = true)
            connectBillingClient()
            return
        }
        queryPurchases()
    }

    fun dismissCompletedPurchase() {
        if (_state.value.purchase == CreditPurchasePhase.COMPLETE) {
            _state.update { it.copy(purchase = CreditPurchasePhase.IDLE, errorRes = null) }
        }
    }

    // Works through billingClient?., so nothing happens if no client is stored.
    private fun queryPurchases() {
        if (currentUsername == null) return
        val queryPurchasesParams = QueryPurchasesParams.newBuilder()
            .setProductType(INAPP)
            .build()

        billingClient?.queryPurchasesAsync(queryPurchasesParams) { billingResult, purchases ->
            logger.i("billing", "Query purchases completed. Response code: ${billingResult.responseCode}, Found ${purchases.size} purchases")
            if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
                // An empty result sends the user back to REVIEW only during a user-started check;
                // at any other time it is ignored.
                if (purchases.isEmpty() && _state.value.purchase == CreditPurchasePhase.VERIFYING) {
                    purchaseFailed(R.string.credits_review_purchase, review = true)
                }
                for (purchase in purchases) {
                    // Check if the purchase is in a usable state (PURCHASED or PENDING)
                    if (purchase.purchaseState == Purchase.PurchaseState.PURCHASED || purchase.purchaseState == Purchase.PurchaseState.PENDING) {
                        logger.i("billing", "Processing existing purchase: ${purchase.products}")
                        // A null username makes consumePurchase use currentUsername.
                        consumePurchase(purchase, null)
                    }
                }
            } else {
                if (_state.value.purchase == CreditPurchasePhase.VERIFYING) {
                    purchaseFailed(R.string.credits_review_purchase, review = true)
                }
                logger.w("billing", "MUDEXP_00271: Failed to query existing purchases. Response code: ${billingResult.responseCode}")
            }
        }
    }

    // Returns silently for a guest sign-in or when the state's canChoose is false. A client that
    // is not ready or a blank username fails the checkout with an error instead.
    fun launchBillingFlow(
        selected: CreditProduct,
        username: String,
        activity: ComponentActivity,
    ) {
        val sign = SerializableSignIn.loadFromFile()
        if (sign?.user?.guest == true) return
        if (!_state.value.canChoose) return
        if (billingClient?.isReady != true || username.isBlank()) {
            purchaseFailed(R.string.credits_buy_client_error)
            return
        }

        _state.update { it.copy(purchase = CreditPurchasePhase.OPENING, errorRes = null) }
        // This number identifies the checkout for the timer and for the product-details answer.
        val request = checkoutRequest + 1
        checkoutRequest = request
        checkoutTimeout?.cancel()
        // Fails the checkout if the sheet has not opened within timeoutMillis. The timer is
        // cancelled once launchBillingFlow succeeds.
        checkoutTimeout = scope.launch {
            delay(timeoutMillis)
            if (checkoutRequest == request) {
                checkoutRequest++
                purchaseFailed(R.string.credits_buy_client_error)
            }
        }
        // Stored for purchases that arrive later through onPurchasesUpdated or queryPurchases.
        currentUsername = username
        val queryProductDetailsParams =
            QueryProductDetailsParams.newBuilder()
                .setProductList(
                    listOf(
                        QueryProductDetailsParams.Product.newBuilder()
                            .setProductId(selected.id)
                            .setProductType(INAPP)
                            .build()
                    )
                )
                .build()

        // Captured so the answer can check that the client was not swapped in the meantime.
        val client = billingClient!!
        client.queryProductDetailsAsync(queryProductDetailsParams) { billingResult, productDetailsResult ->
            scope.launch {
                launchBillingFlowDetails(request, productDetailsResult, billingResult, selected, activity, client)
            }
        }
    }

    // Opens the Play purchase sheet once the details of the chosen product arrive. An answer for a
    // checkout that was replaced or timed out, or from a client that was swapped, is ignored.
    private fun launchBillingFlowDetails(
        request: Int,
        productDetailsResult: QueryProductDetailsResult,
        billingResult: BillingResult,
        selected: CreditProduct,
        activity: ComponentActivity,
        client: BillingClient,
    ) {
        if (checkoutRequest != request || billingClient !== client) return
        // Only the entry whose id matches the selected product is used; any other entries are
        // ignored.
        val productDetails = productDetailsResult.productDetailsList.firstOrNull { it.productId == selected.id }
        val current = productDetails?.let(::creditProduct)
        if (billingResult.responseCode != BillingClient.BillingResponseCode.OK || productDetails == null || current == null) {
            logger.e("billing", "MUDEXP_00275: Failed to get product details for ${selected.id}, Response code: ${billingResult.responseCode}", null)
            purchaseFailed(R.string.credits_buy_client_error)
            return
        }
        // A price or offer that changed since the catalog was shown is published for the user to
        // review instead of being charged.
        if (!current.hasSamePriceAndOffer(selected)) {
            // Only the changed product is replaced in the catalog, so the list keeps its order.
            _state.update { state ->
                state.copy(products = state.products.map { if (it.id == current.id) current else it })
            }
            purchaseFailed(R.string.credits_price_changed)
            return
        }
        val productDetailsParams = BillingFlowParams.ProductDetailsParams.newBuilder()
            .setProductDetails(productDetails)
            .apply { current.offerToken?.let { setOfferToken(it) } }
            .build()
        val billingFlowParams = BillingFlowParams.newBuilder()
            .setProductDetailsParamsList(listOf(productDetailsParams))
            .build()
        val launchResult = client.launchBillingFlow(activity, billingFlowParams)
        if (launchResult.responseCode != BillingClient.BillingResponseCode.OK) {
            logger.w("billing", "MUDEXP_00341: Billing flow failed to open: ${launchResult.responseCode}")
            purchaseFailed(R.string.credits_buy_client_error)
            return
        }
        // The sheet is open, so the opening timeout no longer applies; the outcome arrives in
        // onPurchasesUpdated.
        checkoutTimeout?.cancel()
    }

    // An OK result with a null or empty list cannot be matched to a purchase, so the user is sent
    // to REVIEW to check again.
    override fun onPurchasesUpdated(
        billingResult: BillingResult,
        purchases: List<Purchase>?,
    ) {
        if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
            logger.i("billing", "Purchase completed successfully. Processing ${purchases?.size ?: 0} purchases")
            if (purchases.isNullOrEmpty()) {
                purchaseFailed(R.string.credits_review_purchase, review = true)
                return
            }
            for (purchase in purchases) {
                logger.i("billing", "Processing purchase for products: ${purchase.products}")
                consumePurchase(purchase, currentUsername)
            }
        } else if (billingResult.responseCode == BillingClient.BillingResponseCode.USER_CANCELED) {
            // A cancel returns to IDLE with no error message shown.
            _state.update { it.copy(purchase = CreditPurchasePhase.IDLE, errorRes = null) }
        } else {
            logger.w("billing", "MUDEXP_00342: Purchase failed: ${billingResult.responseCode}")
            val failedResponseCode = billingResult.responseCode
            // ITEM_ALREADY_OWNED means an unconsumed purchase of the item exists, so REVIEW lets
            // checkPurchase find and verify it. Other failures return to IDLE.
            purchaseFailed(
                message =
                    when (failedResponseCode) {
                        BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED -> R.string.credits_error_already_owned
                        BillingClient.BillingResponseCode.ITEM_UNAVAILABLE -> R.string.credits_error_unavailable
                        else -> R.string.credits_error_general
                    },
                review =
                    failedResponseCode == BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED,
            )
        }
    }

    private fun consumePurchase(
        purchase: Purchase,
        username: String?,
    ) {
        // A pending purchase is not sent to the server. The phase shows PENDING, and a later
        // checkPurchase or reconnect picks it up once it becomes PURCHASED.
        if (purchase.purchaseState == Purchase.PurchaseState.PENDING) {
            _state.update { it.copy(purchase = CreditPurchasePhase.PENDING, errorRes = null) }
            return
        }
        if (purchase.purchaseState != Purchase.PurchaseState.PURCHASED) return
        // Returns if this token is already being verified.
        if (!verifyingTokens.add(purchase.purchaseToken)) return

        _state.update { it.copy(purchase = CreditPurchasePhase.VERIFYING, errorRes = null) }
        // Purchases found by queryPurchases carry no username and fall back to the one from the
        // last checkout. If neither exists, the token is released and the user is sent to REVIEW.
        val finalUsername = username ?: currentUsername
        if (finalUsername == null) {
            verifyingTokens.remove(purchase.purchaseToken)
            purchaseFailed(R.string.credits_buy_no_username, review = true)
            logger.e("billing", "MUDEXP_00278: Cannot consume purchase - no username provided", null)
            return
        }

        logger.i("billing", "Verifying purchase for user: $finalUsername")
        // The network call runs on the IO dispatcher; the client and state are touched again only
        // back on Main.
        scope.launch(Dispatchers.IO) {
            try {
                // Send purchase data to server
                val jsonBody = JSONObject(purchase.originalJson)
                jsonBody.put("username", finalUsername)

                val client = verificationClient()
                val request =
                    Request
                        .Builder()
                        .url("https://credits.billing-host.example/api/android/inapp_purchase_v2")
                        .post(jsonBody.toString().toRequestBody("application/json".toMediaType()))
                        .build()

                logger.i("billing", "Sending purchase verification request to server")
                val response = client.newCall(request).awaitText()
                // A non-success status is thrown into the catch, which leaves the purchase
                // unconsumed and sends the user to REVIEW.
                if (!response.isSuccessful) throw IOException("Unexpected code ${response.code}")
                logger.i("billing", "Purchase verification successful")

                // Consume the purchase on successful verification
                val consumeParams =
                    ConsumeParams
                        .newBuilder()
                        .setPurchaseToken(purchase.purchaseToken)
                        .build()
                // The client field is read on Main, where the rest of the code also changes it.
                withContext(Dispatchers.Main) {
                    val client = billingClient
                    // With no client stored, the purchase cannot be consumed now. Releasing the
                    // token lets a later check retry it.
                    if (client == null) {
                        verifyingTokens.remove(purchase.purchaseToken)
                        purchaseFailed(R.string.credits_review_purchase, review = true)
                        return@withContext
                    }
                    client.consumeAsync(consumeParams) { consumeResult, _ ->
                        verifyingTokens.remove(purchase.purchaseToken)
                        scope.launch { verificationComplete(consumeResult) }
                    }
                }
            } catch (e: Exception) {
                // Cancellation is rethrown so the coroutine still stops. Only real failures
                // release the token and send the user to REVIEW.
                if (e is CancellationException) throw e
                verifyingTokens.remove(purchase.purchaseToken)
                logger.e("billing", "MUDEXP_00277: Failed to verify purchase with server: ${e.message}", e)
                withContext(Dispatchers.Main) { failPurchaseOnMain() }
            }
        }
    }

    // Ends a verified purchase once Play has answered the consume request. Only a consumed
    // purchase completes and refreshes the account; otherwise the user is sent to REVIEW.
    private suspend fun verificationComplete(consumeResult: BillingResult) {
        if (consumeResult.responseCode != BillingClient.BillingResponseCode.OK) {
            logger.w("billing", "Failed to consume purchase. Response code: ${consumeResult.responseCode}")
            purchaseFailed(R.string.credits_verify_failed, review = true)
            return
        }
        logger.i("billing", "Purchase consumed successfully")
        // The checkout timer is cancelled so it cannot turn a COMPLETE into a failure.
        checkoutTimeout?.cancel()
        _state.update { it.copy(purchase = CreditPurchasePhase.COMPLETE, errorRes = null) }
        // The account refresh runs only after the purchase is consumed and COMPLETE is published.
        onUserInfoRefreshNeeded?.invoke()
    }

    // A failed verification leaves the purchase unconsumed, so the user is sent to REVIEW and a
    // later check can retry it. Runs on the main thread, where the checkout fields are kept.
    private fun failPurchaseOnMain() {
        purchaseFailed(R.string.credits_review_purchase, review = true)
    }
}
