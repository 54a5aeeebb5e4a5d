package com.gardafen.members.sdk.api;

import com.gardafen.members.sdk.data.Screen;
import com.gardafen.members.sdk.utils.ScreenParser;

import org.json.JSONObject;

import java.util.List;

/**
 * A successful answer of the backend to a screen action: the screens it sends (its "screens"
 * array, parsed) and its JSON object.
 */
public class URLResponse {

    public List<Screen> responseScreens;
    /** The answer when it is a JSON object, else null. */
    public JSONObject responseJSON;

    public URLResponse(List<Screen> responseScreens, JSONObject responseJSON) {
        this.responseScreens = responseScreens;
        this.responseJSON = responseJSON;
    }

    /** The response of a successful call's payload (the second of makeApiCall's result). */
    public static URLResponse fromResult(Object payload) {
        return new URLResponse(ScreenParser.parseScreens(payload),
                payload instanceof JSONObject ? (JSONObject) payload : null);
    }
}
