/*
 * Checks TimeFormat: formatDuration turns whole seconds into hours, minutes and seconds, and parse
 * turns text of a given pattern into milliseconds, giving 0 when the text does not match the
 * pattern.
 */
package com.zenlavik.fnmulticam.util;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class TimeFormatTest {

    @Test
    public void formatsSecondsAsHoursMinutesSeconds() {
        // 3725 s is 1 h, 2 min and 5 s; the hours are not padded, while minutes and seconds get
        // two digits.
        assertEquals("1:02:05", TimeFormat.formatDuration(3725));
        assertEquals("0:00:59", TimeFormat.formatDuration(59));
    }

    @Test
    public void parsesAndGivesZeroForTextOfAnotherPattern() {
        long a = TimeFormat.parse("2024-05-01 10:00:00", "yyyy-MM-dd HH:mm:ss");
        long b = TimeFormat.parse("2024-05-01 10:01:30", "yyyy-MM-dd HH:mm:ss");
        // Comparing a difference keeps the test independent of the time zone: 1 min 30 s is 90000
        // ms, so parse returns milliseconds.
        assertEquals(90000, b - a);
        assertEquals(0, TimeFormat.parse("2024/05/01", "yyyy-MM-dd HH:mm:ss"));
    }
}
