/*
 * Stand-in for the SDK's backend, for runs and tests on this machine: the screens and the screen
 * actions, worked from the data files under /backend/ (stubs/data/backend/).
 *
 * - GET screens: {"screens": [...]}, every screen in screens/*.json in file-name order (a file
 *   holds one screen object or an array of them). The first screen is the start screen; it gets
 *   a button for each action that has a "menu" title, in the order of the action files, which
 *   runs that action (so each job's action file puts its entry on the start screen).
 * - Screen actions: each entry of actions/*.json maps an action path to what the backend does with
 *   the values sent to it:
 *     "rules":  checks on the values, in order; the first that fails gives an error answer
 *               {"error": message} (422). A rule names a "field", its "message", and one or
 *               more of "required": true, "min_length": n, "max_length": n, "pattern": regex
 *               (the whole value must match); all but "required" apply only to a value that is
 *               not empty.
 *     "store":  a collection the values are kept in (BackendStore); the entry's number is then
 *               the value "entry_number".
 *     "screen": the name of the screen answered, {"screens": [...]}, looked up in screens/ and
 *               responses/; "{{key}}" in its texts is replaced by the value sent (or computed)
 *               under key, and by "" when there is none.
 */
package stub.backend;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.util.Iterator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class ScreenActions {

    private static final Pattern PLACEHOLDER = Pattern.compile("\\{\\{([A-Za-z0-9_.|-]+)\\}\\}");

    private ScreenActions() {
    }

    static void register() throws IOException {
        JSONArray menu = new JSONArray();
        BackendServer.route("screens", request -> {
            JSONArray screens = screensIn("screens");
            JSONObject start = screens.optJSONObject(0);
            if (start != null) {
                JSONArray fields = start.optJSONArray("fields");
                if (fields == null) {
                    fields = new JSONArray();
                    start.put("fields", fields);
                }
                for (int i = 0; i < menu.length(); i++) {
                    fields.put(menu.get(i));
                }
            }
            JSONObject answer = new JSONObject();
            answer.put("screens", screens);
            return BackendServer.Response.json(answer);
        });
        for (String file : BackendData.list("actions")) {
            JSONObject actions = (JSONObject) BackendData.read("actions/" + file);
            for (Iterator<String> paths = actions.keys(); paths.hasNext(); ) {
                String path = paths.next();
                JSONObject action = actions.optJSONObject(path);
                if (action == null) {
                    throw new IOException("Action " + path + " in actions/" + file + " is not an object.");
                }
                BackendServer.route(path, request -> act(action, request));
                String title = action.optString("menu", "");
                if (!title.isEmpty()) {
                    menu.put(menuButton(path, title));
                }
            }
        }
    }

    /** A start-screen button that runs the action at path. */
    private static JSONObject menuButton(String path, String title) throws IOException {
        try {
            JSONObject action = new JSONObject();
            action.put("type", "url");
            action.put("value", path);
            JSONObject button = new JSONObject();
            button.put("name", "menu_" + path.replaceAll("[^A-Za-z0-9]+", "_"));
            button.put("type", "callToActionButton");
            button.put("title", title);
            button.put("action", action);
            return button;
        } catch (JSONException e) {
            throw new IOException(e);
        }
    }

    private static BackendServer.Response act(JSONObject action, BackendServer.Request request)
            throws Exception {
        JSONObject values = request.values;
        JSONArray rules = action.optJSONArray("rules");
        if (rules != null) {
            for (int i = 0; i < rules.length(); i++) {
                String failure = check(rules.getJSONObject(i), values);
                if (failure != null) {
                    return BackendServer.Response.error(422, failure);
                }
            }
        }
        JSONObject known = new JSONObject(values.toString());
        String store = action.optString("store", "");
        if (!store.isEmpty()) {
            int number = BackendStore.add(store, new JSONObject(values.toString()));
            known.put("entry_number", number);
        }
        JSONArray screens = new JSONArray();
        if (action.has("screen")) {
            JSONObject screen = findScreen(action.getString("screen"));
            if (screen == null) {
                return BackendServer.Response.error(500, "The backend has no screen " + action.getString("screen") + ".");
            }
            screens.put(fill(screen, known));
        }
        JSONObject answer = new JSONObject();
        answer.put("screens", screens);
        return BackendServer.Response.json(answer);
    }

    /** The message of a rule the values fail, or null when they pass it. */
    private static String check(JSONObject rule, JSONObject values) throws JSONException {
        String value = text(values, rule.getString("field")).trim();
        boolean fails = value.isEmpty()
                ? rule.optBoolean("required")
                : rule.has("min_length") && value.length() < rule.getInt("min_length")
                        || rule.has("max_length") && value.length() > rule.getInt("max_length")
                        || rule.has("pattern") && !Pattern.compile(rule.getString("pattern")).matcher(value).matches();
        return fails ? rule.getString("message") : null;
    }

    /** A value as text: "" when missing or null. */
    static String text(JSONObject values, String key) {
        if (!values.has(key) || values.isNull(key)) {
            return "";
        }
        return String.valueOf(values.opt(key));
    }

    /** The screens of a data folder, in file-name order. */
    static JSONArray screensIn(String folder) throws IOException {
        JSONArray screens = new JSONArray();
        for (String file : BackendData.list(folder)) {
            Object json = BackendData.read(folder + "/" + file);
            if (json instanceof JSONArray) {
                JSONArray array = (JSONArray) json;
                for (int i = 0; i < array.length(); i++) {
                    screens.put(array.opt(i));
                }
            } else {
                screens.put(json);
            }
        }
        return screens;
    }

    /** The screen of that name in screens/ or responses/, or null. */
    static JSONObject findScreen(String name) throws IOException {
        for (String folder : new String[] {"screens", "responses"}) {
            JSONArray screens = screensIn(folder);
            for (int i = 0; i < screens.length(); i++) {
                JSONObject screen = screens.optJSONObject(i);
                if (screen != null && name.equals(screen.optString("name"))) {
                    return screen;
                }
            }
        }
        return null;
    }

    /** A copy of the JSON with "{{key}}" in its strings replaced by the values' texts. */
    static Object fill(Object json, JSONObject values) throws JSONException {
        if (json instanceof JSONObject) {
            JSONObject source = (JSONObject) json;
            JSONObject copy = new JSONObject();
            for (Iterator<String> keys = source.keys(); keys.hasNext(); ) {
                String key = keys.next();
                copy.put(key, fill(source.get(key), values));
            }
            return copy;
        }
        if (json instanceof JSONArray) {
            JSONArray source = (JSONArray) json;
            JSONArray copy = new JSONArray();
            for (int i = 0; i < source.length(); i++) {
                copy.put(fill(source.get(i), values));
            }
            return copy;
        }
        if (json instanceof String) {
            Matcher matcher = PLACEHOLDER.matcher((String) json);
            StringBuffer out = new StringBuffer();
            while (matcher.find()) {
                matcher.appendReplacement(out, Matcher.quoteReplacement(text(values, matcher.group(1))));
            }
            matcher.appendTail(out);
            return out.toString();
        }
        return json;
    }
}
