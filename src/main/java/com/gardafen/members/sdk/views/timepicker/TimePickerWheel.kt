/*
 * Builds a form field that lets the user pick a 12-hour time on three side-by-side wheels for
 * hours, minutes and AM/PM, optionally bounded by a minimum and a maximum time read from the
 * field's "time_picker" data. Construction parses that data, adds the wheels, works out which hour
 * indexes each day part may reach, then selects the starting value and narrows the minute wheel.
 * After that, every wheel change comes back through onValueChange: a new day part swaps the hour
 * range, and a new hour re-bounds the minutes. The chosen time is copied into currentSelectedTime
 * only when getFieldValue runs, which returns it through getUTCFormat.
 */
package com.gardafen.members.sdk.views.timepicker

import android.annotation.SuppressLint
import android.content.Context
import android.content.res.Resources
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.view.Gravity
import android.view.ViewGroup
import android.widget.LinearLayout
import androidx.constraintlayout.widget.ConstraintLayout
import com.gardafen.members.sdk.ActivityBase
import com.gardafen.members.sdk.data.Field
import com.gardafen.members.sdk.data.timepicker.TimePickerData
import com.gardafen.members.sdk.data.timepicker.TimePickerFormat
import com.gardafen.members.sdk.data.timepicker.TimePickerFormat.DayTime
import com.gardafen.members.sdk.ui.UIFactory
import com.gardafen.members.sdk.utils.FieldValueHandler
import com.gardafen.members.sdk.utils.Logger
import com.gardafen.members.sdk.utils.Misc
import com.gardafen.members.sdk.utils.json.JsonDeserializable
import com.gardafen.members.sdk.utils.json.JsonDeserializableContainer
import com.gardafen.members.sdk.views.timepicker.adapters.DayTimeAdapter
import com.gardafen.members.sdk.views.timepicker.adapters.HoursAdapter
import com.gardafen.members.sdk.views.timepicker.adapters.MinutesAdapter
import com.gardafen.members.sdk.views.timepicker.base.BaseWheel
import com.gardafen.members.sdk.views.timepicker.base.BaseWheelAdapter
import com.gardafen.members.sdk.views.timepicker.base.OnValueChangeListener
import com.gardafen.ui.NumberUtils
import org.json.JSONObject

@SuppressLint("ViewConstructor")
class TimePickerWheel(context: Context, private val field: Field) : LinearLayout(context),
    OnValueChangeListener, FieldValueHandler {

    companion object {
        const val TYPE = "timePicker"
        const val TIME_PICKER_DATA = "time_picker"


        /**
         * Builds the picker for the field and adds it to root at position through the shared
         * helper. Field layout params are applied only when root is a ConstraintLayout, and the
         * helper's result is returned unchanged.
         */
        fun create(
            context: ActivityBase,
            root: ViewGroup,
            field: Field,
            position: Int
        ): Boolean {
            val timePicker = TimePickerWheel(context, field)
            val result =
                UIFactory.Helpers.addFieldWithParams(context, root, position, timePicker, field)

            if (root is ConstraintLayout) {
                UIFactory.Helpers.applyFieldLayoutParams(context, field)
            }

            return result
        }
    }

    /**
     * Rows shown per wheel; onDraw uses half of it, 9 / 2 = 4, as the row index of the centre
     * selection band.
     */
    private val visibleItemsCount = 9
    private val dividerPaint = Paint().apply { color = Color.BLACK }

    private val hoursAdapter = HoursAdapter()
    private val minutesAdapter = MinutesAdapter()
    private val amPmAdapter = DayTimeAdapter()

    private val textSize = 20
    /**
     * Hour ranges per day part, where an index is the hour value minus one ("1" at 0, "12" at 11).
     * The defaults 0..11 allow all twelve hours, and findHourAndDayTimeIndexes narrows them from
     * minTime and maxTime.
     */
    private var hourMinIndexAM = 0
    private var hourMinIndexPM = 0
    private var hourMaxIndexAM = 11
    private var hourMaxIndexPM = 11

    // Falls back to the raw JSON when no registered deserializer yields a result
    private val timePickerData = (Misc.fieldDataObject(field, TIME_PICKER_DATA) as? JSONObject)
        ?.let { json ->
            val container = JsonDeserializableContainer
            // A missing or wrongly typed deserializer throws inside runCatching, is logged by
            // onFailure and becomes null, so parsing goes on with the plain JSON.
            val deserializable = runCatching {
                val found = container.jsonDeserializableMap[JSONObject::class]
                    ?: throw IllegalStateException(
                        "No [${JsonDeserializable::class.simpleName}] found for class ${JSONObject::class}" +
                                ". It should be added manually to ${container::class.qualifiedName}.jsonDeserializableMap"
                    )
                @Suppress("UNCHECKED_CAST")
                val typed = found as? JsonDeserializable<JSONObject>
                typed ?: throw IllegalStateException(
                    "Deserializable [${found::class}] can not be cast to [${JSONObject::class}]"
                )
            }.onFailure { Logger.TDLogE(container, it.message) }.getOrNull()
            deserializable?.fromJsonOrNull(json) ?: json
        }
        ?.let { TimePickerData.fromJson(it) }
    /**
     * With no time_picker object, or one that is not a JSONObject, timePickerData is null, so
     * these bounds are null and the three flags below are false, leaving every hour and minute
     * selectable.
     */
    private val maxTime = timePickerData?.maxTime
    private val minTime = timePickerData?.minTime
    private val initialValue = timePickerData?.initialValue
    /**
     * Written only by saveCurrentTime and read by setPickerToCurrentTime and getFieldValue, so it
     * does not follow the wheels while they scroll.
     */
    private val currentSelectedTime = TimePickerFormat.defaultValue
    private val isThereMinTime = timePickerData?.isThereMinTime ?: false
    private val isThereMaxTime = timePickerData?.isThereMaxTime ?: false
    private val isSameDayTime = timePickerData?.isSameDayTime ?: false


    private val hoursPicker = BaseWheel(context)
    private val minutesPicker = BaseWheel(context)
    private val dayTimePicker = BaseWheel(context)


    /**
     * Kotlin initialises properties in declaration order, so this block runs after every property
     * above and the wheels and bounds already exist. The wheels must be set up before
     * findHourAndDayTimeIndexes, or setupPicker would overwrite the day part bounds it sets. The
     * initial value must also be selected before adjustPickersByDayTime reads the selected day
     * part.
     */
    init {
        field.view = this

        gravity = Gravity.CENTER

        initializePickers()
        findHourAndDayTimeIndexes()
        setPickersToInitialValue(initialValue)
        adjustPickersByDayTime()

        // A ViewGroup skips onDraw by default, and clearing this flag lets the divider lines draw.
        setWillNotDraw(false)
    }

    private fun initializePickers() {

        // Each wheel's layout height is a third of the screen height, so 2400 px gives 800 px. All
        // three wheels share this one LayoutParams instance, which has a 25 dp end margin.
        val displayHeight = Resources.getSystem().displayMetrics.heightPixels
        val itemHeight = displayHeight / 3

        val layoutTimePicker = LayoutParams(
            LayoutParams.WRAP_CONTENT, itemHeight
        )
        layoutTimePicker.marginEnd = NumberUtils.dpToPx(50f / 2).toInt()

        // Hours use indexes 0..11 and minutes 0..59, and both wrap. The day part wheel keeps
        // setupPicker's 0..1 range, one index each for AM and PM, and does not wrap.
        setupPicker(hoursPicker, hoursAdapter, layoutTimePicker, visibleItemsCount, maxValue = 11, wrapPicker = true)
        setupPicker(minutesPicker, minutesAdapter, layoutTimePicker, visibleItemsCount, maxValue = 59, wrapPicker = true)
        setupPicker(dayTimePicker, amPmAdapter, layoutTimePicker, visibleItemsCount, textSize = textSize)
    }

    /**
     * Turns the bounds into hour ranges per day part and may lock the day part wheel: maxIndex 0
     * leaves only AM and minIndex 1 leaves only PM. For example, with both bounds in AM, a minTime
     * hourIndex of 3 and a maxTime hourIndex of 7 give AM the range 3..7 and lock the wheel to AM.
     * When the bounds fall in different day parts, the minimum's day part runs from its hourIndex
     * to 10 and the other day part runs from -1 to the maximum's hourIndex.
     */
    private fun findHourAndDayTimeIndexes() {
        when {
            isThereMinTime && isThereMaxTime -> {
                if (isSameDayTime) {
                    when (minTime!!.dayTime) {
                        DayTime.AM -> {
                            hourMinIndexAM = minTime.hourIndex
                            hourMaxIndexAM = maxTime!!.hourIndex
                            dayTimePicker.maxIndex = 0
                        }

                        DayTime.PM -> {
                            hourMinIndexPM = minTime.hourIndex
                            hourMaxIndexPM = maxTime!!.hourIndex
                            dayTimePicker.minIndex = 1
                        }
                        else -> {}
                    }
                } else {
                    if (minTime!!.dayTime == DayTime.AM) {
                        hourMinIndexAM = minTime.hourIndex
                        hourMaxIndexAM = 10
                        hourMinIndexPM = -1
                        hourMaxIndexPM = maxTime!!.hourIndex
                    } else {
                        hourMinIndexPM = minTime.hourIndex
                        hourMaxIndexPM = 10
                        hourMinIndexAM = -1
                        hourMaxIndexAM = maxTime!!.hourIndex
                    }
                }
            }
            // Only a maximum: its day part gets the range 0 to its hourIndex and the wheel is
            // locked to that day part, while the other day part keeps its range.
            isThereMaxTime -> {
                when (maxTime!!.dayTime) {
                    DayTime.AM -> {
                        hourMinIndexAM = 0
                        hourMaxIndexAM = maxTime.hourIndex
                        dayTimePicker.maxIndex = 0
                    }

                    DayTime.PM -> {
                        hourMinIndexPM = 0
                        hourMaxIndexPM = maxTime.hourIndex
                        dayTimePicker.minIndex = 1
                    }
                    else -> {}
                }
            }
            else -> {
                // Only a minimum, or no bounds: an AM minimum keeps both day parts selectable
                // (minIndex 0 with the default maxIndex 1), and a PM minimum locks the wheel to
                // PM. A null minTime matches neither branch, so all ranges stay 0..11.
                when (minTime?.dayTime) {
                    DayTime.AM -> {
                        hourMinIndexAM = minTime.hourIndex
                        hourMaxIndexAM = 10
                        dayTimePicker.minIndex = 0
                    }

                    DayTime.PM -> {
                        hourMinIndexPM = minTime.hourIndex
                        hourMaxIndexPM = 10
                        dayTimePicker.minIndex = 1
                    }
                    else -> {}
                }
            }
        }
    }

    /**
     * Runs when the user turns the day part wheel. It swaps in that day part's hour range, decides
     * again whether the wheel wraps, and then re-bounds the minutes for the hour now shown.
     */
    private fun onDayTimeValueChange(selectedValue: String) {
        if (selectedValue == DayTime.AM.name) {
            setHoursIndexes(hourMinIndexAM, hourMaxIndexAM)
        } else if (selectedValue == DayTime.PM.name) {
            setHoursIndexes(hourMinIndexPM, hourMaxIndexPM)
        }

        wrapSelectorWheel(hoursPicker)
        setPickerToCurrentTime()
        adjustBetweenMinMaxByHour(hoursPicker.currentValue)
    }

    private fun wrapSelectorWheel(picker: BaseWheel) {
        // A range spanning 3 or fewer steps, at most four items such as 8..11, does not wrap, and
        // wider ranges do. The property is written only when its state changes.
        if (picker.maxIndex - picker.minIndex <= 3) {
            if (picker.isSelectorWheelWrapped) {
                picker.wrapSelectorWheel = false
            }
        } else {
            if (!picker.isSelectorWheelWrapped) {
                picker.wrapSelectorWheel = true
            }
        }
    }

    private fun saveCurrentTime() {
        currentSelectedTime.setCurrentTimeValues(
            hoursPicker.currentValue,
            minutesPicker.currentValue,
            dayTimePicker.currentValue
        )
    }

    /**
     * When the hour range has four items or fewer, this selects the last saved hour again. Saved
     * indexes 9 to 11 select the value index minus two, so index 10 selects "8". The minute wheel
     * then reopens to 0..59 unless the shown hour's index equals the range minimum.
     */
    private fun setPickerToCurrentTime() {
        if (hoursPicker.maxIndex - hoursPicker.minIndex <= 3) {
            when (currentSelectedTime.hourIndex) {
                9, 10, 11 -> hoursPicker.setValue((currentSelectedTime.hourIndex - 2).toString())
                else -> hoursPicker.setValue(currentSelectedTime.hours)
            }
        }
        if (hoursPicker.currentValue.toInt() - 1 != hoursPicker.minIndex) {
            setMinutesIndexes(0, 59)
        }
    }

    /**
     * Applies the hour range of the day part chosen by the initial value and refreshes the hour
     * wheel. It then selects the initial value again, because setHoursIndexes drops a current hour
     * that lies outside the new range, and finally bounds the minutes.
     */
    private fun adjustPickersByDayTime() {
        val daypartSelectedValue = dayTimePicker.currentValue
        if (daypartSelectedValue == DayTime.AM.name) {
            setHoursIndexes(hourMinIndexAM, hourMaxIndexAM)
        } else if (daypartSelectedValue == DayTime.PM.name) {
            setHoursIndexes(hourMinIndexPM, hourMaxIndexPM)
        }
        wrapSelectorWheel(hoursPicker)
        hoursPicker.notifyAdapterDataChanged()

        setPickersToInitialValue(initialValue)
        adjustMinutesPicker()
    }

    /**
     * Draws two 1 px dividers across the full width around the centre row; with startIndex 4 and
     * an item height of 100 they sit at y 395 and y 500. The hour wheel's item height is used for
     * every column.
     */
    override fun onDraw(canvas: Canvas?) {
        dividerPaint.strokeWidth = 1f

        val startIndex = visibleItemsCount / 2
        canvas?.drawLine(
            0f, (hoursPicker.itemHeight * startIndex - 5f),
            width.toFloat(),
            (hoursPicker.itemHeight * startIndex - 5f), dividerPaint
        )
        canvas?.drawLine(
            0f,
            (hoursPicker.itemHeight * (startIndex + 1)).toFloat(),
            width.toFloat(),
            (hoursPicker.itemHeight * (startIndex + 1)).toFloat(),
            dividerPaint
        )
    }

    /**
     * Selects hour, minutes and day part in that order. When the hour equals the minimum's hour,
     * the minute wheel starts at the minimum's minutes.
     */
    private fun setPickersToSelectedValue(time: TimePickerFormat) {
        hoursPicker.setValue(time.hours)
        minutesPicker.setValue(time.minutes)
        dayTimePicker.setValue(time.dayTime.name)

        if (hoursPicker.currentValue == minTime?.hours) {
            setMinutesIndexes(minTime!!.minutes.toInt(), 59)
        }
    }

    /**
     * Routes a change by wheel identity: the hour wheel re-bounds the minutes, the day part wheel
     * swaps the hour range, and minute changes need no follow-up.
     */
    override fun onValueChange(picker: BaseWheel, oldVal: String, newVal: String) {
        when (picker) {
            hoursPicker -> adjustBetweenMinMaxByHour(newVal)
            minutesPicker -> {}
            dayTimePicker -> onDayTimeValueChange(newVal)
        }
    }

    /**
     * Acts only when the selected day part matches the bound's. For example, with minTime 9:30 AM
     * and AM selected, choosing 9 narrows minutes to 30..59 and any other hour reopens 0..59. At
     * the maximum's hour the minutes narrow to 0..max minutes, but at the minimum's hour the max
     * branch leaves them alone. adjustMinutesPicker then recomputes the bounds from the current
     * wheels.
     */
    private fun adjustBetweenMinMaxByHour(selectedHourValue: String) {
        minTime?.let { minTime ->
            if (dayTimePicker.currentValue == minTime.dayTime.name) {
                if (selectedHourValue.toInt() == minTime.hours.toInt() && minutesPicker.minIndex != minTime.minutes.toInt()) {
                    setMinutesIndexes(minTime.minutes.toInt(), 59)
                } else {
                    setMinutesIndexes(0, 59)
                }
            }
        }

        maxTime?.let { maxTime ->
            if (dayTimePicker.currentValue == maxTime.dayTime.name) {
                if (selectedHourValue.toInt() == maxTime.hours.toInt() && minutesPicker.maxIndex != maxTime.minutes.toInt()) {
                    setMinutesIndexes(0, maxTime.minutes.toInt())
                } else if (selectedHourValue != minTime?.hours) {
                    setMinutesIndexes(0, 59)
                }
            }
        }

        adjustMinutesPicker()
    }

    private fun setHoursIndexes(minIndex: Int, maxIndex: Int) {
        hoursPicker.minIndex = minIndex
        hoursPicker.maxIndex = maxIndex
        // The current hour is kept only if its index, the value minus one, lies in the new range;
        // "12" (index 11) is dropped when the range becomes 0..5. It is captured before the
        // adapter refresh and written back after it.
        val currentSelectedValue = if (minIndex <= hoursPicker.currentValue.toInt() - 1
            && hoursPicker.currentValue.toInt() - 1 <= maxIndex
        ) hoursPicker.currentValue else null
        hoursPicker.notifyAdapterDataChanged()
        if (currentSelectedValue != null) hoursPicker.setValue(currentSelectedValue)
    }

    private fun setMinutesIndexes(minIndex: Int, maxIndex: Int) {
        minutesPicker.minIndex = minIndex
        minutesPicker.maxIndex = maxIndex
        // A minute's index is its value, so "00" sits at index 0.
        val currentSelectedValue = if (minIndex <= minutesPicker.currentValue.toInt()
            && minutesPicker.currentValue.toInt() <= maxIndex
        ) minutesPicker.currentValue else null
        // Wrapping is decided again here, so a narrowed range such as 57..59 stops wrapping.
        wrapSelectorWheel(minutesPicker)
        minutesPicker.notifyAdapterDataChanged()
        if (currentSelectedValue != null) minutesPicker.setValue(currentSelectedValue)
    }

    private fun adjustMinutesPicker() {
        val hourValue = hoursPicker.currentValue
        val daytimeValue = dayTimePicker.currentValue

        // Checked in order: first the minimum's hour and day part, then the maximum's. If neither
        // matches and the wheel is narrowed, it reopens to 0..59.
        if (hourValue == minTime?.hours && daytimeValue == minTime.dayTime.name) {
            setMinutesIndexes(minTime.minutes.toInt(), 59)
        } else if (hourValue == maxTime?.hours && daytimeValue == maxTime.dayTime.name) {
            setMinutesIndexes(0, maxTime.minutes.toInt())
        } else if (minutesPicker.minIndex != 0 || minutesPicker.maxIndex != 59) {
            val previousValue = minutesPicker.currentValue
            setMinutesIndexes(0, 59)
            // This write restores the previous minute, as setMinutesIndexes does within the bounds.
            minutesPicker.setValue(previousValue)
        }
    }

    /**
     * Picks the starting selection: the configured initial value, else the minimum time, else the
     * default value.
     */
    private fun setPickersToInitialValue(initialValue: TimePickerFormat?) {
        when {
            initialValue != null -> {
                setPickersToSelectedValue(initialValue)
            }
            isThereMinTime -> {
                setPickersToSelectedValue(minTime!!)
            }
            else -> {
                setPickersToSelectedValue(TimePickerFormat.defaultValue)
            }
        }
    }

    override fun getField(): Field = field

    override fun getBottomMargin(): Int = 0

    /**
     * The wheels are copied into currentSelectedTime first, because nothing else updates it as the
     * user scrolls.
     */
    override fun getFieldValue(): String {
        saveCurrentTime()
        return currentSelectedTime.getUTCFormat()
    }

    override fun setFieldValue(value: Any?) {
    }

    override fun conditionalFieldAction() {}

    override fun onConfigurationChanged() {}

    /**
     * Configures one wheel and adds it as a child, so the call order sets the column order: hours,
     * minutes, day part. The defaults 0..1 fit the two-entry day part wheel, and the listener is
     * attached before the view is added.
     */
    private fun setupPicker(
        picker: BaseWheel,
        adapter: BaseWheelAdapter,
        layoutParam: LayoutParams,
        itemCount: Int,
        minValue: Int = 0,
        maxValue: Int = 1,
        textSize: Int = this.textSize,
        wrapPicker: Boolean = false
    ) {
        picker.run {
            setAdapter(adapter)
            layoutParams = layoutParam
            wheelItemCount = itemCount
            minIndex = minValue
            maxIndex = maxValue
            this.textSize = textSize
            wrapSelectorWheel = wrapPicker
            adapter.notifyDataSetChanged()
            setOnValueChangedListener(this@TimePickerWheel)
            this@TimePickerWheel.addView(this)
        }
    }
}
