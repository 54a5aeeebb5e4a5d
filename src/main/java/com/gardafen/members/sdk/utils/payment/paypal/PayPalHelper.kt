/*
 * Runs one PayPal checkout from start to result. A background POST registers the payment, and on
 * the main thread the returned URL opens in a modal web view. A PayPalWebViewHandler sends the web
 * view's outcome back to the private success and cancel methods. Those methods confirm or cancel
 * with the server and report to the stored listener. startPaymentService must run first, because
 * it sets paymentListener, and paypalToken is filled by the lookup response before either outcome
 * reads it.
 */
package com.gardafen.members.sdk.utils.payment.paypal

import android.os.Handler
import android.os.Looper
import com.gardafen.members.sdk.ApiInstance
import com.gardafen.members.sdk.api.GardafenAPI
import com.gardafen.members.sdk.api.URLRequest
import com.gardafen.members.sdk.controllers.shared.BaseViewController
import com.gardafen.members.sdk.controllers.shared.NavigationController
import com.gardafen.members.sdk.utils.extensions.StringUtils
import com.gardafen.members.sdk.utils.payment.IPaymentHelper
import com.gardafen.members.sdk.utils.payment.IPaymentListener
import com.gardafen.members.sdk.utils.vchelper.IVCDataProvider
import org.json.JSONObject
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

class PayPalHelper(private val dataProvider: IVCDataProvider): IPaymentHelper {

    /**
     * Background results are posted through this main-thread handler, because the listener and the
     * navigation modal are used there.
     */
    private val handler: Handler = Handler(Looper.getMainLooper())
    /**
     * A single thread runs the lookup, success and cancel calls one at a time, in the order they
     * are submitted.
     */
    private val executorService: ExecutorService = Executors.newSingleThreadExecutor()

    /**
     * This is re-read on every access, and a request is built from baseController whenever the
     * data provider has none.
     */
    private val urlRequest: URLRequest
        get() = dataProvider.urlRequest ?: baseController.buildURLRequest()
    private val baseController: BaseViewController
        get() = dataProvider.baseController
    private val navigationController: NavigationController
        get() = dataProvider.navigationController

    /**
     * The lookup response sets this value, and the success and cancel calls send it back to the
     * server.
     */
    private var paypalToken = ""
    private var paymentListener: IPaymentListener? = null

    /**
     * Lambda-based variant of [startPaymentService] that wraps the callbacks in an [IPaymentListener].
     */
    fun startPaymentService(price: String,
                            onLoading: (Boolean) -> Unit = {},
                            onSuccess: () -> Unit = {},
                            onCancel: (String?) -> Unit = {}) {

        startPaymentService(price, object: IPaymentListener {
            override fun onPaymentLoading(isLoading: Boolean) {
                onLoading(isLoading)
            }
            override fun onPaymentSuccess() {
                onSuccess()
            }
            override fun onPaymentCancel(error: String?) {
                onCancel(error)
            }
        })
    }

    override fun startPaymentService(price: String, paymentListener: IPaymentListener?) {
        // Only the latest listener is kept, so starting again replaces the one from any earlier
        // run.
        this.paymentListener = paymentListener
        voidPaymentKeys()
        val params = createPaymentParams(price)

        initialPaypalLookupTask(params)
    }


    // region HELPERS

    private fun voidPaymentKeys() {
        // This removes the shared request keys, including the paypal_token that a successful
        // payment adds, so values from an earlier payment don't carry into this one.
        urlRequest.params.remove("paypal_token")
        urlRequest.params.remove("cc_info.masked_card_number")
    }

    /**
     * init the paypal webview for further use
     */
    private fun initialPaypalLookupTask(params: HashMap<String, Any>) {
        // Loading starts here, and each branch below posts onPaymentLoading(false) when it
        // finishes.
        this.paymentListener?.onPaymentLoading(true)

        executorService.execute {

            val URL = "paypal/payments"

            // The first element of the result flags success, and the second holds the response
            // body, which is cast to JSONObject below.
            val apiResponse = ApiInstance.gardafenAPI.makeApiCall(GardafenAPI.HTTPMethod.POST, URL, params, false)

            if (!apiResponse.first){
                // As a failed success call: loading ends and the listener hears of the error.
                handler.post {
                    paymentListener?.onPaymentLoading(false)
                    paymentListener?.onPaymentCancel(StringUtils.localized(PAYMENT_ERROR))
                }
                return@execute
            }

            handler.post{
                val json: JSONObject = apiResponse.second as JSONObject

                // optString gives an empty string when a key is missing.
                val paymentUrl = json.optString("request_url")
                paypalToken = json.optString("token")

                ApiInstance.activityHelper?.trackScreen("Paypal")

                paymentListener?.onPaymentLoading(false)

                // These method references point back into this helper, so the web view's outcome
                // reaches the private handlers below.
                val handler = PayPalWebViewHandler(
                    onSuccess = this::onPaymentSuccess,
                    onCancel = this::onPaymentCancel
                )

                navigationController.showWebViewModal(paymentUrl, handler)

            }
        }
    }


    private fun createPaymentParams(price: String): HashMap<String, Any> {
        val onEventsParams = hashMapOf("on_start" to "tmp", "on_complete" to "tmp")

        // The flags are sent as strings rather than booleans.
        val payment: HashMap<String, Any?> = hashMapOf(
            "amount" to price, "digital" to "true", "mobile" to "true",
            "recurring" to "false", "popup" to "false",
            "popup_event" to onEventsParams
        )

        // member_id is copied only when the shared request already carries it.
        if (urlRequest.params.containsKey("member_id")) {
            payment["member_id"] = urlRequest.params.get("member_id")
        }

        // This is added only while a user is logged in.
        ApiInstance.currentUser?.let { payment["logged_in_member_id"] = it.memberID }

        // The payment map is nested under "payment", next to the commit action.
        val params: HashMap<String, Any> = hashMapOf("payment" to payment, "commit" to "Pay")

        return params
    }

    /**
     * The confirming GET runs on the executor, and the modal is hidden on the main thread whatever
     * the result.
     */
    private fun onPaymentSuccess(payerId: String) {
        executorService.execute {
            val params: HashMap<String, Any> = hashMapOf("token" to paypalToken, "PayerID" to payerId)

            val URL = "paypal/payments/success"

            val apyResponse = ApiInstance.gardafenAPI.makeApiCall(GardafenAPI.HTTPMethod.GET, URL, params, false)

            handler.post {
                navigationController.hideModalScreen()

                if (apyResponse.first) {
                    // The token stays in the shared params only while onPaymentSuccess runs,
                    // because voidPaymentKeys removes it straight afterwards, so the listener must
                    // read it inside that callback.
                    urlRequest.params["paypal_token"] = paypalToken
                    this.paymentListener?.onPaymentSuccess()
                    voidPaymentKeys()
                }
                else {
                    // A failed confirmation is reported through the cancel callback, with the
                    // localized message.
                    val error = StringUtils.localized(PAYMENT_ERROR)
                    this.paymentListener?.onPaymentCancel(error)
                }

            }

        }
    }

    private fun onPaymentCancel() {
        // the token is cleared below, so take it before the background call runs
        val token = paypalToken
        executorService.execute {
            val params = HashMap<String, Any>()
            params.put("token", token)

            val URL = "paypal/payments/cancel"

            ApiInstance.gardafenAPI.makeApiCall(GardafenAPI.HTTPMethod.GET, URL, params, false)
        }

        // The listener and the modal are handled at once, without waiting for the cancel request
        // to finish.
        this.paymentListener?.onPaymentCancel()
        navigationController.hideModalScreen()

        // Clearing the token ends this payment flow.
        paypalToken = ""
    }



    // endregion

    private companion object {
        /**
         * This text is used as the key passed to StringUtils.localized.
         */
        const val PAYMENT_ERROR = "Something went wrong with Paypal. Please try again later or select a different payment method."
    }
}
