/*
 * An abstract form field that lets the user pick a visit date on a calendar and then a time slot
 * from a grid, and shows error styling when validation fails. A subclass supplies the layout id
 * and builds the data model from the field's JSON, and `loadCalendar` inflates that layout and
 * binds the month, calendar, time and error views. Validation is delegated to
 * `DefaultFieldValidationHandler`, while `setErrorStatus` turns its result into title colours,
 * pulse states and the error banner. `loadCalendar` must run before any call that reads
 * `calendarDataModel`, because that property is only assigned there.
 */
package com.gardafen.members.sdk.views.calendar

import android.annotation.SuppressLint
import android.graphics.Color
import android.transition.TransitionManager
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import com.gardafen.members.sdk.ActivityBase
import com.gardafen.members.sdk.R
import com.gardafen.members.sdk.controllers.IFieldControllerActions
import com.gardafen.members.sdk.data.Field
import com.gardafen.members.sdk.data.calendar.CalendarDataModel
import com.gardafen.members.sdk.ui.Typography
import com.gardafen.members.sdk.utils.AnimationViewStateListDrawable
import com.gardafen.members.sdk.utils.AnimationViewStateListDrawable.State
import com.gardafen.members.sdk.utils.AnimationViewStateListDrawable.ViewState
import com.gardafen.members.sdk.utils.CalendarUtils
import com.gardafen.members.sdk.utils.DefaultFieldValidationHandler
import com.gardafen.members.sdk.utils.FieldValueHandler
import com.gardafen.members.sdk.utils.IFieldValidationHandler
import com.gardafen.members.sdk.utils.findParentViewGroupWithId
import com.gardafen.members.sdk.utils.extensions.localized
import com.gardafen.members.sdk.utils.extensions.isPulseErrorState
import com.gardafen.members.sdk.utils.extensions.setTypography
import com.gardafen.members.sdk.views.TDCalendarPicker
import com.gardafen.ui.NumberUtils

import java.text.DateFormat
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

import org.json.JSONObject

private const val colorErrorRed = 0xFFC9311A.toInt()
private const val colorMediumDark = 0xFF565757.toInt()
private const val colorErrorText = 0xFF181919.toInt()
private const val colorWhite = 0xFFFFFFFF.toInt()
private const val colorMidGray = 0xFF919393.toInt()

abstract class CalendarPickerBase<T : CalendarDataModel>(
    private val activityBase: ActivityBase,
    private val field: Field,
    baseViewController: IFieldControllerActions
) : FrameLayout(activityBase), FieldValueHandler, IFieldValidationHandler {

    // CONFIGURABLE PROPERTIES
    protected val targetTimeZone: TimeZone
    // Medium-length date in the device locale; the init block switches its zone to the target
    // zone.
    private val dayFormat = SimpleDateFormat.getDateInstance(DateFormat.MEDIUM, Locale.getDefault())

    // DATA
    private val fieldValidationHandler: DefaultFieldValidationHandler = DefaultFieldValidationHandler(field)

    // Lazy, so the lookup happens at the first transition, once the view is attached; if neither
    // ancestor is found, transitions are skipped.
    protected val sceneRootForTransition by lazy {
        findParentViewGroupWithId(R.id.gardafen_screen_items_container)
            ?: parent as? ViewGroup
    }

    private var isErrorStatus = false
    // Reading this before `loadCalendar` assigns it throws `UninitializedPropertyAccessException`.
    protected lateinit var calendarDataModel: T

    // INTERNAL VIEWS
    protected var calendarPickerView: TDCalendarPicker? = null
    protected var timeSelectionGrid: SelectionGrid? = null

    private var flCalendarView: FrameLayout? = null

    // VIEWS
    private var txtMonthTitle: TextView? = null
    private var txtTimeTitle: TextView? = null
    private var llErrorContainer: LinearLayout? = null
    private var txtError: TextView? = null

    init {
        // `dayFormat` is declared above this block, so it already exists when the block runs in
        // declaration order.
        targetTimeZone = CalendarUtils.getTimeZone(baseViewController)
        // The picked days are in the target zone, so their titles are too.
        dayFormat.timeZone = targetTimeZone
    }

    override fun isErrorStatus(): Boolean = isErrorStatus

    // Month error is shown only when a date is missing, and time error only when no time is
    // chosen. For example, status true with a date already picked leaves the month title in the
    // normal colour and flags just the time grid.
    override fun setErrorStatus(status: Boolean) {
        isErrorStatus = status
        // Clearing the status also hides the activity-level error.
        if (!isErrorStatus) activityBase.hideError()
        val shouldShowMonthError = shouldShowMonthError(isErrorStatus)
        txtMonthTitle?.setTextColor(if (shouldShowMonthError) colorErrorRed else colorMediumDark)
        flCalendarView?.isPulseErrorState = shouldShowMonthError

        // TIME SLOTS
        val shouldShowTimeError = shouldShowTimeError(isErrorStatus)
        txtTimeTitle?.setTextColor(if (shouldShowTimeError) colorErrorRed else colorMediumDark)
        timeSelectionGrid?.setErrorStatus(shouldShowTimeError)

        // ERROR MESSAGE
        if (isErrorStatus) beginDelayedTransitionForParent()
        llErrorContainer?.visibility = if (isErrorStatus) VISIBLE else GONE
    }

    /**
     * Inflates the layout, builds the data model from the field data and binds
     * the month, calendar, time slot and error views.
     */
    @SuppressLint("SetTextI18n")
    fun loadCalendar(activityBase: ActivityBase) {
        field.view = this

        LayoutInflater.from(activityBase).inflate(getLayout(), this)
        // Throws when the entry is missing or is not a `JSONObject`.
        val fieldData = field.data["field_data"] as JSONObject

        // Built before the calendar widget is set up, because both the selectable filter and the
        // `init` range read this model.
        calendarDataModel = initDataModel(fieldData, targetTimeZone)
        txtMonthTitle = findViewById<TextView?>(R.id.txt_month_title)?.apply {
            text = "Visit date*".localized()
            setTextColor(colorMediumDark)
            setTypography(Typography.Input.STRONG)
        }

        // Uses a non-null lookup, so the subclass layout must contain this frame. Its background
        // has a default state and an error state that differ in stroke colour.
        flCalendarView = (findViewById<FrameLayout>(R.id.fl_calendar_view)).apply {
            val p = NumberUtils.dpToPx(16)
            setPadding(p, p, p, p)
            background = createBackground()
        }

        val prevButton = findViewById<ImageView?>(R.id.calendar_previous_button)
        val nextButton = findViewById<ImageView?>(R.id.calendar_next_button)
        val calendarView = findViewById<TDCalendarPicker?>(R.id.calendar_view)

        calendarPickerView = calendarView?.apply {
            setBackgroundColor(Color.TRANSPARENT)
            // The widget asks this filter for each date, and the data model decides which dates
            // can be picked.
            setDateSelectableFilter {
                calendarDataModel.isDateSelectable(it)
            }
            // The range is passed as epoch milliseconds from the model's start and end dates.
            init(
                activityBase,
                field,
                calendarDataModel.startDate.time,
                calendarDataModel.endDate.time,
                targetTimeZone
            )
            // Navigation is wired only when both arrow views exist in the layout.
            if (prevButton != null && nextButton != null) setupButtons(prevButton, nextButton)
            setDividerHeight(NumberUtils.dpToPx(125))
            setSelection(0)
        }

        // The time title and grid start hidden; `updateTimeTitle` and `showTimePickerSlots` reveal
        // them once a day is picked.
        txtTimeTitle = findViewById<TextView?>(R.id.txt_time_title)?.apply {
            visibility = GONE
            setTextColor(colorMediumDark)
            setTypography(Typography.Input.STRONG)
        }

        timeSelectionGrid = findViewById<SelectionGrid?>(R.id.time_slot_grid)?.apply {
            visibility = GONE
            setMargins(NumberUtils.dpToPx(16), NumberUtils.dpToPx(12))
        }

        // ERROR MESSAGE
        llErrorContainer = findViewById(R.id.ll_error)
        findViewById<ImageView>(R.id.iv_error)?.setColorFilter(colorErrorRed)

        txtError = findViewById<TextView>(R.id.txt_error)?.apply {
            setTextColor(colorErrorText)
            setTypography(Typography.Input.DEFAULT)
        }
    }

    override fun isValid(): Boolean = fieldValidationHandler.isValid()

    override fun getFieldErrorMessage(): String? = fieldValidationHandler.getFieldErrorMessage()

    protected abstract fun initDataModel(fieldDataJ: JSONObject, timeZone: TimeZone): T

    protected open fun shouldShowMonthError(errorStatus: Boolean): Boolean {
        return errorStatus && calendarPickerView?.selectedDate == null
    }

    protected open fun shouldShowTimeError(errorStatus: Boolean): Boolean {
        // Comparing with `false` means a missing grid yields false, so no time error is raised
        // without a grid.
        return errorStatus && timeSelectionGrid?.isTimeSelected() == false
    }

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        super.onLayout(changed, left, top, right, bottom)
        // Runs only when this view's bounds changed, to size the picker to its tallest child.
        if (changed) {
            val calendarPickerView = findViewById<TDCalendarPicker>(R.id.calendar_view)
            calendarPickerView.setDatePickerHeightToLargestPossibleChild()
        }
    }

    override fun setErrorMessage(errorMessage: String?) {
        txtError?.text = errorMessage
    }

    protected open fun getErrorTitle(): String? = "Visit date".localized()

    protected abstract fun getLayout(): Int

    fun showTimePickerSlots() {
        beginDelayedTransitionForParent()
        timeSelectionGrid?.visibility = VISIBLE
    }

    fun hideTimePickerSlots() {
        beginDelayedTransitionForParent()
        // The selection is cleared before the grid is hidden, so a later `shouldShowTimeError`
        // sees no time chosen.
        timeSelectionGrid?.clearSelectedItem()
        txtTimeTitle?.visibility = GONE
        timeSelectionGrid?.visibility = GONE
    }

    @SuppressLint("SetTextI18n")
    fun updateTimeTitle(date: Date) {
        txtTimeTitle?.apply {
            visibility = VISIBLE
            // The day is rendered with `dayFormat` in the target zone and placed into the
            // localized template's `%s`.
            text = "Visit times for %s*".localized(dayFormat.format(date))
        }
    }

    protected open fun beginDelayedTransitionForParent() {
        // The single-argument overload uses the default transition; it does nothing when no scene
        // root was found.
        sceneRootForTransition?.let(TransitionManager::beginDelayedTransition)
    }

    private fun createBackground(): AnimationViewStateListDrawable {
        // Add borders to background
        val borderSize = NumberUtils.dpToPx(1f)
        // The 1dp border and 8dp corners are the same in both states; only the stroke colour
        // changes for errors.
        val cornerRadius = NumberUtils.dpToPx(8f)
        val defaultState: ViewState = ViewState(
            backgroundColor = colorWhite,
            strokeColor = colorMidGray,
            strokeWidth = borderSize,
            cornerRadius = cornerRadius
        )
        val errorState = defaultState.copy(strokeColor = colorErrorRed)

        return AnimationViewStateListDrawable().apply {
            addColorState(State.DEFAULT, defaultState)
            addColorState(State.ERROR, errorState)
        }
    }

    override fun conditionalFieldAction() {}

    override fun onConfigurationChanged() {
    }

    override fun getField(): Field = field

    override fun getBottomMargin(): Int = 0
}
