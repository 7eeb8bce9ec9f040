package com.zenlavik.fnmulticam.editing.fragment;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Typeface;

import com.coremedia.iso.IsoFile;
import com.coremedia.iso.boxes.MovieHeaderBox;
import com.fusionnextinc.fnediting.EditingType;
import com.fusionnextinc.fnediting.FNEditingManager;
import com.fusionnextinc.fnediting.OnEditingProcessListener;
import com.fusionnextinc.fnediting.item.EditingItem;
import com.fusionnextinc.fnediting.item.PhotoItem;
import com.fusionnextinc.fnediting.item.TextItem;
import com.fusionnextinc.fnediting.item.VideoItem;
import com.googlecode.mp4parser.MemoryDataSourceImpl;
import com.googlecode.mp4parser.authoring.Movie;
import com.googlecode.mp4parser.authoring.builder.DefaultMp4Builder;
import com.googlecode.mp4parser.authoring.tracks.AACTrackImpl;
import com.googlecode.mp4parser.util.Path;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/**
 * The export job as the editor's save dialog runs it: the timeline lists go to the editing engine, which reports
 * progress and then success with the output file.
 */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class EditingExportTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private final ArrayList<String> events = new ArrayList<>();

    private FNEditingManager manager() {
        FNEditingManager manager = new FNEditingManager();
        manager.setOnEditingProcessListener(new OnEditingProcessListener() {
            @Override
            public void onEditingStart() {
                events.add("start");
            }

            @Override
            public void onEditingProgress(float progress) {
                events.add("progress");
            }

            @Override
            public void onEditingSuccess() {
                events.add("success");
            }

            @Override
            public void onEditingFail() {
                events.add("fail");
            }
        });
        return manager;
    }

    /** An MP4 with one AAC track of silent-looking 44.1 kHz frames (1024 samples each). */
    private File clip(String name, int frames) throws Exception {
        ByteArrayOutputStream adts = new ByteArrayOutputStream();
        for (int i = 0; i < frames; i++) {
            int length = 17;
            adts.write(new byte[]{(byte) 0xFF, (byte) 0xF1, 0x50, (byte) (0x40 | (length >> 11)), (byte) (length >> 3),
                    (byte) (((length & 7) << 5) | 0x1F), (byte) 0xFC});
            adts.write(new byte[length - 7]);
        }
        Movie movie = new Movie();
        movie.addTrack(new AACTrackImpl(new MemoryDataSourceImpl(adts.toByteArray())));
        File file = folder.newFile(name);
        FileOutputStream out = new FileOutputStream(file);
        new DefaultMp4Builder().build(movie).writeContainer(out.getChannel());
        out.close();
        return file;
    }

    private static long durationMs(String path) throws Exception {
        IsoFile isoFile = new IsoFile(path);
        MovieHeaderBox header = Path.getPath(isoFile, "moov/mvhd");
        long duration = header.getDuration() * 1000 / header.getTimescale();
        isoFile.close();
        return duration;
    }

    @Test
    public void videoExportJoinsTrimmedClips() throws Exception {
        VideoItem first = new VideoItem();
        first.setPath(clip("a.mp4", 259).getPath());
        first.setMute(true);
        VideoItem second = new VideoItem();
        second.setPath(clip("b.mp4", 345).getPath());
        second.setStartTime(1000);
        second.setEndTime(4000);
        ArrayList<EditingItem> timeline = new ArrayList<>();
        timeline.add(first);
        timeline.add(second);

        String output = manager().startEditing(EditingType.VIDEO_EDITING, timeline, 0, folder.getRoot() + "/out/", 1080, 608);

        assertNotNull(output);
        assertEquals("start", events.get(0));
        assertEquals("progress", events.get(1));
        assertEquals("success", events.get(events.size() - 1));
        long expected = first.getTrimmedDuration() + second.getTrimmedDuration();
        assertTrue(Math.abs(durationMs(output) - expected) < 60);
    }

    @Test
    public void photoExportDrawsTheText() throws Exception {
        Bitmap photo = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888);
        new Canvas(photo).drawColor(Color.BLACK);
        File photoFile = folder.newFile("p.png");
        FileOutputStream out = new FileOutputStream(photoFile);
        photo.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        PhotoItem item = new PhotoItem();
        item.setPath(photoFile.getPath());
        ArrayList<EditingItem> timeline = new ArrayList<>();
        timeline.add(item);
        // on a canvas half the photo's width: the text lands at (40, 40), twice as large
        timeline.add(new TextItem("WWW", 0, 0, 40, Color.YELLOW, Typeface.DEFAULT_BOLD, 20, 20));

        String output = manager().startEditing(EditingType.PHOTO_EDITING, timeline, 0, folder.getRoot() + "/out/", 200, 150);

        Bitmap result = BitmapFactory.decodeFile(output);
        assertEquals(400, result.getWidth());
        int yellow = 0;
        for (int x = 40; x < 240; x++) {
            for (int y = 40; y < 140; y++) {
                int pixel = result.getPixel(x, y);
                if (Color.red(pixel) > 180 && Color.green(pixel) > 180 && Color.blue(pixel) < 100) {
                    yellow++;
                }
            }
        }
        assertTrue(yellow > 500);
        assertTrue(Color.red(result.getPixel(20, 250)) < 40);
        assertEquals("success", events.get(events.size() - 1));
    }
}
