package app.gps.nmea;

/** Fix type of a GSA sentence. */
public enum NmeaSummary {
    NO_FIX, FIX_2D, FIX_3D
}
