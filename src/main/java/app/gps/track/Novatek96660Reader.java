package app.gps.track;

import app.mp4.Mp4Reader;
import app.track.gps.model.GpsLocation;
import app.util.ByteUtils;
import app.util.GeoUtils;
import app.util.UnitUtils;

import java.io.File;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.TimeZone;

/**
 * Reads Novatek GPS atoms listed by the "gps " box under moov as (offset, size) pairs. Each atom
 * is [u32 size]["free"]["GPS "], then little-endian from the atom start: at 48 u32 hour, minute,
 * second, year, month, day (UTC); at 72 status 'A', 'N' or 'S', 'E' or 'W'; at 76 floats
 * latitude ddmm.mmmm, longitude dddmm.mmmm, speed in knots and bearing in degrees.
 */
public class Novatek96660Reader extends TrackReader {

    protected Mp4Reader boxParser = new Mp4Reader();
    private File file;

    public Novatek96660Reader(File file) {
        this.file = file;
    }

    protected ArrayList readBlocks() {
        return boxParser.readSampleTable("/moov/gps ", 16);
    }

    private double toDegrees(float ddmm, byte hemisphere) {
        int degrees = (int) (ddmm / 100);
        return GeoUtils.dmsToDegrees(degrees, ddmm - degrees * 100, 0) * (hemisphere == 'S' || hemisphere == 'W' ? -1 : 1);
    }

    private ArrayList parseRecords(ArrayList<byte[]> blocks) {
        ArrayList<GpsLocation> records = new ArrayList<GpsLocation>();
        ByteOrder order = ByteOrder.LITTLE_ENDIAN;
        for (byte[] block : blocks) {
            // A block may start before its atom; records without an active fix are skipped.
            int s = new String(block, StandardCharsets.ISO_8859_1).indexOf("freeGPS ") - 4;
            if (s < 0 || block.length < s + 92 || block[s + 72] != 'A') {
                continue;
            }
            int year = ByteUtils.readInt(block, s + 60, 4, order);
            Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
            calendar.clear();
            calendar.set(year < 100 ? 2000 + year : year, ByteUtils.readInt(block, s + 64, 4, order) - 1,
                    ByteUtils.readInt(block, s + 68, 4, order), ByteUtils.readInt(block, s + 48, 4, order),
                    ByteUtils.readInt(block, s + 52, 4, order), ByteUtils.readInt(block, s + 56, 4, order));
            double latitude = toDegrees(ByteUtils.readFloat(block, s + 76, 4, order), block[s + 73]);
            double longitude = toDegrees(ByteUtils.readFloat(block, s + 80, 4, order), block[s + 74]);
            float speed = UnitUtils.knotsToMetersPerSecond(ByteUtils.readFloat(block, s + 84, 4, order));
            float bearing = ByteUtils.readFloat(block, s + 88, 4, order);
            records.add(new GpsLocation(longitude, latitude, bearing, speed, calendar.getTimeInMillis(), file.getAbsolutePath()));
        }
        return records.size() == 0 ? null : records;
    }

    @Override
    public ArrayList read() {
        if (file != null && file.exists()) {
            boxParser.open(file);
            ArrayList blocks = readBlocks();
            boxParser.close();
            if (blocks != null && blocks.size() != 0) {
                return parseRecords(blocks);
            }
        }
        return null;
    }
}
