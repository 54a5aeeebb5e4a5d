/*
 * Stand-in for the times-square fork's MonthView (the fork can't be had). Written from the SDK's
 * callers only: one month as a title, a divider, a row of weekday names and a grid of day cells,
 * six weeks high in every month (blank cells where it has no days), so all months are as high.
 * The title has the id R.id.title and the first weekday name R.id.gardafen_first_header_item (the
 * app's ids, which TDCalendarPicker looks up).
 */
package com.squareup.timessquare;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.gardafen.members.sdk.R;

import java.text.DateFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class MonthView extends LinearLayout {

    static final int SELECTED_COLOR = 0xFF0060FC;
    static final int DISABLED_TEXT_COLOR = 0xFFB0B3B3;
    static final int ENABLED_TEXT_COLOR = 0xFF181919;

    private final TextView title;
    private final View topDivider;
    private final List<CalendarCellView> cells = new ArrayList<>();
    private final LinearLayout grid;

    public MonthView(Context context) {
        super(context);
        setOrientation(VERTICAL);
        int pad = dp(8);
        setPadding(0, pad, 0, pad);

        title = new TextView(context);
        title.setId(R.id.title);
        title.setGravity(Gravity.CENTER);
        title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        title.setPadding(0, pad, 0, pad);
        addView(title, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        topDivider = new View(context);
        topDivider.setBackgroundColor(Color.LTGRAY);
        addView(topDivider, new LayoutParams(LayoutParams.MATCH_PARENT, dp(1)));

        LinearLayout header = new LinearLayout(context);
        header.setOrientation(HORIZONTAL);
        addView(header, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        for (int i = 0; i < 7; i++) {
            TextView day = new TextView(context);
            day.setGravity(Gravity.CENTER);
            day.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
            day.setMaxLines(1);
            day.setPadding(0, pad, 0, pad);
            if (i == 0) {
                day.setId(R.id.gardafen_first_header_item);
            }
            header.addView(day, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));
        }

        grid = new LinearLayout(context);
        grid.setOrientation(VERTICAL);
        addView(grid, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    private int dp(int value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    public void setTitleTextColor(int color) {
        title.setTextColor(color);
    }

    public void setTitleTypeface(Typeface typeface) {
        title.setTypeface(typeface);
    }

    public void setTopDividerColor(int color) {
        topDivider.setBackgroundColor(color);
    }

    /** The cells of the days of the month, in order. */
    public List<CalendarCellView> getCells() {
        return cells;
    }

    /**
     * Shows the month that [month] lies in (its zone decides the days), with one cell per day; the
     * picker then gives each cell its state.
     */
    void bind(Calendar month, Locale locale, OnClickListener cellClickListener) {
        SimpleDateFormat titleFormat = new SimpleDateFormat("MMMM yyyy", locale);
        titleFormat.setTimeZone(month.getTimeZone());
        title.setText(titleFormat.format(month.getTime()));
        setContentDescription(title.getText());

        LinearLayout header = (LinearLayout) getChildAt(2);
        String[] weekdays = new DateFormatSymbols(locale).getShortWeekdays();
        int firstDay = month.getFirstDayOfWeek();
        for (int i = 0; i < 7; i++) {
            int weekday = (firstDay - 1 + i) % 7 + 1;
            ((TextView) header.getChildAt(i)).setText(weekdays[weekday]);
        }

        grid.removeAllViews();
        cells.clear();
        Calendar day = (Calendar) month.clone();
        day.set(Calendar.DAY_OF_MONTH, 1);
        day.set(Calendar.HOUR_OF_DAY, 0);
        day.set(Calendar.MINUTE, 0);
        day.set(Calendar.SECOND, 0);
        day.set(Calendar.MILLISECOND, 0);
        int thisMonth = day.get(Calendar.MONTH);
        int leading = (day.get(Calendar.DAY_OF_WEEK) - firstDay + 7) % 7;
        LinearLayout week = null;
        int column = 0;
        for (int i = 0; i < leading; i++) {
            if (week == null) week = newWeek();
            week.addView(newCell(null, cellClickListener), cellParams());
            column++;
        }
        while (day.get(Calendar.MONTH) == thisMonth) {
            if (week == null || column == 7) {
                week = newWeek();
                column = 0;
            }
            CalendarCellView cell = newCell(day.getTime(), cellClickListener);
            cell.setText(String.valueOf(day.get(Calendar.DAY_OF_MONTH)));
            week.addView(cell, cellParams());
            column++;
            day.add(Calendar.DAY_OF_MONTH, 1);
        }
        while (column < 7 || grid.getChildCount() < 6) {
            if (column == 7) {
                week = newWeek();
                column = 0;
            }
            week.addView(newCell(null, cellClickListener), cellParams());
            column++;
        }
    }

    private LinearLayout newWeek() {
        LinearLayout week = new LinearLayout(getContext());
        week.setOrientation(HORIZONTAL);
        grid.addView(week, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        return week;
    }

    private CalendarCellView newCell(Date date, OnClickListener listener) {
        CalendarCellView cell = new CalendarCellView(getContext());
        cell.setDate(date);
        cell.setMinHeight(dp(40));
        if (date != null) {
            cell.setOnClickListener(listener);
            cells.add(cell);
        }
        return cell;
    }

    private LayoutParams cellParams() {
        return new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f);
    }
}
