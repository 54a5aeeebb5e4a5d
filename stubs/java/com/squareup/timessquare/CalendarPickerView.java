/*
 * Stand-in for the times-square fork's CalendarPickerView (the fork can't be had; the served 1.6.5
 * lacks members the SDK calls). Written from the SDK's callers only (TDCalendarPicker,
 * FormDateTimePickerContainer, CalendarPickerBase), with just the members they call: a ListView of
 * months from the minimum date's month through the month of the last day before the maximum date
 * (exclusive). Days can be picked when they lie in that range and the selectable filter accepts them.
 */
package com.squareup.timessquare;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

public class CalendarPickerView extends ListView {

    /** Told when the user picks a day (and when the picked day is given up for another). */
    public interface OnDateSelectedListener {
        void onDateSelected(Date date);

        void onDateUnselected(Date date);
    }

    /** Told when the user taps a day that can't be picked. */
    public interface OnInvalidDateSelectedListener {
        void onInvalidDateSelected(Date date);
    }

    /** Decides which days in range can be picked. */
    public interface DateSelectableFilter {
        boolean isDateSelectable(Date date);
    }

    /** Returned by init(). */
    public class FluentInitializer {
    }

    /** A day's month, by its index in the list of months. */
    protected static class MonthCellWithMonthIndex {
        public final Date date;
        public final int monthIndex;

        public MonthCellWithMonthIndex(Date date, int monthIndex) {
            this.date = date;
            this.monthIndex = monthIndex;
        }
    }

    private final List<Calendar> months = new ArrayList<>();
    private final MonthAdapter monthAdapter = new MonthAdapter();
    private TimeZone timeZone = TimeZone.getDefault();
    private Locale locale = Locale.getDefault();
    private Calendar minCal;
    private Calendar maxCal;
    private Date selectedDate;
    private DateSelectableFilter dateSelectableFilter;
    private OnDateSelectedListener onDateSelectedListener;
    private OnInvalidDateSelectedListener onInvalidDateSelectedListener;
    private List<CalendarCellDecorator> decorators = Collections.emptyList();
    private Integer titleTextColor;
    private Typeface titleTypeface;
    private Integer topDividerColor;

    public CalendarPickerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setAdapter(monthAdapter);
    }

    /**
     * Shows the months from [minDate] up to [maxDate] (exclusive), with days and months taken in
     * [timeZone] (null: the device's zone). Clears the selection.
     */
    public FluentInitializer init(Date minDate, Date maxDate, TimeZone timeZone) {
        if (minDate == null || maxDate == null) {
            throw new IllegalArgumentException("minDate and maxDate must be non-null");
        }
        if (!minDate.before(maxDate)) {
            throw new IllegalArgumentException("minDate must be before maxDate");
        }
        this.timeZone = timeZone != null ? timeZone : TimeZone.getDefault();
        minCal = startOfDay(minDate);
        maxCal = calendar(maxDate);
        selectedDate = null;

        months.clear();
        Calendar month = (Calendar) minCal.clone();
        month.set(Calendar.DAY_OF_MONTH, 1);
        Calendar last = (Calendar) maxCal.clone();
        last.add(Calendar.MILLISECOND, -1);
        while (!month.after(last)) {
            months.add((Calendar) month.clone());
            month.add(Calendar.MONTH, 1);
        }
        monthAdapter.notifyDataSetChanged();
        return new FluentInitializer();
    }

    /** Selects the day of [date] and scrolls to its month, without telling the listener. */
    public boolean selectDate(Date date) {
        return selectDate(date, false);
    }

    /**
     * Selects the day of [date] and scrolls to its month, without telling the listener. False
     * when the day lies outside the range.
     */
    public boolean selectDate(Date date, boolean smoothScroll) {
        MonthCellWithMonthIndex cell = getMonthCellWithIndexByDate(date);
        if (cell == null) {
            return false;
        }
        selectedDate = cell.date;
        monthAdapter.notifyDataSetChanged();
        if (smoothScroll) {
            smoothScrollToPosition(cell.monthIndex);
        } else {
            setSelection(cell.monthIndex);
        }
        return true;
    }

    /** The picked day (midnight in the picker's zone), or null. */
    public Date getSelectedDate() {
        return selectedDate;
    }

    public void setDateSelectableFilter(DateSelectableFilter filter) {
        this.dateSelectableFilter = filter;
        monthAdapter.notifyDataSetChanged();
    }

    public void setOnDateSelectedListener(OnDateSelectedListener listener) {
        this.onDateSelectedListener = listener;
    }

    public void setOnInvalidDateSelectedListener(OnInvalidDateSelectedListener listener) {
        this.onInvalidDateSelectedListener = listener;
    }

    public void setDecorators(List<CalendarCellDecorator> decorators) {
        this.decorators = decorators != null ? decorators : Collections.<CalendarCellDecorator>emptyList();
        monthAdapter.notifyDataSetChanged();
    }

    public void setTitleTextColor(int color) {
        titleTextColor = color;
        monthAdapter.notifyDataSetChanged();
    }

    public void setTitleTypeface(Typeface typeface) {
        titleTypeface = typeface;
        monthAdapter.notifyDataSetChanged();
    }

    public void setTopDividerColor(int color) {
        topDividerColor = color;
        monthAdapter.notifyDataSetChanged();
    }

    /** The day of [date] and the index of its month, or null when it lies outside the range. */
    protected MonthCellWithMonthIndex getMonthCellWithIndexByDate(Date date) {
        if (date == null || minCal == null) {
            return null;
        }
        Calendar day = startOfDay(date);
        if (day.before(minCal) || !day.getTime().before(maxCal.getTime())) {
            return null;
        }
        for (int i = 0; i < months.size(); i++) {
            Calendar month = months.get(i);
            if (month.get(Calendar.YEAR) == day.get(Calendar.YEAR)
                    && month.get(Calendar.MONTH) == day.get(Calendar.MONTH)) {
                return new MonthCellWithMonthIndex(day.getTime(), i);
            }
        }
        return null;
    }

    private boolean isInRange(Date day) {
        return !day.before(minCal.getTime()) && day.before(maxCal.getTime());
    }

    private boolean isSelectable(Date day) {
        return isInRange(day) && (dateSelectableFilter == null || dateSelectableFilter.isDateSelectable(day));
    }

    private Calendar calendar(Date date) {
        Calendar calendar = Calendar.getInstance(timeZone, locale);
        calendar.setTime(date);
        return calendar;
    }

    private Calendar startOfDay(Date date) {
        Calendar calendar = calendar(date);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar;
    }

    private void onCellClicked(CalendarCellView cell) {
        Date day = cell.getDate();
        if (day == null) {
            return;
        }
        if (!isSelectable(day)) {
            if (onInvalidDateSelectedListener != null) {
                onInvalidDateSelectedListener.onInvalidDateSelected(day);
            }
            return;
        }
        Date previous = selectedDate;
        selectedDate = day;
        monthAdapter.notifyDataSetChanged();
        if (onDateSelectedListener != null) {
            if (previous != null && !previous.equals(day)) {
                onDateSelectedListener.onDateUnselected(previous);
            }
            onDateSelectedListener.onDateSelected(day);
        }
    }

    private class MonthAdapter extends BaseAdapter {
        private final OnClickListener cellClickListener = v -> onCellClicked((CalendarCellView) v);

        @Override
        public int getCount() {
            return months.size();
        }

        @Override
        public Object getItem(int position) {
            return months.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            MonthView monthView = convertView instanceof MonthView
                    ? (MonthView) convertView : new MonthView(getContext());
            monthView.bind(months.get(position), locale, cellClickListener);
            if (titleTextColor != null) monthView.setTitleTextColor(titleTextColor);
            if (titleTypeface != null) monthView.setTitleTypeface(titleTypeface);
            if (topDividerColor != null) monthView.setTopDividerColor(topDividerColor);
            for (CalendarCellView cell : monthView.getCells()) {
                Date day = cell.getDate();
                boolean selectable = isSelectable(day);
                boolean selected = day.equals(selectedDate);
                cell.setEnabled(selectable);
                cell.setSelected(selected);
                cell.setTextColor(selected ? Color.WHITE
                        : selectable ? MonthView.ENABLED_TEXT_COLOR : MonthView.DISABLED_TEXT_COLOR);
                cell.setBackgroundColor(selected ? MonthView.SELECTED_COLOR : Color.TRANSPARENT);
                for (CalendarCellDecorator decorator : decorators) {
                    decorator.decorate(cell, day);
                }
            }
            return monthView;
        }
    }
}
