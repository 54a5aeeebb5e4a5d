/*
 * Stand-in for the SDK's backend, for runs and tests on this machine: the server validation of
 * form fields (AsyncValidator).
 *
 * - POST field_validation {"field_name", "value", "type", ...}: checks the value against the
 *   field's entry in validation/field-validation.json of the data folder:
 *     "taken":    values already in use (compared without case); a value among them is refused;
 *     "taken_in": {"collection", "field"}: values of that field in the records of that
 *                 collection (BackendStore, e.g. kept by a screen action) are in use too;
 *     "message":  the error text, "%s" replaced by the value.
 *   The answer is {"field_name", "value", "valid": true} or the same with "valid": false and
 *   "error": text. A field with no entry is accepted; a call without field_name or value gives a
 *   422 error answer.
 */
package stub.backend;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.Locale;

final class FormsCalls {

    private static final String VALIDATION_FILE = "validation/field-validation.json";

    private FormsCalls() {
    }

    static void register() {
        BackendServer.route("field_validation", FormsCalls::fieldValidation);
    }

    private static BackendServer.Response fieldValidation(BackendServer.Request request) throws Exception {
        String fieldName = request.values.optString("field_name", "");
        String value = request.values.optString("value", "");
        if (fieldName.isEmpty() || request.values.isNull("value") || value.isEmpty()) {
            return BackendServer.Response.error(422, "field_name and value are required.");
        }
        JSONObject rules = (JSONObject) BackendData.read(VALIDATION_FILE);
        JSONObject rule = rules.optJSONObject(fieldName);
        String error = rule == null ? null : check(rule, value);

        JSONObject answer = new JSONObject();
        answer.put("field_name", fieldName);
        answer.put("value", value);
        answer.put("valid", error == null);
        if (error != null) {
            answer.put("error", error);
        }
        return BackendServer.Response.json(answer);
    }

    /** The error text for a refused value, or null when the value is accepted. */
    private static String check(JSONObject rule, String value) {
        String message = rule.optString("message", "%s is not accepted.");
        String normalized = value.trim().toLowerCase(Locale.ROOT);

        JSONArray taken = rule.optJSONArray("taken");
        if (taken != null && contains(taken, normalized)) {
            return String.format(message, value);
        }
        JSONObject takenIn = rule.optJSONObject("taken_in");
        if (takenIn != null) {
            String field = takenIn.optString("field");
            for (JSONObject record : BackendStore.records(takenIn.optString("collection"))) {
                if (record.optString(field, "").trim().toLowerCase(Locale.ROOT).equals(normalized)) {
                    return String.format(message, value);
                }
            }
        }
        return null;
    }

    private static boolean contains(JSONArray values, String normalized) {
        for (int i = 0; i < values.length(); i++) {
            if (values.optString(i).trim().toLowerCase(Locale.ROOT).equals(normalized)) {
                return true;
            }
        }
        return false;
    }
}
