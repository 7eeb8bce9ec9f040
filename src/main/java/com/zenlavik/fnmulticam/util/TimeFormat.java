package com.zenlavik.fnmulticam.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Locale;

/** Times as text. */
public final class TimeFormat {
    private TimeFormat() {
    }

    /** The time in ms that text gives in the pattern (local time zone), or 0 when it does not match. */
    public static long parse(String text, String pattern) {
        try {
            return new SimpleDateFormat(pattern, Locale.US).parse(text).getTime();
        } catch (ParseException e) {
            return 0;
        }
    }

    /** Seconds as h:mm:ss, e.g. 3725 gives "1:02:05". */
    public static String formatDuration(long seconds) {
        return String.format(Locale.US, "%d:%02d:%02d", seconds / 3600, seconds / 60 % 60, seconds % 60);
    }
}
