package app.gps.nmea;

import java.util.Set;

/**
 * Callbacks of NmeaParser. NmeaParser reads RMC sentences and reports them through onPoint and
 * onError.
 */
public interface NmeaListener {
    void onStart();

    void onProgress(int percent, int charNum);

    void onStatus(int i, int i2, int i3, float v, float v2, int i4);

    void onFix(long time, double latitude, double longitude, float altitude, SatelliteStatus status, int satellites, float hdop);

    /**
     * @param date  UTC midnight of the fix's day, epoch milliseconds
     * @param time  milliseconds since that midnight
     * @param speed metres per second
     * @param bearing degrees from north
     */
    void onPoint(long date, long time, double latitude, double longitude, float speed, float bearing);

    void onSummary(NmeaSummary summary, Set prns, float pdop, float hdop, float vdop);

    void onError(Exception e);

    void onSentence(String sentence);

    void onFinish();
}
