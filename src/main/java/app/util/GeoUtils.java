/*
 * Converts degrees, minutes and seconds to decimal degrees: 10°30'0" gives 10.5.
 */
package app.util;

public class GeoUtils {

    public static double dmsToDegrees(double degrees, double minutes, double seconds){
        return degrees + (minutes*60 + seconds) / 3600;
    }
}
