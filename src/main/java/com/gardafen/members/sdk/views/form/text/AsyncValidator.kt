/*
 * Validates a form field's value against the server, debouncing edits and discarding results that
 * are out of date. handleAsyncCheck is called on each change; it cancels pending work and
 * schedules validateFieldIfNeeded on the main-thread handler after a delay. validateFieldAsync
 * bumps a request counter, records the value and sends a blocking POST on a shared thread pool.
 * When the response arrives, it is used only if the value and counter still match and the screen
 * is still on top, and the outcome is delivered through the callbacks on the main thread.
 */
package com.gardafen.members.sdk.views.form.text

import android.os.Handler
import android.os.Looper
import com.gardafen.members.sdk.ApiInstance
import com.gardafen.members.sdk.api.GardafenAPI
import com.gardafen.members.sdk.controllers.shared.BaseViewController
import com.gardafen.members.sdk.data.Field
import com.gardafen.members.sdk.utils.Misc
import com.gardafen.members.sdk.utils.extensions.localized
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

class AsyncValidator(
    private val tdField: Field,
    private val controller: BaseViewController?,
    private val onPreValidation: (validationID: Long, value: String?) -> Unit,
    private val onFailedToValidate: (createdId: Long, requestValue: String?) -> Unit,
    private val onValidationSuccess: (createdId: Long, requestValue: String?) -> Unit,
    private val onValidationError: (createdId: Long, errorString: String?) -> Unit
) {
    /**
     * Written from the worker thread and again on the main thread; it holds the server's error
     * text, the generic failure text, or null after a successful check.
     */
    var asyncValidationError: String? = null
        private set
    private val handler = Handler(Looper.getMainLooper())
    @Volatile
    private var asyncValidationValue = ""
    /**
     * Incremented for each request; a response whose captured count differs from this value
     * belongs to an older request.
     */
    private var asyncValidationCount = 0L

    fun handleAsyncCheck(fieldValue: String?) {
        if (tdField.params?.contains("TDFieldOptionAsyncValidation") == true) {
            // Clearing the recorded value makes any in-flight response fail the check in
            // validateFieldAsync, and lets the same text be validated again later.
            asyncValidationValue = ""
            if (fieldValue != null && fieldValue.isNotEmpty()) {
                // Removes every pending runnable on this handler, including result callbacks that
                // were posted but have not run yet.
                handler.removeCallbacksAndMessages(null)
                validateFieldIfNeededWithDelay(fieldValue)
            } else {
                handler.removeCallbacksAndMessages(null)
            }
        }
    }
    /**
     * With the default 750 ms, typing "a", "ab" and "abc" less than 750 ms apart validates only
     * "abc".
     */
    fun validateFieldIfNeededWithDelay(fieldValue: String?, delay: Long = 750) {
        handler.postDelayed(object : Runnable {
            override fun run() {
                validateFieldIfNeeded(fieldValue)
            }
        }, delay)
    }

    fun validateFieldIfNeeded(fieldValue: String?) {
        // Skips empty input and a value that is already being validated or has just been
        // validated.
        if (fieldValue != null && fieldValue.isNotEmpty() && asyncValidationValue != fieldValue) {
            validateFieldAsync(fieldValue)
        }
    }

    fun validateFieldAsync(value: String) {
        asyncValidationCount++
        val localAsyncValidationCount = asyncValidationCount
        // The id passed here is also passed to the result callbacks, so callers can match each
        // outcome to its request.
        onPreValidation(asyncValidationCount, value)
        // Recorded here on the main thread, before the call, so an edit made during the request
        // can invalidate it.
        asyncValidationValue = value
        executorService.execute {
            val body = HashMap<String, Any?>()
            body["field_name"] = tdField.name
            body["value"] = value
            body["type"] = tdField.type
            tdField.screen?.let {
                body["screen_name"] = it.name
            }
            ApiInstance.currentUser?.let { member ->
                body["logged_in_member_id"] = member.memberID
            }
            controller?.let { baseController ->
                val urlRequest = baseController.urlRequest
                if (urlRequest.params.containsKey("member_id")) {
                    body["member_id"] = urlRequest.params["member_id"]
                }
            }
            // Entries from the action's data are merged in after the standard keys.
            tdField.action?.data?.let { dataMap ->
                Misc.addEntriesFromJson(body, dataMap)
            }
            val action = tdField.action
            // An action of type "url" supplies the endpoint; any other action, or none, uses
            // "/field_validation".
            val url = if (action != null && action.type == "url") action.value else "/field_validation"
            val result = ApiInstance.gardafenAPI.makeApiCall(GardafenAPI.HTTPMethod.POST, url, body, false)
            // With no controller or no top controller this check passes, and the result is still
            // applied.
            if (controller?.navigationController?.topController != null
                && controller.navigationController?.topController != controller
            ) {
                // Screen has changed, no need to set errors
                return@execute
            }
            // For example, request 3 is sent for "abc" and the user then types "abcd":
            // handleAsyncCheck clears the value and later requests raise the count, so the
            // response for "abc" is dropped.
            if (asyncValidationValue.isNotEmpty() && asyncValidationValue == value
                    && asyncValidationCount == localAsyncValidationCount) {
                // No edits since request was made
                asyncValidationError = GardafenAPI.getResponseErrorString(result)
                handler.post {
                    // result.first marks whether the call completed; a completed call can still
                    // carry an error string, which is reported as a validation error instead of a
                    // success.
                    if (result.first) {
                        if (asyncValidationError != null) {
                            onValidationError(localAsyncValidationCount, asyncValidationError)
                        } else {
                            onValidationSuccess(localAsyncValidationCount, null)
                        }
                    } else {
                        asyncValidationError =
                            "Your request could not be completed. Please try again.".localized()
                        onFailedToValidate(localAsyncValidationCount, asyncValidationError)
                    }
                }
            }
        }
    }
    companion object {
        /**
         * Created on first use and shared by all validators; the cached pool reuses idle threads
         * and creates new ones as needed.
         */
        private val executorService: ExecutorService by lazy { Executors.newCachedThreadPool() }
    }
}
