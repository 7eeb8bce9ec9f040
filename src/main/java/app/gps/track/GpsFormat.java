/*
 * Constant order is the order GpsLogLoader.readFileAny tries formats.
 */
package app.gps.track;

public enum GpsFormat {
    TYPE_NMEA, TYPE_AMBA, TYPE_DOD_96650, TYPE_DOD_96660, TYPE_NOVATEK_96650, TYPE_NOVATEK_96660
}
