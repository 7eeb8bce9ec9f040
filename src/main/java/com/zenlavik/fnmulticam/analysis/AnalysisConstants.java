package com.zenlavik.fnmulticam.analysis;

/**
 * The analysis screen's chosen range and metric (kept while the app runs), the speed panel modes, and
 * the key prefixes of the per-day values cached in AnalysisPrefs.
 */
public class AnalysisConstants {
    public static final int DAY = 0;
    public static final int WEEK = 1;
    public static final int MONTH = 2;
    public static final int YEAR = 3;

    public static final int TIME = 0;
    public static final int COST = 1;
    public static final int DISTANCE = 2;
    public static final int FUEL = 3;
    public static final int SPEED = 4;

    public static final int CHART_OPEN = 0;
    public static final int CHART_CLOSED = 1;
    public static final int HIGHLIGHTED = 2;

    public static final String durationKey = "duration";
    public static final String distanceKey = "distance";
    public static final String speedKey = "speed";
    public static final String fuelKey = "fuel";
    public static final String costKey = "cost";

    public static int range = DAY;
    public static int infoMode = TIME;
}
