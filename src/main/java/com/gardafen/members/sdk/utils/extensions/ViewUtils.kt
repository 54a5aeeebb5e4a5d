/*
 * Extension helpers for Android views: reading and writing values kept in view tags, applying
 * padding and rounded or circular outline clipping, adding form-status drawable states, and
 * running code once layout has happened. Property-aware tags are stored as a list under one tag id
 * by setFieldPropertyAwareTags and read back by fieldPropertyAwareTags and
 * containsPropertyAwareTags. Outline helpers set an outline provider that recomputes the shape
 * from the view's current size each time it is asked. The layout helpers register a self-removing
 * OnLayoutChangeListener, so each action runs at most once.
 */
package com.gardafen.members.sdk.utils.extensions

import android.graphics.Outline
import android.graphics.Point
import android.graphics.Rect
import android.view.LayoutInflater
import android.view.View
import android.view.View.OnLayoutChangeListener
import android.view.ViewOutlineProvider
import androidx.core.view.ViewCompat
import com.gardafen.members.sdk.R
import com.gardafen.members.sdk.data.Layout
import com.gardafen.members.sdk.utils.ColorUtils
import com.gardafen.members.sdk.utils.DimensionUtils
import com.gardafen.members.sdk.utils.PulseStateListDrawable
import com.gardafen.members.sdk.views.Padding
import com.gardafen.members.sdk.views.form.text.field.container.FormContainer
import com.gardafen.ui.NumberUtils
import kotlin.jvm.JvmField

/**
 * Yields null when no tag is stored or the stored tag is not a List.
 */
val View.fieldPropertyAwareTags: List<String>?
    get() = getTag(R.id.gardafen_field_tags) as? List<String>

val View.inflater: LayoutInflater get() = LayoutInflater.from(this.context)

/**
 * True only when a stored, non-empty tag list shares at least one entry with tags; a missing tag
 * gives false.
 */
fun View.containsPropertyAwareTags(tags: List<String>) = fieldPropertyAwareTags?.let { tagsStrings ->
    tagsStrings.isNotEmpty() && tagsStrings.any { tags.contains(it) }
} ?: false

fun View.setFieldPropertyAwareTags(tags: List<String>) = setTag(R.id.gardafen_field_tags, tags)

fun View.setValidationHandledByActionState(value: Boolean) = setTag(
    R.id.gardafen_validation_handled_by_action_state,
    value
)

val View.isValidationHandledByActionState: Boolean
    get() = getTag(R.id.gardafen_validation_handled_by_action_state) as? Boolean ?: false

/**
 * Each side of padding goes through DimensionUtils.dpToPx with this view's context before reaching
 * the platform setPadding.
 */
fun View.setPadding(padding: Padding) = this.setPadding(
    DimensionUtils.dpToPx(context, padding.left),
    DimensionUtils.dpToPx(context, padding.top),
    DimensionUtils.dpToPx(context, padding.right),
    DimensionUtils.dpToPx(context, padding.bottom)
)

/**
 * Extension function to return a color integer from the color string [color].
 * Returns null if [color] is null or blank.
 *
 * @param color color string
 */
fun View.colorForColorString(color: String?): Int? = color?.takeIf {
    it.isNotBlank()
}?.let {
    ColorUtils.colorForColorString(this.context, it)
}

fun View.setCornerRadius(layout: Layout) {
    // A null cornerRadius leaves the current outline and clipping untouched.
    layout.cornerRadius?.let {
        setCornerRadius(NumberUtils.dpToPx(it))
    }
}

fun View.setCornerRadius(cornerRadius: Float) {
    outlineProvider = createRoundedOutlineProvider(cornerRadius)
    // Clipping to the outline makes the view's drawing follow the rounded shape, not just its
    // shadow.
    clipToOutline = true
}

/**
 * Returns a new array with one extra state appended; DEFAULT returns the same array instance
 * unchanged.
 */
fun IntArray.augmentWithPulseBackgroundStates(status: FormContainer.Status) = when (status) {
    FormContainer.Status.DEFAULT -> this
    FormContainer.Status.ERROR -> this + PulseStateListDrawable.DrawableStates.ERROR.value
    FormContainer.Status.FOCUSED -> this + PulseStateListDrawable.DrawableStates.FOCUSED.value
    FormContainer.Status.VIEW_ONLY -> this + PulseStateListDrawable.DrawableStates.LOCKED.value
    FormContainer.Status.DISABLED -> this + PulseStateListDrawable.DrawableStates.DISABLED.value
    FormContainer.Status.WARNING -> this + PulseStateListDrawable.DrawableStates.WARNING.value
}

fun createRoundedOutlineProvider(cornerRadius: Float) = object : ViewOutlineProvider() {
    // Width and height are read on each call, so the rounded rect follows later resizes of the
    // view.
    override fun getOutline(view: View, outline: Outline) =
        outline.setRoundRect(0, 0, view.width, view.height, cornerRadius)
}

fun View.globalVisibleRect(offset: Point? = null): Rect {
    val rect = Rect()
    // The visibility flag returned here is dropped; if offset is given it receives the view's
    // global offset.
    this.getGlobalVisibleRect(rect, offset)
    return rect
}

/**
 * Outline provider that clips the view to a centered circle (or pill when the view is not square).
 */
@JvmField
val CIRCLE_OUTLINE_PROVIDER: ViewOutlineProvider = object : ViewOutlineProvider() {
    override fun getOutline(view: View?, outline: Outline?) {
        view ?: return
        val width = view.width
        val height = view.height
        // Integer insets centre a circle whose diameter is the shorter side, e.g. width 200,
        // height 100 gives inset 50, rect 50..150 by 0..100, radius 50.
        if (width > height) {
            val inset = (width - height) / 2
            outline?.setRoundRect(inset, 0, width - inset, height, height / 2f)
        } else if (width < height) {
            val inset = (height - width) / 2
            outline?.setRoundRect(0, inset, width, height - inset, width / 2f)
        } else {
            outline?.setRoundRect(0, 0, width, height, height / 2f)
        }
    }
}

inline fun View.onLayout(crossinline action: (v: View) -> Unit): OnLayoutChangeListener? {
    // Before the first layout, or while a layout is pending, the action waits for the next layout
    // pass; otherwise it runs at once.
    if (!ViewCompat.isLaidOut(this) || this.isLayoutRequested) {
        val listener = object : OnLayoutChangeListener {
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
                // Removing the listener before calling action makes it fire only once, even if
                // action itself triggers another layout.
                view.removeOnLayoutChangeListener(this)
                action(view)
            }
        }
        this.addOnLayoutChangeListener(listener)
        // Callers can pass this listener to removeOnLayoutChangeListener to cancel the deferred
        // action; a null return means the action already ran.
        return listener
    }

    action(this)
    return null
}

/**
 * Unlike onLayout, this always waits for the next layout change, even if the view is already laid
 * out.
 */
inline fun View.onNextLayout(crossinline action: (v: View) -> Unit): OnLayoutChangeListener {
    val listener = object : OnLayoutChangeListener {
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
            view.removeOnLayoutChangeListener(this)
            action(view)
        }
    }
    this.addOnLayoutChangeListener(listener)
    return listener
}

var View.isPulseErrorState: Boolean
    get() = background?.state?.contains(R.attr.pulse_state_error) ?: false
    set(value) {
        background?.let { background ->
            if (value) {
                background.state = background.state + R.attr.pulse_state_error

            } else {
                // Every occurrence of the error attribute is removed, and the filtered list is
                // turned back into an IntArray for the drawable.
                background.state = background.state.filterNot {
                    it == R.attr.pulse_state_error
                }.toIntArray()
            }
        }
    }
