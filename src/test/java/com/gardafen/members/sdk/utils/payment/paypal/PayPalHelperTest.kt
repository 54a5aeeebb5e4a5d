/*
 * Runs PayPalHelper.startPaymentService end to end inside the app started by AppTestSupport. The
 * helper reports progress through IPaymentListener, and the checkout URL it gets is loaded into
 * the modal WebView. The test then fetches that page and hands its pay or cancel link to the
 * WebView client as a redirect. Outcomes are checked in three places: the listener's ordered event
 * log, the controller's urlRequest params, and the "paypal_payments" records in BackendStore.
 */
package com.gardafen.members.sdk.utils.payment.paypal

import android.net.Uri
import android.webkit.WebView
import com.gardafen.members.sdk.AppTestSupport
import com.gardafen.members.sdk.R
import com.gardafen.members.sdk.controllers.shared.BaseViewController
import com.gardafen.members.sdk.utils.payment.IPaymentListener
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stub.backend.BackendStore
import java.net.URL

/**
 * Paying with PayPal (J25) from a screen shown by MainActivity against the backend stand-in: the
 * payment is created for the amount given, its checkout page opens in the web-view modal, and
 * the page's redirects end it (approved or cancelled) on the backend.
 */
@RunWith(RobolectricTestRunner::class)
class PayPalHelperTest : AppTestSupport() {

    private lateinit var controller: BaseViewController
    /**
     * Ordered listener calls as text: "loading true/false", "success", or "cancel " followed by
     * the error, which may be null.
     */
    private val events = mutableListOf<String>()
    /**
     * Captured inside onPaymentSuccess because the param is already cleared once the payment ends,
     * as asserted afterwards.
     */
    private var tokenSeenOnSuccess: Any? = null

    private val listener = object : IPaymentListener {
        override fun onPaymentLoading(isLoading: Boolean) {
            events += "loading $isLoading"
        }

        override fun onPaymentSuccess() {
            events += "success"
            tokenSeenOnSuccess = controller.urlRequest.params["paypal_token"]
        }

        override fun onPaymentCancel(error: String?) {
            events += "cancel $error"
        }
    }

    @Before
    fun start() {
        startOnHome()
        // The visible controller supplies the vcDataProvider that PayPalHelper needs and the
        // urlRequest whose params the helper reads and clears.
        controller = activity.navigationController.visibleController!!
    }

    @Test
    fun aPaymentApprovedOnTheCheckoutPageIsTakenAndRecorded() {
        // member_id must reach the backend record; the stale paypal_token must be removed when a
        // new payment starts.
        controller.urlRequest.params["member_id"] = "M-1001"
        controller.urlRequest.params["paypal_token"] = "EC-LEFT-FROM-BEFORE"

        PayPalHelper(controller.vcDataProvider).startPaymentService("25.00", listener)
        // Loading is reported synchronously, before any page exists.
        assertEquals(listOf("loading true"), events)
        assertNull(controller.urlRequest.params["paypal_token"])

        val web = waitForWebView()
        assertEquals(listOf("loading true", "loading false"), events)
        val checkoutUrl = shadowOf(web).lastLoadedUrl
        // The checkout URL's "token" parameter identifies the payment in the listener's check and
        // in the backend record.
        val token = Uri.parse(checkoutUrl).getQueryParameter("token")!!
        // The page is fetched directly over HTTP, because the shadow WebView records the URL but
        // does not render it.
        val page = URL(checkoutUrl).readText()
        assertTrue(page, page.contains("Pay $25.00"))

        // The checkout page's Pay link is the redirect that ends the web flow.
        val payLink = link(page, "pay")
        val payerId = Uri.parse(payLink).getQueryParameter("PayerID")!!
        // Returning true means the client takes over the redirect instead of letting the WebView
        // load it.
        assertTrue(shadowOf(web).webViewClient.shouldOverrideUrlLoading(web, payLink))

        // Success arrives asynchronously, so the test waits for the third event.
        waitFor("the payment's outcome") { events.size == 3 }
        assertEquals("success", events[2])
        assertEquals(token, tokenSeenOnSuccess)
        assertNull(controller.urlRequest.params["paypal_token"])
        assertNull(activity.findViewById<WebView>(R.id.gardafen_modal_webview))

        // The newest record is this payment's: its amount is stored as the exact string given, and
        // the PayerID comes from the pay link.
        val record = BackendStore.records("paypal_payments").last()
        assertEquals(token, record.getString("token"))
        assertEquals("25.00", record.getString("amount"))
        assertEquals("completed", record.getString("status"))
        assertEquals(payerId, record.getString("payer_id"))
        assertEquals("M-1001", record.getString("member_id"))
    }

    @Test
    fun aPaymentCancelledOnTheCheckoutPageIsCancelledOnTheBackend() {
        // Counting beforehand detects the new record, because the backend cancel lands after the
        // listener is told.
        val before = BackendStore.records("paypal_payments").size

        PayPalHelper(controller.vcDataProvider).startPaymentService("12.50", listener)
        val web = waitForWebView()
        val checkoutUrl = shadowOf(web).lastLoadedUrl
        val token = Uri.parse(checkoutUrl).getQueryParameter("token")!!
        val page = URL(checkoutUrl).readText()
        assertTrue(page, page.contains("Pay $12.50"))

        // PayPal's cancel redirect carries the token only.
        val cancelLink = link(page, "cancel")
        assertNull(Uri.parse(cancelLink).getQueryParameter("PayerID"))
        assertTrue(shadowOf(web).webViewClient.shouldOverrideUrlLoading(web, cancelLink))

        // Unlike success, the cancel reaches the listener synchronously, with a null error.
        assertEquals(listOf("loading true", "loading false", "cancel null"), events)
        assertNull(activity.findViewById<WebView>(R.id.gardafen_modal_webview))
        waitFor("the cancel on the backend") { BackendStore.records("paypal_payments").size > before }
        val record = BackendStore.records("paypal_payments").last()
        assertEquals(token, record.getString("token"))
        assertEquals("12.50", record.getString("amount"))
        assertEquals("cancelled", record.getString("status"))
        assertFalse(record.has("payer_id"))
        // The token param is removed altogether, not just set to null.
        assertFalse(controller.urlRequest.params.containsKey("paypal_token"))
    }

    @Test
    fun aPaymentTheBackendRefusesEndsLoadingAndIsCancelledWithTheError() {
        // An amount with three decimals is refused, so no checkout page opens and loading ends
        // before the cancel.
        PayPalHelper(controller.vcDataProvider).startPaymentService("12.345", listener)

        waitFor("the refused payment's outcome") { events.size == 3 }
        assertEquals(listOf("loading true", "loading false"), events.take(2))
        assertTrue(events[2], events[2].startsWith("cancel Something went wrong with Paypal."))
        assertNull(activity.findViewById<WebView>(R.id.gardafen_modal_webview))
    }

    /**
     * Waits for the modal WebView to appear and checks that it has loaded a URL.
     */
    private fun waitForWebView(): WebView {
        waitFor("the checkout page") { activity.findViewById<WebView>(R.id.gardafen_modal_webview) != null }
        val web = activity.findViewById<WebView>(R.id.gardafen_modal_webview)
        assertNotNull(shadowOf(web).lastLoadedUrl)
        return web
    }

    /**
     * Takes the href of the element with the given id; the pattern needs id to come directly
     * before href, and the whole page goes into the failure message.
     */
    private fun link(page: String, id: String): String =
        Regex("id=\"$id\" href=\"([^\"]+)\"").find(page)?.groupValues?.get(1)
            ?: throw AssertionError("No $id link on the page: $page")
}
