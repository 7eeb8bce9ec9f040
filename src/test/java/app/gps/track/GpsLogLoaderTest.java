/*
 * Builds minimal MP4 files and NMEA sidecars by hand and checks that GpsLogLoader pulls fixes from
 * each layout: NMEA text, a text track of RMC lines, dodRecord records found behind an audio chunk
 * or through a moov gps box, and novatekAtom atoms in either place. Every file writes mdat first,
 * so mdat data starts at file offset 8, and the chunk offsets below count from there. Expected
 * positions are in degrees, speeds in m/s and times in epoch milliseconds.
 */
package app.gps.track;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import app.track.gps.model.GpsLocation;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.TimeZone;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class GpsLogLoaderTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private final GpsLogLoader loader = new GpsLogLoader();

    // --- small MP4 writer: boxes by hand, mdat first so its data starts at file offset 8 ---

    private static byte[] ints(long... values) {
        ByteBuffer b = ByteBuffer.allocate(4 * values.length);
        for (long v : values) b.putInt((int) v);
        return b.array();
    }

    private static byte[] box(String type, byte[]... parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int size = 8;
        for (byte[] p : parts) size += p.length;
        out.writeBytes(ints(size));
        out.writeBytes(type.getBytes(StandardCharsets.US_ASCII));
        for (byte[] p : parts) out.writeBytes(p);
        return out.toByteArray();
    }

    private static byte[] trak(String handler, long[] offsets, long[] sizes) {
        // The boxes follow the ISO base media layout. hdlr holds version and flags, a zero word,
        // the four-letter handler, three reserved words and an empty name. stsd has no entries.
        // stsz holds sample size 0 and then one size per sample. stco lists each chunk's absolute
        // file offset.
        return box("trak", box("mdia",
                box("hdlr", ints(0, 0), handler.getBytes(StandardCharsets.US_ASCII), ints(0, 0, 0), new byte[1]),
                box("minf", box("stbl", box("stsd", ints(0, 0)),
                        box("stsz", ints(0, 0, sizes.length), ints(sizes)),
                        box("stco", ints(0, offsets.length), ints(offsets))))));
    }

    private File write(String name, byte[]... parts) throws IOException {
        File f = tmp.newFile(name);
        try (FileOutputStream out = new FileOutputStream(f)) {
            for (byte[] p : parts) out.write(p);
        }
        return f;
    }

    private File mp4(String name, byte[] mdat, byte[]... moov) throws IOException {
        return write(name, box("mdat", mdat), box("moov", moov));
    }

    /** DOD record: "$S", cm/s, bearing/100, date, time, seconds x10, lon and lat x1e7, big-endian. */
    private static byte[] dodRecord(int lon, int lat) {
        // Following its javadoc the record comes to 8 + 2 + 22 = 32 bytes. 1250 cm/s reads as 12.5
        // m/s, 9050 as a 90.5 bearing, and longitude and latitude are divided by 1e7, so
        // -431234567 becomes -43.1234567.
        return ByteBuffer.allocate(32).put("freeGPS ".getBytes(StandardCharsets.US_ASCII)).put("$S".getBytes(StandardCharsets.US_ASCII))
                .putShort((short) 1250).putShort((short) 9050).putShort((short) 2021).put((byte) 3).put((byte) 5)
                .put((byte) 14).put((byte) 7).putShort((short) 375).put((byte) 0).putInt(lon).putInt(lat).put((byte) 0).array();
    }

    /** Novatek GPS atom, little-endian after its header: time, status and hemispheres, ddmm floats, knots. */
    private static byte[] novatekAtom(char ns, float lat, char ew, float lon) {
        // The atom is 92 bytes. The big-endian size and tag come first, then little-endian fields
        // from byte 48; the six ints, four status bytes and four floats end exactly at byte 92.
        ByteBuffer b = ByteBuffer.allocate(92).order(ByteOrder.LITTLE_ENDIAN);
        b.order(ByteOrder.BIG_ENDIAN).putInt(92).put("freeGPS ".getBytes(StandardCharsets.US_ASCII));
        b.order(ByteOrder.LITTLE_ENDIAN).position(48);
        b.putInt(23).putInt(59).putInt(58).putInt(19).putInt(12).putInt(31).put((byte) 'A').put((byte) ns).put((byte) ew).put((byte) 0);
        return b.putFloat(lat).putFloat(lon).putFloat(20f).putFloat(45.5f).array();
    }

    private static void assertFix(ArrayList points, int index, double lat, double lon, long time, float speed) {
        GpsLocation p = (GpsLocation) points.get(index);
        assertEquals(lat, p.getLatitude(), 1e-4);
        assertEquals(lon, p.getLongitude(), 1e-4);
        assertEquals(time, p.getTime());
        assertEquals(speed, p.getSpeed(), 1e-3);
    }

    private static long localTime(String text) throws Exception {
        // The text is parsed in the default time zone, so DOD expectations are local time, unlike
        // the fixed UTC milliseconds used in the other tests.
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(text).getTime();
    }

    @Test
    public void nmeaSidecarGivesSignedFixesInUtc() throws Exception {
        File video = write("a.MP4", new byte[0]);
        File nmea = write("a.NMEA", ("$GPGGA,123519,4807.038,N,01131.000,E,1,08,0.9,545.4,M,46.9,M,,*47\n"
                + "$GPRMC,123519,A,4807.038,N,01131.000,E,022.4,084.4,230394,003.1,W*6A\n"
                + "$GPRMC,123520,V,,,,,,,230394,,*00\n"
                + "$GPRMC,235959.500,A,3352.1234,S,07000.6000,W,010.0,270.0,311299,,*00\n").getBytes(StandardCharsets.US_ASCII));

        // The GGA sentence and the void (V) RMC line add nothing, which leaves two fixes.
        ArrayList points = loader.readFileAny(video, nmea);

        assertEquals(2, points.size());
        // 4807.038 N is 48 + 7.038/60 = 48.1173, and 22.4 knots times 0.514444 is 11.5236 m/s. The
        // second fix is negative for S and W and keeps its .500 s fraction.
        assertFix(points, 0, 48.1173, 11.516667, 764426119000L, 11.5236f);
        assertFix(points, 1, -33.868723, -70.01, 946684799500L, 5.1444f);
    }

    @Test
    public void nmeaSidecarIsReadWithoutVideo() throws Exception {
        File nmea = write("b.NMEA", "$GPRMC,123519,A,4807.038,N,01131.000,E,022.4,084.4,230394,003.1,W*6A\n".getBytes(StandardCharsets.US_ASCII));

        ArrayList points = loader.readFormat(GpsFormat.TYPE_NMEA, null, nmea);

        assertEquals(1, points.size());
        assertFix(points, 0, 48.1173, 11.516667, 764426119000L, 11.5236f);
    }

    @Test
    public void ambaTextTrackIsReadInUtcWithHemispheres() throws Exception {
        TimeZone zone = TimeZone.getDefault();
        // With the default zone at UTC+8 the expected time is still 17:00 UTC, which proves the
        // track is read as UTC and not as local time.
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Shanghai"));
        try {
            String line = String.format("%-80s", "$GPRMC,170000,A,3352.1234,S,07000.6000,W,010.0,270.0,311299,,*00");
            String voidFix = String.format("%-80s", "$GPRMC,170001,V,,,,,,,311299,,*00");
            // Each sample is a two-byte prefix plus the line padded to 80 characters, 82 bytes in
            // all, so the chunks sit at file offsets 8 and 8 + 82 = 90.
            byte[] data = ("\0P" + line + "\0P" + voidFix).getBytes(StandardCharsets.US_ASCII);
            File video = mp4("amba.MP4", data, trak("text", new long[] {8, 90}, new long[] {82, 82}));

            ArrayList points = loader.readFile(video);

            assertEquals(1, points.size());
            assertFix(points, 0, -33.868723, -70.01, 946659600000L, 5.1444f);
        } finally {
            TimeZone.setDefault(zone);
        }
    }

    @Test
    public void dod96650RecordBehindAudioChunk() throws Exception {
        // The record lands at file offset 8 + 65540 = 65548, which is 65540 bytes past the start
        // of the sound track's chunk at offset 8.
        byte[] data = new byte[65540 + 373];
        System.arraycopy(dodRecord(-431234567, -229876543), 0, data, 65540, 32);
        File video = mp4("dod50.MP4", data, trak("vide", new long[] {16}, new long[] {8}), trak("soun", new long[] {8}, new long[] {8}));

        ArrayList points = loader.readFile(video);

        assertEquals(1, points.size());
        // 375 tenths is 37.5 s, yet the expected time is 14:07:37 exactly, so the half second is
        // not kept.
        assertFix(points, 0, -22.9876543, -43.1234567, localTime("2021-03-05 14:07:37"), 12.5f);
        assertEquals(90.5f, ((GpsLocation) points.get(0)).getBearing(), 1e-3);
    }

    @Test
    public void dod96660RecordListedInMoovGpsBox() throws Exception {
        // The gps box holds two zero words, then the record's offset 8 and its length 32.
        File video = mp4("dod60.MP4", dodRecord(1314567890, 523456789), box("gps ", ints(0, 0), ints(8, 32)));

        ArrayList points = loader.readFile(video);

        assertEquals(1, points.size());
        assertFix(points, 0, 52.3456789, 131.456789, localTime("2021-03-05 14:07:37"), 12.5f);
    }

    @Test
    public void novatekAtomsInStreamAndListedInMoov() throws Exception {
        // Eight zero bytes come first, so the atom starts at file offset 16, right after the
        // 8-byte sound chunk at offset 8.
        byte[] streamData = ByteBuffer.allocate(108).put(new byte[8]).put(novatekAtom('N', 4042.746f, 'W', 7400.36f)).array();
        File nt50 = mp4("nt50.MP4", streamData, trak("vide", new long[] {116}, new long[] {8}), trak("soun", new long[] {8}, new long[] {8}));
        File nt60 = mp4("nt60.MP4", novatekAtom('S', 3352.1234f, 'E', 15112.3456f), box("gps ", ints(0, 0), ints(8, 92)));

        ArrayList points50 = loader.readFile(nt50);
        ArrayList points60 = loader.readFile(nt60);

        // 2019-12-31 23:59:58 UTC; 20 knots
        assertFix(points50, 0, 40.7124, -74.006, 1577836798000L, 10.2889f);
        // 3352.1234 S is -(33 + 52.1234/60) = -33.868723, 15112.3456 E is 151.20576, and 20 knots
        // is 10.2889 m/s.
        assertFix(points60, 0, -33.868723, 151.20576, 1577836798000L, 10.2889f);
        assertEquals(45.5f, ((GpsLocation) points60.get(0)).getBearing(), 1e-3);
    }

    /**
     * The timeout makes the test fail instead of hanging if a reader keeps scanning a file it
     * cannot parse.
     */
    @Test(timeout = 60000)
    public void unknownOrEmptyFileGivesNull() throws Exception {
        File text = write("notes.MP4", "hello, no track here".getBytes(StandardCharsets.US_ASCII));
        File empty = write("empty.MP4");

        assertNull(loader.readFileAny(text, text));
        assertNull(loader.readFileAny(empty, empty));
    }
}
