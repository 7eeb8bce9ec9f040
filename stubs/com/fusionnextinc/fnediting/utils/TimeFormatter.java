// Stand-in for the editing engine's TimeFormatter (the engine is not served): labels of the trim bar.
package com.fusionnextinc.fnediting.utils;

import java.util.Locale;

public class TimeFormatter {
    /** Seconds as "mm:ss.s", e.g. 72.3 gives "01:12.3". */
    public static String format(float seconds) {
        int tenths = Math.round(seconds * 10);
        return String.format(Locale.US, "%02d:%02d.%d", tenths / 600, tenths / 10 % 60, tenths % 10);
    }
}
