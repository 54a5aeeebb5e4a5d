package com.gardafen.members.sdk;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.Pair;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.gardafen.concurrency.NamedThread;
import com.gardafen.members.sdk.api.GardafenAPI;
import com.gardafen.members.sdk.controllers.shared.BaseViewController;
import com.gardafen.members.sdk.controllers.shared.NavigationController;
import com.gardafen.members.sdk.data.Field;
import com.gardafen.members.sdk.data.Screen;
import com.gardafen.members.sdk.data.TDDialog;
import com.gardafen.members.sdk.ui.EnterAnimationStyle;
import com.gardafen.members.sdk.ui.ExitAnimationStyle;
import com.gardafen.members.sdk.ui.UIFactory;
import com.gardafen.members.sdk.utils.dialogs.TransitionHelper;
import com.gardafen.members.sdk.utils.palette.PaletteManager;
import com.gardafen.members.sdk.utils.palette.cacheable.InMemoryPaletteDataSource;
import com.gardafen.members.sdk.utils.LocationHandler;

import kotlin.Unit;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * The app's activity. At start it sets up the SDK (ApiInstance, the preferences and the backend
 * client), fetches the screens from the backend and shows the first one. It passes permission and
 * activity results to the callbacks the screens set, and the back key, its lifecycle and
 * configuration changes to the screen shown. It also shows the screens' dialogs and alerts.
 */
public class MainActivity extends ActivityBase {

    /** The SharedPreferences file of GardafenSdkPreferences (the server URL among others). */
    public static final String PREFERENCES_NAME = "gardafen_sdk_preferences";
    /** The backend path of the screen list: {"screens": [...]}, the first one is shown first. */
    public static final String SCREENS_PATH = "screens";
    /** How long a dialog takes to come in or go out when it names no duration, in ms. */
    private static final long DIALOG_DURATION = 300;

    /** Receives the result of a permission request. */
    public interface OnRequestPermissionResultCallback {
        void onRequestPermissionResult(int requestCode, String[] permissions, int[] grantResults);
    }

    /** Receives the result of an activity started for a result. */
    public interface ActivityResultCallback {
        void onActivityResult(int requestCode, int resultCode, Intent data);
    }

    /** Set while the app sends the user to another app (camera, settings...). */
    public boolean skipAuthPrompt;
    /** Set while a permission dialog of the system is shown. */
    public boolean permissionFlag;
    /** Set while a field's context menu is open. */
    public boolean contextMenuOpen;

    /** The member's location for the screens. */
    public final LocationHandler locationHandler = new LocationHandler(this);

    private OnRequestPermissionResultCallback permissionResultCallback;
    private boolean permissionRequestPending;
    private ActivityResultCallback activityResultCallback;
    private boolean userOnboarding;

    private View dialogLayout;
    private long dialogDuration = DIALOG_DURATION;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ApiInstance.context = getApplicationContext();
        ApiInstance.density = getResources().getDisplayMetrics().density;
        ApiInstance.activityHelper = new ActivityHelper(this, getString(R.string.app_name));
        GardafenSdkPreferences.Companion.getInstance()
                .setSharedPreferences(getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE));
        ApiInstance.gardafenAPI = new GardafenAPI();
        PaletteManager.init(new InMemoryPaletteDataSource());

        setContentView(R.layout.gardafen_activity_main);
        mainLayoutContainer = findViewById(R.id.gardafen_main_layout_container);
        navigationController = new NavigationController(this, mainLayoutContainer);
        loadScreens();
    }

    /**
     * Fetches the screen list off the main thread, stores it and shows the first screen; a failure
     * is shown as an error.
     */
    private void loadScreens() {
        NamedThread.create(() -> {
            Pair<Boolean, Object> result = ApiInstance.gardafenAPI.makeApiCall(
                    GardafenAPI.HTTPMethod.GET, SCREENS_PATH, new HashMap<>(), false);
            handler.post(() -> onScreensLoaded(result));
        }, "td__LoadScreens").start();
    }

    private void onScreensLoaded(Pair<Boolean, Object> result) {
        JSONArray screens = null;
        if (Boolean.TRUE.equals(result.first)) {
            screens = result.second instanceof JSONArray
                    ? (JSONArray) result.second : ((JSONObject) result.second).optJSONArray("screens");
        }
        if (screens == null || screens.length() == 0) {
            String error = GardafenAPI.getResponseErrorString(result);
            showError(error != null ? error
                    : ApiInstance.activityHelper.getLocalizedString("No screens to show."));
            return;
        }
        ApiInstance.data.clear();
        ApiInstance.data.addScreens(screens);
        GardafenSdkPreferences.Companion.getInstance()
                .setLastScreenRetrievalTimestamp(System.currentTimeMillis());
        String firstName = screens.optJSONObject(0) != null ? screens.optJSONObject(0).optString("name") : null;
        BaseViewController first = Screen.loadScreenByName(this, firstName);
        if (first == null) {
            showError(ApiInstance.activityHelper.getLocalizedString("No screens to show."));
            return;
        }
        navigationController.pushViewController(first, false);
    }

    /** The controller the user sees, if any. */
    private BaseViewController visibleController() {
        return navigationController != null ? navigationController.getVisibleController() : null;
    }

    // region ***** RESULTS *****

    /** The callback of the next permission results (it replaces the one set before). */
    public void setOnRequestPermissionResultCallback(OnRequestPermissionResultCallback callback) {
        permissionResultCallback = callback;
        permissionRequestPending = callback != null;
    }

    /** Whether a permission request waits for its result. */
    public boolean permissionRequestInProgress() {
        return permissionRequestPending;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        permissionRequestPending = false;
        permissionFlag = false;
        if (permissionResultCallback != null) {
            permissionResultCallback.onRequestPermissionResult(requestCode, permissions, grantResults);
        }
    }

    /** The callback of the next activity results (it replaces the one set before). */
    public void setActivityResultCallback(ActivityResultCallback callback) {
        activityResultCallback = callback;
    }

    /** The callback of the next activity results, if any. */
    public ActivityResultCallback getActivityResultCallback() {
        return activityResultCallback;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (activityResultCallback != null) {
            activityResultCallback.onActivityResult(requestCode, resultCode, data);
        }
    }

    // endregion

    // region ***** LIFECYCLE AND BACK *****

    @Override
    public void onBackPressed() {
        if (findViewById(R.id.alert_view).getVisibility() == View.VISIBLE) {
            dismissAlertView(true);
            return;
        }
        if (dialogLayout != null) {
            dismissDialog();
            return;
        }
        if (navigationController == null || !navigationController.onBackPressed()) {
            super.onBackPressed();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        BaseViewController controller = visibleController();
        if (controller != null) {
            controller.onActivityResumed();
        }
    }

    @Override
    protected void onPause() {
        BaseViewController controller = visibleController();
        if (controller != null) {
            controller.onActivityPaused();
        }
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        if (navigationController != null) {
            for (BaseViewController controller : navigationController.controllers) {
                controller.onActivityDestroyed();
            }
        }
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        BaseViewController controller = visibleController();
        if (controller != null) {
            controller.onActivityLowMemory();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        BaseViewController controller = visibleController();
        if (controller != null) {
            controller.onConfigurationChanged();
        }
    }

    /** Whether the user is in the onboarding steps (a permissions screen is shown). */
    public void setUserOnboarding(boolean onboarding) {
        userOnboarding = onboarding;
    }

    // endregion

    // region ***** DIALOGS AND ALERTS *****

    /**
     * Shows the dialog's fields over the screen, made, kept under their names and run by the
     * controller (so their values go with its actions); a field's action closes the dialog first.
     * A dialog already shown is replaced.
     */
    public void showDialog(BaseViewController controller, TDDialog dialog) {
        ViewGroup parent = findViewById(R.id.dialog_parent);
        ViewGroup content = findViewById(R.id.gardafen_dialog_content);
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        for (Field field : dialog.fields) {
            Field.ClickActionListener fieldAction = field.clickActionListener;
            if (field.action != null || fieldAction != null) {
                field.clickActionListener = clicked -> {
                    if (!"dialog".equals(clicked.action != null ? clicked.action.type : null)) {
                        dismissDialog();
                    }
                    if (fieldAction != null) {
                        fieldAction.onFieldClicked(clicked);
                    } else {
                        controller.handleAction(clicked.action, clicked);
                    }
                };
            }
            controller.createViewForField(layout, -1, field);
        }
        View shade = parent.findViewById(R.id.gardafen_dialog_shade);
        TransitionHelper transitions = new TransitionHelper(content, shade);
        View shown = dialogLayout;
        content.addView(layout);
        dialogLayout = layout;
        dialogDuration = dialog.getDuration() > 0 ? dialog.getDuration() : DIALOG_DURATION;
        if (shown != null) {
            transitions.transition(shown, layout, dialog);
            return;
        }
        saveAccessibilityFocusView();
        parent.setVisibility(View.VISIBLE);
        parent.bringToFront();
        shade.setOnClickListener(v -> dismissDialog());
        transitions.enter(EnterAnimationStyle.SLIDE_FROM_BOTTOM, dialogDuration,
                () -> Unit.INSTANCE, () -> Unit.INSTANCE);
    }

    /** Closes the dialog shown, if any. */
    public void dismissDialog() {
        if (dialogLayout == null) {
            return;
        }
        ViewGroup parent = findViewById(R.id.dialog_parent);
        ViewGroup content = findViewById(R.id.gardafen_dialog_content);
        dialogLayout = null;
        new TransitionHelper(content, parent.findViewById(R.id.gardafen_dialog_shade))
                .exit(ExitAnimationStyle.SLIDE_TO_BOTTOM, dialogDuration, () -> Unit.INSTANCE, () -> {
                    if (dialogLayout == null) {
                        content.removeAllViews();
                        content.setTranslationY(0);
                        parent.setVisibility(View.GONE);
                    }
                    restoreLastFocusedView();
                    return Unit.INSTANCE;
                });
    }

    /**
     * Shows an alert over everything: an optional icon, the title, the message, a button for each
     * action field (their click listeners or actions run on tap) and a cancel button that closes
     * the alert and runs onCancel.
     *
     * @param icon                drawable resource of the icon, or null
     * @param dismissOnShadeTap   whether a tap beside the alert cancels it
     */
    public void showAlertView(Integer icon, String title, String message, String cancelTitle,
            ArrayList<Field> actions, boolean dismissOnShadeTap, Runnable onCancel) {
        View alert = findViewById(R.id.alert_view);
        ImageView iconView = findViewById(R.id.gardafen_alert_icon);
        if (icon != null) {
            iconView.setImageResource(icon);
            iconView.setVisibility(View.VISIBLE);
        } else {
            iconView.setVisibility(View.GONE);
        }
        ((TextView) findViewById(R.id.gardafen_alert_title)).setText(title);
        ((TextView) findViewById(R.id.gardafen_alert_message)).setText(message);

        LinearLayout buttons = findViewById(R.id.gardafen_alert_buttons);
        buttons.removeAllViews();
        BaseViewController controller = visibleController();
        if (actions != null) {
            for (Field field : actions) {
                if (field.clickActionListener == null && controller != null) {
                    field.clickActionListener = clicked -> {
                        dismissAlertView(true);
                        controller.handleAction(clicked.action, clicked);
                    };
                }
                if (field.type == null) {
                    field.type = UIFactory.TEXT_TYPE;
                }
                if (controller != null) {
                    UIFactory.createViewForField(controller, buttons, -1, field);
                }
            }
        }
        Field cancel = new Field();
        cancel.type = UIFactory.TEXT_TYPE;
        cancel.name = "alert_cancel";
        cancel.title = cancelTitle != null && !cancelTitle.isEmpty()
                ? cancelTitle : ApiInstance.activityHelper.getLocalizedString("Cancel");
        cancel.clickActionListener = clicked -> {
            dismissAlertView(true);
            if (onCancel != null) {
                onCancel.run();
            }
        };
        if (controller != null) {
            UIFactory.createViewForField(controller, buttons, -1, cancel);
        }
        alert.setOnClickListener(dismissOnShadeTap ? v -> cancel.clickActionListener.onFieldClicked(cancel) : null);

        saveAccessibilityFocusView();
        alert.setAlpha(1);
        alert.setVisibility(View.VISIBLE);
        alert.bringToFront();
        GardafenSdkPreferences.Companion.getInstance().setSiAlertViewVisible(true);
    }

    /** Closes the alert, fading it out when animated. */
    public void dismissAlertView(boolean animated) {
        View alert = findViewById(R.id.alert_view);
        GardafenSdkPreferences.Companion.getInstance().setSiAlertViewVisible(false);
        Runnable hide = () -> {
            alert.setVisibility(View.GONE);
            alert.setAlpha(1);
            restoreLastFocusedView();
        };
        if (!animated) {
            hide.run();
            return;
        }
        alert.animate().alpha(0).setDuration(200).withEndAction(hide).start();
    }

    // endregion
}
