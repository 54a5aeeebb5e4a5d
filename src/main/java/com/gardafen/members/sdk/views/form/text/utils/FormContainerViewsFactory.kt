package com.gardafen.members.sdk.views.form.text.utils

import android.content.Context
import android.content.res.Resources
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import com.gardafen.members.sdk.R
import com.gardafen.members.sdk.views.spinner.ProgressSpinner
import com.gardafen.ui.NumberUtils

/**
 * The small views that the form containers place around their input.
 */
object FormContainerViewsFactory {

    /**
     * The box at the end of an input that holds the status icons (locked, warning, error), the
     * spinner and the card icon. Its params are LinearLayout params of the status box width.
     */
    @JvmStatic
    fun createStatusContainer(context: Context, resources: Resources): ViewGroup =
        LinearLayout(context).apply {
            orientation = LinearLayout.HORIZONTAL
            gravity = Gravity.CENTER_VERTICAL or Gravity.END
            layoutParams = LinearLayout.LayoutParams(
                resources.getDimensionPixelSize(R.dimen.gardafen_text_field_status_box_width),
                ViewGroup.LayoutParams.MATCH_PARENT
            )
            setPadding(0, 0, NumberUtils.dpToPx(12), 0)
        }

    /** An icon at the start of an input; hidden until an image is set. */
    @JvmStatic
    fun createLeftIcon(context: Context): ImageView = ImageView(context).apply {
        visibility = View.GONE
        scaleType = ImageView.ScaleType.CENTER_INSIDE
        layoutParams = LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT,
            ViewGroup.LayoutParams.MATCH_PARENT
        )
    }

    /** The spinner shown while a value loads or is checked; hidden at first. */
    @JvmStatic
    fun createSpinner(context: Context): ProgressSpinner = ProgressSpinner(context).apply {
        visibility = View.GONE
        val size = NumberUtils.dpToPx(20)
        layoutParams = LinearLayout.LayoutParams(size, size).apply {
            gravity = Gravity.CENTER_VERTICAL
        }
    }

    /** The card type icon of a card number input; hidden until a type is known. */
    @JvmStatic
    fun createCreditCardIcon(context: Context): ImageView = ImageView(context).apply {
        visibility = View.GONE
        scaleType = ImageView.ScaleType.FIT_CENTER
        layoutParams = LinearLayout.LayoutParams(
            NumberUtils.dpToPx(40),
            NumberUtils.dpToPx(24)
        ).apply {
            gravity = Gravity.CENTER_VERTICAL
        }
    }
}
