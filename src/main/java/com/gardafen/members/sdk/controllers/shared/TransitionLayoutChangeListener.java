package com.gardafen.members.sdk.controllers.shared;

import android.view.View;

import com.gardafen.members.sdk.utils.IndicatorViewActions;

import java.util.HashMap;

/**
 * Layout listener on the entering screen's root view. It waits until the top controller can supply
 * its entering views, then hands the start of the transition to TransitionStartRunnable.
 */
class TransitionLayoutChangeListener implements View.OnLayoutChangeListener {

    // region: ***** VARIABLES *****

    final HashMap forwardedParams;
    final View screenRootView;
    final IndicatorViewActions sender;
    final Runnable onComplete;
    final NavigationController navigationController;
    final BaseViewController toController;

    // endregion

// region: ***** INITIALIZATION *****

    TransitionLayoutChangeListener(
            NavigationController navigationController,
            View screenRootView,
            BaseViewController toController,
            Runnable onComplete,
            HashMap forwardedParams,
            IndicatorViewActions sender) {

        this.navigationController = navigationController;
        this.screenRootView = screenRootView;
        this.toController = toController;
        this.onComplete = onComplete;
        this.forwardedParams = forwardedParams;
        this.sender = sender;
    }

// endregion

    /**
     * Once the entering screen has been laid out, records the visible bounds of the entering and
     * exiting screens and the entering views, then starts the transition on the next frame.
     * Nothing happens until the entering views are available.
     *
     * @param container root view of to controller
     */
    @Override
    public void onLayoutChange(View container, int left, int top, int right, int bottom, int oldLeft,
            int oldTop, int oldRight, int oldBottom) {

        // record the visible bounds of the entering and exiting screens
        navigationController.controllers.peek().screenItemsContainer
                .getHitRect(navigationController.controllers.peek().scrollBounds);
        // Assumes at least two controllers on the stack: the top one is entering and the one below
        // it is exiting. With fewer than two, size() - 2 is out of range.
        BaseViewController fromController =
                navigationController.controllers.get(navigationController.controllers.size() - 2);

        fromController.screenItemsContainer
                .getHitRect(navigationController.controllers
                        .get(navigationController.controllers.size() - 2).scrollBounds);

        navigationController.enteringViews =
                navigationController.controllers.peek().getEnteringPushOrderedViews();

        // The listener stays registered while the entering views are null, so the next layout pass
        // tries again.
        if (navigationController.enteringViews == null) {
            return;
        }

        // Removed before posting so the transition starts only once, even if more layout passes
        // follow.
        screenRootView.removeOnLayoutChangeListener(this);

        // hide the root view until the transition starts
        screenRootView.setAlpha(0);

        // Posting moves the start to a later handler turn, after this layout pass has finished.
        navigationController.activity.getHandler()
                .post(new TransitionStartRunnable(this, fromController));
    }
}
