package com.gardafen.members.sdk.controllers.shared;

import android.animation.ValueAnimator;
import android.view.View;
import android.view.animation.LinearInterpolator;
import android.widget.FrameLayout;

/**
 * Runs the push transition on the main handler. It restores visibility, prepares both sets of
 * views and drives an animator from 0 to 100.
 */
class TransitionStartRunnable implements Runnable {

    // region ***** VARIABLES *****

    final BaseViewController fromController;
    final TransitionLayoutChangeListener listener;

    // endregion


    /**
     * Posted by the <b>TransitionLayoutChangeListener</b> to start the transition.
     *
     * @param listener       the layout change listener holding the transition state
     * @param fromController the controller being left
     */
    TransitionStartRunnable(TransitionLayoutChangeListener listener,
            BaseViewController fromController) {
        this.listener = listener;
        this.fromController = fromController;
    }

    // region: ***** RUNNABLE *****

    @Override
    public void run() {

        // make the root view visible
        listener.screenRootView.setAlpha(1);

        listener.navigationController.exitingViews = fromController.getOrderedViews();

        // compute the animation duration
        listener.navigationController.calcTransitionDuration();

        // prepare the exiting and entering views
        listener.navigationController.setExitingViews(true);
        listener.navigationController.setEnteringViews(true);

        // mark the views of both controllers as in transition
        listener.navigationController
                .setViewsInTransition(fromController, listener.toController);

        // disable scrolling during the animation
        listener.toController.getRootScrollView().disableScroll();
        fromController.getRootScrollView().disableScroll();

        // hide the exiting screen from accessibility
        fromController.getRootScrollView()
                .setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS);

        // The entering controller may have no background image.
        FrameLayout backgroundImage = listener.toController.backgroundImage;
        if (backgroundImage != null) {
            backgroundImage.setVisibility(View.INVISIBLE);
        }

        // start a new animator to animate the change
        ValueAnimator animator = ValueAnimator.ofFloat(0, 100);
        animator.setInterpolator(new LinearInterpolator());
        animator.setDuration(listener.navigationController.transitionDuration);
        animator.addUpdateListener(new TransitionUpdateListener(this));

        // notify both controllers that the transition is starting
        fromController.onStartPopTransition();
        // Both controllers are notified before start(), so their start hooks run before the first
        // animation update.
        listener.toController.onPushTransitionStart();

        // start the animation
        animator.start();
        animator.addListener(new TransitionEndListener(this));
    }

    // endregion
}
