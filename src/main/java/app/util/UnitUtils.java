/*
 * Converts plain units by fixed factors: 250 cm gives 2.5 m, and 10 m/s gives 36 km/h.
 */
package app.util;

public class UnitUtils {
    public static float centimetersToMeters(float cm){
        return cm/100;
    }
    public static float metersPerSecondToKmh(float ms){
        return ms * 3600 / 1000;
    }
    public static float knotsToMetersPerSecond(float knots){
        // 1 knot is 1852 m per hour.
        return knots * 1852 / 3600;
    }
}
