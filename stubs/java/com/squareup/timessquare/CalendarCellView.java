/*
 * Stand-in for the times-square fork's CalendarCellView (the fork can't be had). Written from the
 * SDK's callers only: one day of a month grid, as a text cell.
 */
package com.squareup.timessquare;

import android.content.Context;
import android.view.Gravity;

import androidx.appcompat.widget.AppCompatTextView;

import java.util.Date;

public class CalendarCellView extends AppCompatTextView {

    private Date date;

    public CalendarCellView(Context context) {
        super(context);
        setGravity(Gravity.CENTER);
    }

    /** The day this cell shows (midnight in the picker's time zone), or null for a blank cell. */
    public Date getDate() {
        return date;
    }

    void setDate(Date date) {
        this.date = date;
    }
}
