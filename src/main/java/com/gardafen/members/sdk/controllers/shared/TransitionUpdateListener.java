package com.gardafen.members.sdk.controllers.shared;

import android.animation.ValueAnimator;

/**
 * Moves the views of a push transition as its animator runs from 0 to 100.
 */
class TransitionUpdateListener implements ValueAnimator.AnimatorUpdateListener {

    final TransitionStartRunnable transition;

    TransitionUpdateListener(TransitionStartRunnable transition) {
        this.transition = transition;
    }

    @Override
    public void onAnimationUpdate(ValueAnimator animation) {
        float value = (Float) animation.getAnimatedValue();
        transition.listener.navigationController.updateTransition(value / 100f);
    }
}
