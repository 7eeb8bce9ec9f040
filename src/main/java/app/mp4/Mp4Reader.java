/*
 * Opens an MP4 file with isoparser and copies byte ranges out of its tracks and boxes. open keeps
 * the parsed IsoFile and the file length in fields. Each reader finds boxes by path, works out
 * offsets and sizes, and reads through readRange, which checks each range against the stored
 * length. All readers return null before open succeeds, after close, and when an exception is
 * caught, after printing its stack trace.
 */
package app.mp4;

import com.coremedia.iso.IsoFile;
import com.coremedia.iso.boxes.Box;
import com.coremedia.iso.boxes.ChunkOffsetBox;
import com.coremedia.iso.boxes.SampleSizeBox;
import com.coremedia.iso.boxes.TrackBox;
import com.googlecode.mp4parser.util.Path;
import app.util.ByteUtils;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;

public class Mp4Reader {

    /**
     * Null until open succeeds and again after close.
     */
    private IsoFile isoFile;

    /**
     * File length recorded at open. It bounds every readRange call and the entry count in
     * readSampleTable.
     */
    private long fileLength;

    /**
     * Reads every sample of the "text" tracks.
     *
     * @return one list of sample byte arrays per text track
     */
    public ArrayList getTextSamples(){

        if (isoFile == null) return null;

        // These three lists run in parallel: index i in each refers to the same text track.
        ArrayList<TrackBox> tracks = new ArrayList<>();
        ArrayList<long[] > offsets = new ArrayList<>();
        ArrayList<long[] > sizes = new ArrayList<>();

        ArrayList samples = new ArrayList();


        try {
            List tos = Path.getPaths(isoFile, "/moov/trak");

            for (int i = 0; i < tos.size();i++){
                 // Tracks are kept only when their handler type is "text".
                 if (((TrackBox)tos.get(i)).getMediaBox().getHandlerBox().getHandlerType().equals("text")){
                     tracks.add(((TrackBox)tos.get(i)));
                     }
            }

            for(int i = 0; i < tracks.size(); i ++){
                ChunkOffsetBox gmin = tracks.get(i).getSampleTableBox().getChunkOffsetBox();
                SampleSizeBox sttsBox = tracks.get(i).getSampleTableBox().getSampleSizeBox();
                offsets.add(gmin.getChunkOffsets());
                sizes.add(sttsBox.getSampleSizes());
            }

            for(int i = 0; i < tracks.size(); i ++){
                ArrayList audioBytes = new ArrayList();
                // The j-th chunk offset is paired with the j-th sample size, so each inner list
                // holds one array per chunk offset.
                for(int j = 0; j < offsets.get(i).length; j++){
                    // If readRange throws, the whole method returns null rather than the tracks
                    // read so far.
                    byte[] b = readRange(offsets.get(i)[j], sizes.get(i)[j]);
                    audioBytes.add(b);
                }
                samples.add(audioBytes);
            }
            return samples;

        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * For each audio chunk, reads the bytes from its offset (shifted by startPosition) up to
     * the next video chunk, or a fixed number of bytes when length is not 0.
     * If data is given and the first chunk does not contain it, reading stops.
     */
    public ArrayList readChunks(int startPosition, int length, String data){

        if (isoFile == null) return null;

        ArrayList samples = new ArrayList();

        try {
            List tos = Path.getPaths(isoFile, "/moov/trak");

            TrackBox videoTrack = null;
            TrackBox audioTrack = null;
            // When several tracks share a handler type, the last one in the list is the one used.
            for (int i = 0; i < tos.size();i++){
                if (((TrackBox)tos.get(i)).getMediaBox().getHandlerBox().getHandlerType().equals("vide")){
                    videoTrack = (TrackBox)tos.get(i);
                }
                if (((TrackBox)tos.get(i)).getMediaBox().getHandlerBox().getHandlerType().equals("soun")){
                    audioTrack = (TrackBox)tos.get(i);
                }
            }

            long[] videoOffsets = videoTrack.getSampleTableBox().getChunkOffsetBox().getChunkOffsets();
            videoTrack.getSampleTableBox().getSampleSizeBox().getSampleSizes();
            long[] audioOffsets = audioTrack.getSampleTableBox().getChunkOffsetBox().getChunkOffsets();
            audioTrack.getSampleTableBox().getSampleSizeBox().getSampleSizes();

            boolean access = true;

            for(int j = 0; j < audioOffsets.length; j ++){
                // For each audio chunk, the scan takes the first video chunk offset that lies past
                // it, in array order. If no video offset is larger, nothing is added for that
                // audio chunk.
                for(int g = 0; g < videoOffsets.length; g++){

                    if (videoOffsets[g] <= audioOffsets[j]) continue;

                    // With audio offsets {100, 500}, video offsets {50, 300, 700} and length 0,
                    // chunk 0 gives 300 - 100 = 200 bytes and chunk 1 gives 700 - 500 = 200 bytes.
                    // Each read starts at the audio offset plus startPosition.
                    long chunkSize = (length != 0) ? length : videoOffsets[g] - audioOffsets[j];
                    byte[] chunk = readRange(audioOffsets[j] + startPosition, chunkSize);
                    // Only the first chunk is checked for data, decoded with the platform default
                    // charset. A miss stops both loops and returns an empty list, not null.
                    if ((j == 0) && (data != null)) {
                        String text = new String(chunk, 0, chunk.length);
                        if(text.contains(data)){
                            samples.add(chunk);
                        }else{
                            access = false;
                            break;
                        }
                    }else{
                        samples.add(chunk);
                    }
                    break;
                }
                if (!access)
                    break;
            }
            return samples;

        }catch (Exception e){
            e.printStackTrace();
        }catch (java.lang.OutOfMemoryError e){
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Reads the big-endian (offset, size) pairs stored after sampleSize bytes in the box at
     * boxPattern and returns the bytes each pair points to.
     */
    public ArrayList readSampleTable(String boxPattern, int sampleSize) {

        if (isoFile == null) return null;

        ArrayList samples = new ArrayList();
        try {
            Box stssBox = Path.getPath(isoFile, boxPattern);

            // Each entry is two 4-byte values. A box of size 40 with sampleSize 16 gives (40 - 16)
            // / 8 = 3 pairs. A sampleSize larger than the box gives a negative count, which is
            // rejected below.
            long entryCount = (stssBox.getSize() - sampleSize) / (4 + 4);
            if (entryCount < 0 || entryCount > fileLength / (4 + 4)) {
                throw new IOException("Sample table larger than file");
            }

            long[] start = new long[(int) entryCount];
            long[] end = new long[(int) entryCount];

            for(int i = 0; i < (int) entryCount; i++){

                byte[] st = new byte[4];
                byte[] end_ = new byte[4];

                // Entry i starts at the box offset plus sampleSize plus i * 8; its second value
                // follows 4 bytes later.
                isoFile.getByteBuffer(stssBox.getOffset() + sampleSize + i*8, 4).get(st, 0, 4);
                isoFile.getByteBuffer(stssBox.getOffset() + sampleSize + i*8 + 4, 4).get(end_, 0, 4);


                // toHexString treats the int as unsigned, and parsing that text as a long keeps it
                // positive: -1 becomes "ffffffff", which is 4294967295.
                String start_ = Integer.toHexString(ByteUtils.readInt(st, 0, 4, ByteOrder.BIG_ENDIAN));
                String end__ = Integer.toHexString(ByteUtils.readInt(end_, 0, 4, ByteOrder.BIG_ENDIAN));

                start[i] = Long.parseLong(start_, 16);
                end[i] = Long.parseLong(end__, 16);
            }

            for(int i = 0; i < start.length; i++){
                // The second value of each pair is passed to readRange as a byte count.
                byte[] b = readRange(start[i], end[i]);
                samples.add(b);
            }
            return samples;
        }catch (Exception e){
            e.printStackTrace();
        }catch (java.lang.OutOfMemoryError e){
            e.printStackTrace();
        }
        return null;
    }

    public void open(File mp4File){
        if (mp4File == null || !mp4File.exists()) return;
        // try-with-resources closes the probe file whether or not the header check passes.
        try (RandomAccessFile in = new RandomAccessFile(mp4File, "r")) {
            // A file that does not start with a box fitting in it is no MP4: isoparser would keep
            // reading past its end.
            if (in.length() < 8 || (in.readInt() & 0xFFFFFFFFL) > in.length()) return;
            // The new IsoFile is built before the old one is closed. If the constructor throws,
            // the previous file stays open and in use.
            IsoFile previous = isoFile;
            isoFile = new IsoFile(mp4File.getAbsolutePath());
            fileLength = mp4File.length();
            if (previous != null) previous.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * isoFile is cleared even when close throws, so later reads return null.
     */
    public void close() {
        try {
            if (isoFile != null) isoFile.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        isoFile = null;
    }

    private byte[] readRange(long offset, long size) throws IOException {
        // Comparing against fileLength - size avoids overflowing offset + size. With fileLength
        // 1000, offset 900 and size 200, 900 > 800 throws. Sizes above Integer.MAX_VALUE cannot
        // fit in a byte array.
        if (offset < 0 || size < 0 || size > Integer.MAX_VALUE || offset > fileLength - size) {
            throw new IOException("Range outside of file: offset " + offset + ", size " + size);
        }
        byte[] b = new byte[(int) size];
        isoFile.getByteBuffer(offset, size).get(b, 0, b.length);
        return b;
    }
}
