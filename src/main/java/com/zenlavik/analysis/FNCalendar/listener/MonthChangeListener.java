package com.zenlavik.analysis.FNCalendar.listener;

import java.util.Date;

/** Told the first day of the month a CalendarView turned to. */
public interface MonthChangeListener {
    void onMonthChanged(Date date);
}
