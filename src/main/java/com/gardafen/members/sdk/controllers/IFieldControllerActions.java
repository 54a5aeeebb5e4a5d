package com.gardafen.members.sdk.controllers;

import com.gardafen.members.sdk.data.Action;
import com.gardafen.members.sdk.data.Field;
import com.gardafen.members.sdk.data.Screen;

import org.json.JSONArray;

/**
 * What a field view may ask of the controller that shows it.
 */
public interface IFieldControllerActions {

    /** Runs the action of a field (a url request, a dialog, a selector...). */
    void handleAction(Action action, Field field);

    void openUrl(String url);

    Screen getScreen();

    /** Applies action event states (JSON objects with "tags" and "properties") to the screen's views. */
    void handleStates(JSONArray states);
}
