/*
 * Decodes GPS points from the same 24-byte big-endian $S records as DodFreeGpsReader, but the byte
 * blocks come from Mp4Reader.readSampleTable at the /moov/gps path string, trailing space
 * included, with 16 as its second argument. read() closes the file before parsing; parseRecords
 * keeps only blocks containing freeGPS, decodes each '$S' match, and returns null if none decode.
 */
package app.gps.track;

import app.track.gps.model.GpsLocation;
import app.mp4.Mp4Reader;
import app.util.ByteUtils;
import app.util.DateUtils;
import app.util.UnitUtils;

import java.io.File;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;

public class DodMoovReader extends TrackReader {
    
    private Mp4Reader boxParser = new Mp4Reader();
    private File file;
    
    public DodMoovReader(File file) {
        this.file = file;
    }
    
    private ArrayList parseRecords(ArrayList<byte[]> recordBytes) {
        ArrayList<GpsLocation> records = new ArrayList<GpsLocation>();

        for (int m = 0; m < recordBytes.size(); m++) {
            String string = new String(recordBytes.get(m), 0, recordBytes.get(m).length);
            if (!string.contains("freeGPS")) {
                continue;
            }
            // Every '$' followed by 'S' starts a record; the scan continues byte by byte after it
            // rather than skipping the 24 decoded bytes.
            for (int n = 0; n < recordBytes.get(m).length - 1; n++) {
                String stringMarker1 = new String(recordBytes.get(m), n, 1);
                if (!stringMarker1.equals("$")) {
                    continue;
                }
                String stringMarker2 = new String(recordBytes.get(m), n + 1, 1);
                if (stringMarker2.equals("S")) {
                    // Fields sit at fixed offsets from the '$': speed, bearing, year, month, day,
                    // hour, minute and tenth-seconds in bytes 2 to 13, longitude at 15 and
                    // latitude at 19, four bytes each. Bytes past the block's end read as zero
                    // because copyOfRange pads.
                    byte[] recordBlock = Arrays.copyOfRange(recordBytes.get(m), n, n + 24);
                    double latitude = ByteUtils.readInt(recordBlock, 19, 4, ByteOrder.BIG_ENDIAN) / (double)1e7;
                    double longitude = ByteUtils.readInt(recordBlock, 15, 4, ByteOrder.BIG_ENDIAN) / (double)1e7;
                    // Speed is stored in metres and bearing in degrees: a raw bearing of 9050
                    // gives 90.5.
                    float speed = UnitUtils.centimetersToMeters(ByteUtils.readInt(recordBlock, 2, 2, ByteOrder.BIG_ENDIAN));
                    float bearing = (float)ByteUtils.readInt(recordBlock, 4, 2, ByteOrder.BIG_ENDIAN) / 100f;

                    int year =      ByteUtils.readInt(recordBlock, 6, 2, ByteOrder.BIG_ENDIAN);
                    int month =     ByteUtils.readInt(recordBlock, 8, 1, ByteOrder.BIG_ENDIAN);
                    int day =       ByteUtils.readInt(recordBlock, 9, 1, ByteOrder.BIG_ENDIAN);
                    int hour =      ByteUtils.readInt(recordBlock, 10, 1, ByteOrder.BIG_ENDIAN);
                    int minute =    ByteUtils.readInt(recordBlock, 11, 1, ByteOrder.BIG_ENDIAN);

                    // время в формате seconds/10
                    int seconds = ByteUtils.readInt(recordBlock, 12, 2, ByteOrder.BIG_ENDIAN);
                    seconds = seconds / 10;
                    // Parts are joined without zero padding, so month 5 appears as 5, not 05.
                    long time = DateUtils.parseDateTime(year + "-" + month + "-" + day + " " + hour + ":" + minute + ":" + seconds);
                    
                    GpsLocation point = new GpsLocation(longitude, latitude, bearing, speed, time, file.getAbsolutePath());
                    
                    records.add(point);
                }
            }
        }

        // An empty result becomes null so the loader tries the other formats.
        if (records.size() == 0) {
            return null;
        }

        return records;
    }
    
    @Override
    public ArrayList read() {
        ArrayList records = null;

        if (file != null && file.exists()) {
            boxParser.open(file);

            ArrayList recordBytes = boxParser.readSampleTable("/moov/gps ", 16);
            boxParser.close();
            if (recordBytes != null && recordBytes.size() != 0) {
                records = parseRecords(recordBytes);
            }
        }

        return records;
    }
}
