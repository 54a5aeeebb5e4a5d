package com.gardafen.members.sdk.data;

import com.gardafen.members.sdk.ActivityBase;
import com.gardafen.members.sdk.ApiInstance;
import com.gardafen.members.sdk.controllers.shared.BaseViewController;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * A screen as the backend describes it (see ScreenParser for the JSON keys): its fields, footer
 * fields, hidden fields (sent with the action, never shown), conditional fields, dialogs, the
 * action its buttons run and free data ("screen_data" holds the JSON "data" object).
 */
public class Screen {

    public String name;
    public String title;
    public String barColor;
    /** Simple name of the controller that shows this screen; null means BaseViewController. */
    public String controller;
    public ArrayList<String> params = new ArrayList<>();
    public ArrayList<Field> fields = new ArrayList<>();
    public ArrayList<Field> footerFields = new ArrayList<>();
    public ArrayList<Field> hiddenFields = new ArrayList<>();
    public ArrayList<Conditional> conditionals = new ArrayList<>();
    public ArrayList<TDDialog> dialogs = new ArrayList<>();
    public HashMap<String, Object> data = new HashMap<>();
    public Action action = new Action();
    /** Who receives this screen's result (e.g. a ListViewAction), set by the opener. */
    public Object delegate;

    public Screen() {
    }

    /**
     * The field with this name among the fields, footer fields, hidden fields and the fields nested
     * in containers; null when there is none.
     */
    public Field fieldForFieldName(String fieldName) {
        if (fieldName == null) {
            return null;
        }
        Field found = findIn(fields, fieldName);
        if (found == null) {
            found = findIn(footerFields, fieldName);
        }
        if (found == null) {
            found = findIn(hiddenFields, fieldName);
        }
        return found;
    }

    private static Field findIn(List<Field> list, String fieldName) {
        if (list == null) {
            return null;
        }
        for (Field field : list) {
            if (field == null) {
                continue;
            }
            if (fieldName.equals(field.name)) {
                return field;
            }
            if (field.fieldLayouts != null) {
                for (Layout layout : field.fieldLayouts) {
                    if (layout == null) {
                        continue;
                    }
                    Field nested = findIn(layout.getContainerFields(), fieldName);
                    if (nested != null) {
                        return nested;
                    }
                }
            }
        }
        return null;
    }

    /**
     * Builds the controller for the stored screen with this name (the controller class the screen
     * names, else BaseViewController), with the screen as its data. Null when no such screen is
     * stored.
     */
    public static BaseViewController loadScreenByName(ActivityBase activity, String screenName) {
        if (ApiInstance.data == null) {
            return null;
        }
        Screen screen = ApiInstance.data.getScreenByName(screenName);
        if (screen == null) {
            return null;
        }
        return BaseViewController.createForScreen(screen);
    }
}
