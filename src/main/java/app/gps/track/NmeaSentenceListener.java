package app.gps.track;

import app.track.gps.model.GpsLocation;
import app.gps.nmea.NmeaListener;
import app.gps.nmea.NmeaSummary;
import app.gps.nmea.SatelliteStatus;

import java.util.Set;

/**
 * Only onPoint is used. It appends to the owner's list, and all other callbacks are ignored.
 */
class NmeaSentenceListener implements NmeaListener {

    final NmeaFileReader owner;

    NmeaSentenceListener(NmeaFileReader owner) {
        this.owner = owner;
    }
    
    @Override
    public void onStart() {

    }

    @Override
    public void onProgress(int percent, int charNum) {

    }

    @Override
    public void onStatus(int i, int i2, int i3, float v, float v2, int i4) {

    }

    @Override
    public void onFix(long time, double latitude, double longitude, float altitude, SatelliteStatus status, int satellites, float hdop) {

    }

    @Override
    public void onPoint(long date, long time, double latitude, double longitude, float speed, float bearing) {
        // Speed arrives and is stored in metres per second, matching AmbaTrackReader.
        // Timestamp is date plus time as delivered by the parser. secondaryFile must be non-null,
        // which read() ensures before parsing.
        GpsLocation point = new GpsLocation(longitude, latitude, -1, speed, date + time, owner.primaryFile != null ? owner.primaryFile.getAbsolutePath() : null, owner.secondaryFile.getAbsolutePath());
        owner.points.add(point);
    }

    @Override
    public void onSummary(NmeaSummary summary, Set prns, float pdop, float hdop, float vdop) {

    }

    @Override
    public void onError(Exception e) {

    }

    @Override
    public void onSentence(String sentence) {

    }

    @Override
    public void onFinish() {

    }
}
