package com.gardafen.members.sdk.views

import android.annotation.SuppressLint
import android.util.TypedValue
import android.view.Gravity
import android.widget.LinearLayout
import android.widget.TextView
import com.gardafen.members.sdk.ActivityBase
import com.gardafen.members.sdk.data.Field
import com.gardafen.members.sdk.ui.Typography
import com.gardafen.members.sdk.utils.extensions.StringUtils

/**
 * A star rating: the field's title above a row of stars. Tapping a star selects it and every star
 * before it. By default there are five stars worth 1 to 5; a field with options has one star per
 * option, worth the option's value.
 *
 * The value is the chosen star's worth, or 0 before any star is chosen.
 */
@SuppressLint("ViewConstructor")
class FormSurvey(activityBase: ActivityBase, private val field: Field) : LinearLayout(activityBase) {

    private val starValues: List<Any> =
        field.options?.takeIf { it.isNotEmpty() }?.map { it.value ?: it.text ?: "" }
            ?: (1..DEFAULT_STAR_COUNT).toList()
    private val stars = ArrayList<TextView>()
    private var listener: ((Any) -> Unit)? = null

    /** How many stars are selected (0 = none). */
    var rating: Int = 0
        private set

    init {
        orientation = VERTICAL
        layoutParams = LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT)

        field.title?.takeIf { it.isNotEmpty() }?.let { title ->
            addView(TDTextView(context).apply {
                text = title
                gravity = Gravity.CENTER
                typeface = Typography.Input.DEFAULT.font.toTypeface()
                setTextSize(TypedValue.COMPLEX_UNIT_SP, Typography.Input.DEFAULT.textSize)
            }, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT))
        }

        val row = LinearLayout(context)
        row.orientation = HORIZONTAL
        row.gravity = Gravity.CENTER
        starValues.forEachIndexed { index, _ ->
            val star = TextView(context).apply {
                text = STAR
                gravity = Gravity.CENTER
                setTextSize(TypedValue.COMPLEX_UNIT_SP, STAR_TEXT_SIZE_SP)
                isClickable = true
                isFocusable = true
                contentDescription = StringUtils.localized("%d of %d stars", index + 1, starValues.size)
                setOnClickListener { select(index + 1) }
            }
            stars += star
            row.addView(star, LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f))
        }
        addView(row, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT))
        paintStars()
    }

    /** Selects the first [count] stars and tells the listener the new value. */
    fun select(count: Int) {
        rating = count.coerceIn(0, starValues.size)
        paintStars()
        listener?.invoke(getFieldValue())
    }

    /** Called with the new value each time a star is chosen. */
    fun valueListener(listener: (Any) -> Unit) {
        this.listener = listener
    }

    fun getFieldValue(): Any = if (rating == 0) 0 else starValues[rating - 1]

    private fun paintStars() {
        stars.forEachIndexed { index, star ->
            star.setTextColor(if (index < rating) SELECTED_COLOR else UNSELECTED_COLOR)
            star.isSelected = index < rating
        }
    }

    companion object {
        private const val DEFAULT_STAR_COUNT = 5
        private const val STAR = "\u2605"
        private const val STAR_TEXT_SIZE_SP = 36f
        private const val SELECTED_COLOR = 0xFFFFB400.toInt()
        private const val UNSELECTED_COLOR = 0xFFB1B3B3.toInt()
    }
}
