/*
 * Pulls a GPS track out of an MP4 file whose text samples carry GPRMC sentences. read() opens the
 * file with Mp4Reader, takes its text sample groups and closes it; findGprmcBlock picks the group
 * holding the sentences, and parseRecords splits each sample on commas into a GpsLocation.
 * findGprmcBlock and parseRecords return null when they find nothing, and read passes that null
 * on.
 */
package app.gps.track;

import app.track.gps.model.GpsLocation;
import app.mp4.Mp4Reader;
import app.util.DateUtils;
import app.util.GeoUtils;
import app.util.UnitUtils;

import java.io.File;
import java.util.ArrayList;

public class AmbaTrackReader extends TrackReader {

    private Mp4Reader boxParser = new Mp4Reader();
    private File file;
    
    public AmbaTrackReader(File file) {
        this.file = file;
    }

    /**
     * Only the first sample of each group is tested; the first group whose first sample contains
     * P$GPRMC is returned whole, with all its samples.
     */
    private ArrayList findGprmcBlock(ArrayList<ArrayList<byte[]>> attrs) {
        for (int m = 0; m < attrs.size(); m++) {
            if (attrs.get(m).size() <= 0) {
                continue;
            }
            byte[] bytes = attrs.get(m).get(0);
            String string = new String(bytes, 0, bytes.length);
            if (string.contains("P$GPRMC")) {
                return attrs.get(m);
            }
        }
        return null;
    }
    
    private ArrayList parseRecords(ArrayList<byte[]> records) {
        ArrayList<GpsLocation> points = new ArrayList<GpsLocation>();
        for (int n = 0; n < records.size(); n++) {
            // Fields used are 1 time, 3 latitude, 5 longitude, 7 speed and 9 date; field 8, the
            // course, is not read.
            String strArray[] = new String(records.get(n), 0, records.get(n).length).split(",");
            // A void fix leaves the position fields empty; such a sample gives no point.
            if (strArray.length < 10 || strArray[3].isEmpty() || strArray[5].isEmpty()) continue;

            double longitude = 0;
            
            // Longitude is dddmm.mmmm, three degree digits then minutes, so 03730.5000 gives 37
            // degrees and 30.5 minutes.
            String minutes = strArray[5].substring(0, 3);

            if (!minutes.equals("")) {
                longitude = Double.parseDouble(strArray[5].substring(0, 3));
            }

            double minuteLong = 0;

            String secondsLong = strArray[5].substring(3, strArray[5].length());
            if (!secondsLong.equals("")) {
                minuteLong = Double.parseDouble(strArray[5].substring(3, strArray[5].length()));
            }

            double latitude = 0;
            // Latitude has only two degree digits: 5545.1200 gives 55 and 45.12.
            String degreesLat = strArray[3].substring(0, 2);
            if (!degreesLat.equals("")) {
                latitude = Double.parseDouble(strArray[3].substring(0, 2));
            }

            double minuteLat = 0;
            String secondsLat = strArray[3].substring(2, strArray[3].length());
            if (!secondsLat.equals("")) {
                minuteLat = Double.parseDouble(strArray[3].substring(2, strArray[3].length()));
            }

            // Passed as degrees, minutes and zero seconds.
            // Fields 4 and 6 hold N/S and E/W; south and west are negative.
            double longitudeDeg = GeoUtils.dmsToDegrees(longitude, minuteLong, 0) * (strArray[6].equals("W") ? -1 : 1);
            double latitudeDeg = GeoUtils.dmsToDegrees(latitude, minuteLat, 0) * (strArray[4].equals("S") ? -1 : 1);

            // Date and time are UTC and read together.
            long date = DateUtils.parseUtcDateTime(strArray[9], strArray[1]);

            // The field is in knots and stored in metres per second, as the DOD readers do.
            float speed = UnitUtils.knotsToMetersPerSecond(Float.parseFloat(strArray[7]));
            
            // -1 fills the slot where the DOD readers pass a bearing, since no course is parsed
            // here.
            GpsLocation point = new GpsLocation(longitudeDeg, latitudeDeg, -1f, speed, date, file.getAbsolutePath());
            
            points.add(point);
        }

        // Null rather than an empty list lets GpsLogLoader.readFileAny move on to the next format.
        if (points.size() == 0)
            return null;

        return points;
    }
    
    @Override
    public ArrayList read() {
        ArrayList points = null;

        if (file != null && file.exists()) {
            boxParser.open(file);

            // The file is closed before the samples are parsed; only the returned list is used
            // afterwards.
            ArrayList blocks = boxParser.getTextSamples();
            boxParser.close();

            if (blocks != null && blocks.size() != 0) {
                ArrayList records = findGprmcBlock(blocks);
                if (records != null) {
                    points = parseRecords(records);
                }
            }
        }

        return points;
    }
}
