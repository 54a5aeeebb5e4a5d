package com.gardafen.members.sdk;

import android.content.Context;
import android.view.accessibility.AccessibilityManager;

import com.gardafen.members.sdk.api.GardafenAPI;
import com.gardafen.members.sdk.data.Member;
import com.gardafen.members.sdk.data.ScreenStore;

/**
 * The SDK's shared state, set up by MainActivity at start: the context and screen density, the
 * localizer/analytics helper, the stored screens, the backend client, the logged-in member and the
 * brand colours the backend sends (null = the app's own colours).
 */
public class ApiInstance {

    public static Context context;
    public static float density = 1f;
    public static ActivityHelper activityHelper;
    public static ScreenStore data = new ScreenStore();
    public static GardafenAPI gardafenAPI;

    /** False while a transition runs, so touches are ignored. */
    public static boolean userInteractionEnabled = true;
    /** True when UI tests drive the app; views then skip animations and expose test hooks. */
    public static boolean isAutomatedTesting;
    public static Member currentUser;

    public static Long primaryColor;
    public static Long secondaryColor;
    public static Long tertiaryColor;
    public static Long errorColor;
    public static Integer errorTextColor;

    /** Corner radius of buttons and panels, in dp. */
    public static float cornerRadiusDp = 4f;
    /** Whether the "Pulse rev 1" look is used. */
    public static boolean designPulseRev1 = true;

    private ApiInstance() {
    }

    public static Context getContext() {
        return context;
    }

    public static boolean isTalkbackEnabled() {
        if (context == null) {
            return false;
        }
        AccessibilityManager manager = (AccessibilityManager) context.getSystemService(Context.ACCESSIBILITY_SERVICE);
        return manager != null && manager.isEnabled() && manager.isTouchExplorationEnabled();
    }

    /** The corner radius in pixels. */
    public static float getCornerRadius() {
        return cornerRadiusDp * density;
    }

    public static boolean useDesignPulseRev1() {
        return designPulseRev1;
    }
}
