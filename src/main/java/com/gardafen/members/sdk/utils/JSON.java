/*
 * toMap and toList each walk their container and pass every element to fromJson, which calls back
 * into them for nested objects and arrays, so a whole tree becomes HashMaps and ArrayLists.
 */
package com.gardafen.members.sdk.utils;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

/**
 * Turns org.json values into plain maps and lists (nested values too; JSON null becomes null).
 */
public final class JSON {

    private JSON() {
    }

    public static HashMap<String, Object> toMap(JSONObject json) {
        HashMap<String, Object> map = new HashMap<>();
        // A null object gives an empty map rather than null, so callers can read the result
        // without a check.
        if (json == null) {
            return map;
        }
        Iterator<String> keys = json.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            map.put(key, fromJson(json.opt(key)));
        }
        return map;
    }

    public static List<Object> toList(JSONArray array) {
        List<Object> list = new ArrayList<>();
        if (array == null) {
            return list;
        }
        for (int i = 0; i < array.length(); i++) {
            list.add(fromJson(array.opt(i)));
        }
        return list;
    }

    private static Object fromJson(Object value) {
        if (value == null || value == JSONObject.NULL) {
            return null;
        }
        if (value instanceof JSONObject) {
            return toMap((JSONObject) value);
        }
        if (value instanceof JSONArray) {
            return toList((JSONArray) value);
        }
        // Any other value, such as a string, number or boolean, is returned as it is.
        return value;
    }
}
