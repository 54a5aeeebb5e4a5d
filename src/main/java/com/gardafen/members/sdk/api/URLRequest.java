package com.gardafen.members.sdk.api;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Iterator;

/**
 * The values a screen sends with its action. Controllers and helpers add to params; the whole map
 * is the body (or query) of the backend call.
 */
public class URLRequest {

    public HashMap<String, Object> params = new HashMap<>();

    /**
     * Copies every entry of the given JSON into params, replacing values under the same keys.
     * JSON nulls become null values.
     */
    public void populateParams(JSONObject json) {
        if (json == null) {
            return;
        }
        Iterator<String> keys = json.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            Object value = json.opt(key);
            params.put(key, value == JSONObject.NULL ? null : value);
        }
    }
}
