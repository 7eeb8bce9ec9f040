package com.zenlavik.analysis.FNCalendar.model;

/** The day a CalendarView opens on (month zero-based, as java.util.Calendar); year 0 means today. */
public class CalendarSelection {
    public static int dayOfMonth;
    public static int month;
    public static int year;
}
