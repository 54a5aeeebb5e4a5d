/*
 * Stand-in for the SDK's backend, for runs and tests on this machine: PayPal payments
 * (utils/payment/paypal/PayPalHelper), with a plain checkout page in place of PayPal's.
 *
 * - POST paypal/payments {"payment": {"amount": "25.00", "member_id"?, "logged_in_member_id"?,
 *   ...}, "commit": "Pay"}: creates a payment of that amount (a positive number with at most two
 *   decimals, else a 422 error) and answers {"token": "EC-...", "request_url": the checkout page}.
 * - GET paypal/checkout?token=T: the checkout page (HTML) of a payment still open: the amount,
 *   a "Pay" link to paypal/payments/success?token=T&PayerID=P (P: the payer who approves it) and a
 *   "Cancel" link to paypal/payments/cancel?token=T. These are the redirects the web flow ends in.
 * - GET paypal/payments/success {token, PayerID}: completes the open payment of the token when the
 *   PayerID is the approving payer's; answers {"token", "status": "completed", "amount"}.
 * - GET paypal/payments/cancel {token}: cancels the open payment; answers {"token", "status":
 *   "cancelled", "amount"}.
 * An unknown token, a payment no longer open or another PayerID give a 422 error answer. Each
 * outcome is recorded in BackendStore's "paypal_payments": {"token", "amount", "status",
 * "payer_id" (completed only), "member_id"?, "logged_in_member_id"?}.
 */
package stub.backend;

import org.json.JSONObject;

import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;

final class PayPalCalls {

    static final String COLLECTION = "paypal_payments";
    private static final String OPEN = "open";
    private static final String ALPHABET = "ABCDEFGHJKLMNPQRSTUVWXYZ0123456789";

    /** The payments created, by token. */
    private static final Map<String, JSONObject> PAYMENTS = new HashMap<>();
    private static final SecureRandom RANDOM = new SecureRandom();

    private PayPalCalls() {
    }

    static void register() {
        BackendServer.route("paypal/payments", PayPalCalls::create);
        BackendServer.route("paypal/checkout", PayPalCalls::checkout);
        BackendServer.route("paypal/payments/success", PayPalCalls::success);
        BackendServer.route("paypal/payments/cancel", PayPalCalls::cancel);
    }

    private static BackendServer.Response create(BackendServer.Request request) throws Exception {
        JSONObject sent = request.values.getJSONObject("payment");
        String amount = ScreenActions.text(sent, "amount").trim();
        if (!amount.matches("\\d+(\\.\\d{1,2})?") || Double.parseDouble(amount) <= 0) {
            return BackendServer.Response.error(422, "The amount " + amount + " is not valid.");
        }
        JSONObject payment = new JSONObject();
        String token;
        synchronized (PAYMENTS) {
            do {
                token = "EC-" + randomText(17);
            } while (PAYMENTS.containsKey(token));
            payment.put("token", token);
            payment.put("amount", amount);
            payment.put("status", OPEN);
            payment.put("payer_id", randomText(13));
            for (String key : new String[] {"member_id", "logged_in_member_id"}) {
                if (!ScreenActions.text(sent, key).isEmpty()) {
                    payment.put(key, ScreenActions.text(sent, key));
                }
            }
            PAYMENTS.put(token, payment);
        }
        JSONObject answer = new JSONObject();
        answer.put("token", token);
        answer.put("request_url", BackendServer.start() + "paypal/checkout?token=" + token);
        return BackendServer.Response.json(answer);
    }

    private static BackendServer.Response checkout(BackendServer.Request request) throws Exception {
        String token = ScreenActions.text(request.values, "token");
        JSONObject payment;
        synchronized (PAYMENTS) {
            payment = PAYMENTS.get(token);
            if (payment == null || !OPEN.equals(payment.getString("status"))) {
                return page("<p>This payment is not open.</p>");
            }
            payment = new JSONObject(payment.toString());
        }
        String base = BackendServer.start();
        String pay = base + "paypal/payments/success?token=" + token + "&PayerID=" + payment.getString("payer_id");
        String cancel = base + "paypal/payments/cancel?token=" + token;
        return page("<h1>Pay $" + payment.getString("amount") + "</h1>"
                + "<p><a id=\"pay\" href=\"" + pay + "\">Pay</a></p>"
                + "<p><a id=\"cancel\" href=\"" + cancel + "\">Cancel</a></p>");
    }

    private static BackendServer.Response success(BackendServer.Request request) throws Exception {
        String payerId = ScreenActions.text(request.values, "PayerID");
        return close(ScreenActions.text(request.values, "token"), "completed", payerId);
    }

    private static BackendServer.Response cancel(BackendServer.Request request) throws Exception {
        return close(ScreenActions.text(request.values, "token"), "cancelled", null);
    }

    /** Ends the open payment of the token with the status; a completion needs the payer's id. */
    private static BackendServer.Response close(String token, String status, String payerId)
            throws Exception {
        JSONObject record = new JSONObject();
        synchronized (PAYMENTS) {
            JSONObject payment = PAYMENTS.get(token);
            if (payment == null) {
                return BackendServer.Response.error(422, "There is no payment " + token + ".");
            }
            if (!OPEN.equals(payment.getString("status"))) {
                return BackendServer.Response.error(422, "The payment " + token + " is already "
                        + payment.getString("status") + ".");
            }
            if (payerId != null && !payerId.equals(payment.getString("payer_id"))) {
                return BackendServer.Response.error(422, "The payment " + token + " was not approved by " + payerId + ".");
            }
            payment.put("status", status);
            record.put("token", token);
            record.put("amount", payment.getString("amount"));
            record.put("status", status);
            if (payerId != null) {
                record.put("payer_id", payerId);
            }
            for (String key : new String[] {"member_id", "logged_in_member_id"}) {
                if (payment.has(key)) {
                    record.put(key, payment.getString(key));
                }
            }
        }
        BackendStore.add(COLLECTION, record);
        JSONObject answer = new JSONObject();
        answer.put("token", token);
        answer.put("status", status);
        answer.put("amount", record.getString("amount"));
        return BackendServer.Response.json(answer);
    }

    private static BackendServer.Response page(String body) {
        String html = "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>Checkout</title></head><body>"
                + body + "</body></html>";
        return BackendServer.Response.file("text/html; charset=utf-8",
                html.getBytes(java.nio.charset.StandardCharsets.UTF_8));
    }

    private static String randomText(int length) {
        StringBuilder text = new StringBuilder(length);
        for (int i = 0; i < length; i++) {
            text.append(ALPHABET.charAt(RANDOM.nextInt(ALPHABET.length())));
        }
        return text.toString();
    }
}
