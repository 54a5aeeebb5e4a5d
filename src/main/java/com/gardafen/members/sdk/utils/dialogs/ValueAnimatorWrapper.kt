package com.gardafen.members.sdk.utils.dialogs

import android.animation.ValueAnimator
import android.os.Handler
import android.os.Looper

/**
 * A ValueAnimator that can be started from any thread and only once at a time.
 */
class ValueAnimatorWrapper : ValueAnimator() {

    init {
        duration = DEFAULT_DURATION
    }

    /**
     * Starts the animation on the main thread (posting it there when called elsewhere). Does
     * nothing while the animation is already started.
     */
    fun safeStart() {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            if (!isStarted) start()
        } else {
            Handler(Looper.getMainLooper()).post { if (!isStarted) start() }
        }
    }

    companion object {
        const val DEFAULT_DURATION = 300L
    }
}
