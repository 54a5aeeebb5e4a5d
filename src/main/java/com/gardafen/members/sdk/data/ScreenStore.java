package com.gardafen.members.sdk.data;

import com.gardafen.members.sdk.utils.ScreenParser;
import com.gardafen.members.sdk.utils.extensions.JSONUtilsKt;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.LinkedHashMap;

/**
 * The screens the backend sent, by name (ApiInstance.data). Each lookup parses a copy of the
 * stored JSON, so every controller gets its own Screen, Field and screen data objects, and what a
 * screen adds to its data (e.g. a search's results) never lands in the store.
 */
public class ScreenStore {

    private final LinkedHashMap<String, JSONObject> screens = new LinkedHashMap<>();

    /** Stores each screen object of the array under its "name", replacing one stored before. */
    public synchronized void addScreens(JSONArray screensJson) {
        for (int i = 0; i < screensJson.length(); i++) {
            addScreen(screensJson.optJSONObject(i));
        }
    }

    public synchronized void addScreen(JSONObject screenJson) {
        if (screenJson == null) {
            return;
        }
        String name = screenJson.optString("name", "");
        if (!name.isEmpty()) {
            screens.put(name, screenJson);
        }
    }

    public synchronized void clear() {
        screens.clear();
    }

    /** A newly parsed copy of the stored screen, or null when none has that name. */
    public Screen getScreenByName(String name) {
        JSONObject json;
        synchronized (this) {
            json = name != null ? screens.get(name) : null;
        }
        return json != null ? ScreenParser.parseScreen(JSONUtilsKt.copy(json)) : null;
    }
}
