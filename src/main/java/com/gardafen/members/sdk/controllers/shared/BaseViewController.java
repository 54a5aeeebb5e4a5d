package com.gardafen.members.sdk.controllers.shared;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Rect;
import android.location.Location;
import android.net.Uri;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.gardafen.concurrency.NamedThread;
import com.gardafen.members.sdk.ActivityBase;
import com.gardafen.members.sdk.ApiInstance;
import com.gardafen.members.sdk.GardafenSdkPreferences;
import com.gardafen.members.sdk.MainActivity;
import com.gardafen.members.sdk.R;
import com.gardafen.members.sdk.api.Error;
import com.gardafen.members.sdk.api.GardafenAPI;
import com.gardafen.members.sdk.api.URLRequest;
import com.gardafen.members.sdk.api.URLResponse;
import com.gardafen.members.sdk.controllers.IFieldControllerActions;
import com.gardafen.members.sdk.data.Action;
import com.gardafen.members.sdk.data.Field;
import com.gardafen.members.sdk.data.Screen;
import com.gardafen.members.sdk.data.TDDialog;
import com.gardafen.members.sdk.data.TDDialogKt;
import com.gardafen.members.sdk.data.field.FieldActionEvent;
import com.gardafen.members.sdk.data.palette.PaletteValues;
import com.gardafen.members.sdk.data.palette.TDPalette;
import com.gardafen.members.sdk.nav.ScreenActivityType;
import com.gardafen.members.sdk.nav.ScreenTransitionDataKey;
import com.gardafen.members.sdk.ui.UIFactory;
import com.gardafen.members.sdk.utils.FieldUtils;
import com.gardafen.members.sdk.utils.FieldValueHandler;
import com.gardafen.members.sdk.utils.IndicatorViewActions;
import com.gardafen.members.sdk.utils.Logger;
import com.gardafen.members.sdk.utils.Misc;
import com.gardafen.members.sdk.utils.PhotoHandler;
import com.gardafen.members.sdk.utils.colormanager.ColorManager;
import com.gardafen.members.sdk.utils.colormanager.DefaultColorManagerFactory;
import com.gardafen.members.sdk.utils.extensions.ViewUtilsKt;
import com.gardafen.members.sdk.utils.field.FieldStateHandler;
import com.gardafen.members.sdk.utils.field.FieldStateHandlersProvider;
import com.gardafen.members.sdk.utils.field.IFieldStateHandler;
import com.gardafen.members.sdk.utils.palette.PaletteManager;
import com.gardafen.members.sdk.utils.vchelper.IVCDataProvider;
import com.gardafen.members.sdk.utils.vchelper.PreNavigationHandler;
import com.gardafen.members.sdk.utils.vchelper.ScreenFieldsValidator;
import com.gardafen.members.sdk.views.FormPhotoPicker;
import com.gardafen.members.sdk.views.FormTextFieldContainer;
import com.gardafen.members.sdk.views.HeaderLabel;
import com.gardafen.members.sdk.views.ScreenScrollView;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

/**
 * Shows one screen: builds the views of its fields into the header, the scrolling items container
 * and the footer, runs the actions of its fields (backend calls, dialogs, selectors) and takes the
 * navigation controller's lifecycle calls. Subclasses (the controllers a screen can name) hook
 * into each step.
 */
public class BaseViewController implements IFieldControllerActions {

    /** The packages of the controllers a screen can name by their NAME. */
    private static final String[] CONTROLLER_PACKAGES = {
            "com.gardafen.members.sdk.controllers.",
            "com.gardafen.members.sdk.controllers.shared."
    };

    /** Screen data key of the time zone the screen's dates and times are in. */
    public static final String TIME_ZONE_KEY = "time_zone";

    // region ***** STATE *****

    public MainActivity mainAct;
    public ActivityBase activity;
    public NavigationController navigationController;

    /** The screen shown. */
    public Screen screenData;
    /** The values sent with this screen's actions: those carried over from earlier screens. */
    public URLRequest urlRequest = new URLRequest();
    /** The backend's answer that opened this screen, if any. */
    public URLResponse urlResponse;

    /** The views of the fields by field name, in the order they were made. */
    public LinkedHashMap<String, View> fields = new LinkedHashMap<>();
    /** What the user picked on this screen (e.g. a list row), sent with its actions. */
    public HashMap<String, Object> selectedData = new HashMap<>();
    /** The text field marked TDFieldOptionFirstResponder, which takes the input first. */
    public FormTextFieldContainer inputOnDemand;
    /** Picks the photos of this screen (camera, gallery or file), for a screen that takes them. */
    public PhotoHandler photoHandler;

    /** The screen's view: background image, header, scrolling items and footer. */
    public RelativeLayout rootView;
    public View header;
    protected ScreenScrollView rootScrollView;
    public LinearLayout screenItemsContainer;
    public LinearLayout footerItemsContainer;
    public FrameLayout backgroundImage;
    /** The visible bounds of the items container, recorded for transitions. */
    public Rect scrollBounds = new Rect();

    /** The colours of the header, the items and the footer, from the screen's palettes. */
    public ColorManager headerColorManager;
    public ColorManager screenColorManager;
    public ColorManager footerColorManager;

    private IFieldStateHandler fieldStateHandler;

    private IVCDataProvider vcDataProvider;
    private PreNavigationHandler preNavigationHandler;

    // endregion

    // region ***** CREATION *****

    /**
     * The controller of a screen: the one whose NAME is the controller the screen names, else a
     * BaseViewController; the screen is its data.
     */
    public static BaseViewController createForScreen(Screen screen) {
        BaseViewController controller = controllerNamed(screen.controller);
        if (controller == null) {
            controller = new BaseViewController();
        }
        controller.screenData = screen;
        return controller;
    }

    private static BaseViewController controllerNamed(String name) {
        if (name == null || name.isEmpty()) {
            return null;
        }
        for (String controllerPackage : CONTROLLER_PACKAGES) {
            try {
                Class<?> type = Class.forName(controllerPackage + name);
                if (!BaseViewController.class.isAssignableFrom(type)
                        || !name.equals(type.getField("NAME").get(null))) {
                    continue;
                }
                return (BaseViewController) type.getConstructor().newInstance();
            } catch (ReflectiveOperationException e) {
                // not a controller of this package
            }
        }
        Logger.TDLogW(BaseViewController.class, "No controller named " + name);
        return null;
    }

    /**
     * Called by the navigation controller that shows this controller: the first time, the
     * screen's views are made and filled from the screen data.
     */
    void attachTo(NavigationController navigationController) {
        this.navigationController = navigationController;
        activity = navigationController.activity;
        if (activity instanceof MainActivity) {
            mainAct = (MainActivity) activity;
        }
        if (rootView != null) {
            return;
        }
        rootView = (RelativeLayout) LayoutInflater.from(activity)
                .inflate(R.layout.gardafen_view_controller, null, false);
        rootView.setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        backgroundImage = rootView.findViewById(R.id.gardafen_background_image);
        rootScrollView = rootView.findViewById(R.id.gardafen_root_scroll_view);
        screenItemsContainer = rootView.findViewById(R.id.gardafen_screen_items_container);
        footerItemsContainer = rootView.findViewById(R.id.gardafen_footer_items_container);
        setupScreenWithData(screenData);
    }

    // endregion

    // region ***** ACCESSORS *****

    @Override
    public Screen getScreen() {
        return screenData;
    }

    public ScreenScrollView getRootScrollView() {
        return rootScrollView;
    }

    /** This controller's state as its helpers read it. */
    public IVCDataProvider getVcDataProvider() {
        if (vcDataProvider == null) {
            BaseViewController controller = this;
            vcDataProvider = new IVCDataProvider() {
                @Override
                public LinkedHashMap<String, View> getFields() {
                    return controller.fields;
                }

                @Override
                public Screen getScreen() {
                    return controller.screenData;
                }

                @Override
                public URLRequest getUrlRequest() {
                    return controller.urlRequest;
                }

                @Override
                public MainActivity getMainAct() {
                    return controller.mainAct;
                }

                @Override
                public BaseViewController getBaseController() {
                    return controller;
                }

                @Override
                public NavigationController getNavigationController() {
                    return controller.navigationController;
                }
            };
        }
        return vcDataProvider;
    }

    // endregion

    // region ***** SCREEN *****

    /**
     * Builds the screen's views: the title as the header, each field's view in the items
     * container and each footer field's view in the footer.
     */
    public void setupScreenWithData(Screen screen) {
        if (screen == null) {
            return;
        }
        screenData = screen;

        if (PaletteManager.isInitialized()) {
            PaletteManager.INSTANCE.addPalettesFromScreen(screen);
        }
        headerColorManager = createHeaderColorManager(PaletteManager.INSTANCE.getHeaderPalette(screen));
        screenColorManager = createScreenColorManager(PaletteManager.INSTANCE.getScreenPalette(screen));
        footerColorManager = createFooterColorManager(PaletteManager.INSTANCE.getFooterPalette(screen));

        int background = screenColorManager.getColorByName(PaletteValues.BACKGROUND);
        if (background != ColorManager.DEFAULT_ERROR_COLOR_VALUE) {
            backgroundImage.setBackgroundColor(background);
        }
        header = createHeader(screen);
        if (header != null) {
            ViewGroup content = rootView.findViewById(R.id.gardafen_screen_content);
            content.addView(header, 0);
        }
        for (Field field : screen.fields) {
            createViewForField(screenItemsContainer, -1, field);
        }
        for (Field field : screen.footerFields) {
            createViewForField(footerItemsContainer, -1, field);
        }
        footerItemsContainer.setVisibility(
                footerItemsContainer.getChildCount() > 0 ? View.VISIBLE : View.GONE);
    }

    /** A heading with the screen's title, or null when it has none. */
    protected View createHeader(Screen screen) {
        if (screen.title == null || screen.title.isEmpty()) {
            return null;
        }
        HeaderLabel label = new HeaderLabel(activity);
        label.setText(screen.title);
        label.setTextSize(22);
        int textColor = headerColorManager.getColorByName(PaletteValues.TEXT);
        if (textColor != ColorManager.DEFAULT_ERROR_COLOR_VALUE) {
            label.setTextColor(textColor);
        }
        int padding = Math.round(16 * activity.getResources().getDisplayMetrics().density);
        label.setPadding(padding, padding, padding, padding / 2);
        label.setLayoutParams(new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        return label;
    }

    /**
     * Makes the view of the field in the container at the index (null or -1: at the end) and
     * keeps it under the field's name. Fields marked TDFieldOptionIgnore get no view; those marked
     * TDFieldOptionHidden get a hidden one.
     */
    public void createViewForField(ViewGroup container, Integer index, Field field) {
        if (container == null || field == null || field.params.contains("TDFieldOptionIgnore")) {
            return;
        }
        if (buildFieldView(container, index == null ? -1 : index, field) && field.name != null) {
            fields.put(field.name, field.view);
        }
    }

    /**
     * Makes the view of the field (through UIFactory) in the container; a click on it runs the
     * field's action. False when no view shows the field's type.
     */
    boolean buildFieldView(ViewGroup container, int index, Field field) {
        if (field.clickActionListener == null && field.action != null) {
            field.clickActionListener = clicked -> handleAction(clicked.action, clicked);
        }
        if (!UIFactory.createViewForField(this, container, index, field) || field.view == null) {
            Logger.TDLogW(this, "No view for field " + field.name + " of type " + field.type);
            return false;
        }
        View view = field.view;
        if (view instanceof FormTextFieldContainer) {
            // A date picker input shows its initial value (or the earliest slot) once built.
            ((FormTextFieldContainer) view).setInitialValue();
        }
        if (field.params.contains("TDFieldOptionHidden")) {
            view.setVisibility(View.GONE);
        }
        Object templatedType = Misc.fieldDataObject(field, "templated_field_type");
        view.setTag(R.id.gardafen_templated_view_type_tag,
                templatedType instanceof String ? templatedType : null);
        Object stateTags = Misc.fieldDataObject(field, "actionEventStatesTags");
        if (stateTags instanceof String && !((String) stateTags).isEmpty()) {
            ViewUtilsKt.setFieldPropertyAwareTags(view, Arrays.asList(((String) stateTags).split("\\|")));
        }
        return true;
    }

    /** Removes the view of the named field from the screen. */
    public void removeField(String name) {
        View view = fields.remove(name);
        if (view != null && view.getParent() instanceof ViewGroup) {
            ((ViewGroup) view.getParent()).removeView(view);
        }
    }

    // endregion

    // region ***** ACTIONS *****

    /**
     * Runs the action of a field (or the screen's, with no field) once the keyboard is down and
     * the views have taken their last input.
     */
    @Override
    public void handleAction(Action action, Field field) {
        if (action == null) {
            return;
        }
        boolean isButton = field != null && field.view instanceof IndicatorViewActions;
        Misc.hideSoftKeyboard(activity);
        activity.handler.post(() -> new HandleActionCallback(this, action, field, isButton).invoke());
    }

    /**
     * Runs the action by its type: "url" sends the screen's values to the backend, "dialog" shows
     * the named dialog of the screen (or closes it: "dismiss"), anything else is a selector.
     *
     * @param isButton whether the field's view is a button that shows the request is running
     */
    public void handleActionDeferred(Action action, Field field, boolean isButton) {
        String type = action.type != null ? action.type : "";
        switch (type) {
            case "url":
                performUrlAction(action, isButton ? (IndicatorViewActions) field.view : null, field);
                break;
            case "dialog":
                handleDialogAction(action);
                break;
            default:
                invokeSelector(action, field);
                break;
        }
    }

    /** The screen's own action, as when its main button is tapped. */
    public void screenActionRequested() {
        handleAction(screenData.action, null);
    }

    private void handleDialogAction(Action action) {
        if ("dismiss".equals(action.value)) {
            mainAct.dismissDialog();
            return;
        }
        TDDialog dialog = TDDialogKt.dialogByName(screenData, action.value);
        if (dialog != null) {
            mainAct.showDialog(this, dialog);
        } else {
            Logger.TDLogW(this, "No dialog named " + action.value);
        }
    }

    /**
     * Runs the selector the action names; removePhoto and editPhoto (the edit_photo dialog's) go
     * to the screen's photo picker with the photo's index from the action data.
     */
    public void invokeSelector(Action action, Field field) {
        if (action == null || action.value == null) {
            return;
        }
        if ("removePhoto".equals(action.value) || "editPhoto".equals(action.value)) {
            for (View view : fields.values()) {
                if (view instanceof FormPhotoPicker) {
                    int index = action.data.optInt("index");
                    if ("removePhoto".equals(action.value)) {
                        ((FormPhotoPicker) view).removePhoto(index);
                    } else {
                        ((FormPhotoPicker) view).editPhoto(index);
                    }
                    return;
                }
            }
        }
        invokeSelector(action.value);
    }

    /** Runs a named selector; subclasses handle theirs. */
    public void invokeSelector(String name) {
        Logger.TDLogW(this, "Unknown selector " + name);
    }

    /** Opens the URL (a path is on the backend's server) in a browser. */
    @Override
    public void openUrl(String url) {
        if (url == null || url.isEmpty()) {
            return;
        }
        String full = url;
        String server = GardafenSdkPreferences.Companion.getInstance().getServerUrl();
        if (url.startsWith("/") && server != null) {
            full = server.replaceAll("/+$", "") + url;
        }
        try {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(full)));
        } catch (ActivityNotFoundException e) {
            Logger.TDLogE(this, "No app opens " + full);
        }
    }

    /**
     * A url action: when the fields are valid and there is a network, its pre-navigation steps run
     * (e.g. the location is added, a modal closes), then the screen's values (and the action's
     * data) go to the action's path; the sender shows that the request runs.
     */
    private void performUrlAction(Action action, IndicatorViewActions sender, Field field) {
        if (!validateFieldCompletion(field)) {
            return;
        }
        if (!Misc.isNetworkAvailable(activity)) {
            displayNoInternetError();
            return;
        }
        Runnable send = () -> sendAction(action, sender);
        if (preNavigationHandler == null) {
            preNavigationHandler = new PreNavigationHandler(getVcDataProvider());
        }
        if (!preNavigationHandler.handlePreNavigation(action, null, send)) {
            send.run();
        }
    }

    private void sendAction(Action action, IndicatorViewActions sender) {
        URLRequest request = buildURLRequest();
        request.populateParams(action.data);
        if (sender != null) {
            sender.startActivityIndicatorView();
        }
        NamedThread.create(() -> {
            Pair<Boolean, Object> result = ApiInstance.gardafenAPI.makeApiCall(
                    GardafenAPI.HTTPMethod.POST, action.value, request.params, false);
            activity.handler.post(() -> onActionResult(result, request, sender));
        }, "td__ScreenAction").start();
    }

    private void onActionResult(Pair<Boolean, Object> result, URLRequest request,
            IndicatorViewActions sender) {
        String errorText = GardafenAPI.getResponseErrorString(result);
        if (!Boolean.TRUE.equals(result.first) || errorText != null) {
            if (sender != null) {
                sender.stopActivityIndicatorView();
            }
            actionFailureCompletion(result.second instanceof Error
                    ? (Error) result.second : new Error(errorText != null ? errorText : ""));
            return;
        }
        pendingRequest = request;
        pendingSender = sender;
        try {
            actionSuccessCompletion(URLResponse.fromResult(result.second));
        } finally {
            pendingRequest = null;
            pendingSender = null;
        }
    }

    /** The request and sender of the answer actionSuccessCompletion is handling. */
    private URLRequest pendingRequest;
    private IndicatorViewActions pendingSender;

    /**
     * The backend answered an action: its first screen is pushed, with the values sent so far
     * carried over.
     */
    public void actionSuccessCompletion(URLResponse response) {
        IndicatorViewActions sender = pendingSender;
        List<Screen> screens = response != null ? response.responseScreens : null;
        if (screens == null || screens.isEmpty()) {
            if (sender != null) {
                sender.stopActivityIndicatorView();
            }
            return;
        }
        BaseViewController next = createForScreen(screens.get(0));
        next.urlRequest = pendingRequest != null ? pendingRequest : buildURLRequest();
        next.urlResponse = response;
        // A modal closed by the action's pre-navigation: the screen goes to the one below it.
        NavigationController target = navigationController;
        if (!target.rootView.isAttachedToWindow() && target.parentNavController != null) {
            target = target.parentNavController;
        }
        target.pushViewController(next, true, null, sender, null);
    }

    /** The backend refused an action: its error is shown. */
    public void actionFailureCompletion(Error error) {
        if (error != null && !error.getErrorString().isEmpty()) {
            activity.showError(error.getErrorString());
        } else {
            activity.showError(ApiInstance.activityHelper.getLocalizedString(
                    "Your request could not be completed. Please try again."));
        }
    }

    public void displayNoInternetError() {
        activity.showError(ApiInstance.activityHelper.getLocalizedString(
                "No Internet connection. Please check your connection and try again."));
    }

    /**
     * Whether the screen's values may be sent; fields in error show their error.
     *
     * @param field the field whose action asks, or null
     */
    public boolean validateFieldCompletion(Field field) {
        List<Field> errors = new ScreenFieldsValidator(getVcDataProvider()).validateScreenFields();
        if (errors.isEmpty()) {
            return true;
        }
        View firstError = errors.get(0).view;
        if (firstError != null) {
            rootScrollView.smoothScrollTo(0, firstError.getTop());
            focusAccessibilityView(firstError);
        }
        return false;
    }

    // endregion

    // region ***** VALUES *****

    /**
     * A request with the values carried over from earlier screens and this screen's values.
     */
    public URLRequest buildURLRequest() {
        URLRequest request = new URLRequest();
        if (urlRequest != null) {
            request.params.putAll(urlRequest.params);
        }
        addParamsToUrlRequest(request);
        return request;
    }

    /**
     * Adds this screen's values to the request: the hidden fields, the fields' values and the
     * request data of what was picked.
     */
    public void addParamsToUrlRequest(URLRequest request) {
        for (Field hidden : screenData.hiddenFields) {
            if (hidden.name != null) {
                request.params.put(hidden.name, hidden.text);
            }
        }
        request.params.putAll(getFieldValues());
        Object pickedData = selectedData.get("url_request_data");
        if (pickedData instanceof JSONObject) {
            request.populateParams((JSONObject) pickedData);
        }
    }

    /**
     * The values of the field views that hold one, by field name (a view's Map value is merged
     * as it is).
     */
    public HashMap<String, Object> getFieldValues() {
        HashMap<String, Object> values = new HashMap<>();
        for (Map.Entry<String, View> entry : fields.entrySet()) {
            if (!(entry.getValue() instanceof FieldValueHandler)) {
                continue;
            }
            Object value = ((FieldValueHandler) entry.getValue()).getFieldValue();
            if (value instanceof Map) {
                for (Map.Entry<?, ?> item : ((Map<?, ?>) value).entrySet()) {
                    values.put(String.valueOf(item.getKey()), item.getValue());
                }
            } else if (value != null) {
                values.put(entry.getKey(), value);
            }
        }
        return values;
    }

    // endregion

    // region ***** FORM HOOKS *****

    /** A field added drop-down fields to the screen. */
    public void onDropDownFieldsInserted(List<Field> fields) {
    }

    /** The keyboard went down. */
    public void onKeyboardHidden() {
    }

    /** The keyboard's done key in the field's input; true when the screen handled it. */
    public boolean handleInput(FormTextFieldContainer container) {
        return false;
    }

    /** The user picked the option at position (its value: selection) of a drop-down field. */
    public void dropDownItemSelected(FormTextFieldContainer container, String selection, int position) {
    }

    /** Sets the keyboard action of the screen's last input. */
    public void setLastFieldActionGo() {
    }

    /** The time zone of the screen's dates and times: the screen's, else the device's. */
    public String getTimeZone() {
        Object timeZone = Misc.screenDataObject(screenData, TIME_ZONE_KEY);
        return timeZone instanceof String && !((String) timeZone).isEmpty()
                ? (String) timeZone : TimeZone.getDefault().getID();
    }

    // endregion

    // region ***** ACCESSIBILITY *****

    /** Gives accessibility focus to the view once it is laid out. */
    public void focusAccessibilityView(View view) {
        if (view == null) {
            return;
        }
        view.post(() -> {
            view.performAccessibilityAction(AccessibilityNodeInfo.ACTION_ACCESSIBILITY_FOCUS, null);
            view.sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_FOCUSED);
        });
    }

    /** Focuses the heading, else the first field's view. */
    public void focusBestAccessibilityView() {
        View view = getHeadingView();
        if (view == null && !fields.isEmpty()) {
            view = fields.values().iterator().next();
        }
        focusAccessibilityView(view);
    }

    /** The view that names the screen. */
    public View getHeadingView() {
        return header;
    }

    // endregion

    // region ***** TRANSITIONS *****

    /** The screen's visible views in reading order: header, items, footer. */
    public ArrayList<View> getOrderedViews() {
        ArrayList<View> views = new ArrayList<>();
        if (header != null && header.getVisibility() == View.VISIBLE) {
            views.add(header);
        }
        addVisibleChildren(screenItemsContainer, views);
        addVisibleChildren(footerItemsContainer, views);
        return views;
    }

    /** The views that move in when this screen is pushed; null until they can be known. */
    public ArrayList<View> getEnteringPushOrderedViews() {
        return getOrderedViews();
    }

    private static void addVisibleChildren(ViewGroup group, List<View> views) {
        if (group == null) {
            return;
        }
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            if (child.getVisibility() == View.VISIBLE) {
                views.add(child);
            }
        }
    }

    // endregion

    // region ***** LIFECYCLE *****

    /** The controller came on top (pushed, or back after the one above it left). */
    public void onStart(ScreenActivityType activityType,
            HashMap<ScreenTransitionDataKey, Object> metaData) {
        if (ApiInstance.activityHelper != null && screenData != null) {
            ApiInstance.activityHelper.trackScreen(screenData.name);
        }
    }

    /** Another controller came on top of this one. */
    public void onPause() {
    }

    /** This controller is leaving the stack. */
    public void onStop() {
    }

    /** This controller's screen starts to leave the view (it is covered or popped). */
    public void onStartPopTransition() {
    }

    public void onPushTransitionStart() {
    }

    /** This controller's screen has come into view. */
    public void onPushTransitionEnd() {
        if (ApiInstance.isTalkbackEnabled()) {
            focusBestAccessibilityView();
        }
    }

    /** The device configuration changed: the field views adapt. */
    public void onConfigurationChanged() {
        for (View view : fields.values()) {
            if (view instanceof FieldValueHandler) {
                ((FieldValueHandler) view).onConfigurationChanged();
            }
        }
    }

    public void onActivityResumed() {
    }

    public void onActivityPaused() {
    }

    public void onActivityDestroyed() {
    }

    public void onActivityLowMemory() {
    }

    // endregion

    // region ***** BACK *****

    /** The bar's back button: goes back when the screen allows it, then runs onConfirm. */
    public void onBackButtonPressed(Runnable onConfirm) {
        if (backNavigationAllowed()) {
            navigationController.popScreen(true, true, onConfirm);
        }
    }

    /** Whether leaving this screen by back is allowed now. */
    public boolean backNavigationAllowed() {
        return true;
    }

    /**
     * The back key in a modal: goes back within the modal, or closes it from its first screen.
     * True when handled.
     */
    public boolean onBackPressedModalHandle() {
        if (!backNavigationAllowed()) {
            return true;
        }
        if (navigationController.controllers.size() > 1) {
            navigationController.popScreen(true, true, null);
        } else if (navigationController.parentNavController != null) {
            navigationController.parentNavController.hideModalScreen(true);
        }
        return true;
    }

    /** True when the back key goes to onBackButtonPressed even with no controller below this one. */
    public boolean onBackPressedHandle() {
        return false;
    }

    // endregion

    // region ***** LOCATION AND BIOMETRICS *****

    /** The text asking to allow location services for this screen. */
    public String locationAlertMessage() {
        return ApiInstance.activityHelper.getLocalizedString(
                "Allowing location services lets this step use your current location.");
    }

    public void onLocationReceived(Location location) {
    }

    public void onLocationPermissionGranted() {
    }

    public void onLocationPermissionDenied() {
    }

    public void onBiometricResult(boolean success, int code) {
    }

    // endregion

    // region ***** COLOURS AND STATES *****

    public ColorManager createHeaderColorManager(TDPalette palette) {
        return DefaultColorManagerFactory.createColorManager(activity, null, palette);
    }

    public ColorManager createScreenColorManager(TDPalette palette) {
        return DefaultColorManagerFactory.createColorManager(activity, null, palette);
    }

    public ColorManager createFooterColorManager(TDPalette palette) {
        return DefaultColorManagerFactory.createColorManager(activity, null, palette);
    }

    /** Applies the states of the event's entries to the screen's views. */
    public void handleActionEvent(FieldActionEvent event, JSONArray actionEventStates) {
        getFieldStateHandler().handleActionEvent(event, actionEventStates);
    }

    /** Applies action event states (JSON objects with tags and properties) to the screen's views. */
    @Override
    public void handleStates(JSONArray states) {
        getFieldStateHandler().handleStates(states);
    }

    private IFieldStateHandler getFieldStateHandler() {
        if (fieldStateHandler == null) {
            fieldStateHandler = createFieldStateHandler();
        }
        return fieldStateHandler;
    }

    /** Applies states to the views of the screen's fields, footer fields and nested fields. */
    public IFieldStateHandler createFieldStateHandler() {
        return new FieldStateHandler(createDefaultStateHandlersProvider(), () -> {
            Set<View> views = new LinkedHashSet<>();
            if (screenData != null) {
                for (Field field : screenData.fields) {
                    views.addAll(FieldUtils.allViews(field));
                }
                for (Field field : screenData.footerFields) {
                    views.addAll(FieldUtils.allViews(field));
                }
            }
            return views;
        });
    }

    /** How properties apply to views that do not apply them themselves. */
    public FieldStateHandlersProvider createDefaultStateHandlersProvider() {
        return FieldStateHandlersProvider.DEFAULT;
    }

    // endregion
}
