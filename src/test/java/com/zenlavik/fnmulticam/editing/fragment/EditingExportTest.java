package com.zenlavik.fnmulticam.editing.fragment;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;

import com.fusionnextinc.fnediting.EditingType;
import com.fusionnextinc.fnediting.FNEditingManager;
import com.fusionnextinc.fnediting.OnEditingProcessListener;
import com.fusionnextinc.fnediting.item.EditingItem;
import com.fusionnextinc.fnediting.item.PhotoItem;
import com.fusionnextinc.fnediting.item.TextItem;
import com.fusionnextinc.fnediting.item.VideoItem;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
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

    @Test
    public void videoExportJoinsTrimmedClips() throws Exception {
        VideoItem first = new VideoItem();
        first.setPath(EditingFiles.clip(new File(folder.getRoot(), "a.mp4"), 259).getPath());
        first.setMute(true);
        VideoItem second = new VideoItem();
        second.setPath(EditingFiles.clip(new File(folder.getRoot(), "b.mp4"), 345).getPath());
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
        assertTrue(Math.abs(EditingFiles.durationMs(output) - expected) < 60);
    }

    @Test
    public void photoExportDrawsTheText() throws Exception {
        File photoFile = EditingFiles.photo(new File(folder.getRoot(), "p.png"), 400, 300);
        PhotoItem item = new PhotoItem();
        item.setPath(photoFile.getPath());
        ArrayList<EditingItem> timeline = new ArrayList<>();
        timeline.add(item);
        // on a canvas half the photo's width: the text lands at (40, 40), twice as large
        timeline.add(new TextItem("WWW", 0, 0, 40, Color.YELLOW, Typeface.DEFAULT_BOLD, 20, 20));

        String output = manager().startEditing(EditingType.PHOTO_EDITING, timeline, 0, folder.getRoot() + "/out/", 200, 150);

        Bitmap result = BitmapFactory.decodeFile(output);
        assertEquals(400, result.getWidth());
        int yellow = EditingFiles.yellowPixels(result, 40, 40, 240, 140);
        assertTrue(yellow > 500);
        assertTrue(Color.red(result.getPixel(20, 250)) < 40);
        assertEquals("success", events.get(events.size() - 1));
    }
}
