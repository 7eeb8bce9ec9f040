/*
 * Checks that serialize and parse are inverses: every field survives the text form, including a
 * file name that holds a comma and one that contains the word null.
 */
package app.gps.data;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class GpsPointTest {

    @Test
    public void textFormRoundTrips() {
        GpsPoint point = new GpsPoint(7, -74.006, 40.7124, 1577836798000L, 45.5f, 10.25f, "/DCIM/a.MP4", "/DCIM/a.NMEA");

        String text = GpsPoint.serialize(point);
        GpsPoint back = GpsPoint.parse(text);

        // Serialising the parsed point again must give the same text, so no field is lost or
        // rewritten.
        assertEquals(text, GpsPoint.serialize(back));
        assertEquals(-74.006, back.getLongitude(), 0);
        assertEquals(40.7124, back.getLatitude(), 0);
        assertEquals("/DCIM/a.NMEA", back.getGpsFilename());
    }

    @Test
    public void namesWithCommaOrNullRoundTrip() {
        GpsPoint back = GpsPoint.parse(GpsPoint.serialize(new GpsPoint(7, 1.5, 2.5, 1000, 0f, 5f, "/DCIM/a,b.MP4", "/DCIM/nullity.NMEA")));

        assertEquals("/DCIM/a,b.MP4", back.getFilename());
        assertEquals("/DCIM/nullity.NMEA", back.getGpsFilename());
    }
}
