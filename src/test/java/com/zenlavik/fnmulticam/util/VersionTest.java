/*
 * Checks that Version compares dot-separated parts as numbers and that a part which is not a
 * number is refused when the version is built.
 */
package com.zenlavik.fnmulticam.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class VersionTest {

    @Test
    public void comparesPartByPartAsNumbers() {
        assertTrue(new Version("1.9.2").compareTo(new Version("1.9.3")) < 0);
        // Compared as text, "10" would sort before "9"; compared as numbers, 10 > 9 makes 1.10.0
        // the newer version.
        assertTrue(new Version("1.10.0").compareTo(new Version("1.9.3")) > 0);
        // A missing trailing part counts the same as 0.
        assertEquals(0, new Version("1.9").compareTo(new Version("1.9.0")));
    }

    @Test(expected = NumberFormatException.class)
    public void refusesTextThatIsNoVersion() {
        new Version("1.9b");
    }
}
