/*
 * Turns one NMEA RMC sentence into an onPoint call. parseSentence drops other sentence types and
 * void fixes, converts the fields, and sends any runtime failure on the way, such as a short or
 * non-numeric field, to onError instead of throwing.
 */
package app.gps.nmea;

import app.util.DateUtils;
import app.util.GeoUtils;
import app.util.UnitUtils;

/**
 * Parses NMEA 0183 RMC sentences:
 * $GPRMC,hhmmss.ss,A,ddmm.mmmm,N,dddmm.mmmm,E,knots,course,ddmmyy,...*hh
 * A valid fix ("A") goes to onPoint; a void fix gives nothing; a broken sentence goes to onError.
 */
public class NmeaParser {

    private NmeaListener listener;

    public NmeaParser(NmeaListener listener) {
        this.listener = listener;
    }

    public void parseSentence(String sentence) {
        try {
            int star = sentence.indexOf('*');
            // The limit -1 keeps trailing empty fields, so field indexes stay fixed and an empty
            // course is still present as "".
            String[] fields = (star >= 0 ? sentence.substring(0, star) : sentence).split(",", -1);
            if (!fields[0].endsWith("RMC") || !fields[2].equals("A")) {
                return;
            }
            // Latitude carries two degree digits and longitude three; the rest of each field is
            // passed on as minutes.
            double latitude = GeoUtils.dmsToDegrees(Integer.parseInt(fields[3].substring(0, 2)),
                    Double.parseDouble(fields[3].substring(2)), 0) * (fields[4].equals("S") ? -1 : 1);
            double longitude = GeoUtils.dmsToDegrees(Integer.parseInt(fields[5].substring(0, 3)),
                    Double.parseDouble(fields[5].substring(3)), 0) * (fields[6].equals("W") ? -1 : 1);
            float speed = UnitUtils.knotsToMetersPerSecond(Float.parseFloat(fields[7]));
            float bearing = fields[8].isEmpty() ? 0 : Float.parseFloat(fields[8]);
            long date = DateUtils.parseUtcDateTime(fields[9], "000000");
            // E.g. "123519.50" gives (12*3600 + 35*60)*1000 + 19500 = 45319500 ms since midnight.
            long time = (Integer.parseInt(fields[1].substring(0, 2)) * 3600L + Integer.parseInt(fields[1].substring(2, 4)) * 60L) * 1000L
                    + Math.round(Double.parseDouble(fields[1].substring(4)) * 1000);
            listener.onPoint(date, time, latitude, longitude, speed, bearing);
        } catch (RuntimeException e) {
            listener.onError(e);
        }
    }
}
