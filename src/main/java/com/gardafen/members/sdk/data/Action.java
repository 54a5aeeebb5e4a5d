package com.gardafen.members.sdk.data;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * What a field or screen does when triggered: the type ("url", "dialog", a selector...), its value
 * (a server path, "dismiss", a selector name), extra data sent with it and the navigation steps
 * run before and after it.
 */
public class Action {

    public String type;
    public String value = "";
    public JSONObject data = new JSONObject();
    public ArrayList<String> preNavigation = new ArrayList<>();
    public ArrayList<String> postNavigation = new ArrayList<>();

    public Action() {
    }

    public Action copy() {
        Action copy = new Action();
        copy.type = type;
        copy.value = value;
        try {
            copy.data = data != null ? new JSONObject(data.toString()) : null;
        } catch (JSONException e) {
            copy.data = data;
        }
        copy.preNavigation = preNavigation != null ? new ArrayList<>(preNavigation) : new ArrayList<>();
        copy.postNavigation = postNavigation != null ? new ArrayList<>(postNavigation) : new ArrayList<>();
        return copy;
    }
}
