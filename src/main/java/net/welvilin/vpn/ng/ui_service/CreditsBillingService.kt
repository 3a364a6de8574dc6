/*
 * Connects to Google Play Billing, launches one-time purchases of a product ID for a username, and
 * sends every purchased item through backend verification and then a Play consume. Control runs
 * from connectBillingClient to onBillingSetupFinished, which calls queryPurchases for purchases
 * left over from earlier sessions. Separately, launchBillingFlow records the username and Play
 * later calls onPurchasesUpdated; both paths end in consumePurchase. The billing client, the
 * latest flow's username and the readiness flag are shared mutable state, so connectBillingClient
 * must finish setup successfully before launchBillingFlow will open a purchase.
 */
package net.welvilin.vpn.ng.ui_service

import android.widget.Toast

import androidx.activity.ComponentActivity

import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.ConsumeParams
import com.android.billingclient.api.PendingPurchasesParams
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.QueryProductDetailsParams
import com.android.billingclient.api.QueryPurchasesParams

import java.io.IOException

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

import org.json.JSONObject

import net.welvilin.vpn.ng.MainApplication
import net.welvilin.vpn.ng.R
import net.welvilin.vpn.ng.singleton.WelvilinSingletonApplicationContext
import net.welvilin.vpn.ng.singleton.WelvilinSingletonLogger

/**
 * Service class for managing Google Play Billing operations for credits.
 * Handles billing client connection, purchase processing, and verification with the backend.
 */
class CreditsBillingService : PurchasesUpdatedListener {
    companion object {
        /**
         * Passed as the product type when product details are queried, while queryPurchases uses
         * the library's ProductType.INAPP constant instead.
         */
        private const val INAPP = "inapp"
    }

    /**
     * Null until connectBillingClient builds it, and set back to null on disconnect, so every use
     * goes through a safe call or a null check.
     */
    internal var billingClient: BillingClient? = null
    /**
     * Username from the most recent launchBillingFlow; onPurchasesUpdated passes it on, and
     * consumePurchase falls back to it when given null; a later flow overwrites it.
     */
    private var currentUsername: String? = null
    /**
     * Suspend callback run on the main dispatcher after a consume returns OK; while null, nothing
     * is refreshed.
     */
    internal var onUserInfoRefreshNeeded: (suspend () -> Unit)? = null
    internal val app: MainApplication = WelvilinSingletonApplicationContext.getContext() as MainApplication
    internal val logger = WelvilinSingletonLogger.getInstance()

    /**
     * Backing flag for the public flow: true after setup returns OK or when connect finds a ready
     * client, false after a failed setup or a disconnect.
     */
    private val _isBillingClientReady = MutableStateFlow(false)
    val isBillingClientReadyFlow: StateFlow<Boolean> = _isBillingClientReady.asStateFlow()

    /**
     * Sets the callback to refresh user information after successful purchase.
     */
    fun setUserInfoRefreshCallback(callback: suspend () -> Unit) {
        onUserInfoRefreshNeeded = callback
    }

    /**
     * Checks if the billing client is ready for operations.
     */
    fun isBillingClientReady(): Boolean {
        // Reads the client's live isReady rather than the flow, so it can differ from
        // isBillingClientReadyFlow between a state change and the listener callback.
        return billingClient != null && billingClient?.isReady == true
    }

    /**
     * Connects to the Google Play Billing service.
     * Sets up billing client with purchase handling capabilities.
     */
    fun connectBillingClient() {
        // If billing client is already connected, mark it ready and return.
        if (billingClient != null && billingClient?.isReady == true) {
            _isBillingClientReady.value = true
            return
        }

        // Every call past the guard builds a new client with this object as the
        // PurchasesUpdatedListener, replacing any client that exists but is not ready; pending
        // one-time purchases are allowed, and the service reconnects automatically.
        billingClient = BillingClient.newBuilder(app.applicationContext)
            .setListener(this)
            .enablePendingPurchases(
                PendingPurchasesParams.newBuilder()
                    .enableOneTimeProducts()
                    .build()
            )
            .enableAutoServiceReconnection()
            .build()

        // Setup finishes asynchronously; a launchBillingFlow call made before
        // onBillingSetupFinished finds the client not ready and only shows the error toast.
        billingClient?.startConnection(object : BillingClientStateListener {
            override fun onBillingSetupFinished(result: BillingResult) {
                logger.i("billing", "Billing client setup completed with response code: ${result.responseCode}")

                if (result.responseCode == BillingClient.BillingResponseCode.OK) {
                    _isBillingClientReady.value = true
                    // Because this runs on every successful setup, purchases left unconsumed
                    // earlier, for example after a failed verification, are retried each time the
                    // client connects.
                    logger.i("billing", "Billing client is ready, querying existing purchases")
                    // Query existing purchases when billing is ready
                    queryPurchases()
                } else {
                    _isBillingClientReady.value = false
                    logger.w("billing", "MUDEXP_00270: Failed to setup billing client. Response code: ${result.responseCode}")
                    // Don't attempt to reconnect as auto-reconnection is enabled
                }
            }

            override fun onBillingServiceDisconnected() {
                logger.i("billing", "Billing service disconnected")
                // With the reference cleared, isBillingClientReady returns false and the next
                // connectBillingClient builds a fresh client instead of reusing this one.
                _isBillingClientReady.value = false

                // Clear the reference to force re-initialization on next attempt
                billingClient = null
            }
        })
    }

    /**
     * Queries for existing purchases and processes every purchased one.
     */
    private fun queryPurchases() {
        val queryPurchasesParams = QueryPurchasesParams.newBuilder()
            .setProductType(BillingClient.ProductType.INAPP)
            .build()

        // The callback runs asynchronously after the query; only OK results are processed, and
        // other codes are just logged.
        billingClient?.queryPurchasesAsync(queryPurchasesParams) { result, purchases ->
            logger.i("billing", "Query purchases completed. Response code: ${result.responseCode}, Found ${purchases.size} purchases")

            if (result.responseCode == BillingClient.BillingResponseCode.OK) {
                purchases.forEach { purchase ->
                    if (purchase.purchaseState == Purchase.PurchaseState.PURCHASED) {
                        logger.i("billing", "Processing existing purchase: ${purchase.products}")
                        // If no billing flow has run in this process, currentUsername is null, so
                        // consumePurchase logs and returns and the purchase waits for the next
                        // query.
                        consumePurchase(purchase, null) // Falls back to the current username
                    }
                }
            } else {
                logger.w("billing", "MUDEXP_00271: Failed to query existing purchases. Response code: ${result.responseCode}")
            }
        }
    }

    /**
     * Launches the Google Play purchase flow for the specified product.
     *
     * @param sku The product ID to purchase
     * @param username The username to associate with the purchase
     * @param activity The activity context for the billing flow
     */
    fun launchBillingFlow(sku: String, username: String, activity: ComponentActivity) {
        // Guards against both a missing client and one whose connection has not finished or was
        // lost.
        if (billingClient == null || !billingClient!!.isReady) {
            logger.e("billing", "MUDEXP_00272: Cannot launch billing flow - billing client is not ready", null)
            Toast.makeText(app.applicationContext, R.string.credits_buy_client_error, Toast.LENGTH_LONG).show()
            return
        }

        logger.i("billing", "Starting billing flow for SKU: $sku, Username: $username")
        // Stored before the product query so that onPurchasesUpdated can attach this username to
        // the resulting purchase.
        currentUsername = username

        val productDetailsParams = QueryProductDetailsParams.newBuilder().setProductList(
            listOf(
                QueryProductDetailsParams.Product.newBuilder()
                    .setProductId(sku)
                    .setProductType(INAPP)
                    .build()
            )
        ).build()

        // Only the first returned product is used; a failed query or an empty list is logged and
        // shows the user nothing.
        billingClient?.queryProductDetailsAsync(productDetailsParams) { billingResult, queryProductDetailsResult ->
            if (billingResult.responseCode == BillingClient.BillingResponseCode.OK &&
                queryProductDetailsResult.productDetailsList.isNotEmpty()
            ) {
                val productDetails = queryProductDetailsResult.productDetailsList.firstOrNull()

                if (productDetails != null) {
                    logger.i("billing", "Launching billing flow for product: ${productDetails.name}")
                    val productDetailsParamsList = listOf(
                        BillingFlowParams.ProductDetailsParams.newBuilder()
                            .setProductDetails(productDetails)
                            .build()
                    )
                    val billingFlowParams = BillingFlowParams.newBuilder()
                        .setProductDetailsParamsList(productDetailsParamsList)
                        .build()
                    // The purchase result does not come back from this call; it arrives later
                    // through onPurchasesUpdated.
                    billingClient?.launchBillingFlow(activity, billingFlowParams)
                } else {
                    logger.e("billing", "MUDEXP_00274: No product details found for SKU: $sku", null)
                }
            } else {
                logger.e("billing", "MUDEXP_00275: Failed to get product details for SKU: $sku, Response code: ${billingResult.responseCode}", null)
            }
        }
    }

    /**
     * Override of the purchases updated callback.
     */
    override fun onPurchasesUpdated(result: BillingResult, purchases: MutableList<Purchase>?) {
        if (result.responseCode == BillingClient.BillingResponseCode.OK) {
            // An OK result with a null list processes nothing, and the log then reports 0.
            logger.i("billing", "Purchase completed successfully. Processing ${purchases?.size ?: 0} purchases")
            purchases?.forEach { purchase ->
                logger.i("billing", "Processing purchase for products: ${purchase.products}")
                // Pending purchases in the list return early inside consumePurchase.
                consumePurchase(purchase, currentUsername)
            }
        } else {
            // This English text is used only in the log; the user sees the localized text built
            // below.
            val errorMessage = when (result.responseCode) {
                BillingClient.BillingResponseCode.USER_CANCELED -> "user canceled"
                BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED -> "item already owned"
                BillingClient.BillingResponseCode.ITEM_UNAVAILABLE -> "item unavailable"
                else -> "unknown error"
            }
            logger.w("billing", "MUDEXP_00276: Purchase failed: $errorMessage (response code: ${result.responseCode})")
            
            // Show appropriate error message based on response code
            val errorTitle = when (result.responseCode) {
                // For example, USER_CANCELED formats credits_failure_message with the
                // credits_error_canceled text; an unlisted code such as 6 is instead passed into
                // credits_unspecified_error first.
                BillingClient.BillingResponseCode.USER_CANCELED -> app.applicationContext.getString(R.string.credits_failure_message, app.applicationContext.getString(R.string.credits_error_canceled))
                BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED -> app.applicationContext.getString(R.string.credits_failure_message, app.applicationContext.getString(R.string.credits_error_already_owned))
                BillingClient.BillingResponseCode.ITEM_UNAVAILABLE -> app.applicationContext.getString(R.string.credits_failure_message, app.applicationContext.getString(R.string.credits_error_unavailable))
                else -> app.applicationContext.getString(R.string.credits_failure_message, app.applicationContext.getString(R.string.credits_unspecified_error, result.responseCode))
            }
            
            // Show error to user
            kotlinx.coroutines.CoroutineScope(Dispatchers.Main).launch {
                // The toast is shown from a coroutine on the main dispatcher.
                Toast.makeText(app.applicationContext, errorTitle, Toast.LENGTH_LONG).show()
            }
        }
    }

    /**
     * Verifies the purchase with the backend and consumes it through Google Play.
     *
     * @param purchase The Google Play purchase object
     * @param username The username associated with the purchase
     */
    private fun consumePurchase(purchase: Purchase, username: String?) {
        // Repeats the state check because onPurchasesUpdated passes every purchase through,
        // including PENDING ones.
        if (purchase.purchaseState != Purchase.PurchaseState.PURCHASED) {
            return
        }

        // Fall back to the username of the current billing flow
        val finalUsername = username ?: currentUsername
        // Without a username the purchase is neither sent nor consumed, so Play keeps it as owned.
        if (finalUsername == null) {
            logger.e("billing", "MUDEXP_00278: Cannot consume purchase - no username provided", null)
            return
        }

        logger.i("billing", "Verifying purchase for user: $finalUsername")

        // Verify purchase with the backend first
        CoroutineScope(Dispatchers.IO).launch {
            try {
                // The body is Play's original purchase JSON with a username key added, so the
                // server receives the purchase token and product fields together with the account
                // name.
                val data = JSONObject(purchase.originalJson)
                data.put("username", finalUsername)

                val client = OkHttpClient()
                val body = data.toString().toRequestBody("application/json".toMediaType())

                val request = Request.Builder()
                    .url("https://credits.vendor.example/api/android/inapp_purchase_v2")
                    .post(body)
                    .build()

                logger.i("billing", "Sending purchase verification request to server")
                // execute blocks the thread, which is why this coroutine runs on the IO
                // dispatcher.
                val response = client.newCall(request).execute()
                // A non-2xx status goes to the catch block, so the purchase is not consumed and
                // stays available for the next queryPurchases.
                if (!response.isSuccessful) {
                    throw IOException("Unexpected code ${response.code}")
                }

                // The response body is read only to be logged; its content does not change what
                // happens next.
                val responseData = response.body?.string()
                logger.i("billing", "Purchase verification successful: $responseData")

                // Now consume the purchase through Google Play
                val consumeParams = ConsumeParams.newBuilder()
                    .setPurchaseToken(purchase.purchaseToken)
                    .build()

                // consumeAsync is called from the main dispatcher, and its callback then launches
                // another main-dispatcher coroutine for the toasts.
                withContext(Dispatchers.Main) {
                    billingClient?.consumeAsync(consumeParams) { result, _ ->
                        CoroutineScope(Dispatchers.Main).launch {
                            // The thank-you toast and the refresh wait for an OK consume; server
                            // verification alone does not trigger them.
                            if (result.responseCode == BillingClient.BillingResponseCode.OK) {
                                logger.i("billing", "Purchase consumed successfully")
                                // Only show thank you message after successful consumption
                                Toast.makeText(app.applicationContext, R.string.credits_buy_thankyou, Toast.LENGTH_LONG).show()
                                
                                // Refresh user info after successful purchase
                                onUserInfoRefreshNeeded?.let { callback ->
                                    CoroutineScope(Dispatchers.Main).launch {
                                        // The callback is a suspend function, so it needs a
                                        // coroutine to run in.
                                        callback()
                                    }
                                }
                            } else {
                                // In this case the server has already accepted the purchase but
                                // Play still holds it, so the next setup sends it for verification
                                // again.
                                logger.w("billing", "Failed to consume purchase. Response code: ${result.responseCode}")
                                // Show error if consumption failed
                                Toast.makeText(app.applicationContext, R.string.credits_verify_failed, Toast.LENGTH_LONG).show()
                            }
                        }
                    }
                }
            } catch (e: Exception) {
                // Catches JSON, network and status errors alike, because each of them is thrown
                // inside the try block.
                logger.e("billing", "MUDEXP_00277: Failed to verify purchase with server: ${e.message}", e)
                // Show error toast for verification failure
                withContext(Dispatchers.Main) {
                    // The exception's raw message is shown to the user without localization.
                    Toast.makeText(app.applicationContext, "Error: ${e.message}", Toast.LENGTH_LONG).show()
                }
            }
        }
    }
}
