/*
 * Animates a dialog container and its backdrop shade in and out, and swaps one content layout for
 * another inside the container. enter and exit drive the translationY and alpha of dialog and
 * shade from a 0-to-1 value. transition slides or cross-fades an old and a new layout, then
 * removes the old one from dialog. Each animation needs a measured size, so when the target view
 * is not yet laid out the same setup is deferred to its first layout change, and the wrapper is
 * returned before it is configured or started. A NONE or unhandled style skips animation, finishes
 * at once and returns null.
 */
package com.gardafen.members.sdk.utils.dialogs

import android.view.View
import android.view.ViewGroup
import android.view.animation.AccelerateDecelerateInterpolator
import android.view.animation.AccelerateInterpolator
import android.view.animation.DecelerateInterpolator
import android.view.animation.LinearInterpolator
import androidx.core.animation.addListener
import androidx.core.view.ViewCompat
import com.gardafen.members.sdk.data.TDDialog
import com.gardafen.members.sdk.ui.EnterAnimationStyle
import com.gardafen.members.sdk.ui.ExitAnimationStyle
import com.gardafen.members.sdk.ui.TransitionStyle

/**
 * dialog is both the view animated by enter and exit and the parent from which transition removes
 * the old layout; shade fades in step with dialog.
 */
class TransitionHelper(
    val dialog: ViewGroup,
    val shade: View
) {

    /**
     * Overrides the wrapper's duration only for a positive dialogData.duration; zero or negative
     * leaves the wrapper's own duration in place. Only transition uses this, whereas enter and
     * exit take an explicit duration parameter.
     */
    private fun setShared(animator: ValueAnimatorWrapper, dialogData: TDDialog) {
        if (dialogData.duration > 0) {
            animator.duration = dialogData.duration
        }
    }

    fun enter(
        animationStyle: EnterAnimationStyle,
        duration: Long = ValueAnimatorWrapper.DEFAULT_DURATION,
        onStart: () -> Unit = {},
        onComplete: () -> Unit = {}
    ): ValueAnimatorWrapper? {
        // With no animation the completion callback runs synchronously and null is returned, so
        // onStart is never called and callers must handle a null animator.
        if (animationStyle == EnterAnimationStyle.NONE) {
            onComplete.invoke()
            return null
        }
        val animator = ValueAnimatorWrapper()
        // Height is reliable only once the view has been laid out and no new layout is pending;
        // otherwise the slide would start from a stale or zero offset.
        if (ViewCompat.isLaidOut(dialog) && !dialog.isLayoutRequested) {
            // Offset at the start of the slide: one full dialog height below for
            // SLIDE_FROM_BOTTOM, one height above for SLIDE_FROM_TOP, and zero for any other
            // style, which then only fades.
            val initialPosition = when (animationStyle) {
                EnterAnimationStyle.SLIDE_FROM_BOTTOM -> dialog.height.toFloat()
                EnterAnimationStyle.SLIDE_FROM_TOP -> -dialog.height.toFloat()
                else -> 0f
            }
            animator.apply {
                interpolator = DecelerateInterpolator()
                this.duration = duration
                setFloatValues(0f, 1f)
                addListener(onStart = { onStart.invoke() })
                addListener(onEnd = { onComplete.invoke() })
                addUpdateListener { animation ->
                    val value = animation.animatedValue as Float
                    val animatedFraction = animation.animatedFraction
                    // With height 400 and SLIDE_FROM_BOTTOM, value 0 gives 400, 0.5 gives 200 and
                    // 1 gives 0, so the dialog ends at its laid-out position while dialog and
                    // shade alpha rise from 0 to 1.
                    dialog.translationY = (1 - value) * initialPosition
                    dialog.alpha = animatedFraction
                    shade.alpha = animatedFraction
                }
                safeStart()
            }
        } else {
            // Wait for layout so the dialog height is known
            dialog.addOnLayoutChangeListener(object : View.OnLayoutChangeListener {
                override fun onLayoutChange(
                    view: View,
                    left: Int,
                    top: Int,
                    right: Int,
                    bottom: Int,
                    oldLeft: Int,
                    oldTop: Int,
                    oldRight: Int,
                    oldBottom: Int
                ) {
                    // Removed first so the animation is set up once, on the first layout pass,
                    // rather than again on every later resize.
                    view.removeOnLayoutChangeListener(this)
                    // Same offset rule as the laid-out branch, now computed from the freshly
                    // measured height.
                    val initialPosition = when (animationStyle) {
                        EnterAnimationStyle.SLIDE_FROM_BOTTOM -> dialog.height.toFloat()
                        EnterAnimationStyle.SLIDE_FROM_TOP -> -dialog.height.toFloat()
                        else -> 0f
                    }
                    animator.apply {
                        interpolator = DecelerateInterpolator()
                        this.duration = duration
                        setFloatValues(0f, 1f)
                        addListener(onStart = { onStart.invoke() })
                        addListener(onEnd = { onComplete.invoke() })
                        addUpdateListener { animation ->
                            val value = animation.animatedValue as Float
                            val animatedFraction = animation.animatedFraction
                            dialog.translationY = (1 - value) * initialPosition
                            dialog.alpha = animatedFraction
                            shade.alpha = animatedFraction
                        }
                        safeStart()
                    }
                }
            })
        }
        // In the deferred case this wrapper is not configured or started until the layout callback
        // fires.
        return animator
    }

    fun exit(
        animationStyle: ExitAnimationStyle,
        duration: Long = ValueAnimatorWrapper.DEFAULT_DURATION,
        onStart: () -> Unit = {},
        onComplete: () -> Unit = {}
    ): ValueAnimatorWrapper? {
        // Same synchronous completion and null result as enter when no exit animation is wanted.
        if (animationStyle == ExitAnimationStyle.NONE) {
            onComplete.invoke()
            return null
        }
        val animator = ValueAnimatorWrapper()
        if (ViewCompat.isLaidOut(dialog) && !dialog.isLayoutRequested) {
            // Offset at the end: one height below or above for the slide styles, and zero
            // otherwise, so other styles fade in place.
            val finalPosition = when (animationStyle) {
                ExitAnimationStyle.SLIDE_TO_BOTTOM -> dialog.height.toFloat()
                ExitAnimationStyle.SLIDE_TO_TOP -> -dialog.height.toFloat()
                else -> 0f
            }
            animator.apply {
                // Accelerating ease makes the dialog leave slowly and then speed up, the mirror of
                // the decelerating enter.
                interpolator = AccelerateInterpolator()
                this.duration = duration
                setFloatValues(0f, 1f)
                addListener(onStart = { onStart.invoke() })
                addListener(onEnd = { onComplete.invoke() })
                addUpdateListener { animation ->
                    val value = animation.animatedValue as Float
                    val animatedFraction = animation.animatedFraction
                    // With height 400 and SLIDE_TO_TOP, value 0.25 gives -100 and 1 gives -400,
                    // while dialog and shade alpha fall from 1 to 0.
                    dialog.translationY = value * finalPosition
                    dialog.alpha = 1 - animatedFraction
                    shade.alpha = 1 - animatedFraction
                }
                safeStart()
            }
        } else {
            // Wait for layout so the dialog height is known
            dialog.addOnLayoutChangeListener(object : View.OnLayoutChangeListener {
                override fun onLayoutChange(
                    view: View,
                    left: Int,
                    top: Int,
                    right: Int,
                    bottom: Int,
                    oldLeft: Int,
                    oldTop: Int,
                    oldRight: Int,
                    oldBottom: Int
                ) {
                    // Single-shot listener, as in enter, so later layout changes cannot start a
                    // second exit.
                    view.removeOnLayoutChangeListener(this)
                    val finalPosition = when (animationStyle) {
                        ExitAnimationStyle.SLIDE_TO_BOTTOM -> dialog.height.toFloat()
                        ExitAnimationStyle.SLIDE_TO_TOP -> -dialog.height.toFloat()
                        else -> 0f
                    }
                    animator.apply {
                        interpolator = AccelerateInterpolator()
                        this.duration = duration
                        setFloatValues(0f, 1f)
                        addListener(onStart = { onStart.invoke() })
                        addListener(onEnd = { onComplete.invoke() })
                        addUpdateListener { animation ->
                            val value = animation.animatedValue as Float
                            val animatedFraction = animation.animatedFraction
                            dialog.translationY = value * finalPosition
                            dialog.alpha = 1 - animatedFraction
                            shade.alpha = 1 - animatedFraction
                        }
                        safeStart()
                    }
                }
            })
        }
        return animator
    }

    fun transition(
        oldLayout: View,
        newLayout: View,
        dialogData: TDDialog
    ): ValueAnimatorWrapper? {
        // Only SLIDE and FADE animate; every other transition style falls through to an immediate
        // swap.
        return when (dialogData.transition) {
            TransitionStyle.SLIDE -> {
                val animator = ValueAnimatorWrapper()
                // Checked on newLayout rather than dialog because the slide distance is the new
                // layout's width.
                if (ViewCompat.isLaidOut(newLayout) && !newLayout.isLayoutRequested) {
                    setShared(animator, dialogData)
                    animator.apply {
                        setFloatValues(newLayout.width.toFloat(), 0f)
                        interpolator = AccelerateDecelerateInterpolator()
                        addUpdateListener { animation ->
                            val value = animation.animatedValue as Float
                            newLayout.translationX = value
                            // The old layout stays exactly one width left of the new one. With
                            // width 300, value 300 puts new at 300 and old at 0, and value 0 puts
                            // new at 0 and old at -300, so the new content pushes the old off the
                            // left edge.
                            oldLayout.translationX = value - newLayout.width
                        }
                        // The old layout leaves the dialog only when the animation ends, so both
                        // are children during the slide.
                        addListener(onEnd = { dialog.removeView(oldLayout) })
                        safeStart()
                    }
                } else {
                    newLayout.addOnLayoutChangeListener(object : View.OnLayoutChangeListener {
                        override fun onLayoutChange(
                            view: View,
                            left: Int,
                            top: Int,
                            right: Int,
                            bottom: Int,
                            oldLeft: Int,
                            oldTop: Int,
                            oldRight: Int,
                            oldBottom: Int
                        ) {
                            // Removed before setup so the slide is built once, from the first
                            // measured width.
                            view.removeOnLayoutChangeListener(this)
                            setShared(animator, dialogData)
                            animator.apply {
                                setFloatValues(newLayout.width.toFloat(), 0f)
                                interpolator = AccelerateDecelerateInterpolator()
                                addUpdateListener { animation ->
                                    val value = animation.animatedValue as Float
                                    newLayout.translationX = value
                                    oldLayout.translationX = value - newLayout.width
                                }
                                addListener(onEnd = { dialog.removeView(oldLayout) })
                                safeStart()
                            }
                        }
                    })
                }
                // Returned at once; in the deferred branch it starts only after newLayout is laid
                // out.
                animator
            }

            TransitionStyle.FADE -> {
                val animator = ValueAnimatorWrapper()
                if (ViewCompat.isLaidOut(newLayout) && !newLayout.isLayoutRequested) {
                    setShared(animator, dialogData)
                    animator.run {
                        // The range -1 to 1 splits the run into two halves of equal time under the
                        // linear interpolator.
                        setFloatValues(-1f, 1f)
                        interpolator = LinearInterpolator()
                        // Negative half fades the old layout out, positive half fades the new one in
                        addUpdateListener { animation ->
                            val value = animation.animatedValue as Float
                            // At -0.5 the old layout is at alpha 0.5 and the new at 0; at 0 both
                            // are invisible; at 0.5 the new layout is at 0.5 and the old stays at
                            // 0.
                            oldLayout.alpha = if (value < 0) -value else 0f
                            newLayout.alpha = if (value > 0) value else 0f
                        }
                        // The old layout is removed only after the new one has fully faded in.
                        addListener(onEnd = { dialog.removeView(oldLayout) })
                        safeStart()
                    }
                } else {
                    newLayout.addOnLayoutChangeListener(object : View.OnLayoutChangeListener {
                        override fun onLayoutChange(
                            view: View,
                            left: Int,
                            top: Int,
                            right: Int,
                            bottom: Int,
                            oldLeft: Int,
                            oldTop: Int,
                            oldRight: Int,
                            oldBottom: Int
                        ) {
                            // Single-shot, as in the slide branch, so a relayout during the fade
                            // does not restart it.
                            view.removeOnLayoutChangeListener(this)
                            setShared(animator, dialogData)
                            animator.run {
                                setFloatValues(-1f, 1f)
                                interpolator = LinearInterpolator()
                                addUpdateListener { animation ->
                                    val value = animation.animatedValue as Float
                                    oldLayout.alpha = if (value < 0) -value else 0f
                                    newLayout.alpha = if (value > 0) value else 0f
                                }
                                addListener(onEnd = { dialog.removeView(oldLayout) })
                                safeStart()
                            }
                        }
                    })
                }
                animator
            }

            else -> {
                // Without an animated style the old layout is dropped at once, and null tells the
                // caller there is nothing to wait for.
                dialog.removeView(oldLayout)
                null
            }
        }
    }
}
