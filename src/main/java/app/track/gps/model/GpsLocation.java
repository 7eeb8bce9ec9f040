package app.track.gps.model;

/**
 * One fix read from a video's GPS track (GpsLogLoader). The getters match android.location.Location,
 * speed is in metres per second.
 */
public class GpsLocation {

    private double longitude;
    private double latitude;
    private float bearing;
    private float speed;
    private long time;
    private String videoPath;
    private String nmeaPath;

    public GpsLocation(double longitude, double latitude, float bearing, float speed, long time, String videoPath) {
        this(longitude, latitude, bearing, speed, time, videoPath, null);
    }

    public GpsLocation(double longitude, double latitude, float bearing, float speed, long time, String videoPath, String nmeaPath) {
        this.longitude = longitude;
        this.latitude = latitude;
        this.bearing = bearing;
        this.speed = speed;
        this.time = time;
        this.videoPath = videoPath;
        this.nmeaPath = nmeaPath;
    }

    public long getTime() {
        return time;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    /** No track format read here carries altitude. */
    public double getAltitude() {
        return 0;
    }

    public float getSpeed() {
        return speed;
    }

    public float getBearing() {
        return bearing;
    }

    /** No track format read here carries accuracy. */
    public float getAccuracy() {
        return 0;
    }
}
