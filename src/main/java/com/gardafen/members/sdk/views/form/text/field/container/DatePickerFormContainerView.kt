/*
 * Shows a form field whose value is a day and a time, picked in a dialog with day, hour, minute
 * and AM/PM number pickers. setDatePicker reads the field params and action data to build the
 * choice arrays and a TimeSlotHelper. applyFieldValue and setInitialValue then turn either a
 * stored raw value or the current time plus a delay into four selected indexes.
 * refreshDateDisplayText turns those indexes, or the live spinner values once the dialog exists,
 * into the label text. Each spinner change goes through dateWasSelected, which moves the selection
 * to the closest slot the helper allows before refreshing the label.
 */
package com.gardafen.members.sdk.views.form.text.field.container

import android.annotation.SuppressLint
import android.app.Dialog
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.accessibility.AccessibilityEvent
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.gardafen.members.sdk.ActivityBase
import com.gardafen.members.sdk.R
import com.gardafen.members.sdk.controllers.shared.BaseViewController
import com.gardafen.members.sdk.data.Field
import com.gardafen.members.sdk.data.TDFont
import com.gardafen.members.sdk.utils.Logger
import com.gardafen.members.sdk.utils.Misc
import com.gardafen.members.sdk.utils.TDFonts
import com.gardafen.members.sdk.utils.extensions.localizedOrEmpty
import com.gardafen.members.sdk.utils.timeslot.Day
import com.gardafen.members.sdk.utils.timeslot.Time
import com.gardafen.members.sdk.utils.timeslot.TimeConverter
import com.gardafen.members.sdk.utils.timeslot.TimeSlot
import com.gardafen.members.sdk.utils.timeslot.TimeSlotHelper
import com.gardafen.members.sdk.utils.timeslot.TimeSuffix
import com.gardafen.members.sdk.utils.timeslot.with
import com.gardafen.members.sdk.views.ObservableNumberPicker
import com.gardafen.members.sdk.views.form.text.label.FormTextLabelTextView
import com.gardafen.members.sdk.views.form.text.utils.DateTimeSpinnerUtils
import com.gardafen.members.sdk.views.form.text.utils.FormContainerViewsFactory
import com.gardafen.members.sdk.views.form.text.utils.setUpAutomationHelpers
import com.gardafen.ui.NumberUtils
import org.joda.time.DateTime
import org.joda.time.DateTimeZone
import org.joda.time.Days
import kotlin.math.ceil

@SuppressLint("ViewConstructor")
class DatePickerFormContainerView(
    tdField: Field,
    mainAct: ActivityBase,
    controller: BaseViewController?
) : BaseFormFieldContainerView(tdField, mainAct, controller), DatePickerFormContainer {
    /**
     * The label that shows the chosen day and time; it stays null until setDatePicker has finished
     * its first refresh.
     */
    var datePickerTextView: FormTextLabelTextView? = null
        private set
    private val fieldClicker: View.OnClickListener = View.OnClickListener { showDatePicker() }
    /**
     * Set from the TDFieldOption24HoursFormat param; it picks between 24-hour choices with a
     * 20-minute step and 12-hour choices with a 15-minute step and AM/PM.
     */
    var has24HoursFormat: Boolean = false
        private set
    private var datePickerOkButton: TextView? = null
    private var timeSlotHelper: TimeSlotHelper? = null
    private var minHour: Int = 0
    private var maxHour: Int = 0
    /**
     * Delay in seconds added to the current time to get the earliest default selection; it is also
     * passed to TimeSlotHelper.
     */
    private var timeInterval: Float = 0f
    private var datePickerTitle: TextView? = null
    private var hasNextAvailable: Boolean = false
    /**
     * Value of the last minute choice (40 or 45); a default minute at or above it rolls over to
     * the next hour in setInitialValue.
     */
    private var maxMinutes: Int = 0
    /**
     * 12 or 24, compared with the hour value in setInitialValue to detect noon and the last hour
     * before a rollover.
     */
    private var hourFormat: Int = 0
    private var daySpinner: ObservableNumberPicker? = null
    private var hourSpinner: ObservableNumberPicker? = null
    private var minuteSpinner: ObservableNumberPicker? = null
    private var amPmSpinner: ObservableNumberPicker? = null
    private var instructionString: String? = null
    private var initialValue: String? = null
    override var itemChangedListener: DropDownFormContainer.ItemChangedListener? = null
    /**
     * Stored picker positions, used while the dialog spinners don't exist; -1 means not chosen
     * yet, and refreshDateDisplayText then falls back to the first choice.
     */
    private var daySpinnerSelectedIndex = -1
    private var hourSpinnerSelectedIndex = -1
    private var minuteSpinnerSelectedIndex = -1
    private var amPmSpinnerSelectedIndex = -1
    private var dayChoices: Array<String> = emptyArray()
    /**
     * Index 0 of the hour, minute and AM/PM arrays holds a blank placeholder, so real values start
     * at index 1.
     */
    private var hourChoices: Array<String> = emptyArray()
    private var minuteChoices: Array<String> = emptyArray()
    private var amPmChoices: Array<String> = emptyArray()

    // The labels, shown to the user in the UI, are the translated forms of
    // dayChoices and amPmChoices, which hold the untranslated values.
    // The labels are set in setDayChoices and setTimePickerOptions.
    private var dayChoicesLabels: Array<String> = emptyArray()
    private var amPmChoicesLabels: Array<String> = emptyArray()

    override val statusContainer: ViewGroup
    override val leftIcon: ImageView

    /**
     * setDatePicker runs before the icons and status container are added, so the date label is
     * added to this layout ahead of them.
     */
    init {
        statusContainer = FormContainerViewsFactory.createStatusContainer(context, resources)
        leftIcon = FormContainerViewsFactory.createLeftIcon(context)

        setDatePicker()

        addView(leftIcon)
        statusContainer.addView(lockedIcon)
        addValidationIconsToContainer(statusContainer)
        addView(statusContainer)
        checkAndSetViewOnlyState()
        makeInitialAsyncValidation()

        setUpAutomationHelpers(tdField)
    }

    /**
     * A blank time zone from the controller is reported as null, the same as no zone at all.
     */
    fun getTimeZone(): String? = controller?.getTimeZone()?.takeUnless { it.isBlank() }

    val isPicker: Boolean
        get() = tdField.options.size > 0

    override var text: String
        get() = datePickerTextView?.text?.toString() ?: ""
        set(value) {
            datePickerTextView?.text = value
            // Each assignment notifies the listener, including the ones made during
            // refreshDateDisplayText.
            itemChangedListener?.onItemChanged()
        }

    override fun applyFieldValue(value: String?) {
        this.initialValue = value

        setInitialValue()
    }

    /**
     * Converts the shown readable text back to the raw stored format, using the controller's time
     * zone and the current hour format.
     */
    override fun basicFieldValue(): String? = Misc.rawFormatFromReadableFormat(text, controller!!.getTimeZone(), has24HoursFormat)

    override fun setTextSize() {
        // The OK button, title and spinners exist only after showDatePicker has run, so before
        // that only the fonts of the views that exist are applied and nothing else happens.
        datePickerOkButton?.let { TDFont.setFont(it, TDFonts.mediumFont()) }
        datePickerTitle?.let { TDFont.setFont(it, TDFonts.lightFont()) }
        daySpinner?.onConfigurationChanged()
        hourSpinner?.onConfigurationChanged()
        minuteSpinner?.onConfigurationChanged()
        amPmSpinner?.onConfigurationChanged()
    }

    override fun setContainerFocusableInTouchMode(enabled: Boolean) {
        datePickerTextView?.isFocusableInTouchMode = enabled
    }

    private fun setDayChoices() {
        // Day choices follow the order of the Day enum; with next-available enabled, "ASAP" is put
        // in front, which moves every real day up by one index.
        dayChoices = Day.values().map { it.string }.toTypedArray()
        if (hasNextAvailable) {
            dayChoices = arrayOf("ASAP", *dayChoices)
        }
        dayChoicesLabels = dayChoices.map { label -> localizedOrEmpty(label) }.toTypedArray()
    }

    private fun setTimePickerOptions() {
        if (has24HoursFormat) {
            // The 24-hour list runs 1 to 23 and ends with "00" for midnight, so hour 0 is found by
            // the numeric indexOf at index 24.
            hourChoices = arrayOf(" ", "1", "2", "3", "4", "5", "6", "7", "8", "9", "10",
                    "11", "12", "13", "14", "15", "16", "17", "18", "19",
                    "20", "21", "22", "23", "00")
            // Minute steps match the slot step passed to TimeSlotHelper (20 here, 15 in 12-hour
            // mode), so every slot minute has a matching choice.
            minuteChoices = arrayOf(" ", "00", "20", "40")
            // With 24-hour format the AM/PM picker only holds the blank placeholder, and
            // getAMPMindex always returns 0.
            amPmChoices = arrayOf(" ")
            amPmChoicesLabels = arrayOf(" ")
            hourFormat = 24
            maxMinutes = 40
        } else {
            hourChoices = arrayOf(" ", "1", "2", "3", "4", "5", "6", "7", "8", "9", "10", "11",
                    "12")
            minuteChoices = arrayOf(" ", "00", "15", "30", "45")

            // The suffix strings are stored untranslated for matching; the labels array holds the
            // translated text for display.
            amPmChoices = arrayOf(" ", *TimeSuffix.values().map { it.string }.toTypedArray())
            amPmChoicesLabels = amPmChoices.map { label -> localizedOrEmpty(label) }.toTypedArray()
            hourFormat = 12
            maxMinutes = 45
        }
    }

    /**
     * Offset added to day indexes computed from a date difference, so that "today" skips the
     * leading "ASAP" entry when it exists.
     */
    private fun getNextAvailableIndex(): Int = if (hasNextAvailable) 1 else 0

    private fun setDatePicker() {
        // Params are searched with contains; a null params list counts as the option being absent.
        hasNextAvailable = tdField.params?.contains("TDFieldOptionNextAvailable") == true

        has24HoursFormat = tdField.params?.contains("TDFieldOption24HoursFormat") == true

        val data = tdField.action?.data
        if (data != null) {
            // optInt and optString return 0 and an empty string for missing keys, so partial
            // action data does not fall back to the defaults below.
            minHour = data.optInt("minHour")
            maxHour = data.optInt("maxHour")
            timeInterval = data.optInt("schedule_delay").toFloat()
            instructionString = data.optString("instruction_text")
        } else {
            // Defaults: slots from 7 to 21 o'clock with a one-hour delay (3,600 seconds), matching
            // the instruction text below.
            minHour = 7
            maxHour = 21
            timeInterval = 3_600f

            val nextAvailableText = if (hasNextAvailable) {
                localizedOrEmpty("ASAP visits are 24/7.") + " "
            } else {
                ""
            }

            instructionString = nextAvailableText + localizedOrEmpty("Scheduled visits are available between 7AM and 9PM, today or tomorrow, but no earlier than 1 hour from now.")
        }

        val timeZone = controller?.getTimeZone()
        // The slot step is 20 or 15 minutes to match the minute choices built in
        // setTimePickerOptions.
        timeSlotHelper = TimeSlotHelper(
            minHour,
            maxHour,
            timeZone,
            if (has24HoursFormat) 20 else 15,
            timeInterval
        )

        Logger.TDLogI(this, "FormDatePicker, minHour: $minHour, maxHour: $maxHour, timeInterval: $timeInterval")

        // A non-empty field text is kept as the initial value; setInitialValue reads it later,
        // when applyFieldValue runs.
        if (tdField.text.isNotEmpty()) {
            initialValue = tdField.text
        }

        val datePickerView = FormTextLabelTextView(context).apply {
            gravity = Gravity.CENTER_VERTICAL
            // Locked and view-only fields get a disabled label, so clicks do not open the dialog.
            isEnabled = !(tdField.params?.contains("TDFieldOptionLocked") == true || tdField.params?.contains("TDFieldOptionViewOnly") == true)
        }

        // Choices must exist before the refresh, which indexes into every choice array and calls
        // first() on each.
        setDatePickerOptions()
        refreshDateDisplayText()

        datePickerView.apply {
            setPadding(NumberUtils.dpToPx(12), 0, 0, 0)

            setOnClickListener(fieldClicker)
            // Weight 1 with width 0 lets the label take the row space left over by the icons.
            layoutParams = LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1.0f)
        }
        addView(datePickerView)
        setLabelFor(datePickerView.id)

        // Stored only after the initial refresh, so that refresh leaves the view's text untouched
        datePickerTextView = datePickerView
    }

    override fun setContainerFocusable(focusable: Boolean) {
        datePickerTextView?.isFocusable = focusable
    }

    override fun setContainerEnabled(enabled: Boolean) {
        super.setContainerEnabled(enabled)

        datePickerTextView?.isEnabled = enabled
    }

    /**
     * Two paths: with no stored value, picks a default slot from the current time plus
     * timeInterval; otherwise parses the raw value into spinner indexes. Both end with a refresh
     * of the label.
     */
    override fun setInitialValue() {
        val initialVal = this.initialValue

        if (initialVal.isNullOrBlank()) {
            // With next-available enabled the day index stays -1, so the refresh falls back to the
            // first day choice, "ASAP", and the label shows "As soon as possible".
            if (hasNextAvailable) {
                refreshDateDisplayText()
            } else {
                // Earliest allowed moment is now plus timeInterval seconds in the controller's
                // time zone; getTime then lifts any hour below minHour to minHour:00.
                val todayDateTime = getAllowedDateTime(DateTime(System.currentTimeMillis()))

                val time = getTime(todayDateTime.hourOfDay, todayDateTime.minuteOfHour)
                var hours = time[0]
                var minutes = time[1]
                // The AM/PM string is taken from the 24-hour value before it is converted to
                // 12-hour form, since afterwards 13 and 1 look the same.
                val defAmPm = getAMPMString(hours)
                hours = setHourFormat(hours)
                var defHours = indexOf(hourChoices, hours)
                // Turns the minutes into a minute-choice index by dividing by the step (15, or 20 in
                // 24-hour format), rounding up and stepping over the blank placeholder at index 0.
                // For example, 20 minutes gives ceil(1.33) + 1 = 3, "30".
                var defMinutes = ceil(minutes / (if (has24HoursFormat) 20.0f else 15.0f)).toInt() + 1
                var defAmPmIndex = getAMPMindex(defAmPm)

                // The same conversion is done for maxHour, so the default and the closing hour can
                // be compared as picker indexes.
                val defAmPmMax = getAMPMString(maxHour)
                val maxHourFormat = setHourFormat(maxHour)
                val maxHourIndex = indexOf(hourChoices, maxHourFormat)
                val maxAmPm = getAMPMindex(defAmPmMax)

                // Only when the default falls in the same half of the day as maxHour, and is not
                // the hour equal to hourFormat (12 in 12-hour mode), is a past-closing check made;
                // past closing moves to minHour:00 on "Tomorrow". For example, 21:30 in 12-hour
                // mode gives hour index 9, equal to maxHour 21's index 9 with minutes non-zero, so
                // it becomes 7:00 AM tomorrow.
                if (maxAmPm == defAmPmIndex && hours != hourFormat) {
                    if ((defHours == maxHourIndex && minutes != 0) || (maxHourIndex < defHours)) {
                        val defAmPmMin = getAMPMString(minHour)
                        val minHourFormat = setHourFormat(minHour)

                        defHours = indexOf(hourChoices, minHourFormat)
                        defMinutes = resetMinutes()
                        defAmPmIndex = getAMPMindex(defAmPmMin)
                        minutes = resetMinutes()
                        daySpinnerSelectedIndex = indexOf(dayChoices, "Tomorrow")
                    }
                }

                // Minutes at or past the last step roll over to the next hour at "00". For
                // example, 11:50 AM gives hour index 11, which becomes index 12 ("12") with the
                // suffix switched to PM; from 11 PM the suffix becomes AM and the day becomes
                // "Tomorrow".
                if (minutes >= maxMinutes) {
                    defHours = defHours + 1
                    defMinutes = resetMinutes()

                    // Moving past the last hour choice wraps to the choice "1" instead of leaving
                    // an index beyond the array.
                    if (defHours == hourChoices.size) {
                        defHours = indexOf(hourChoices, 1)
                    }

                    if (hours == hourFormat - 1) {
                        if (defAmPm == "AM") {
                            defAmPmIndex = getAMPMindex("PM")
                        } else {
                            defAmPmIndex = getAMPMindex("AM")
                            daySpinnerSelectedIndex = indexOf(dayChoices, "Tomorrow")
                        }
                    }
                }

                hourSpinnerSelectedIndex = defHours
                minuteSpinnerSelectedIndex = defMinutes
                amPmSpinnerSelectedIndex = defAmPmIndex

                refreshDateDisplayText()
            }
        } else {
            // "As soon as possible" has no date to parse, so the stored indexes are left as they
            // are and only the refresh runs.
            if (initialVal != "As soon as possible") {
                try {
                    val defDateTime = Misc.dateFromRawFormat(initialVal)
                    val timeZone: String = controller!!.getTimeZone()

                    // An unknown zone ID throws from forID; the device default zone is used in
                    // that case.
                    val timeZoneObj = try {
                        DateTimeZone.forID(timeZone)
                    } catch (e: Exception) {
                        DateTimeZone.getDefault()
                    }

                    val selectedDateTime = defDateTime.withZone(timeZoneObj)
                    val currentDateTime = DateTime(System.currentTimeMillis())

                    // Day index is the number of calendar days from today to the selected date,
                    // plus one when "ASAP" occupies index 0; for example, tomorrow with ASAP gives
                    // 1 + 1 = 2.
                    val selectedDay = Days.daysBetween(currentDateTime.toLocalDate(), selectedDateTime.toLocalDate()).days + getNextAvailableIndex()

                    val defMinutes = indexOf(minuteChoices, "00")
                    // Minute 0 is looked up as the string "00"; other minutes are matched
                    // numerically against the choices.
                    val selectedMinute = if (selectedDateTime.minuteOfHour != 0) {
                        indexOf(minuteChoices, selectedDateTime.minuteOfHour)
                    } else {
                        defMinutes
                    }
                    selectedDateTime.apply {
                        val hours = hourOfDay
                        val defAmPm = getAMPMString(hours)
                        val defHours = setHourFormat(hours)
                        val selectedHour = indexOf(hourChoices, defHours)
                        // The AM/PM index is found by string match here, whereas the default path
                        // uses the fixed positions from getAMPMindex.
                        val selectedAmPm = indexOf(amPmChoices, defAmPm)

                        daySpinnerSelectedIndex = selectedDay
                        hourSpinnerSelectedIndex = selectedHour
                        minuteSpinnerSelectedIndex = selectedMinute
                        amPmSpinnerSelectedIndex = selectedAmPm
                    }
                } catch (e: Exception) {
                    // Keep the current selection when the value can't be read
                }
            }

            refreshDateDisplayText()
        }
    }

    /**
     * Updates both the local delay used by getAllowedDateTime and the helper's delay used when
     * finding the closest slot.
     */
    override fun setTimeInterval(interval: Float) {
        timeInterval = interval
        timeSlotHelper?.delayFromNowInSec = interval
    }

    /**
     * Each call builds a new dialog and replaces the spinner fields; the spinners open at the
     * stored indexes, and each change calls dateWasSelected.
     */
    fun showDatePicker() {

        val handler = Handler(Looper.getMainLooper())
        val alertDialog = Dialog(context, android.R.style.Theme_Holo_Light_Dialog_NoActionBar).apply {
            setContentView(R.layout.gardafen_time_picker)
            // The 500 ms delays give the dialog time to appear or close before accessibility focus
            // moves to the title or back to the form.
            setOnShowListener { _ ->
                handler.postDelayed( {
                    findViewById<View>(R.id.datepicker_title).sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_FOCUSED)
                }, 500)
            }
            setOnDismissListener { _ ->
                handler.postDelayed({ controller!!.focusBestAccessibilityView() }, 500)
            }
        }
        alertDialog.show()

        datePickerOkButton = alertDialog.findViewById<TextView>(R.id.dialog_ok)?.apply {
            setOnClickListener ( { alertDialog.dismiss() })

            // The title is looked up inside the OK button's block, so it is only set when the OK
            // button is found.
            datePickerTitle = alertDialog.findViewById<TextView>(R.id.datepicker_title)?.apply {
                text = instructionString
            }
        }

        daySpinner = DateTimeSpinnerUtils.setUpDaySpinner(
            alertDialog.findViewById(R.id.datepicker_day),
            dayChoices,
            dayChoicesLabels,
            daySpinnerSelectedIndex,
            0xFFE5E5E5.toInt(),
            { dateWasSelected() }
        )

        hourSpinner = DateTimeSpinnerUtils.setUpHourSpinner(
            alertDialog.findViewById(R.id.datepicker_hour),
            hourChoices,
            hourSpinnerSelectedIndex,
            0xFFE5E5E5.toInt(),
            { dateWasSelected() }
        )

        minuteSpinner = DateTimeSpinnerUtils.setUpMinuteSpinner(
            alertDialog.findViewById(R.id.datepicker_minute),
            minuteChoices,
            minuteSpinnerSelectedIndex,
            0xFFE5E5E5.toInt(),
            { dateWasSelected() }
        )

        amPmSpinner = DateTimeSpinnerUtils.setUpAmPmSpinner(
            alertDialog.findViewById(R.id.datepicker_amPm),
            amPmChoices,
            amPmChoicesLabels,
            amPmSpinnerSelectedIndex,
            0xFFE5E5E5.toInt(),
            { dateWasSelected() }
        )
    }

    @SuppressLint("SetTextI18n")
    private fun refreshDateDisplayText() {
        // Use the stored indexes while the spinners don't exist yet;
        // untouched indexes are still set to -1
        daySpinnerSelectedIndex = daySpinner?.value ?: daySpinnerSelectedIndex
        val selectedDay = if (daySpinnerSelectedIndex in 0..dayChoices.lastIndex) {
            dayChoices[daySpinnerSelectedIndex]
        } else {
            // Fallback to first possible value to ensure it's set
            // to something instead of remain blank
            dayChoices.first()
        }

        hourSpinnerSelectedIndex = hourSpinner?.value ?: hourSpinnerSelectedIndex
        val selectedHour = if (hourSpinnerSelectedIndex in 0..hourChoices.lastIndex) {
            hourChoices[hourSpinnerSelectedIndex]
        } else {
            hourChoices.first()
        }

        minuteSpinnerSelectedIndex = minuteSpinner?.value ?: minuteSpinnerSelectedIndex
        val selectedMinute = if (minuteSpinnerSelectedIndex in 0..minuteChoices.lastIndex) {
            minuteChoices[minuteSpinnerSelectedIndex]
        } else {
            minuteChoices.first()
        }
        amPmSpinnerSelectedIndex = amPmSpinner?.value ?: amPmSpinnerSelectedIndex
        val selectedAmPm = if (amPmSpinnerSelectedIndex in 0..amPmChoices.lastIndex) {
            amPmChoices[amPmSpinnerSelectedIndex]
        } else {
            amPmChoices.first()
        }

        // Day index 0 is "ASAP" only when next-available is enabled, so this case only applies
        // then.
        if (hasNextAvailable && (selectedDay == dayChoices[0])) {
            text = "As soon as possible"
            datePickerTextView?.text = localizedOrEmpty("As soon as possible")
        } else {
            text = "$selectedDay, $selectedHour:$selectedMinute $selectedAmPm"
            datePickerTextView?.text = "${localizedOrEmpty(selectedDay)}, $selectedHour:$selectedMinute ${localizedOrEmpty(selectedAmPm)}"

        }
    }

    private fun setDatePickerOptions() {
        setDayChoices()
        setTimePickerOptions()
    }

    /**
     * Works on a 0-23 hour: 12 and above give "PM", for example 12 gives PM and 0 gives AM; in
     * 24-hour mode it returns the blank placeholder.
     */
    private fun getAMPMString(hours: Int): String {
        if (has24HoursFormat) {
            return " "
        }
        return if (hours >= 12) "PM" else "AM"
    }

    /**
     * Returns fixed positions rather than searching amPmChoices: 1 for "AM" and 2 for any other
     * string, including null.
     */
    private fun getAMPMindex(ampm: String?): Int {
        if (has24HoursFormat) {
            return 0
        }
        return if (ampm == "AM") 1 else 2
    }

    /**
     * In 12-hour mode maps 0 to 12 and 13-23 to 1-11; in 24-hour mode the hour passes through
     * unchanged.
     */
    private fun setHourFormat(hours: Int): Int {
        return if (!has24HoursFormat) setHour12HoursFormat(hours) else hours
    }

    /**
     * Index of the "00" minute choice, which is 1 in both formats, since index 0 is the blank
     * placeholder.
     */
    private fun resetMinutes(): Int {
        return indexOf(minuteChoices, "00")
    }

    /**
     * Clamps only the lower bound: an hour before minHour becomes minHour:00; later hours are
     * handled by the checks in setInitialValue.
     */
    private fun getTime(hour: Int, minutes: Int): IntArray {
        var lHours = hour
        var lMins = minutes
        if (lHours < minHour) {
            lHours = minHour
            lMins = 0
        }

        return intArrayOf(lHours, lMins)
    }

    /**
     * For example, 0 gives 12, 12 gives 12 and 15 gives 3.
     */
    private fun setHour12HoursFormat(hours: Int): Int {
        var hours12 = hours % 12
        if (hours12 == 0) {
            hours12 = 12
        }
        return hours12
    }

    /**
     * An invalid or missing zone leaves the time in its own zone; the result is that time plus
     * timeInterval seconds, for example 10:20 plus 3,600 gives 11:20.
     */
    private fun getAllowedDateTime(currentDT: DateTime): DateTime {
        val timeZone = controller?.getTimeZone()
        val timeZoneObj = if (timeZone != null) {
            try {
                DateTimeZone.forID(timeZone)
            } catch (e: Exception) {
                null
            }
        } else {
            null
        }

        val currentDateTime = timeZoneObj?.let {
            currentDT.withZone(it)
        } ?: currentDT

        return currentDateTime.plusSeconds(timeInterval.toInt())
    }

    /**
     * Called from the spinner change listeners.
     */
    internal fun dateWasSelected() {
        val daySpinner = daySpinner ?: return
        val hourSpinner = hourSpinner ?: return
        val minuteSpinner = minuteSpinner ?: return
        val amPmSpinner = amPmSpinner ?: return

        val selectedSlot = findClosestToSelectedSlot()

        val defDay: Int
        val defMinute: Int
        val defHour: Int
        val defAmPm: Int

        // When there is no slot, every index becomes 0, which is the blank placeholder, or "ASAP"
        // on the day spinner when it is enabled.
        if (selectedSlot != null) {
            val (day, time) = selectedSlot

            // Slot values are turned back into picker indexes: minutes and hours by numeric match,
            // the suffix by string match.
            defDay = indexOf(dayChoices, day.string)
            defMinute = indexOf(minuteChoices, time.minute)
            defHour = indexOf(hourChoices, setHourFormat(time.hour))
            defAmPm = indexOf(amPmChoices, getAMPMString(time.hour))
        } else {
            defDay = 0
            defMinute = 0
            defHour = 0
            defAmPm = 0
        }

        // Only move the spinners whose value differs from the new index
        setValueIfNeeded(daySpinner, defDay)
        setValueIfNeeded(hourSpinner, defHour)
        setValueIfNeeded(minuteSpinner, defMinute)
        setValueIfNeeded(amPmSpinner, defAmPm)

        refreshDateDisplayText()
    }

    /**
     * Reads the four spinners into a TimeSlot; null when a spinner is missing, the day string has
     * no matching Day, or the time can't be converted.
     */
    private fun getCurrentlySelectedSlot(): TimeSlot? {
        val daySpinner = daySpinner ?: return null
        val hourSpinner = hourSpinner ?: return null
        val minuteSpinner = minuteSpinner ?: return null
        val amPmSpinner = amPmSpinner ?: return null

        val selectedDayI = daySpinner.value
        // Index 0 is the blank placeholder, so it is raised to 1 to let parseInt read a real
        // value; for example, a blank hour is read as "1".
        val selectedHourI = hourSpinner.value.coerceAtLeast(1)
        val selectedMinuteI = minuteSpinner.value.coerceAtLeast(1)
        val selectedAmPmI = amPmSpinner.value.coerceAtLeast(1)

        val selectedDay = dayChoices[selectedDayI]
        val day = Day.Factory.fromStringOrNull(selectedDay) ?: return null

        val timeHour = Integer.parseInt(hourChoices[selectedHourI])
        val timeMinute = Integer.parseInt(minuteChoices[selectedMinuteI])

        // In 24-hour mode the AM/PM spinner is ignored and the hour is used as is; otherwise the
        // suffix string converts the 12-hour value.
        val time = if (has24HoursFormat) {
            Time(timeHour, timeMinute)
        } else {
            val timeSuffixString = amPmChoices[selectedAmPmI]
            val timeSuffix = TimeSuffix.Factory.fromString(timeSuffixString)

            TimeConverter.convert12toTime(timeHour, timeMinute, timeSuffix)
        } ?: return null

        return day with time
    }

    private fun findClosestToSelectedSlot(): TimeSlot? {
        val selectedSlot = getCurrentlySelectedSlot() ?: return null

        // Null when no helper exists or when the helper finds no slot.
        return timeSlotHelper?.findClosestAvailableSlot(selectedSlot)
    }

    private fun setValueIfNeeded(picker: ObservableNumberPicker, value: Int) {
        // Only moves a picker whose value differs from the target index.
        if (picker.value != value) {
            picker.position = value
        }
    }

    /**
     * Matches by number, so "00" matches 0 and the blank placeholder never matches; returns -1
     * when nothing matches.
     */
    private fun indexOf(array: Array<String>, value: Int): Int {
        for ((index, item) in array.withIndex()) {
            if (item.toIntOrNull() == value) {
                return index
            }
        }
        return -1
    }

    /**
     * Exact string match; returns the first matching index or -1.
     */
    private fun indexOf(array: Array<String>, value: String): Int {
        for ((index, item) in array.withIndex()) {
            if (item == value) {
                return index
            }
        }
        return -1
    }
}
