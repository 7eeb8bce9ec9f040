/*
 * Picks a TrackReader for each GpsFormat and returns the first track found. readFileAny tries the
 * formats in enum order through readFormat, which builds a reader via createReader and returns its
 * result.
 */
package app.gps.track;

import java.io.File;
import java.util.ArrayList;

public class GpsLogLoader {

    private TrackReader createReader(GpsFormat type, File file, File nmeaFile) {
        if (type == GpsFormat.TYPE_NMEA) {
            return new NmeaFileReader(file, nmeaFile);
        }

        else if (type == GpsFormat.TYPE_AMBA) {
            return new AmbaTrackReader(file);
        }
        
        else if (type == GpsFormat.TYPE_DOD_96650) {
            return new DodFreeGpsReader(file);
        }

        else if (type == GpsFormat.TYPE_DOD_96660) {
            return new DodMoovReader(file);
        }
        
        else if (type == GpsFormat.TYPE_NOVATEK_96650) {
            return new Novatek96650Reader(file);
        }
        
        else if (type == GpsFormat.TYPE_NOVATEK_96660) {
            return new Novatek96660Reader(file);
        }

        return null;
    }
    
    public ArrayList readFormat(GpsFormat type, File file, File nmeaFile) {
        // NMEA passes even without the video file, since its reader reads nmeaFile; the other
        // formats need file to exist.
        if (type == GpsFormat.TYPE_NMEA || (file != null && file.exists())) {
            TrackReader reader = createReader(type, file, nmeaFile);
            if (reader != null) {
                return reader.read();
            }
        }
        return null;
    }
    
    public ArrayList readFile(File file) {
        // With no nmeaFile the NMEA reader finds nothing and returns null, so only the video
        // formats can match.
        return readFileAny(file, null);
    }

    public ArrayList readFileAny(File file, File nmeaFile) {
        for (int m = 0; m < GpsFormat.values().length; m++) {
            ArrayList points = readFormat(GpsFormat.values()[m], file, nmeaFile);
            if (points != null)
                return points;
        }
        return null;
    }
}
