/*
 * Cleans up after a push animation once it ends. Only the end callback does any work. It reads the
 * navigation controller, entering controller, sender and completion from the transition's
 * layout-change listener. It clears the transition state, gives both controllers back scrolling
 * and restores accessibility on the leaving view. It then shows the entering background and
 * notifies, in that order.
 */
package com.gardafen.members.sdk.controllers.shared;

import android.animation.Animator;
import android.view.View;
import android.widget.FrameLayout;

/**
 * Ends a push transition: undoes what TransitionStartRunnable set up (scrolling, accessibility,
 * the background image, the views' positions), tells the entering controller, stops the sender's
 * indicator and runs the completion.
 */
class TransitionEndListener implements Animator.AnimatorListener {

    /**
     * The transition whose listener supplies every object that onAnimationEnd reads.
     */
    final TransitionStartRunnable transition;

    TransitionEndListener(TransitionStartRunnable transition) {
        this.transition = transition;
    }

    @Override
    public void onAnimationStart(Animator animation) {
    }

    @Override
    public void onAnimationEnd(Animator animation) {
        TransitionLayoutChangeListener listener = transition.listener;
        NavigationController navigationController = listener.navigationController;
        BaseViewController fromController = transition.fromController;

        // Transition flags and views are cleared before onPushTransitionEnd runs, so the entering
        // controller sees a settled navigation controller.
        navigationController.setEnteringViews(false);
        navigationController.setExitingViews(false);
        navigationController.clearViewsInTransition();

        listener.toController.getRootScrollView().enableScroll();
        fromController.getRootScrollView().enableScroll();
        fromController.getRootScrollView()
                .setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_AUTO);

        FrameLayout backgroundImage = listener.toController.backgroundImage;
        if (backgroundImage != null) {
            backgroundImage.setVisibility(View.VISIBLE);
        }

        // Sender and completion are optional; each is skipped when null, and the completion always
        // runs last.
        listener.toController.onPushTransitionEnd();
        if (listener.sender != null) {
            listener.sender.stopActivityIndicatorView();
        }
        if (listener.onComplete != null) {
            listener.onComplete.run();
        }
    }

    @Override
    public void onAnimationCancel(Animator animation) {
    }

    @Override
    public void onAnimationRepeat(Animator animation) {
    }
}
