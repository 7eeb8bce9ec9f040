package app.gps.nmea;

/** Fix quality of a GGA sentence. */
public enum SatelliteStatus {
    INVALID, GPS, DGPS
}
