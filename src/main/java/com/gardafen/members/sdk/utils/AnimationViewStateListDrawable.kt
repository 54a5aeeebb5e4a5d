package com.gardafen.members.sdk.utils

import android.animation.Animator
import android.animation.ArgbEvaluator
import android.animation.ValueAnimator
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.drawable.StateListDrawable
import com.gardafen.members.sdk.R

/**
 * A [StateListDrawable] that animates color, stroke, corner radius and other visual properties
 * between states.
 */
class AnimationViewStateListDrawable : StateListDrawable() {

    /**
     * Contains all states this drawable can be displayed in.
     */
    enum class State { DEFAULT, PRESSED, FOCUSED, ERROR, SELECTED, DISABLED }

    /**
     * The "from" and "to" states that this drawable is animating between.
     */
    private var animFromViewState: ViewState? = null
    private var animToViewState: ViewState? = null

    /**
     * The current ViewState and State that should be actively drawn.
     */
    private var currentViewState: ViewState? = null
    private var currentState: State? = null

    // Paints that draw the current view state
    private val rect = RectF()
    private val strokePaint = Paint(Paint.ANTI_ALIAS_FLAG).also { it.style = Paint.Style.STROKE }
    private val bgPaint = Paint(Paint.ANTI_ALIAS_FLAG).also { it.style = Paint.Style.FILL }

    /**
     * Mapping of states to view states.
     */
    private val viewStates = mutableMapOf<State, ViewState>()

    // Value animation helpers
    private val argbEvaluator = ArgbEvaluator()
    private val valueAnimator = ValueAnimator.ofFloat(0f, 1f)

    /**
     * Callback for value animation updates.
     */
    private val updateListener = ValueAnimator.AnimatorUpdateListener {
        val animValue = it.animatedValue as Float
        updateCurrentColorState(animValue)
        invalidateSelf()
        currentState?.let { state ->
            onAnimationUpdateListener?.onUpdate(state, animValue)
        }
    }

    /**
     * Callbacks for ValueAnimator state changes.
     */
    private val animatorListener = object : Animator.AnimatorListener {
        override fun onAnimationStart(animation: Animator) {
            // The animation starts from a copy of whatever the drawable currently shows, so a
            // restarted animation continues from the point the previous one reached, and the
            // frames' changes to currentViewState leave the start values as they were.
            animFromViewState = currentViewState?.copy()
        }

        override fun onAnimationEnd(animation: Animator) {
            // The pressed cycle finished while a release was held back, so the held-back DEFAULT
            // state is applied and animated to now.
            if (shouldShowPressedAnimation) {
                shouldShowPressedAnimation = false
                updateCurrentState()
                valueAnimator.start()
            }
        }

        override fun onAnimationCancel(animation: Animator) {
            // If the animation was canceled and the pressed animation cycle has not completed,
            // we should restart the animation now.
            if (shouldShowPressedAnimation) {
                // Cancel is followed by an end callback, so the flag is cleared first to keep the
                // animation from being restarted twice.
                shouldShowPressedAnimation = false
                updateCurrentState()
                valueAnimator.start()
            }
        }

        override fun onAnimationRepeat(animation: Animator) {}
    }

    init {
        // The listeners must exist before they are registered on the animator
        valueAnimator.duration = ANIMATION_DURATION
        valueAnimator.addListener(animatorListener)
        valueAnimator.addUpdateListener(updateListener)
    }

    /**
     * Pressed tracking
     */
    private var pressedTime = 0L
    /**
     * Set when the view is released before the pressed animation has had ANIMATION_DURATION to
     * run; the DEFAULT transition is then deferred to the animator callbacks.
     */
    private var shouldShowPressedAnimation = false

    private var onAnimationUpdateListener: OnAnimationUpdateListener? = null

    override fun onStateChange(stateArray: IntArray): Boolean {
        if (stateArray.isEmpty()) return false

        val state = getState(stateArray)

        // If the current state and the new state have not changed, don't take any action
        if (currentState == state) return false

        // Update the pressed time
        if (state == State.PRESSED) {
            pressedTime = System.currentTimeMillis()
        }
        // Example: pressed at 1000 ms and released at 1100 ms gives 100 < 300, so the release is
        // deferred; released at 1400 ms, it animates immediately.
        shouldShowPressedAnimation = state == State.DEFAULT &&
            currentState == State.PRESSED &&
            System.currentTimeMillis() - pressedTime < ANIMATION_DURATION

        // Don't trigger any animation if the user hasn't pressed the view long enough, this
        // will allow the animation of a complete pressed state cycle first.
        if (shouldShowPressedAnimation) {
            // currentState stays PRESSED here, so the running pressed animation is not
            // interrupted.
            return false
        }

        // Start animating if we should
        currentState = state
        // A state with no registered ViewState still becomes currentState, but the drawn look does
        // not change.
        viewStates[state]?.let {
            if (currentViewState != null) {
                animToViewState = it
                startAnimation()
            } else {
                // When no current view state is set, just change instantly. This acts as the "0"
                // state of the animator. ValueAnimator does not allow you to specify a "start"
                // value for a range on initialization.
                onAnimationUpdateListener?.onUpdate(state, 1f)
                // The copy is mutated frame by frame during interpolation, so the ViewState
                // registered through addColorState is left unchanged.
                currentViewState = it.copy()
                invalidateSelf()
            }
        }

        // Return false from this method; the state change is handled by this drawable itself.
        return false
    }

    override fun onBoundsChange(bounds: Rect) {
        super.onBoundsChange(bounds)
        // Recalculate the inner rectangle based on the created bounds
        invalidateBounds(currentViewState?.strokeWidth ?: 0f)
    }

    override fun draw(canvas: Canvas) {
        // Nothing is drawn until a state with a registered ViewState has been applied.
        val vs = currentViewState ?: return
        invalidatePaintForState(vs)
        canvas.drawRoundRect(rect, vs.cornerRadius, vs.cornerRadius, bgPaint)
        // The outline is skipped when its width is zero or its color is fully transparent (0).
        if (vs.strokeWidth != 0f && vs.strokeColor != 0) {
            canvas.drawRoundRect(rect, vs.cornerRadius, vs.cornerRadius, strokePaint)
        }
    }

    /**
     * Adds a color state to the drawable.
     *
     * @param state to associate with the view state
     * @param viewState that will be used when the view is in this state.
     */
    fun addColorState(state: State, viewState: ViewState) {
        viewStates[state] = viewState
    }

    /**
     * Sets the listener that will be notified when the animation has updated to the next step.
     */
    fun setOnAnimationUpdateListener(onAnimationUpdateListener: OnAnimationUpdateListener) {
        this.onAnimationUpdateListener = onAnimationUpdateListener
    }

    /**
     * Gets the current [State] of the drawable using the provided state array.
     *
     * @param stateArray object that determines the next state of this drawable.
     * @return the [State] that should be drawn based on the provided [stateArray]
     */
    private fun getState(stateArray: IntArray): State {
        // The view is enabled if for some reason the attribute has not been set in our xml, or
        // if explicitly set by the xml.
        val isEnabled = stateArray.contains(android.R.attr.state_enabled) || stateArray.isEmpty()

        // Order sets priority: pressed over focused over error over selected; any state array
        // without state_enabled maps to DISABLED.
        return when {
            isEnabled && stateArray.contains(android.R.attr.state_pressed) -> State.PRESSED
            isEnabled && stateArray.contains(android.R.attr.state_focused) -> State.FOCUSED
            isEnabled && stateArray.contains(R.attr.pulse_state_error) -> State.ERROR
            isEnabled && stateArray.contains(android.R.attr.state_selected) -> State.SELECTED
            !isEnabled -> State.DISABLED
            else -> State.DEFAULT
        }
    }

    /**
     * Modifies the size of the [rect] so that it fits within the bounds with the width of the
     * stroke being accounted for.
     */
    private fun invalidateBounds(strokeWidth: Float) {
        // The stroke is centred on the path, so insetting by half its width keeps it inside the
        // bounds. Example: width 4 and bounds (0, 0, 100, 50) give rect (2, 2, 98, 48).
        val offset = strokeWidth / 2f
        rect.set(offset, offset, bounds.right - offset, bounds.bottom - offset)
    }

    /**
     * Modifies the values of the currentState [strokePaint] and [bgPaint] using the desired new
     * values in [viewState].
     */
    private fun invalidatePaintForState(viewState: ViewState) {
        bgPaint.color = viewState.backgroundColor
        strokePaint.color = viewState.strokeColor
        strokePaint.strokeWidth = viewState.strokeWidth
    }

    /**
     * Recalculates the current [ViewState] of the drawable. The new state will be determined using
     * the animValue and the [animFromViewState] and [animToViewState] of this drawable.
     *
     * In order to smoothly apply changes to the view, the current values will be interpolated
     * based on the value of the animator and the desired end state.
     *
     * eg. If the value of the animator is 0.5 (halfway), then the current values should all be
     * midway between the "from" and "to" states.
     */
    private fun updateCurrentColorState(animValue: Float) {
        // No interpolation happens until the first state has been applied directly in
        // onStateChange.
        val currentState = currentViewState ?: return
        val animFromState = animFromViewState ?: return
        val animToState = animToViewState ?: return

        currentState.backgroundColor = getColorFractionValue(
            animValue,
            animFromState.backgroundColor,
            animToState.backgroundColor
        )
        currentState.strokeColor = getColorFractionValue(
            animValue,
            animFromState.strokeColor,
            animToState.strokeColor
        )
        currentState.strokeWidth = getFractionValue(
            animValue,
            animFromState.strokeWidth,
            animToState.strokeWidth
        )
        currentState.cornerRadius = getFractionValue(
            animValue,
            animFromState.cornerRadius,
            animToState.cornerRadius
        )
        // The inset follows the animated stroke width on every frame.
        invalidateBounds(currentState.strokeWidth)
    }

    /**
     * Helper method to start the internal [valueAnimator] that will change the values of the
     * [currentViewState] to the desired state.
     */
    private fun startAnimation() {
        // Cancelling before restarting resets the fraction to 0 and lets onAnimationStart capture
        // the partly animated look as the new start.
        if (valueAnimator.isRunning) {
            valueAnimator.cancel()
        }
        valueAnimator.start()
    }

    /**
     * Helper method that will update the [currentState] of the drawable and set the mapped
     * [ViewState] of the [State] as the view state to animate to.
     *
     * @param state of the [ViewState] we should be animating to.
     */
    private fun updateCurrentState(state: State = State.DEFAULT) {
        // Defaults to DEFAULT because this is only called to finish a deferred pressed cycle.
        currentState = state
        animToViewState = viewStates[state]
    }

    /**
     * Helper method used when getting values from a startColor to an end color. Uses the
     * [ArgbEvaluator] to calculate the value using the [fraction] between them. If both colors
     * are the same, just return the startColor.
     *
     * @param from the starting Color in the range.
     * @param to the ending Color in the range.
     *
     * @return the ARGB value of the color that is fraction of the value between the [from] and
     * [to] colors.
     */
    private fun getColorFractionValue(fraction: Float, from: Int, to: Int): Int {
        return if (from != to) {
            argbEvaluator.evaluate(fraction, from, to) as Int
        } else {
            from
        }
    }

    /**
     * Helper method to get the value in between the from and to values using the fraction.
     */
    private fun getFractionValue(fraction: Float, from: Float, to: Float): Float {
        return if (from == to) {
            from
        } else {
            // Linear interpolation. Example: from 2, to 6, fraction 0.25 gives 3.
            from + fraction * (to - from)
        }
    }

    /**
     * Fully encapsulates the look and feel of the view in one state.
     *
     * @param backgroundColor The background fill color
     * @param strokeColor The view's outline color
     * @param strokeWidth The width of the outline
     * @param cornerRadius The radius to use when drawing rounded corners
     */
    data class ViewState @JvmOverloads constructor(
        var backgroundColor: Int = 0,
        var strokeColor: Int = 0,
        var strokeWidth: Float = 0f,
        var cornerRadius: Float = 0f
    )

    interface OnAnimationUpdateListener {
        fun onUpdate(state: State, fraction: Float)
    }

    /**
     * ANIMATION_DURATION is also the minimum press length before a release is animated straight
     * away.
     */
    companion object {
        // Animation duration from one ViewState to the next
        const val ANIMATION_DURATION = 300L
    }
}
