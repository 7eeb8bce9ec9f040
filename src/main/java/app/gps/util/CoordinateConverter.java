/*
 * Shifts a WGS-84 position inside a fixed latitude/longitude box to GCJ-02 and writes the result
 * into the caller's array. Two polynomial-and-sine series give offsets in metres around a
 * reference point at 105°E, 35°N, and these are turned into degrees with the ellipsoid's curvature
 * radii at the point's latitude.
 */
package app.gps.util;

/**
 * Position shift for maps of mainland China: converts WGS-84 to GCJ-02 with the published
 * Krasovsky-ellipsoid formula. Points outside China are returned unchanged.
 */
public class CoordinateConverter {

    private static final double A = 6378245.0;
    private static final double EE = 0.00669342162296594323;

    /**
     * @param out receives the converted latitude at [0] and longitude at [1]
     */
    public static void convert(double latitude, double longitude, double[] out) {
        // Outside this rectangle the input is copied unchanged; out must have room for two values
        // either way.
        if (longitude < 72.004 || longitude > 137.8347 || latitude < 0.8293 || latitude > 55.8271) {
            out[0] = latitude;
            out[1] = longitude;
            return;
        }
        double x = longitude - 105.0;
        double y = latitude - 35.0;
        double dLat = -100.0 + 2.0 * x + 3.0 * y + 0.2 * y * y + 0.1 * x * y + 0.2 * Math.sqrt(Math.abs(x))
                + (20.0 * Math.sin(6.0 * x * Math.PI) + 20.0 * Math.sin(2.0 * x * Math.PI)) * 2.0 / 3.0
                + (20.0 * Math.sin(y * Math.PI) + 40.0 * Math.sin(y / 3.0 * Math.PI)) * 2.0 / 3.0
                + (160.0 * Math.sin(y / 12.0 * Math.PI) + 320.0 * Math.sin(y * Math.PI / 30.0)) * 2.0 / 3.0;
        double dLon = 300.0 + x + 2.0 * y + 0.1 * x * x + 0.1 * x * y + 0.1 * Math.sqrt(Math.abs(x))
                + (20.0 * Math.sin(6.0 * x * Math.PI) + 20.0 * Math.sin(2.0 * x * Math.PI)) * 2.0 / 3.0
                + (20.0 * Math.sin(x * Math.PI) + 40.0 * Math.sin(x / 3.0 * Math.PI)) * 2.0 / 3.0
                + (150.0 * Math.sin(x / 12.0 * Math.PI) + 300.0 * Math.sin(x / 30.0 * Math.PI)) * 2.0 / 3.0;
        double radLat = latitude / 180.0 * Math.PI;
        double magic = 1 - EE * Math.sin(radLat) * Math.sin(radLat);
        double sqrtMagic = Math.sqrt(magic);
        // Metres become degrees by dividing by the meridian radius A(1-EE)/(1-EE sin²φ)^1.5 for
        // latitude, and by the prime-vertical radius times cos φ for longitude, each scaled by
        // π/180.
        out[0] = latitude + dLat * 180.0 / (A * (1 - EE) / (magic * sqrtMagic) * Math.PI);
        out[1] = longitude + dLon * 180.0 / (A / sqrtMagic * Math.cos(radLat) * Math.PI);
    }
}
