package com.gardafen.members.sdk;

import android.content.Context;

import com.gardafen.members.sdk.utils.Logger;

import java.util.IllegalFormatException;

/**
 * App-level helpers the views reach through ApiInstance.activityHelper: localized strings, the
 * brand name shown to the member, and analytics events and screen views.
 */
public class ActivityHelper {

    private final Context context;
    /** Brand name shown in texts such as "<brand> Documents". */
    public String displayBrand;

    public ActivityHelper(Context context, String displayBrand) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        this.displayBrand = displayBrand;
    }

    /**
     * The app's string resource named by the key, else the key itself, formatted with the args
     * (String.format rules, e.g. "%s") when there are any.
     */
    public String getLocalizedString(String key, Object... args) {
        if (key == null) {
            return "";
        }
        String text = key;
        int id = context.getResources().getIdentifier(key, "string", context.getPackageName());
        if (id != 0) {
            text = context.getString(id);
        }
        if (args == null || args.length == 0) {
            return text;
        }
        try {
            return String.format(text, args);
        } catch (IllegalFormatException e) {
            Logger.TDLogE(this, e.getMessage());
            return text;
        }
    }

    public void trackEvent(String category, String action, String label) {
        Logger.TDLogI(this, "event|" + category + "|" + action + "|" + label);
    }

    public void trackScreen(String screenName) {
        Logger.TDLogI(this, "screen|" + screenName);
    }
}
