package com.gardafen.members.sdk.utils.payment

/**
 * What the owner of a payment is told while it runs. Calls come on the main thread.
 */
interface IPaymentListener {

    /** True while the payment is being set up, false once its page is shown. */
    fun onPaymentLoading(isLoading: Boolean)

    /** The payer approved and the backend took the payment. */
    fun onPaymentSuccess()

    /** The payment was cancelled, or failed with the given (localized) error. */
    fun onPaymentCancel(error: String? = null)
}
