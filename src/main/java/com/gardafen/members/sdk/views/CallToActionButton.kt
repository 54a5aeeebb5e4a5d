package com.gardafen.members.sdk.views

import android.content.Context
import android.graphics.Color
import android.util.TypedValue
import android.view.Gravity
import android.widget.Button
import android.widget.FrameLayout
import androidx.annotation.ColorInt
import com.gardafen.members.sdk.data.Field
import com.gardafen.members.sdk.ui.Typography
import com.gardafen.members.sdk.utils.ColorUtils
import com.gardafen.members.sdk.utils.IndicatorViewActions
import com.gardafen.members.sdk.utils.UITimer
import com.gardafen.members.sdk.utils.createButtonAnimationStateList
import com.gardafen.members.sdk.utils.fieldData
import com.gardafen.members.sdk.views.spinner.ProgressSpinner

/**
 * The screen's main button: the field's title in bold on a rounded background of the field's
 * colour (the brand colour when it has none), which animates between its pressed, focused and
 * disabled looks. A tap reports the field's click to its click listener. While its action runs
 * the title gives way to a spinner and the button takes no taps.
 */
open class CallToActionButton(context: Context, val field: Field) : FrameLayout(context),
    IndicatorViewActions {

    private val label = TDTextView(context)
    private val spinner = ProgressSpinner(context)

    var text: CharSequence?
        get() = label.text
        set(value) {
            label.text = value
            contentDescription = value
        }

    val isActivityIndicatorShown: Boolean
        get() = spinner.visibility == VISIBLE

    init {
        isClickable = true
        isFocusable = true
        minimumHeight = dp(MIN_HEIGHT_DP)
        val padding = dp(PADDING_DP)
        setPadding(padding, padding / 2, padding, padding / 2)

        val typography = Typography.Button.BOLD
        label.typeface = typography.font.toTypeface()
        label.setTextSize(TypedValue.COMPLEX_UNIT_SP, typography.textSize)
        label.gravity = Gravity.CENTER
        label.setTextColor(
            field.textColor?.takeIf { it.isNotEmpty() }
                ?.let { ColorUtils.colorForColorString(context, it) } ?: Color.WHITE
        )
        label.importantForAccessibility = IMPORTANT_FOR_ACCESSIBILITY_NO
        addView(label, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER))

        spinner.setColor(Color.WHITE)
        spinner.visibility = GONE
        addView(spinner, LayoutParams(dp(SPINNER_SIZE_DP), dp(SPINNER_SIZE_DP), Gravity.CENTER))

        text = field.title
        field.accessibilityLabel?.takeIf { it.isNotEmpty() }?.let { contentDescription = it }
        changeBackgroundColor(
            field.color?.takeIf { it.isNotEmpty() }?.let { ColorUtils.colorForColorString(context, it) }
                ?: ColorUtils.brandPrimaryColor(context)
        )
        setOnClickListener { if (!isActivityIndicatorShown) field.clickActionListener?.onFieldClicked(field) }
        // A "ui_timer" in the field data enables or recolours the button at its time.
        field.fieldData?.optJSONObject("ui_timer")?.let { UITimer(this, it) }
    }

    /**
     * Redraws the button's background in [color], keeping its rounded, state-animated look.
     */
    fun changeBackgroundColor(@ColorInt color: Int) {
        background = createButtonAnimationStateList(color, layout = field.layout)
    }

    override fun setBackgroundColor(@ColorInt color: Int) {
        changeBackgroundColor(color)
    }

    override fun startActivityIndicatorView() {
        label.visibility = INVISIBLE
        spinner.visibility = VISIBLE
        isEnabled = false
    }

    override fun stopActivityIndicatorView() {
        spinner.visibility = GONE
        label.visibility = VISIBLE
        isEnabled = true
    }

    override fun getAccessibilityClassName(): CharSequence = Button::class.java.name

    private fun dp(value: Number): Int = (value.toFloat() * resources.displayMetrics.density).toInt()

    companion object {
        const val TYPE = "callToActionButton"

        private const val MIN_HEIGHT_DP = 48
        private const val PADDING_DP = 16
        private const val SPINNER_SIZE_DP = 24
    }
}
