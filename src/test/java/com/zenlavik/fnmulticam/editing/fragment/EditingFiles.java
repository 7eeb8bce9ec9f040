/*
 * Builds the media that the editing tests feed in and reads back what they produce. clip writes a
 * playable MP4 from generated AAC frames through mp4parser, and durationMs reads a movie's length
 * from its header. photo writes a black PNG through Android's bitmap API, and yellowPixels counts
 * pixels that pass a colour test. None of them keeps state, so they can be called in any order.
 */
package com.zenlavik.fnmulticam.editing.fragment;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;

import com.coremedia.iso.IsoFile;
import com.coremedia.iso.boxes.MovieHeaderBox;
import com.googlecode.mp4parser.MemoryDataSourceImpl;
import com.googlecode.mp4parser.authoring.Movie;
import com.googlecode.mp4parser.authoring.builder.DefaultMp4Builder;
import com.googlecode.mp4parser.authoring.tracks.AACTrackImpl;
import com.googlecode.mp4parser.util.Path;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;

/** Media files that the editing tests make. */
final class EditingFiles {
    /**
     * Private so the class is used only through its static helpers.
     */
    private EditingFiles() {
    }

    /** An MP4 with one AAC track of the given number of 44.1 kHz frames (1024 samples, about 23 ms, each). */
    static File clip(File file, int frames) throws Exception {
        // Collects a raw ADTS stream in memory, one frame after another, before it is wrapped in a
        // movie.
        ByteArrayOutputStream adts = new ByteArrayOutputStream();
        for (int i = 0; i < frames; i++) {
            // Each frame is 17 bytes: the 7-byte header below followed by 10 zero bytes of
            // payload.
            int length = 17;
            // The frame length is split over the fourth to sixth header bytes. For 17 this gives
            // 0x40 | 0 = 0x40, then 17 >> 3 = 2, then (1 << 5) | 0x1F = 0x3F.
            adts.write(new byte[]{(byte) 0xFF, (byte) 0xF1, 0x50, (byte) (0x40 | (length >> 11)), (byte) (length >> 3),
                    (byte) (((length & 7) << 5) | 0x1F), (byte) 0xFC});
            adts.write(new byte[length - 7]);
        }
        // The track is read straight from the in-memory bytes, so no separate AAC file is written.
        // At 1024 samples per frame, 259 frames make about 6 s.
        Movie movie = new Movie();
        movie.addTrack(new AACTrackImpl(new MemoryDataSourceImpl(adts.toByteArray())));
        // Creates missing folders so callers can pass a path under a fresh temporary root.
        file.getParentFile().mkdirs();
        FileOutputStream out = new FileOutputStream(file);
        new DefaultMp4Builder().build(movie).writeContainer(out.getChannel());
        out.close();
        return file;
    }

    static long durationMs(String path) throws Exception {
        IsoFile isoFile = new IsoFile(path);
        MovieHeaderBox header = Path.getPath(isoFile, "moov/mvhd");
        // Multiplying before dividing keeps millisecond precision. For example, a duration of
        // 264192 at timescale 44100 gives 5990, with the remainder dropped by integer division.
        long duration = header.getDuration() * 1000 / header.getTimescale();
        isoFile.close();
        return duration;
    }

    /** A black PNG photo. */
    static File photo(File file, int width, int height) throws Exception {
        Bitmap photo = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        new Canvas(photo).drawColor(Color.BLACK);
        file.getParentFile().mkdirs();
        FileOutputStream out = new FileOutputStream(file);
        photo.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        return file;
    }

    /** Pixels in the rectangle that are clearly yellow. */
    static int yellowPixels(Bitmap bitmap, int left, int top, int right, int bottom) {
        int count = 0;
        // right and bottom are exclusive, so the rectangle (0, 0, 800, 600) visits exactly 800 by
        // 600 pixels.
        for (int x = left; x < right; x++) {
            for (int y = top; y < bottom; y++) {
                int pixel = bitmap.getPixel(x, y);
                // Clearly yellow means red and green above 180 and blue under 100; alpha is not
                // looked at.
                if (Color.red(pixel) > 180 && Color.green(pixel) > 180 && Color.blue(pixel) < 100) {
                    count++;
                }
            }
        }
        return count;
    }
}
