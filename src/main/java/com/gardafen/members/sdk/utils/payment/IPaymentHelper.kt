package com.gardafen.members.sdk.utils.payment

/**
 * Takes a payment of the given amount through a payment service and reports its progress and
 * outcome to the listener.
 */
interface IPaymentHelper {

    /**
     * Starts a payment of [price] (the amount as text, e.g. "25.00").
     */
    fun startPaymentService(price: String, paymentListener: IPaymentListener?)
}
