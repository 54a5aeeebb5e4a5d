/*
 * Renders one form field as a row holding a date text field and a time text field, either of which
 * can be left out depending on the field's picker options, and turns them into one formatted
 * date-time string. Activating a view opens a dialog: a calendar for the date, or a number-picker
 * spinner for the time. The picked day is held by calendarPickerView's selection and selectedDate.
 * The picked time is held by selectedTimeString, selectedTime and the spinner position, and
 * timesDisplayed holds the time strings the spinner offers. Changing the day recomputes
 * timesDisplayed, either locally through CalendarUtils or, in fetch-after-date mode, by posting to
 * the field's action URL and opening the time picker when the reply arrives. getFieldValue and
 * setFieldValue convert between this state and a string, shifting the hour by the configured
 * zone's offset in opposite directions.
 */
package com.gardafen.members.sdk.views

import android.app.Dialog
import android.graphics.Color
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.InsetDrawable
import android.os.AsyncTask
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.view.accessibility.AccessibilityEvent
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout

import com.squareup.timessquare.CalendarPickerView
import com.gardafen.members.sdk.ActivityBase
import com.gardafen.members.sdk.ApiInstance
import com.gardafen.members.sdk.R
import com.gardafen.members.sdk.api.GardafenAPI
import com.gardafen.members.sdk.controllers.shared.BaseViewController
import com.gardafen.members.sdk.data.Field
import com.gardafen.members.sdk.data.FieldOption
import com.gardafen.members.sdk.data.Screen
import com.gardafen.members.sdk.data.TDFont
import com.gardafen.members.sdk.data.field.FieldProperty
import com.gardafen.members.sdk.ui.UIFactory
import com.gardafen.members.sdk.utils.CalendarUtils
import com.gardafen.members.sdk.utils.ColorUtils
import com.gardafen.members.sdk.utils.DefaultFieldValidationHandler
import com.gardafen.members.sdk.utils.datePattern
import com.gardafen.members.sdk.utils.FieldValueHandler
import com.gardafen.members.sdk.utils.IFieldValidationHandler
import com.gardafen.members.sdk.utils.Logger
import com.gardafen.members.sdk.utils.Misc
import com.gardafen.members.sdk.utils.TDFonts
import com.gardafen.members.sdk.utils.extensions.StringUtils
import com.gardafen.members.sdk.utils.field.IFieldPropertyAware
import com.gardafen.members.sdk.views.form.text.field.container.CalendarPickerFormContainer
import com.gardafen.members.sdk.views.form.text.field.container.EditableTextFormContainer
import com.gardafen.members.sdk.views.form.text.field.container.FormContainer
import com.gardafen.ui.NumberUtils

import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.GregorianCalendar
import java.util.Locale
import java.util.TimeZone

import kotlin.math.roundToInt

import org.joda.time.DateTime
import org.joda.time.DateTimeZone
import org.joda.time.Days
import org.joda.time.LocalDate
import org.joda.time.format.DateTimeFormat
import org.json.JSONArray

/**
 * Validation defaults come from a DefaultFieldValidationHandler built for the same field, while
 * isValid, the error status and the error messages are overridden here so they reach the date and
 * time sub-views.
 */
class FormDateTimePickerContainer(
    private val activity: ActivityBase,
    private val controller: BaseViewController,
    private val field: Field
) : LinearLayout(activity),
    FieldValueHandler,
    IFieldPropertyAware,
    IFieldValidationHandler by DefaultFieldValidationHandler(field) {

    private val hMargin: Int = resources.getDimensionPixelSize(R.dimen.gardafen_general_horizontal_margin)
    /**
     * Half the horizontal margin, rounded: 16 px gives 8. setUpLayout puts it on the inner edges
     * of the two views, so together they leave one full margin between them.
     */
    private val hMarginHalf: Int = (hMargin.toFloat() / 2.0f).roundToInt()
    /**
     * Which of the two sub-views exist; fixed once in init from the field's params.
     */
    private val useDate: Boolean
    private val useTime: Boolean
    private var dateView: FormTextFieldContainer? = null
    private var timeView: FormTextFieldContainer? = null
    /**
     * Spinner of the most recent time dialog; its value is an index into timesDisplayed.
     */
    private var timeSpinner: ObservableNumberPicker? = null
    /**
     * Copy of the picked day, read by timeOptions to build that day's time list.
     */
    private var selectedDate: GregorianCalendar? = null
    /**
     * Last confirmed time of day with seconds zeroed; passed to CalendarUtils as the reference for
     * minDate and date validation.
     */
    private var selectedTime: GregorianCalendar? = null
    /**
     * Text of the last chosen time entry, in the same form as the time list; getFieldValue parses
     * it to build the output.
     */
    private var selectedTimeString: String? = null
    private val density: Float = resources.displayMetrics.density
    /**
     * Time strings the spinner offers, in spinner order. When useTime is set, init fills it,
     * possibly with an empty array.
     */
    private var timesDisplayed: Array<String>? = null
    private val screen: Screen
    /**
     * Calendar view of the last opened date dialog, or of the holder dialog built by
     * setFieldValue. Its selected date is what getFieldValue, getSelectedDate and the time checks
     * read, so setting it to null forgets the day.
     */
    var calendarPickerView: TDCalendarPicker? = null
    private var timePickerDialog: Dialog? = null
    /**
     * Tells the time dialog's dismiss listener whether OK closed it; any other way of closing
     * clears the chosen time.
     */
    private var didDismissTimePickerWithButton = false
    /**
     * Calendar divider height of 125 dp in pixels, e.g. 250 px at density 2.
     */
    private val dividerHeight: Int = (125 * density).roundToInt()

    private val calendarUtils: CalendarUtils
    private var bypassIsValid = false

    /**
     * Renames the generated setter so it does not clash on the JVM with the setErrorStatus
     * override below.
     */
    @set:JvmName("applyErrorStatus")
    private var isErrorStatus = false
        set(value) {
            field = value
            // Only a sub-view whose value is null or empty takes the error state; a filled-in view
            // keeps its look.
            dateView?.takeIf { it.getFieldValue()?.isEmpty() != false }?.setErrorStatus(value)
            timeView?.takeIf { it.getFieldValue()?.isEmpty() != false }?.setErrorStatus(value)
        }

    override fun getField(): Field = field

    override fun isErrorStatus(): Boolean = isErrorStatus

    override fun setErrorStatus(errorStatus: Boolean) {
        isErrorStatus = errorStatus
    }

    override fun getBottomMargin(): Int = 0

    init {
        // With neither picker option both views are used. With only the time option the date view
        // is left out, and with only the calendar option the time view is left out.
        useDate = field.params.contains("TDFieldOptionCalendarPicker") || !field.params.contains("TDFieldOptionTimePicker")
        useTime = field.params.contains("TDFieldOptionTimePicker") || !field.params.contains("TDFieldOptionCalendarPicker")
        screen = controller.screen
        calendarUtils = CalendarUtils(activity, controller, field)

        field.view = this

        bypassIsValid = field.params.contains("TDFieldOptionIsOptional")

        if (useDate) {
            dateView = initDateView()
            addView(dateView)
        }

        if (useTime) {
            timeView = initTimeView()
            addView(timeView)
            // Must run after timeView is assigned, since it dereferences it. No day is picked yet,
            // so every time option is offered, or none in fetch-after-date mode.
            updateTimeViewOptions()
        }

        // Runs after both views are added because the split margins edit their layout params.
        setUpLayout(useDate && useTime)
        // Runs last, since applying the initial value needs the views and timesDisplayed in place.
        setInitialValues()
    }

    /**
     * Updates the timesDisplayed array so that only valid time options are presented to the user
     * @param useMinDateHack passed on to [CalendarUtils.isValidDate]; set it to true to check the selected day again when no times are available otherwise.
     */
    @JvmOverloads
    fun updateTimeViewOptions(useMinDateHack: Boolean = false) {
        // Freshly built options for selectedDate's day; see timeOptions.
        val timeOptions = timeOptions

        // We pass in the selected date, so check for nil
        val selectedDate = getSelectedDate()

        // Fetch-after-date mode: the server supplies the times for the picked day, and they arrive
        // asynchronously in GardafenAPIRequest.onPostExecute, which replaces timesDisplayed.
        if (field.params.contains("TDFieldOptionGetTimeAfterDateSelection")) {
            if (selectedDate != null) {
                val timeParams = HashMap<String, Any>()
                val dateTime = DateTime(selectedDate)
                // The day is sent in DATE_FORMAT, rendered in UTC.
                val formattedDateString = dateTime.toString(DateTimeFormat.forPattern(DATE_FORMAT).withZoneUTC())
                Logger.TDLogI(this, "formattedDateString: $formattedDateString")

                if (formattedDateString == null) {
                    timesDisplayed = arrayOf()
                    return
                }

                // The form values and the request params are merged in after date, so an equal key
                // in either replaces the earlier entry. patient_files is then removed from the
                // payload.
                timeParams["date"] = formattedDateString
                timeParams.putAll(controller.fieldValues)
                timeParams.putAll(controller.urlRequest.params)
                timeParams.remove("patient_files")

                // The action's value is the URL that doInBackground posts these params to.
                GardafenAPIRequest(timeParams).execute(field.action.value)

            } else {
                // No day is picked, so no times are offered until one is.
                timesDisplayed = arrayOf()
                return
            }
        } else {
            // We pass in a selected time, so check for nil and check for selected state
            if (selectedTimeString?.isNotEmpty() == true) {
                // The selected flag is set on this freshly built list, which is then handed to the
                // time view's field. When the previous time is no longer listed, the time view's
                // text is cleared instead.
                val timeMatch = timeOptions.find { timeOption -> timeOption.value == selectedTimeString }
                if (timeMatch != null) {
                    timeMatch.selected = true
                } else {
                    timeView?.setTextValue("") // Also clear field
                }
            }

            // Update the field with the new options
            timeView!!.field.options = timeOptions

            // Filters the options against the picked day. Without a day, or when an option fails
            // to parse, the option stays allowed.
            val allowedTimes = ArrayList<String>()
            for (timeOption in timeOptions) {
                var isAllowed = true

                // Without a selected date every time option is allowed
                if (selectedDate != null) {
                    // the actual time isn't important, just what date to compare against
                    selectedDate.set(Calendar.SECOND, 0)

                    // A fresh calendar for each option, so the hour and minute set below do not
                    // carry over to the next option.
                    val selectedDateTime = getSelectedDate()

                    val dateFormat = CalendarUtils.dateFormatWithLocale(timeOption.value, TIME_FORMAT)

                    try {
                        val date = dateFormat.parse(timeOption.value)
                        val calTime = GregorianCalendar()
                        calTime.timeInMillis = date.time

                        // Example: option 09:30 AM on the picked day yields that day at 09:30:00.
                        // CalendarUtils.isValidDate then accepts or rejects it, given the
                        // previously confirmed time and useMinDateHack.
                        selectedDateTime!!.set(Calendar.HOUR_OF_DAY, calTime.get(Calendar.HOUR_OF_DAY))
                        selectedDateTime.set(Calendar.MINUTE, calTime.get(Calendar.MINUTE))
                        selectedDateTime.set(Calendar.SECOND, 0)

                        isAllowed = calendarUtils.isValidDate(selectedTime, selectedDateTime, useMinDateHack)
                    } catch (e: ParseException) {
                        e.printStackTrace()
                    }
                }
                if (isAllowed) {
                    allowedTimes.add(timeOption.value)
                }
            }
            timesDisplayed = allowedTimes.toTypedArray<String>()
        }
    }

    /**
     * Replaces timesDisplayed with the server's list, converting each entry with optString; the
     * time view's own options are left unchanged.
     */
    private fun setTimeViewOptions(updatedTimeOptions: JSONArray) {
        timeView!!.getFieldValue()
        val allowed = ArrayList<String>()
        for (i in 0 until updatedTimeOptions.length()) {
            allowed.add(updatedTimeOptions.optString(i))
        }
        timesDisplayed = allowed.toTypedArray<String>()
    }

    /**
     * Builds a new list on every access from the times CalendarUtils returns for selectedDate's
     * day, or for a null day when none is picked. Each option uses the same string as name, value
     * and text, so its value matches what timesDisplayed holds.
     */
    private val timeOptions: ArrayList<FieldOption>
        get() {
            val options = ArrayList<FieldOption>()
            val timeOptionsList = calendarUtils.timesStringArray(selectedDate?.time)

            for (timeOptionName in timeOptionsList) {
                val option = FieldOption()
                option.name = timeOptionName
                option.value = timeOptionName
                option.text = timeOptionName
                options.add(option)
            }
            return options
        }

    /**
     * Combines the calendar's picked day with the hour and minute of the spinner's current entry.
     * Returns null when no day is picked, there is no spinner, the time view is empty, or the
     * entry fails to parse with TIME_FORMAT. Example: with the spinner at index 2 of [09:00 AM,
     * 09:30 AM, 10:00 AM], the result is the picked day at 10:00:00.
     */
    private fun getDateTimeFromFields(): GregorianCalendar? {

        val calendar = GregorianCalendar()

        val date = calendarPickerView?.selectedDate
        val spinner = timeSpinner
        if (date == null || spinner == null || timeView?.getFieldValue()?.isEmpty() != false) {
            return null
        }

        calendar.timeInMillis = date.time

        val timeString = timesDisplayed!![timeSpinner!!.value]
        val dateFormat = CalendarUtils.dateFormatWithLocale(timeString, TIME_FORMAT)

        try {
            val parsed = dateFormat.parse(timeString)
            val parsedCal = GregorianCalendar()
            parsedCal.timeInMillis = parsed.time
            calendar.set(Calendar.HOUR_OF_DAY, parsedCal.get(Calendar.HOUR_OF_DAY))
            calendar.set(Calendar.MINUTE, parsedCal.get(Calendar.MINUTE))
            calendar.set(Calendar.SECOND, 0)
        } catch (e: ParseException) {
            return null
        }

        return calendar
    }

    /**
     * Runs when the time dialog's OK is pressed. Copies the spinner's entry into the time view and
     * selectedTimeString, clears the day when the combined date-time fails every accepted case,
     * and finally stores the entry as selectedTime.
     */
    fun timeSelectionChanged() {
        if (timesDisplayed!!.isEmpty())
            return

        timeView!!.setTextValue(timesDisplayed!![timeSpinner!!.value])
        // selectedTime still holds the previous pick during the range check below, because it is
        // replaced only at the end of this method.
        selectedTimeString = timesDisplayed!![timeSpinner!!.value]

        // check if we have a valid date + time
        // or if time is after date when field enabled
        // or there is no date view
        if (  ((getDateTimeFromFields() != null && getDateTimeFromFields()!!.time.after(calendarUtils.minDate(selectedTime)) && getDateTimeFromFields()!!.time.before(calendarUtils.maxDate()))) ||
            field.params.contains("TDFieldOptionGetTimeAfterDateSelection") ||
            (getDateTimeFromFields() != null && getDateTimeFromFields()!!.time.after(calendarUtils.minDate(null))) ||
            dateView == null) {

            // allow selection to be set (or cleared if shouldRefreshTimeOptionsAfterDateSelection)
        } else {
            // Empties the date view and selectedDate; calendarPickerView itself is not reset here.
            setSelectedDate(null) // stop selection
        }

        try {
            // The stored selectedTime keeps the parsed time on the formatter's default day rather
            // than the picked day; only its time of day is used.
            val dateFormat = CalendarUtils.dateFormatWithLocale(selectedTimeString, TIME_FORMAT)
            val date = dateFormat.parse(selectedTimeString)
            val calTime = GregorianCalendar()
            calTime.timeInMillis = date.time
            calTime.set(Calendar.SECOND, 0)
            selectedTime = calTime
        } catch (e: ParseException) {
            Logger.TDLogE(this, "timeSelectionChanged exception: " + e.message)
        }
    }

    /**
     * Reads the calendar's current day into the date view and selectedDate, then recomputes the
     * time options. In fetch-after-date mode the time text is cleared first, because the new day
     * brings its own list, which updateTimeViewOptions requests.
     */
    internal fun dateSelectionChanged() {
        if (calendarPickerView == null) {
            return
        }

        // Clear the time selection when date changes if option is set
        if (field.params.contains("TDFieldOptionGetTimeAfterDateSelection")) {
            timeView!!.setTextValue("")
        }

        calendarPickerView?.selectedDate?.let {
            setSelectedDate(it)
            if (useTime) {
                updateTimeViewOptions()
            }
        }
    }

    /**
     * Formats the day with the date view field's datePattern in the default locale, shows it,
     * hands it to the calendar form container, and stores a copy in selectedDate. Null writes
     * empty text and clears selectedDate. Without a date view nothing changes, selectedDate
     * included.
     */
    private fun setSelectedDate(date: Date?) {
        dateView?.let { view ->
            val strDate = date?.let {
                val dateFormat = SimpleDateFormat(
                    view.field.datePattern,
                    Locale.getDefault()
                )
                dateFormat.format(it)
            } ?: ""
            view.setTextValue(strDate)
            (view.formContainer as? CalendarPickerFormContainer)?.setSelectedDate(date)
            selectedDate = date?.let {
                GregorianCalendar().apply {
                    time = it
                }
            }
        }
    }

    private fun checkAllowedMinDateForTimezone() {
        // Clear the selection when the selected date lies before the earliest date allowed for the time zone
        val earliestAllowedDate = calendarUtils.allowedMinDateForTimezone.first
        val selectedDate = LocalDate(calendarPickerView?.selectedDate)

        Logger.TDLogI(this, "date range check, allowed: $earliestAllowedDate, selected: $selectedDate")

        // daysBetween(selected, earliest) is positive only when the picked day lies before the
        // earliest allowed one. One day earlier gives 1 and clears the choice; the same day gives
        // 0 and keeps it.
        if (Days.daysBetween(selectedDate, earliestAllowedDate).days > 0) {
            // Dropping the calendar reference makes the dateSelectionChanged that follows return
            // early, and makes getFieldValue see no day.
            calendarPickerView = null
            this.selectedDate = null
            setSelectedDate(null)

            timeView!!.setTextValue("")
        }
    }

    /**
     * Uses field.text as the starting value by converting it to DATE_FORMAT and passing it to
     * setFieldValue. A date-and-time field parses it through CalendarUtils.parseInitialValue and
     * writes it in UTC. A date-only field parses it with DATE_ONLY_FORMAT in English, sets the
     * hour to 12 and writes it in the default zone. A time-only field gets no initial value.
     */
    private fun setInitialValues() {
        val initialValue = field.text
        if (initialValue == null || initialValue.isEmpty()) {
            return
        }
        try {
            if (useDate) {
                var date: Date? = null
                val internationalFormat = SimpleDateFormat(DATE_FORMAT, Locale.getDefault())
                if (useTime) {
                    internationalFormat.timeZone = DateTimeZone.UTC.toTimeZone()
                    date = calendarUtils.parseInitialValue(initialValue)
                } else {
                    date = SimpleDateFormat(DATE_ONLY_FORMAT, Locale.ENGLISH).parse(initialValue)
                    date!!.hours = 12
                }

                if (date != null) {
                    val strDate = internationalFormat.format(date)
                    setFieldValue(strDate)
                }
            }
        } catch (e: Exception) {
            // Ignore error and open calendar picker without initial data
        }
    }

    /**
     * Builds the date sub-view from a deep copy of the field named date, with the time option
     * removed so the copy acts as a calendar input. The parent field gains the calendar option if
     * it lacked it.
     */
    private fun initDateView(): FormTextFieldContainer {
        if (!field.params.contains("TDFieldOptionCalendarPicker")) {
            field.params.add("TDFieldOptionCalendarPicker")
        }

        val config = field.deepCopy(null, screen, null, null, null)
        config.name = "date"
        config.type = "formTextField"
        config.padding.bottom = 0f
        config.params.remove("TDFieldOptionTimePicker")
        // A placeholder such as "Pick %@" becomes "Pick " plus the localized word for Date, and
        // serves as both title and placeholder.
        config.placeholder?.takeIf { it.isNotEmpty() }?.apply {
            val localizedDate = replace("%@", StringUtils.localizedOrDefault("Date"))
            config.title = localizedDate
            config.placeholder = localizedDate
        }

        val actionListener = object : EditableTextFormContainer.EditTextActionListener {
            // Blocks user interaction for 500 ms while the calendar dialog opens.
            override fun onEditTextActivated() {
                ApiInstance.userInteractionEnabled = false
                activity.handler.postDelayed({
                    ApiInstance.userInteractionEnabled = true
                }, 500L)
                showCalendarPicker()
            }
        }

        val view = FormTextFieldContainer.newInstance(activity, config, controller)
        setComponentLayout(view)

        // A locked field disables only the date view; the time view gets no such check.
        view.isEnabled = !field.params.contains("TDFieldOptionLocked")
        view.setEditTextActionListener(actionListener)
        view.setOnDeactivatedListener(DateViewDeactivatedListener(view))

        // ADA: Trigger Calendar Picker on space/enter key
        val baseFocusChangeListener = view.editText?.onFocusChangeListener
        // Focus that arrives outside touch mode, e.g. from a keyboard or D-pad, activates the
        // calendar view. Any other focus change goes to the listener that was set before.
        view.editText?.onFocusChangeListener = View.OnFocusChangeListener { v, hasFocus ->
            if (hasFocus && !v.isInTouchMode) {
                view.activateCalendarTimeView()
            } else {
                baseFocusChangeListener?.onFocusChange(v, hasFocus)
            }
        }
        // Space or Enter without modifiers is consumed on both key down and key up but opens the
        // picker only on key up, so one press opens one dialog. Other keys are passed on.
        view.editText?.setOnKeyListener { _, keyCode, event ->
            if (event.hasNoModifiers() && (keyCode == KeyEvent.KEYCODE_SPACE
                            || keyCode == KeyEvent.KEYCODE_ENTER)
            ) {
                if (event.action == KeyEvent.ACTION_UP) {
                    actionListener.onEditTextActivated()
                }
                true
            } else {
                false
            }
        }

        return view
    }

    /**
     * Builds the time sub-view the same way, from a copy named time with the calendar option
     * removed. Activating it opens the time spinner dialog after the same 500 ms interaction
     * block.
     */
    private fun initTimeView(): FormTextFieldContainer {
        if (!field.params.contains("TDFieldOptionTimePicker")) {
            field.params.add("TDFieldOptionTimePicker")
        }

        val config = field.deepCopy(null, screen, null, null, null)
        config.name = "time"
        config.type = "formTextField"
        config.padding.bottom = 0f
        config.params.remove("TDFieldOptionCalendarPicker")
        config.placeholder?.takeIf { it.isNotEmpty() }?.apply {
            val localizedTime = replace("%@", StringUtils.localizedOrDefault("Time"))
            config.title = localizedTime
            config.placeholder = localizedTime
        }

        val view = FormTextFieldContainer.newInstance(activity, config, controller)
        setComponentLayout(view)
        view.setEditTextActionListener(object: EditableTextFormContainer.EditTextActionListener {
            override fun onEditTextActivated() {
                ApiInstance.userInteractionEnabled = false
                activity.handler.postDelayed({
                    ApiInstance.userInteractionEnabled = true
                }, 500L)
                showTimePicker()
            }
        })
        view.setOnDeactivatedListener(TimeViewDeactivatedListener(view))

        return view
    }

    /**
     * Builds the output string from the calendar's picked day and selectedTimeString. Returns null
     * only when no day is picked and there is either no parseable time or no spinner. Otherwise a
     * missing day leaves today's date in place, and a missing time defaults to 00:00.
     */
    override fun getFieldValue(): Any? {
            val calendarObject = GregorianCalendar()
            val date = calendarPickerView?.selectedDate

            // If date is null, it must have set a time to trigger a post.
            if (date == null && (calendarUtils.getTimeFromString(selectedTimeString) == null
                    || timeSpinner == null)
            ) {
                return null
            }

            // A time-only field keeps today's date whatever the calendar holds.
            if (useDate && date != null) {
                calendarObject.timeInMillis = date.time
            }

            if (selectedTimeString == null) {
                selectedTimeString = "00:00"
            }
            if (calendarUtils.getTimeFromString(selectedTimeString) != null && useTime) {
                // Adds the negated raw offset of calendarUtils.timeZone: its whole hours to the hour
                // and the rest to the minute. With an offset of -5 h, 9:00 becomes 14:00, and 20:00
                // becomes 25, which the lenient calendar rolls into the next day. With +5:30, 9:00
                // becomes 4 h and -30 min, so 3:30.
                calendarObject[Calendar.HOUR_OF_DAY] = calendarUtils.getTimeFromString(
                    selectedTimeString!!
                )!![Calendar.HOUR_OF_DAY] + TimeZone.getTimeZone(calendarUtils.timeZone).rawOffset * -1 / 1000 / 60 / 60

                calendarObject[Calendar.MINUTE] = calendarUtils.getTimeFromString(selectedTimeString!!)!![Calendar.MINUTE] + TimeZone.getTimeZone(calendarUtils.timeZone).rawOffset * -1 / 1000 / 60 % 60

                // When the configured zone uses daylight time and the shifted instant falls inside
                // it, one more hour is subtracted. With a raw offset of -5 h, 9:00 becomes 14:00
                // through the offset and 13:00 through this step.
                if (TimeZone.getTimeZone(calendarUtils.timeZone).useDaylightTime()
                    && TimeZone.getTimeZone(calendarUtils.timeZone).inDaylightTime(calendarObject.time)
                ) {
                    calendarObject.timeInMillis = calendarObject.timeInMillis - 1000 * 60 * 60
                }
            }

            // DATE_FORMAT writes Z as literal text; the digits are formatted in the device's
            // default zone after the shift above.
            var simpleDateFormat = SimpleDateFormat(DATE_FORMAT, Locale.ENGLISH)

            if (useDate && !useTime) {
                simpleDateFormat = SimpleDateFormat(DATE_ONLY_FORMAT, Locale.ENGLISH)
            }

            // A custom format is read from output_format in the action's data; any failure reading
            // or applying it falls back to DATE_ONLY_FORMAT.
            if (field.params.contains("TDFieldOptionCustomFormat")) {
                try {
                    val outputFormat = field.action?.data?.getString("output_format")
                    simpleDateFormat = SimpleDateFormat(outputFormat, Locale.ENGLISH)
                } catch (e: Exception) {
                    simpleDateFormat = SimpleDateFormat(DATE_ONLY_FORMAT, Locale.ENGLISH)
                }

            }
            return simpleDateFormat.format(calendarObject.time)
        }

    /**
     * Restores state from a DATE_FORMAT string, the reverse of getFieldValue. It refreshes the
     * time list, parses the value into selectedDate, builds an unshown dialog to host the spinner
     * and calendar views, undoes the zone shift, selects the matching time entry and finally
     * selects the day in the calendar. Values that are not strings, or do not parse, change no
     * more than the time list.
     */
    override fun setFieldValue(value: Any) {
        if (value !is String) return

        if (useTime) {
            // Update time view options with the new date selection
            updateTimeViewOptions()

            // Retried once with useMinDateHack when the first pass left no time.
            if (timesDisplayed!!.isEmpty()) {
                updateTimeViewOptions(true)
            }
        }

        var simpleDate: Date? = null
        try {
            val dateFormat = CalendarUtils.dateFormatWithLocale(value, DATE_FORMAT)
            simpleDate = dateFormat.parse(value)

            val calendar = GregorianCalendar()
            calendar.timeInMillis = simpleDate!!.time
            // The time list above was built before this assignment, so it reflects the calendar's
            // earlier day.
            selectedDate = calendar
        } catch (e: ParseException) { }

        if (simpleDate == null) {
            return
        }

        // Create dialog and initialize date picker
        val dialog = Dialog(activity, R.style.Theme_AppCompat_Light_Dialog)
        // Registered as the activity's options dialog; here it only hosts the views found below.
        activity.optionsDialog = dialog

        /// Update time picker properties
        if (useTime) {
            dialog.setContentView(R.layout.gardafen_bh_time_picker_small)
            // The spinner comes from the time layout before the content is replaced by the
            // calendar layout. It keeps its list, so later reads of its value index
            // timesDisplayed.
            timeSpinner = dialog.findViewById(R.id.datepicker_hour) as ObservableNumberPicker

            val spinnerValues = timesDisplayed
            timeSpinner!!.apply {
                if (spinnerValues!!.isNotEmpty()) {
                    displayedValues = spinnerValues
                    minValue = 0
                    maxValue = spinnerValues.size - 1
                } else {
                    // With no times the spinner shows one blank entry.
                    displayedValues = arrayOf<String?>(" ")
                }
            }
        }

        dialog.setContentView(R.layout.gardafen_calendar_dialog)
        calendarPickerView = dialog.findViewById(R.id.dialog_calendar_view) as TDCalendarPicker
        // The calendar spans minDate, computed from the last confirmed time, to maxDate.
        calendarPickerView!!.init(
            activity, field,
            calendarUtils.minDate(selectedTime), calendarUtils.maxDate())

        // Shift the selected hour and minute by the configured time zone offset
        selectedDate!!.set(Calendar.HOUR_OF_DAY,
            selectedDate!!.get(Calendar.HOUR_OF_DAY) - TimeZone.getTimeZone(calendarUtils.timeZone).rawOffset * -1 / 1000 / 60 / 60)
        // With a raw offset of -5 h, a stored 14:00 becomes 9:00, undoing the +5 h that
        // getFieldValue adds. With +5:30 the hour gains 5 and the minute 30, so 3:30 becomes 8:60,
        // which rolls to 9:00.
        selectedDate!!.set(Calendar.MINUTE,
            selectedDate!!.get(Calendar.MINUTE) - TimeZone.getTimeZone(calendarUtils.timeZone).rawOffset * -1 / 1000 / 60 % 60)

        // In daylight time, the hour that getFieldValue subtracted is added back.
        if (TimeZone.getTimeZone(calendarUtils.timeZone).useDaylightTime() && TimeZone.getTimeZone(
                calendarUtils.timeZone
            ).inDaylightTime(selectedDate!!.time)) {
            selectedDate!!.timeInMillis = selectedDate!!.timeInMillis + 1000 * 60 * 60
        }

        if (useTime) {
            // The entry is matched as text in h:mm aa form with English AM and PM, e.g. 9:00 AM.
            // When nothing matches, the time view and spinner keep their state.
            val dateFormat = SimpleDateFormat("h:mm aa", Locale.ENGLISH)
            val nameTime = dateFormat.format(selectedDate!!.time)

            val position = timesDisplayed?.indexOfFirst { it == nameTime }
            if (position != null && position != -1) {
                timeView?.setTextValue(nameTime)
                timeSpinner?.setPosition(position)
                selectedTimeString = nameTime
            }
        }

        // Select the date in the picker
        calendarPickerView!!.selectDate(selectedDate!!.time)
        // Re-reads the picker's date into selectedDate and refreshes the time options for it. In
        // fetch-after-date mode the times are fetched when the user picks a day, not on load.
        if (field.params.contains("TDFieldOptionGetTimeAfterDateSelection")) {
            setSelectedDate(calendarPickerView!!.selectedDate)
        } else {
            dateSelectionChanged()
        }
    }

    /**
     * Acts only in fetch-after-date mode. With the time-zone option and a picked day, a day before
     * the zone's earliest allowed day is cleared first. The date change is then processed, which
     * requests that day's times only if a calendar is still held.
     */
    override fun conditionalFieldAction() {
        if (field.params.contains("TDFieldOptionGetTimeAfterDateSelection")) {
            if (field.params.contains("TDFieldOptionAdjustForTimezone")) {
                calendarPickerView?.takeIf { it.selectedDate != null }?.apply {
                    checkAllowedMinDateForTimezone()
                }
            }
            dateSelectionChanged()
        }
    }

    override fun onConfigurationChanged() {
        dateView?.onConfigurationChanged()
        timeView?.onConfigurationChanged()
    }

    /**
     * Lays the views out in one row. Zeroing the field's left, right and bottom padding leaves
     * margins of hMargin on each side, none below, and padding.top in pixels plus topMargin on
     * top. Example: padding.top 8 at density 2 with topMargin 10 gives 26 px.
     */
    private fun setUpLayout(splitView: Boolean) {
        orientation = HORIZONTAL
        field.padding.apply {
            left = 0f
            right = 0f
            bottom = 0f
        }
        val params = LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT)
        params.setMargins(
            Math.round(field.padding.left * density) + hMargin,
            Math.round(field.padding.top * density) + field.topMargin,
            Math.round(field.padding.right * density) + hMargin,
            Math.round(field.padding.bottom * density)
        )
        layoutParams = params

        // Side by side, each view takes half of hMargin on its inner edge, so with hMargin at 16
        // px the gap is 8 + 8 px.
        if (splitView) {
            val dateParams: LayoutParams = dateView?.layoutParams as LayoutParams
            dateParams.rightMargin = hMarginHalf

            val timeParams: LayoutParams = timeView?.layoutParams as LayoutParams
            timeParams.leftMargin = hMarginHalf
        }
    }

    /**
     * Equal weights of 0.5 split the row evenly when both views are present, and the zeroed outer
     * margins leave only setUpLayout's margins in effect. The view's layout params must already be
     * LinearLayout params.
     */
    private fun setComponentLayout(view: FormTextFieldContainer) {
        val params = view.layoutParams as LayoutParams
        params.weight = 0.5f
        params.leftMargin = 0
        params.rightMargin = 0
        params.topMargin = 0
    }

    /**
     * Like the error status, the message reaches only sub-views whose value is null or empty.
     */
    override fun setErrorMessage(errorMessage: String?) {
        dateView?.takeIf { it.getFieldValue()?.isEmpty() != false }?.setErrorMessage(errorMessage)
        timeView?.takeIf { it.getFieldValue()?.isEmpty() != false }?.setErrorMessage(errorMessage)
    }

    override fun applyProperty(property: FieldProperty): Boolean {
        return when (property.type) {
            // CLEAR_INPUT clears both views and the picked date and time that fieldValue reads.
            // The date view's result is returned, else the time view's, else true.
            FieldProperty.Type.CLEAR_INPUT -> {
                calendarPickerView = null
                selectedTime = null
                selectedTimeString = null
                setSelectedDate(null)
                val timeCleared = timeView?.applyProperty(property)
                dateView?.applyProperty(property) ?: timeCleared ?: true
            }
            else -> false
        }
    }

    /**
     * A used sub-view fails when it is empty and accepts input. When both views accept input, the
     * combined value from getFieldValue must also be non-null.
     */
    override fun isValid(): Boolean {
        if (useTime && !isViewValid(timeView)) return false
        if (useDate && !isViewValid(dateView)) return false

        if ((isInputEnabled(dateView) && isInputEnabled(timeView) && fieldValue == null)) return false

        return true
    }

    /**
     * A view counts as empty when both its field value and its edit text are null or empty. An
     * empty view fails only if it accepts input, and a missing view fails.
     */
    private fun isViewValid(view: FormTextFieldContainer?): Boolean {
        return view?.let {
            if (it.getFieldValue()?.isEmpty() != false
                && it.editText?.text?.toString()?.isEmpty() != false
                && isInputEnabled(it)
            ) {
                return false
            }
            true
        } ?: false
    }

    /**
     * Input counts as enabled unless the container's status is DISABLED or VIEW_ONLY. A missing
     * view, container or status counts as not enabled.
     */
    private fun isInputEnabled(view: FormTextFieldContainer?): Boolean {
        return view?.formContainer?.status?.let {
            it != FormContainer.Status.DISABLED && it != FormContainer.Status.VIEW_ONLY
        } ?: false
    }

    /**
     * Uses the title of the first invalid sub-view, date before time, with any trailing asterisk
     * removed. With no invalid view the title is empty.
     */
    override fun getFieldErrorMessage(): String? {
        val fieldName = Misc.trimAsteriskFromStringEnd(fieldErrorTitle)
        return StringUtils.localized("%s field is missing", fieldName)
    }

    private val fieldErrorTitle: String
        get() = when {
            dateView?.let { !it.isValid() } == true -> dateView?.field?.title
            timeView?.let { !it.isValid() } == true -> timeView?.field?.title
            else -> ""
        } ?: ""

    /**
     * Opens the calendar dialog for the date view. Only days that CalendarUtils.isValidDate
     * accepts against the last confirmed time can be chosen. Choosing one closes the dialog and
     * runs dateSelectionChanged, while closing without a day clears the date.
     */
    private fun showCalendarPicker() {
        val dialog = Dialog(activity, R.style.Theme_AppCompat_Light_Dialog)

        dialog.setContentView(R.layout.gardafen_calendar_dialog)

        // Full width, on the rounded, inset background.
        dialog.window?.apply {
            setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            setBackgroundDrawable(createDialogPickerBackground())
        }
        activity.optionsDialog = dialog

        calendarPickerView =
            dialog.findViewById(R.id.dialog_calendar_view) as TDCalendarPicker
        val nextImageView = dialog.findViewById<ImageView>(R.id.calendar_next_button)
        val prevImageView = dialog.findViewById<ImageView>(R.id.calendar_previous_button)

        calendarPickerView?.let { calendarPickerView ->
            calendarPickerView.setDateSelectableFilter(object : CalendarPickerView.DateSelectableFilter {
                override fun isDateSelectable(date: Date): Boolean {
                    val calendar = GregorianCalendar()
                    calendar.time = date
                    // useMinDateHack is false, so each day is checked without it.
                    return calendarUtils.isValidDate(selectedTime, calendar, false)

                }

            })

            calendarPickerView.init(
                activity, field,
                calendarUtils.minDate(selectedTime),
                calendarUtils.maxDate())
            calendarPickerView.setupButtons(prevImageView, nextImageView)
            calendarPickerView.setOnDateSelectedListener(object:
                CalendarPickerView.OnDateSelectedListener {
                override fun onDateUnselected(date: Date) {}

                // The day is read back from the calendar view, not from the date argument.
                override fun onDateSelected(date: Date) {
                    dialog.dismiss()

                    selectedDate = GregorianCalendar()
                    this@FormDateTimePickerContainer.calendarPickerView?.selectedDate?.let {
                        selectedDate?.timeInMillis = it.time
                        dateSelectionChanged()
                    }
                }
            })
        }

        dialog.setOnDismissListener {
            // Closing with no day picked clears the date view. In fetch-after-date mode it also
            // clears the time text, since that list belonged to a day.
            if (calendarPickerView?.selectedDate == null) {
                setSelectedDate(null)

                if (field.params.contains("TDFieldOptionGetTimeAfterDateSelection")) {
                    timeView?.setTextValue("")
                }
            }

            dateView?.stopEditing()

            // Outside touch mode, activateCalendarTimeView is called on the date view again.
            if (!isInTouchMode) {
                dateView?.activateCalendarTimeView()
            }

            // With TalkBack on, a focus event is sent after 500 ms so the date view is announced
            // once the dialog has closed.
            if (ApiInstance.isTalkbackEnabled()) {
                handler.postDelayed({
                    dateView?.sendAccessibilityEvent(
                    AccessibilityEvent.TYPE_VIEW_FOCUSED)
                }, 500)
            }
        }

        // On show, the calendar is sized to its tallest child, given its divider height, and set
        // to the previously picked day, if any.
        dialog.setOnShowListener {
            calendarPickerView?.let { calendarPickerView ->
                calendarPickerView.setDatePickerHeightToLargestPossibleChild()
                calendarPickerView.setDividerHeight(dividerHeight)
                selectedDate?.time?.let {
                    calendarPickerView.selectDate(it)
                }
            }
        }

        dialog.show()
    }

    /**
     * White box with 8 dp corners and a 1 dp grey border, inset 18 dp on every side.
     */
    private fun createDialogPickerBackground(): Drawable {
        val shape = GradientDrawable()
        shape.setColor(Color.WHITE)
        shape.cornerRadius = NumberUtils.dpToPx(8f)
        shape.setStroke(NumberUtils.dpToPx(1), Color.rgb(145, 147, 147))
        return InsetDrawable(shape, NumberUtils.dpToPx(18))
    }

    /**
     * Opens the time spinner dialog; a call made while it is showing does nothing. Only OK
     * confirms a choice, and any other way of closing clears the time view, selectedTime and
     * selectedTimeString.
     */
    private fun showTimePicker() {
        timePickerDialog?.let { dialog ->
            if (dialog.isShowing) return
        }

        val dialog = Dialog(activity, android.R.style.Theme_Holo_Light_Dialog_NoActionBar)
        dialog.setContentView(R.layout.gardafen_bh_time_picker_small)
        timePickerDialog = dialog
        activity.optionsDialog = dialog

        dialog.setOnDismissListener {
            if (!didDismissTimePickerWithButton) {
                timeView!!.setTextValue("")

                selectedTime = null
                selectedTimeString = null
            } else {
                didDismissTimePickerWithButton = false
            }

            timeView!!.stopEditing()

            if (!isInTouchMode) {
                timeView!!.activateCalendarTimeView()
            }
            // Unlike the calendar dialog, this focus event is sent whether or not TalkBack is on.
            handler.postDelayed({ timeView!!.sendAccessibilityEvent(
                AccessibilityEvent.TYPE_VIEW_FOCUSED) }, 500)
        }

        val header = dialog.findViewById(R.id.datepicker_title) as TextView

        val okButton = dialog.findViewById(R.id.dialog_ok) as TextView
        // The flag is set before dismiss so the dismiss listener keeps the choice;
        // timeSelectionChanged then reads the spinner's position.
        okButton.setOnClickListener {
            didDismissTimePickerWithButton = true
            dialog.dismiss()
            timeSelectionChanged()
        }

        dialog.setOnShowListener {
            // Each showing starts with the flag cleared.
            didDismissTimePickerWithButton = false
            header.sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_FOCUSED)
        }

        dialog.show()

        header.text = timeView!!.field.placeholder
        header.setTextColor(ColorUtils.colorForColorString(activity, field.screen.barColor))
        TDFont.setFont(header, TDFonts.fieldBodyFont())

        timeSpinner = dialog.findViewById(R.id.datepicker_hour) as ObservableNumberPicker
        Misc.setNumberPickerDividerColor(timeSpinner, Color.rgb(229, 229, 229))

        // In fetch-after-date mode, timesDisplayed already holds the server's list and is not
        // recomputed. Otherwise it is rebuilt for the picked day, with one retry using
        // useMinDateHack if empty.
        val useMinDateHack = !field.params.contains("TDFieldOptionGetTimeAfterDateSelection")
        if (useMinDateHack) {
            updateTimeViewOptions()

            if (timesDisplayed!!.isEmpty()) {
                updateTimeViewOptions(true)
            }
        }

        // Update time picker properties
        timeSpinner!!.apply {
            // The spinner's value runs from 0 to size - 1 as an index into timesDisplayed; three
            // times give values 0 to 2.
            if (timesDisplayed!!.isNotEmpty()) {
                displayedValues = timesDisplayed
                minValue = 0
                maxValue = timesDisplayed!!.size - 1
            } else {
                displayedValues = arrayOf<String?>(" ")
            }
            // The spinner does not wrap from the last entry to the first, and blocks focus to its
            // child views.
            wrapSelectorWheel = false
            descendantFocusability = ViewGroup.FOCUS_BLOCK_DESCENDANTS
            // Each spinner action writes the current entry to the time view at once, before OK is
            // pressed.
            setOnNumberPickerActionListener {
                timeView!!.setTextValue(timesDisplayed!![timeSpinner!!.value])
            }
        }

        // If a time was already selected, select it in the picker as well
        timeView!!.takeIf { it.getFieldValue()?.isNotEmpty() == true }?.apply {
            val optionsArray = timesDisplayed
            optionsArray?.indices?.forEach { i ->
                optionsArray[i].takeIf { it == timeView!!.getFieldValue() }?.apply {
                    timeSpinner!!.setPosition(i)
                }
            }

        }
    }

    /**
     * Returns a new calendar holding the calendar view's picked day, so callers can change its
     * fields without touching the picker. Returns null when there is no calendar view or no pick.
     */
    private fun getSelectedDate(): GregorianCalendar? {
        val selectedDate = GregorianCalendar()

        calendarPickerView?.let { view ->
            view.selectedDate?.apply {
                selectedDate.timeInMillis = time
                return selectedDate
            }
        }

        return null
    }

    /**
     * Posts the time request off the main thread and fills timesDisplayed with the reply. User
     * interaction stays blocked, and the time view shows loading, until the reply is handled.
     */
    private inner class GardafenAPIRequest(var requestParams: HashMap<String, Any>): AsyncTask<String, Void, JSONArray>() {
        override fun onPreExecute() {
            super.onPreExecute()
            ApiInstance.userInteractionEnabled = false
            timeView!!.startLoading()
        }

        override fun doInBackground(vararg strings: String): JSONArray? {
            // Only a successful call whose payload is a JSON array yields times; anything else
            // yields null.
            val pair = ApiInstance.gardafenAPI.makeApiCall(GardafenAPI.HTTPMethod.POST, strings[0], requestParams, false)
            if (pair.first!! && pair.second is JSONArray) {
                return pair.second as JSONArray
            }
            return null
        }

        override fun onPostExecute(jsonArray: JSONArray?) {
            super.onPostExecute(jsonArray)
            ApiInstance.userInteractionEnabled = true
            timeView!!.stopLoading()

            // A null reply and an empty list show the same message. A non-empty list opens the
            // time picker straight away.
            val error = ApiInstance.activityHelper.getLocalizedString("There are no times available for this day. Please select another day.")
            if (jsonArray != null) {
                setTimeViewOptions(jsonArray)

                if (timesDisplayed!!.isEmpty())
                    activity.showError(error)
                else
                    showTimePicker()
            } else {
                activity.showError(error)
            }
        }
    }

    companion object {
        /**
         * Type name under which this container is built.
         */
        var TYPE = "formDateTimePicker"

        /**
         * T and Z are quoted literals, so no offset is parsed or printed; the formatter's own zone
         * decides the digits.
         */
        private const val DATE_FORMAT = "yyyy-MM-dd'T'HH:mm:ss'Z'"
        private const val DATE_NUMBERS_ONLY_FORMAT = "yyyy-MM-dd"
        private const val DATE_ONLY_FORMAT = "EEE MMM dd, yyyy"
        /**
         * 12-hour clock with AM or PM, e.g. 09:30 AM.
         */
        private const val TIME_FORMAT = "hh:mm aa"

        /**
         * Builds the container, inserts it into root at position and, for a ConstraintLayout root,
         * applies the field's layout params. Always returns true.
         */
        fun create(
            activity: ActivityBase,
            root: ViewGroup,
            field: Field,
            position: Int,
            viewController: BaseViewController
        ): Boolean {
            val formDateTimePickerContainer = FormDateTimePickerContainer(activity, viewController, field)
            UIFactory.Helpers.addToRootView(
                formDateTimePickerContainer,
                root,
                position
            )
            if (root is ConstraintLayout) {
                UIFactory.Helpers.applyFieldLayoutParams(activity, field)
            }
            return true
        }
    }
}
