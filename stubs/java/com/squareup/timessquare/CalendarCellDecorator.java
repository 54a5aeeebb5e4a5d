/*
 * Stand-in for the times-square fork's CalendarCellDecorator (the fork can't be had). Written from
 * the SDK's callers only (TDCalendarPicker): decorators restyle each day cell when it is shown.
 */
package com.squareup.timessquare;

import java.util.Date;

public interface CalendarCellDecorator {
    void decorate(CalendarCellView cellView, Date date);
}
