/*
 * Stores fixes through the GpsDatabase singleton and reads them back by time range and by file,
 * both with and without one-per-second filling of gaps.
 */
package app.gps.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class GpsDatabaseTest {

    @Test
    public void storesFixesAndReturnsThemByTimeAndByFile() {
        GpsDatabase db = GpsDatabase.getInstance(RuntimeEnvironment.getApplication());
        db.insert(121.5, 31.2, 90f, 10f, 10000, "a.MP4");
        db.insert(121.6, 31.3, 90f, 12f, 12000, "a.MP4");
        db.insert(2.35, 48.85, 0f, 5f, 20000, "b.MP4");

        ArrayList<GpsPoint> range = db.queryByTimeRange(10000, 20000, false);
        // Three fixes lie between 10000 and 20000, but only two come back: the fix at exactly
        // 20000 is left out, and the two kept are in time order.
        assertEquals(2, range.size());
        assertEquals(121.6, range.get(1).getLongitude(), 1e-9);
        assertEquals(31.3, range.get(1).getLatitude(), 1e-9);
        assertEquals(10000, db.getMinTimestamp());

        // One point a second: 10 s, a copy at 11 s, the last real fix at 12 s, then blanks to 14 s.
        ArrayList<GpsPoint> filled = db.queryByTimeRange(10000, 15000, true);
        assertEquals(5, filled.size());
        assertEquals(12f, filled.get(2).getSpeed(), 0);
        assertEquals(13000, filled.get(3).getTime());

        ArrayList<GpsPoint> byFile = db.queryByFile("file:///sdcard/DCIM/b.MP4", 20000, 22000, false);
        // A full file URI finds the fix stored under the bare name b.MP4, and the range yields
        // three points, with the stored latitude on the last one.
        assertEquals(3, byFile.size());
        assertEquals(48.85, byFile.get(2).getLatitude(), 1e-9);
        // A file with no fixes gives null, not an empty list.
        assertNull(db.queryByFile("/sdcard/c.MP4", 100000, 110000, false));
    }

    @Test
    public void fixesStoredOutOfOrderComeBackInTimeOrder() {
        GpsDatabase db = GpsDatabase.getInstance(RuntimeEnvironment.getApplication());
        db.insert(3.0, 50.0, 0f, 8f, 302000, "d.MP4");
        db.insert(2.0, 50.0, 0f, 6f, 300000, "d.MP4");

        ArrayList<GpsPoint> filled = db.queryByTimeRange(300000, 303000, true);
        assertEquals(3, filled.size());
        // The gap at 301 s is filled with a copy of the 300 s fix, which was inserted second, so
        // the order of inserts does not matter.
        assertEquals(2.0, filled.get(1).getLongitude(), 1e-9);
        assertEquals(302000, filled.get(2).getTime());
        assertEquals(2.0, db.queryByFile("file:///sdcard/DCIM/d.MP4", 300000, 302000, false).get(0).getLongitude(), 1e-9);
    }
}
