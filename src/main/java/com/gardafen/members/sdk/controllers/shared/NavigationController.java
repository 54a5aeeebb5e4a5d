package com.gardafen.members.sdk.controllers.shared;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.gardafen.members.sdk.ActivityBase;
import com.gardafen.members.sdk.ApiInstance;
import com.gardafen.members.sdk.R;
import com.gardafen.members.sdk.nav.ScreenActivityType;
import com.gardafen.members.sdk.nav.ScreenTransitionDataKey;
import com.gardafen.members.sdk.utils.ColorUtils;
import com.gardafen.members.sdk.utils.IndicatorViewActions;
import com.gardafen.members.sdk.utils.Misc;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Stack;

/**
 * A stack of view controllers shown in a container, under a bar with a back button, the title,
 * a close button (for modals) and a progress indicator ("progressBar"). Pushing a controller
 * shows its screen over the previous one with a transition of their ordered views; popping goes
 * back. A controller (or a web page) can be shown modally over everything, in a navigation
 * controller of its own whose parentNavController is this one.
 */
public class NavigationController {

    /** Screen data key of the flow's progress (0-100) that the bar's indicator shows. */
    public static final String PROGRESS_KEY = "progress";
    /** Screen option that hides the bar's progress indicator. */
    public static final String HIDE_PROGRESS_OPTION = "TDScreenOptionHideProgressBar";

    private static final long MIN_TRANSITION_DURATION = 300;
    private static final long TRANSITION_DURATION_PER_VIEW = 30;
    private static final long MAX_TRANSITION_DURATION = 600;
    private static final long POP_DURATION = 250;
    private static final long MODAL_DURATION = 300;

    // region ***** VARIABLES *****

    public final ActivityBase activity;
    /** The controllers shown, the top one visible. */
    public final Stack<BaseViewController> controllers = new Stack<>();
    /** The controller shown modally over this one, if any. */
    public BaseViewController presentedViewController;
    /** The navigation controller this one is shown modally in, if any. */
    public NavigationController parentNavController;
    /** True while a push or pop transition runs. */
    public boolean isAnimating;

    /** The views that move in and out during a push transition, in order. */
    public ArrayList<View> enteringViews;
    public ArrayList<View> exitingViews;
    public long transitionDuration = MIN_TRANSITION_DURATION;

    /** This navigation controller's own view: the bar above the screens. */
    public final ViewGroup rootView;
    public final RelativeLayout progressBar;
    public final TextView progressBarTitle;
    public final View progressBarShade;
    public final ImageView backButton;
    public final ImageView closeButton;
    private final ProgressBar progressIndicator;
    private final FrameLayout screensContainer;

    private final ViewGroup container;
    /** The modal's layer over the activity's screens and the navigation controller inside it. */
    private FrameLayout modalLayer;
    private NavigationController modalNavigationController;

    /** The bar's state saved by createSnapshot. */
    private BarSnapshot snapshot;

    // endregion

    // region ***** INITIALIZATION *****

    public NavigationController(ActivityBase activity, ViewGroup container) {
        this.activity = activity;
        this.container = container;
        rootView = (ViewGroup) LayoutInflater.from(activity)
                .inflate(R.layout.gardafen_navigation_controller, container, false);
        progressBar = rootView.findViewById(R.id.gardafen_progress_bar);
        progressBarTitle = rootView.findViewById(R.id.progress_bar_title);
        progressBarShade = rootView.findViewById(R.id.gardafen_progress_bar_shade);
        backButton = rootView.findViewById(R.id.gardafen_back_button);
        closeButton = rootView.findViewById(R.id.gardafen_close_button);
        progressIndicator = rootView.findViewById(R.id.gardafen_progress_indicator);
        screensContainer = rootView.findViewById(R.id.gardafen_screens_container);
        container.addView(rootView);

        backButton.setOnClickListener(v -> {
            BaseViewController top = getTopController();
            if (top != null && !isAnimating) {
                top.onBackButtonPressed(null);
            }
        });
        closeButton.setOnClickListener(v -> {
            if (parentNavController != null) {
                parentNavController.hideModalScreen(true);
            }
        });
        updateBar();
    }

    // endregion

    // region ***** STACK *****

    /** The controller on top of the stack, or null. */
    public BaseViewController getTopController() {
        return controllers.isEmpty() ? null : controllers.peek();
    }

    /** The controller the user sees: the top of the modal shown over this one, else the top. */
    public BaseViewController getVisibleController() {
        if (modalNavigationController != null && modalNavigationController.getTopController() != null) {
            return modalNavigationController.getVisibleController();
        }
        return getTopController();
    }

    public void pushViewController(BaseViewController controller, boolean animated) {
        pushViewController(controller, animated, null, null, null);
    }

    /**
     * Shows the controller's screen on top. With an animation (and a screen below it) the views of
     * both screens move when the new one is laid out; the sender's busy indicator stops and
     * onComplete runs when the transition ends.
     *
     * @param forwardedParams extra data for the controller's onStart
     * @param sender          the view whose action opened the screen
     */
    public void pushViewController(BaseViewController controller, boolean animated,
            HashMap<ScreenTransitionDataKey, Object> forwardedParams, IndicatorViewActions sender,
            Runnable onComplete) {
        BaseViewController fromController = getTopController();
        controller.attachTo(this);
        controllers.push(controller);

        View toRoot = controller.rootView;
        screensContainer.addView(toRoot);
        updateBar();

        HashMap<ScreenTransitionDataKey, Object> metaData =
                forwardedParams != null ? forwardedParams : new HashMap<>();
        metaData.put(ScreenTransitionDataKey.FROM_CONTROLLER, fromController);

        if (fromController != null) {
            fromController.onPause();
        }
        controller.onStart(ScreenActivityType.PUSH_SCREEN, metaData);

        if (fromController == null) {
            controller.onPushTransitionStart();
            controller.onPushTransitionEnd();
            finishPush(null, sender, onComplete);
            return;
        }
        if (!animated) {
            fromController.onStartPopTransition();
            controller.onPushTransitionStart();
            controller.onPushTransitionEnd();
            finishPush(fromController, sender, onComplete);
            return;
        }

        isAnimating = true;
        Runnable complete = () -> finishPush(fromController, null, onComplete);
        toRoot.addOnLayoutChangeListener(new TransitionLayoutChangeListener(
                this, toRoot, controller, complete, metaData, sender));
    }

    /** After a push: hides the screen below and stops the sender's indicator. */
    private void finishPush(BaseViewController fromController, IndicatorViewActions sender,
            Runnable onComplete) {
        isAnimating = false;
        if (fromController != null) {
            fromController.rootView.setVisibility(View.GONE);
        }
        if (sender != null) {
            sender.stopActivityIndicatorView();
        }
        if (onComplete != null) {
            onComplete.run();
        }
    }

    /**
     * Goes back to the controller below the top one. Unless forced, the top controller may refuse
     * (backNavigationAllowed). Nothing happens with fewer than two controllers or while a
     * transition runs.
     */
    public void popScreen(boolean animated, boolean force, Runnable onComplete) {
        if (controllers.size() < 2 || isAnimating) {
            return;
        }
        BaseViewController popped = controllers.peek();
        if (!force && !popped.backNavigationAllowed()) {
            return;
        }
        BaseViewController toController = controllers.get(controllers.size() - 2);

        popped.onStartPopTransition();
        popped.onStop();
        controllers.pop();

        View toRoot = toController.rootView;
        toRoot.setVisibility(View.VISIBLE);
        updateBar();

        HashMap<ScreenTransitionDataKey, Object> metaData = new HashMap<>();
        metaData.put(ScreenTransitionDataKey.FROM_CONTROLLER, popped);
        toController.onStart(ScreenActivityType.POP_SCREEN, metaData);

        Runnable finish = () -> {
            isAnimating = false;
            screensContainer.removeView(popped.rootView);
            popped.rootView.setTranslationX(0);
            toRoot.setAlpha(1);
            if (onComplete != null) {
                onComplete.run();
            }
        };
        if (!animated) {
            finish.run();
            return;
        }
        isAnimating = true;
        ValueAnimator animator = ValueAnimator.ofFloat(0, 1);
        animator.setDuration(POP_DURATION);
        animator.setInterpolator(new DecelerateInterpolator());
        animator.addUpdateListener(a -> {
            float value = (float) a.getAnimatedValue();
            popped.rootView.setTranslationX(value * screensContainer.getWidth());
            toRoot.setAlpha(value);
        });
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                finish.run();
            }
        });
        toRoot.setAlpha(0);
        animator.start();
    }

    /**
     * Handles the back key: the shown modal handles it first, then the top controller, which goes
     * back (onBackButtonPressed) when it handles the key itself or has one below it. False when
     * nothing handled it.
     */
    public boolean onBackPressed() {
        if (modalNavigationController != null) {
            BaseViewController modalTop = modalNavigationController.getTopController();
            if (modalTop != null) {
                return modalTop.onBackPressedModalHandle();
            }
            hideModalScreen(true);
            return true;
        }
        BaseViewController top = getTopController();
        if (top == null) {
            return false;
        }
        if (isAnimating) {
            return true;
        }
        if (top.onBackPressedHandle() || controllers.size() > 1) {
            top.onBackButtonPressed(null);
            return true;
        }
        return false;
    }

    // endregion

    // region ***** MODAL *****

    /** Shows the controller modally over this navigation controller. */
    public void showModalScreen(BaseViewController controller, Runnable onShown) {
        NavigationController modal = openModalLayer();
        presentedViewController = controller;
        modal.pushViewController(controller, false);
        animateModal(true, onShown);
    }

    /**
     * Shows the page at the URL modally, in a web view under a cancel button. The handler gets the
     * inflated view and the web view's page events.
     */
    @SuppressLint("SetJavaScriptEnabled")
    public void showWebViewModal(String url, WebViewHandler webViewHandler) {
        NavigationController modal = openModalLayer();
        View page = LayoutInflater.from(activity)
                .inflate(R.layout.gardafen_webview_modal, modal.screensContainer, false);
        modal.screensContainer.addView(page);
        WebView webView = page.findViewById(R.id.gardafen_modal_webview);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String pageUrl, Bitmap favicon) {
                webViewHandler.onPageStarted(page, view, pageUrl);
            }

            @Override
            public void onPageFinished(WebView view, String pageUrl) {
                webViewHandler.onPageFinished(page, view, pageUrl);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String pageUrl) {
                return webViewHandler.shouldOverrideUrlLoading(view, pageUrl);
            }
        });
        webViewHandler.onViewInflated(page);
        webView.loadUrl(url);
        animateModal(true, null);
    }

    public void hideModalScreen() {
        hideModalScreen(false, null);
    }

    public void hideModalScreen(boolean animated) {
        hideModalScreen(animated, null);
    }

    /** Closes the modal shown over this navigation controller; onHidden runs once it is gone. */
    public void hideModalScreen(boolean animated, Runnable onHidden) {
        if (modalLayer == null) {
            if (onHidden != null) {
                onHidden.run();
            }
            return;
        }
        NavigationController modal = modalNavigationController;
        FrameLayout layer = modalLayer;
        modalNavigationController = null;
        modalLayer = null;
        presentedViewController = null;

        BaseViewController modalTop = modal.getTopController();
        if (modalTop != null) {
            modalTop.onStartPopTransition();
            modalTop.onStop();
        }
        Runnable remove = () -> {
            container.removeView(layer);
            BaseViewController top = getTopController();
            if (top != null) {
                HashMap<ScreenTransitionDataKey, Object> metaData = new HashMap<>();
                metaData.put(ScreenTransitionDataKey.FROM_CONTROLLER, modalTop);
                top.onStart(ScreenActivityType.POP_SCREEN, metaData);
            }
            if (onHidden != null) {
                onHidden.run();
            }
        };
        if (!animated) {
            remove.run();
            return;
        }
        slideModal(layer, 0, 1, remove);
    }

    /** The modal's layer and its navigation controller, replacing a modal already shown. */
    private NavigationController openModalLayer() {
        if (modalLayer != null) {
            hideModalScreen(false);
        }
        modalLayer = new FrameLayout(activity);
        modalLayer.setClickable(true);
        container.addView(modalLayer, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        modalNavigationController = new NavigationController(activity, modalLayer);
        modalNavigationController.parentNavController = this;
        modalNavigationController.updateBar();
        BaseViewController top = getTopController();
        if (top != null) {
            top.onPause();
        }
        return modalNavigationController;
    }

    private void animateModal(boolean animated, Runnable onShown) {
        FrameLayout layer = modalLayer;
        if (!animated || layer == null) {
            if (onShown != null) {
                onShown.run();
            }
            return;
        }
        slideModal(layer, 1, 0, onShown);
    }

    /** Moves the modal's layer from {@code from} to {@code to} times the container's height; onEnd runs after. */
    private void slideModal(FrameLayout layer, float from, float to, Runnable onEnd) {
        ValueAnimator animator = ValueAnimator.ofFloat(from, to);
        animator.setDuration(MODAL_DURATION);
        animator.addUpdateListener(a -> layer.setTranslationY(
                (float) a.getAnimatedValue() * container.getHeight()));
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                if (onEnd != null) {
                    onEnd.run();
                }
            }
        });
        animator.start();
    }

    // endregion

    // region ***** BAR *****

    /**
     * The bar for the top controller: back with more than one controller, close in a modal, and
     * the indicator at the flow's progress unless the screen hides it.
     */
    private void updateBar() {
        backButton.setVisibility(controllers.size() > 1 ? View.VISIBLE : View.INVISIBLE);
        closeButton.setVisibility(parentNavController != null ? View.VISIBLE : View.INVISIBLE);
        BaseViewController top = getTopController();
        Object progress = top != null && top.screenData != null
                ? Misc.screenDataObject(top.screenData, PROGRESS_KEY) : null;
        boolean hidden = top != null && top.screenData != null
                && top.screenData.params.contains(HIDE_PROGRESS_OPTION);
        if (progress instanceof Number && !hidden) {
            progressIndicator.setProgress(((Number) progress).intValue());
            progressIndicator.setVisibility(View.VISIBLE);
        } else {
            progressIndicator.setVisibility(View.GONE);
        }
    }

    /** Shows the title in the bar, in the colour the name (or hex string) gives. */
    public void setTitleText(String title, String colorName) {
        progressBarTitle.setText(title);
        if (colorName != null && !colorName.isEmpty()) {
            progressBarTitle.setTextColor(ColorUtils.INSTANCE.colorForColorString(activity, colorName));
        }
    }

    public void showTitle(boolean animated) {
        fadeTitle(true, animated);
    }

    public void hideTitle(boolean animated) {
        fadeTitle(false, animated);
    }

    private void fadeTitle(boolean show, boolean animated) {
        progressBarTitle.animate().cancel();
        if (!animated) {
            progressBarTitle.setAlpha(show ? 1 : 0);
            progressBarTitle.setVisibility(show ? View.VISIBLE : View.INVISIBLE);
            return;
        }
        progressBarTitle.setVisibility(View.VISIBLE);
        progressBarTitle.animate().alpha(show ? 1 : 0).setDuration(MODAL_DURATION)
                .withEndAction(() -> progressBarTitle.setVisibility(show ? View.VISIBLE : View.INVISIBLE))
                .start();
    }

    public void setProgressBarIndicatorVisibility(int visibility) {
        progressIndicator.setVisibility(visibility);
    }

    /** Colours the bar and, when given, its shade. */
    public void setProgressBarBackground(int color, Integer shadeColor) {
        progressBar.setBackgroundColor(color);
        if (shadeColor != null) {
            progressBarShade.setBackgroundColor(shadeColor);
        }
    }

    /** Saves the bar's look, so that revertChanges can bring it back after a screen changed it. */
    public void createSnapshot() {
        snapshot = new BarSnapshot(this);
    }

    /** Brings back the bar's look saved by createSnapshot. */
    public void revertChanges() {
        if (snapshot != null) {
            snapshot.restore(this);
            snapshot = null;
        }
        updateBar();
    }

    private static final class BarSnapshot {
        final int barColor;
        final int shadeVisibility;
        final CharSequence title;
        final int titleColor;
        final Drawable backImage;
        final Drawable closeImage;
        final ViewGroup.LayoutParams barParams;

        BarSnapshot(NavigationController nc) {
            // The colour, not the drawable: setProgressBarBackground recolours that same drawable.
            barColor = ((ColorDrawable) nc.progressBar.getBackground()).getColor();
            shadeVisibility = nc.progressBarShade.getVisibility();
            title = nc.progressBarTitle.getText();
            titleColor = nc.progressBarTitle.getCurrentTextColor();
            backImage = nc.backButton.getDrawable();
            closeImage = nc.closeButton.getDrawable();
            barParams = nc.progressBar.getLayoutParams();
        }

        void restore(NavigationController nc) {
            nc.progressBar.setBackgroundColor(barColor);
            nc.progressBarShade.setVisibility(shadeVisibility);
            nc.progressBarTitle.setText(title);
            nc.progressBarTitle.setTextColor(titleColor);
            nc.backButton.setImageDrawable(backImage);
            nc.backButton.clearColorFilter();
            nc.closeButton.setImageDrawable(closeImage);
            nc.closeButton.clearColorFilter();
            nc.progressBar.setLayoutParams(barParams);
        }
    }

    // endregion

    // region ***** PUSH TRANSITION *****

    /** The push transition lasts longer for screens with more views, within bounds. */
    public void calcTransitionDuration() {
        int count = (enteringViews != null ? enteringViews.size() : 0)
                + (exitingViews != null ? exitingViews.size() : 0);
        transitionDuration = Math.min(MAX_TRANSITION_DURATION,
                MIN_TRANSITION_DURATION + count * TRANSITION_DURATION_PER_VIEW);
    }

    /**
     * Puts the exiting views at rest: where they start and, once their screen is hidden, where
     * they must be when it shows again.
     */
    public void setExitingViews(boolean start) {
        if (exitingViews == null) {
            return;
        }
        for (View view : exitingViews) {
            view.setTranslationX(0);
            view.setAlpha(1);
        }
    }

    /** Puts the entering views at their start (off to the right, clear) or, when done, at rest. */
    public void setEnteringViews(boolean start) {
        if (enteringViews == null) {
            return;
        }
        float offset = screensContainer.getWidth();
        for (View view : enteringViews) {
            view.setTranslationX(start ? offset : 0);
            view.setAlpha(start ? 0 : 1);
        }
    }

    /** Marks the views of both controllers as moving, so they draw on layers while they do. */
    public void setViewsInTransition(BaseViewController from, BaseViewController to) {
        ApiInstance.userInteractionEnabled = false;
        setLayerType(exitingViews, View.LAYER_TYPE_HARDWARE);
        setLayerType(enteringViews, View.LAYER_TYPE_HARDWARE);
    }

    /** Ends the transition's marks set by setViewsInTransition. */
    void clearViewsInTransition() {
        setLayerType(exitingViews, View.LAYER_TYPE_NONE);
        setLayerType(enteringViews, View.LAYER_TYPE_NONE);
        ApiInstance.userInteractionEnabled = true;
    }

    /**
     * Moves the views at the transition's progress (0-1): each exiting view slides left and fades
     * out and each entering view slides in from the right, one after the other in their order.
     */
    void updateTransition(float progress) {
        float width = screensContainer.getWidth();
        moveViews(exitingViews, progress, -width / 3, true);
        moveViews(enteringViews, progress, width, false);
    }

    private static void moveViews(ArrayList<View> views, float progress, float distance, boolean exiting) {
        if (views == null || views.isEmpty()) {
            return;
        }
        // Each view starts a little after the one before it and ends by 1.
        float stagger = 0.4f / views.size();
        for (int i = 0; i < views.size(); i++) {
            float start = i * stagger;
            float local = Math.max(0, Math.min(1, (progress - start) / (1 - start)));
            View view = views.get(i);
            if (exiting) {
                view.setTranslationX(local * distance);
                view.setAlpha(1 - local);
            } else {
                view.setTranslationX((1 - local) * distance);
                view.setAlpha(local);
            }
        }
    }

    private static void setLayerType(ArrayList<View> views, int layerType) {
        if (views == null) {
            return;
        }
        for (View view : views) {
            view.setLayerType(layerType, null);
        }
    }

    // endregion

    /**
     * What the web-view modal's owner is told: the inflated view and the page events.
     */
    public interface WebViewHandler {
        void onViewInflated(View view);

        void onPageStarted(View root, WebView webView, String url);

        void onPageFinished(View root, WebView webView, String url);

        boolean shouldOverrideUrlLoading(WebView webView, String url);
    }
}
