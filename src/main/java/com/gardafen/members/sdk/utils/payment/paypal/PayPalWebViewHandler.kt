/*
 * Watches the PayPal modal web view and turns its events into the two callbacks. The cancel button
 * and the cancel redirect call onCancel, and a success redirect that carries PayerID calls
 * onSuccess with that value. Returning true from shouldOverrideUrlLoading keeps the web view from
 * loading the URLs it handles.
 */
package com.gardafen.members.sdk.utils.payment.paypal

import android.net.UrlQuerySanitizer
import android.view.View
import android.webkit.WebView
import com.gardafen.members.sdk.R
import com.gardafen.members.sdk.controllers.shared.NavigationController
import com.gardafen.members.sdk.utils.Logger
import java.net.URL

class PayPalWebViewHandler(
    private val onSuccess: (String) -> Unit,
    private val onCancel: () -> Unit
): NavigationController.WebViewHandler {

    override fun onViewInflated(v: View?) {
        // The safe calls leave the button without a listener when the view or the button is
        // missing.
        val btnCancel = v?.findViewById<View>(R.id.modal_webview_cancel_button)
        btnCancel?.setOnClickListener { onCancel() }
    }

    override fun onPageStarted(root: View?, wv: WebView?, url: String?) {}

    override fun onPageFinished(root: View?, wv: WebView?, url: String?) {}

    override fun shouldOverrideUrlLoading(view: WebView?, urlRaw: String?): Boolean {
        try {
            var isSuccess = false
            var isCancel = false

            // A null or malformed URL makes the constructor throw, and the catch below then hands
            // loading back to the web view.
            val url = URL(urlRaw)
            val sanitizer = UrlQuerySanitizer(urlRaw)
            // getValue returns null when the query has no PayerID.
            val payerIDparam = sanitizer.getValue("PayerID")

            // URLs without a PayerID query parameter, other than the cancel redirect, are left for
            // the web view to load normally.
            if (payerIDparam == null && !url.path.contains("paypal/payments/cancel")) {
                return false
            }

            // For example, ".../paypal/payments/success?token=T&PayerID=ABC" calls
            // onSuccess("ABC") and returns true.
            isSuccess = url.path.contains("paypal/payments/success")
            isCancel = url.path.contains("paypal/payments/cancel")

            // Handle the result accordingly
            if (isSuccess) {
                onSuccess(payerIDparam)
            }
            else if (isCancel) {
                onCancel()
            }

            // A URL with PayerID on any other path also returns true, so it is not loaded and no
            // callback runs.
            return true
        } catch (ex: Exception) {
            // After the error is logged, control falls through to return false, so the web view
            // loads the URL itself.
            Logger.TDLogE(this, " error in webview callback: ${ex.message}")
        }

        return false
    }
}
