/*
 * Runs the app's main activity under Robolectric and walks the editing screens the way a user
 * would, driving views through resource ids, clicks, synthetic touches and dialog buttons. Each
 * test starts from the fresh activity that setUp builds and from startEditing. It then asserts on
 * the static item lists EditingFragment keeps, on view visibility and on the files export writes.
 * The helpers share the activity and action-bar fields and idle the main looper after each action,
 * so posted work has run before the next step. Where the app works on other threads, loops sleep
 * and idle until a condition holds.
 */
package com.zenlavik.fnmulticam.editing.fragment;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.fusionnextinc.fnediting.EditingType;
import com.fusionnextinc.fnediting.item.EditingItem;
import com.fusionnextinc.fnediting.item.PhotoItem;
import com.fusionnextinc.fnediting.item.VideoItem;
import com.zenlavik.fnmulticam.AppContext;
import com.zenlavik.fnmulticam.DrawableRes;
import com.zenlavik.fnmulticam.IdRes;
import com.zenlavik.fnmulticam.MainActivity;
import com.zenlavik.fnmulticam.editing.fragment.EditingFragment.EditingStatus;
import com.zenlavik.fnmulticam.folder.FolderFragment;
import com.zenlavik.fnmulticam.folder.FolderItem;
import com.zenlavik.fnmulticam.fragment.editing.function.HorizontalRangeSeekBar;
import com.zenlavik.fnmulticam.fragment.editing.function.ThumbSeekBar;
import com.zenlavik.fnmulticam.fragment.editing.function.TimelineListView;
import com.zenlavik.fnmulticam.fragment.editing.view.FNDrawView;
import com.zenlavik.fnmulticam.fragment.editing.view.text.ColorBar;
import com.zenlavik.fnmulticam.launch.FragmentNavigator;
import com.zenlavik.fnmulticam.widget.FNActionBar;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaScannerConnection;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The editing screens in the app's activity, as a user goes through them: the launch menu, the editor's modes, the image chooser, the
 * recorder, export and giving up. The folder browser's part (picking files) is played by handing the editor the
 * items it would hand over, but for the music, picked from the phone's files.
 */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class EditingFlowTest {
    /**
     * Fresh for each test and deleted afterwards; clips and photos are written under its root.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * A new MainActivity for each test, built in setUp; every helper finds its views through it.
     */
    private MainActivity activity;
    /**
     * The action bar, held because clickBar searches its children for icons.
     */
    private FNActionBar bar;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        bar = activity.findViewById(IdRes.action_bar);
    }

    /**
     * Drains the main looper so that tasks posted by the last action have run; most helpers call
     * it after acting.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
        idle();
    }

    /** Clicks the action-bar button that shows the icon. */
    private void clickBar(int icon) {
        // Only visible image buttons with a drawable take part. Each drawable's source resource,
        // as Robolectric records it, is compared with icon, and the first match is clicked.
        for (int i = 0; i < bar.getChildCount(); i++) {
            View child = bar.getChildAt(i);
            if (child instanceof ImageView && child.getVisibility() == View.VISIBLE && ((ImageView) child).getDrawable() != null
                    && shadowOf(((ImageView) child).getDrawable()).getCreatedFromResId() == icon) {
                child.performClick();
                idle();
                return;
            }
        }
        // The failure names the icon resource, so a missing button is easy to trace.
        throw new AssertionError("no action-bar button " + activity.getResources().getResourceEntryName(icon));
    }

    private void clickCell(int id, int position) {
        GridView grid = activity.findViewById(id);
        // Measuring and laying out at 1000 by 1000 pixels makes the grid create its cell views,
        // which do not exist before layout. position must be one of the cells that fit.
        grid.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY));
        grid.layout(0, 0, 1000, 1000);
        grid.getChildAt(position).performClick();
        idle();
    }

    private static AlertDialog dialog() {
        // The latest dialog of any kind, cast to AlertDialog because the helpers use its buttons
        // and views.
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static void press(int button) {
        dialog().getButton(button).performClick();
        idle();
    }

    private static void touch(View view, int action, float x, float y) {
        // Down time and event time are the same instant and the meta state is 0; the event is
        // recycled once it has been dispatched.
        MotionEvent event = MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), action, x, y, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    private static void drag(View view, float fromX, float toX, float y) {
        touch(view, MotionEvent.ACTION_DOWN, fromX, y);
        // The midpoint move makes the drag two steps, so a drag from 0 to 0.3 of the width passes
        // through 0.15 of the width.
        touch(view, MotionEvent.ACTION_MOVE, (fromX + toX) / 2, y);
        touch(view, MotionEvent.ACTION_MOVE, toX, y);
        touch(view, MotionEvent.ACTION_UP, toX, y);
        idle();
    }

    /**
     * Depth-first search that returns the view itself if it matches. Otherwise it returns the
     * first match among the descendants in child order, or null if there is none.
     */
    private static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Picks video or photo editing in the launch menu, then hands the editor what the folder browser would. */
    private void startEditing(EditingType type, EditingItem... picked) {
        // Opens the launch menu over local media, with the null and false arguments passed as they
        // stand.
        EditingLaunchFragment.openFromMedia(activity, FolderFragment.FolderSourceType.TYPE_LOCAL, AppContext.localMediaPath,
                null, null, type, null, false);
        idle();
        ListView menu = activity.findViewById(IdRes.editing_type);
        // The menu holds exactly two rows, video editing first and photo editing second, and the
        // row choice relies on that.
        assertEquals(2, menu.getAdapter().getCount());
        int row = type == EditingType.VIDEO_EDITING ? 0 : 1;
        menu.performItemClick(menu.getAdapter().getView(row, null, menu), row, row);
        idle();
        // Choosing a type moves on to the folder browser, and the test then hands over the items
        // through EditingFragment.open.
        assertTrue(FragmentNavigator.getCurrent() instanceof FolderFragment);
        ArrayList<EditingItem> items = new ArrayList<>();
        for (EditingItem item : picked) {
            items.add(item);
        }
        // Video opens in preview status and photo in photo-editing status, matching each type.
        EditingFragment.open(items, type, type == EditingType.VIDEO_EDITING ? EditingStatus.STATUS_PREVIEW : EditingStatus.STATUS_PHOTO_EDITING, false);
        idle();
    }

    /** Waits for the folder picker to list the file, then picks it and confirms. */
    private void pick(String name) throws Exception {
        // Up to 500 rounds with a 10 ms sleep, so about five seconds, because the listing fills in
        // over time.
        for (int i = 0; i < 500; i++) {
            idle();
            ViewGroup pager = activity.findViewById(IdRes.vp);
            for (int p = 0; p < pager.getChildCount(); p++) {
                // Each page of the pager is taken to be a list whose adapter holds FolderItem
                // rows.
                AbsListView list = (AbsListView) pager.getChildAt(p);
                for (int row = 0; row < list.getAdapter().getCount(); row++) {
                    FolderItem item = (FolderItem) list.getAdapter().getItem(row);
                    if (item != null && name.equals(item.title)) {
                        // The click is made on the adapter position, with no row view.
                        list.performItemClick(null, row, row);
                        idle();
                        // Confirming through the action bar hands the pick back to the editor.
                        clickBar(DrawableRes.mc_editing_btn_actionbar_determine);
                        return;
                    }
                }
            }
            Thread.sleep(10);
        }
        throw new AssertionError("not listed: " + name);
    }

    private VideoItem clip(String name, int frames) throws Exception {
        VideoItem clip = new VideoItem();
        // The clip file sits under the temporary folder, and only its path goes into the item.
        clip.setPath(EditingFiles.clip(new File(folder.getRoot(), name), frames).getPath());
        return clip;
    }

    /** Waits for the export thread, then returns the newest file in the output folder. */
    private File export() throws Exception {
        press(DialogInterface.BUTTON_POSITIVE);
        // The first loop waits up to about six seconds for the current dialog to close, and the
        // second waits as long for the next dialog to appear. Each pass sleeps, then idles so that
        // posted updates run.
        for (int i = 0; i < 300 && dialog().isShowing(); i++) {
            Thread.sleep(20);
            idle();
        }
        for (int i = 0; i < 300 && !dialog().isShowing(); i++) {
            Thread.sleep(20);
            idle();
        }
        File newest = null;
        for (File file : new File(AppContext.outputDirectory).listFiles()) {
            // The newest file wins by modification time; because of >=, the later file in the
            // listing wins a tie.
            if (newest == null || file.lastModified() >= newest.lastModified()) {
                newest = file;
            }
        }
        return newest;
    }

    @Test
    public void textImageAndDrawingOverlays() throws Exception {
        // 259 frames give a clip of about six seconds.
        startEditing(EditingType.VIDEO_EDITING, clip("a.mp4", 259));

        // Text mode followed by its first grid cell brings up a dialog for the new text.
        click(IdRes.mc_function_text);
        clickCell(IdRes.function_information_gridview, 0);
        ((EditText) dialog().findViewById(IdRes.ed_text)).setText("Hello");
        press(DialogInterface.BUTTON_POSITIVE);
        // The confirmed text becomes the first entry of EditingFragment's static text list.
        assertEquals("Hello", EditingFragment.textItems.get(0).getText());

        click(IdRes.mc_function_text_color);
        ColorBar colors = activity.findViewById(IdRes.function_information_color_bar);
        // Drags 30% of the way along the colour bar to set the text's colour, which is later
        // compared with the bar's current colour.
        drag(colors, 0, colors.getWidth() * 0.3f, 5);
        FNDrawView overlays = activity.findViewById(IdRes.edit_fragment_draw_view);
        // A tap at (1, 1) on the overlay view brings up the text dialog again, this time to change
        // the existing text.
        touch(overlays, MotionEvent.ACTION_DOWN, 1, 1);
        touch(overlays, MotionEvent.ACTION_UP, 1, 1);
        idle();
        ((EditText) dialog().findViewById(IdRes.ed_text)).setText("World");
        press(DialogInterface.BUTTON_POSITIVE);
        // The action-bar confirm applies both the new wording and the colour to the same first
        // text item.
        clickBar(DrawableRes.mc_editing_btn_actionbar_determine);
        assertEquals("World", EditingFragment.textItems.get(0).getText());
        assertEquals(colors.getCurrentColor(), EditingFragment.textItems.get(0).getColor());

        GridView grid = activity.findViewById(IdRes.function_information_gridview);
        clickCell(IdRes.function_information_gridview, 0);
        ArrayList<View> found = new ArrayList<>();
        // The delete control of the first cell is found by its content description.
        grid.getChildAt(0).findViewsWithText(found, "delete", View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        found.get(0).performClick();
        idle();
        assertTrue(EditingFragment.textItems.isEmpty());

        click(IdRes.mc_function_image);
        // The first function cell opens the image chooser, and the first cell of its header grid
        // picks an image, whose file must exist.
        clickCell(IdRes.function_information_gridview, 0);
        clickCell(IdRes.header_grid_view, 0);
        assertEquals(1, EditingFragment.imageItems.size());
        assertTrue(new File(EditingFragment.imageItems.get(0).getPath()).exists());

        click(IdRes.mc_function_draw_line);
        clickCell(IdRes.function_information_gridview, 0);
        overlays = activity.findViewById(IdRes.edit_fragment_draw_view);
        // The last child of the overlay view is used as the drawing canvas for the strokes below.
        View canvas = overlays.getChildAt(overlays.getChildCount() - 1);
        drag(canvas, 10, 80, 20);
        // Clearing asks for confirmation. After it the first stroke is gone, so only the second
        // stroke remains as a drawn item.
        click(IdRes.mc_function_draw_line_clear);
        press(DialogInterface.BUTTON_POSITIVE);
        drag(canvas, 10, 60, 30);
        colors = activity.findViewById(IdRes.function_information_color_bar);
        // 60% of the way along the bar sets a different colour, and the single drawn item must
        // carry it.
        drag(colors, 0, colors.getWidth() * 0.6f, 5);
        clickBar(DrawableRes.mc_editing_btn_actionbar_determine);
        assertEquals(1, EditingFragment.drawLineItems.size());
        assertEquals(colors.getCurrentColor(), EditingFragment.drawLineItems.get(0).getColor());
        assertTrue(EditingFragment.drawLineItems.get(0).hasPath());
    }

    @Test
    public void previewPlaysAndShowsATextInItsTimeRange() throws Exception {
        // A text that starts halfway through the clip must stay hidden until playback reaches it.
        startEditing(EditingType.VIDEO_EDITING, clip("a.mp4", 259));
        click(IdRes.mc_function_text);
        clickCell(IdRes.function_information_gridview, 0);
        ((EditText) dialog().findViewById(IdRes.ed_text)).setText("Later");
        press(DialogInterface.BUTTON_POSITIVE);
        ThumbSeekBar thumbs = find(activity.findViewById(IdRes.function_information_range_seek_bar), ThumbSeekBar.class);
        // Dragging the start thumb to half the bar's width moves the text's start to 3000 ms, half
        // of the clip's roughly six seconds.
        drag(thumbs, 0, thumbs.getWidth() / 2f, 10);
        clickBar(DrawableRes.mc_editing_btn_actionbar_determine);
        assertEquals(3000, EditingFragment.textItems.get(0).getStartTime());
        // Back leaves text mode for the preview, where overlays are shown according to play time.
        clickBar(DrawableRes.mc_editing_btn_actionbar_back);

        FNDrawView overlays = activity.findViewById(IdRes.edit_fragment_draw_view);
        View text = null;
        // Finds the overlay text view that shows "Later"; if several match, the last one is kept.
        for (int i = 0; i < overlays.getChildCount(); i++) {
            if (overlays.getChildAt(i) instanceof TextView && "Later".equals(((TextView) overlays.getChildAt(i)).getText().toString())) {
                text = overlays.getChildAt(i);
            }
        }
        assertEquals(View.INVISIBLE, text.getVisibility());
        click(IdRes.function_information_img_play_pause);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
        assertEquals(View.INVISIBLE, text.getVisibility());
        // After 2000 ms of play the clock is still short of 3000 ms, so the text stays hidden.
        // 1500 ms more passes the start, and the text shows.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        assertEquals(View.VISIBLE, text.getVisibility());
    }

    @Test
    public void musicAndVoiceOver() throws Exception {
        // The song file is 1000 zero bytes. Its length comes from the 65000 ms duration registered
        // with Robolectric's retriever shadow, not from its contents.
        File song = new File(AppContext.localMediaPath, "SONG.MP3");
        song.getParentFile().mkdirs();
        Files.write(song.toPath(), new byte[1000]);
        ShadowMediaMetadataRetriever.addMetadata(song.getPath(), MediaMetadataRetriever.METADATA_KEY_DURATION, "65000");
        startEditing(EditingType.VIDEO_EDITING, clip("a.mp4", 259));
        click(IdRes.mc_function_music);
        clickCell(IdRes.function_information_gridview, 0);
        // Picking music leaves the editor for the folder browser, where pick finds the file by its
        // title.
        assertTrue(FragmentNavigator.getCurrent() instanceof FolderFragment);
        pick("SONG.MP3");
        assertEquals(1, EditingFragment.musicItems.size());
        // the MP3's length, as the platform reads it, is the music's range
        assertEquals(65000f, find(activity.getWindow().getDecorView(), HorizontalRangeSeekBar.class).getEndTime(), 0f);

        // RECORD_AUDIO is granted so the recorder can start.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        RecorderFragment.open(EditingType.VIDEO_EDITING, EditingStatus.STATUS_AUDIO, false);
        idle();
        // nothing recorded yet: confirming stays on the recorder
        clickBar(DrawableRes.mc_editing_btn_actionbar_determine);
        assertTrue(FragmentNavigator.getCurrent() instanceof RecorderFragment);
        // The same button starts and stops the recording: after the first click the play button is
        // gone, and after the second it shows.
        click(IdRes.btn_record_stop);
        assertEquals(View.GONE, activity.findViewById(IdRes.btn_play).getVisibility());
        click(IdRes.btn_record_stop);
        assertEquals(View.VISIBLE, activity.findViewById(IdRes.btn_play).getVisibility());
        click(IdRes.btn_play);
        clickBar(DrawableRes.mc_editing_btn_actionbar_determine);
        // The recording is appended after the song as a second music item, stored at
        // AppContext.recordPath.
        assertEquals(2, EditingFragment.musicItems.size());
        assertEquals(AppContext.recordPath, EditingFragment.musicItems.get(1).getPath());
    }

    @Test
    public void videoEditingTrimsMutesAndExportsThePickedClips() throws Exception {
        // About 6 s and 8 s long, at roughly 23 ms per frame.
        VideoItem first = clip("a.mp4", 259);
        VideoItem second = clip("b.mp4", 345);
        startEditing(EditingType.VIDEO_EDITING, first, second);
        assertEquals(2, EditingFragment.videoClips.size());

        click(IdRes.mc_function_editing);
        View trimBar = activity.findViewById(IdRes.function_information_range_seek_bar);
        // the strip is asked for again on each layout; it ends with one thumbnail per cell
        for (int i = 0; i < 20; i++) {
            Thread.sleep(20);
            idle();
        }
        assertEquals(10, ((ViewGroup) find(trimBar, TimelineListView.class).getChildAt(0)).getChildCount());
        ThumbSeekBar thumbs = find(trimBar, ThumbSeekBar.class);
        // A drag over a tenth of the bar trims 600 ms from the start of the first clip, a tenth of
        // about 6000 ms.
        drag(thumbs, 0, thumbs.getWidth() / 10f, 10);
        clickBar(DrawableRes.mc_editing_btn_actionbar_determine);
        assertEquals(600, first.getStartTime());

        // Cell 1 selects the second clip before mute is turned on, so only that clip becomes
        // silent.
        clickCell(IdRes.function_information_gridview, 1);
        click(IdRes.mc_function_mute);
        clickBar(DrawableRes.mc_editing_btn_actionbar_determine);
        assertTrue(second.isMute());
        assertFalse(first.isMute());
        clickBar(DrawableRes.mc_editing_btn_actionbar_back);

        // Save, from the preview, asks to export; export confirms and then waits for the file.
        clickBar(DrawableRes.mc_editing_btn_actionbar_save);
        File output = export();

        assertEquals(activity.getString(com.zenlavik.fnmulticam.StringRes.fn_dialog_share_title),
                shadowOf(dialog()).getTitle().toString());
        // the output is the two clips end to end, the first one trimmed, the second one silent
        long expected = first.getTrimmedDuration() + second.getTrimmedDuration();
        // The check allows 60 ms either way, a little under three frames of about 23 ms.
        assertTrue(Math.abs(EditingFiles.durationMs(output.getPath()) - expected) < 60);
        // The share dialog's positive button starts sharing.
        press(DialogInterface.BUTTON_POSITIVE);
        // sharing scans the file first, then offers it
        assertTrue(ShadowMediaScannerConnection.getSavedPaths().contains(output.getAbsolutePath()));
    }

    @Test
    public void givingUpClearsTheEdit() throws Exception {
        startEditing(EditingType.VIDEO_EDITING, clip("a.mp4", 259));
        // Back asks whether to give up, and confirming clears the clips and the timeline and
        // leaves the editor.
        clickBar(DrawableRes.mc_editing_btn_actionbar_back);
        press(DialogInterface.BUTTON_POSITIVE);
        assertTrue(EditingFragment.videoClips.isEmpty());
        assertTrue(EditingFragment.timelineItems.isEmpty());
        assertFalse(FragmentNavigator.getCurrent() instanceof EditingFragment);
    }

    @Test
    public void photoEditingDrawsTextOnThePhoto() throws Exception {
        PhotoItem photo = new PhotoItem();
        // An 800 by 600 black photo.
        photo.setPath(EditingFiles.photo(new File(folder.getRoot(), "p.png"), 800, 600).getPath());
        startEditing(EditingType.PHOTO_EDITING, photo);
        // editingWidth must be positive once the photo is open.
        assertTrue(AppContext.editingWidth > 0);

        click(IdRes.mc_function_photo_text);
        clickCell(IdRes.function_information_gridview, 0);
        ((EditText) dialog().findViewById(IdRes.ed_text)).setText("WWW");
        press(DialogInterface.BUTTON_POSITIVE);
        FNDrawView overlays = activity.findViewById(IdRes.edit_fragment_draw_view);
        // the new text sits at (200, 200) with its delete handle on its corner: drag it by its body
        touch(overlays, MotionEvent.ACTION_DOWN, 220, 215);
        touch(overlays, MotionEvent.ACTION_MOVE, 100, 100);
        touch(overlays, MotionEvent.ACTION_MOVE, 30, 25);
        touch(overlays, MotionEvent.ACTION_UP, 30, 25);
        idle();
        // Confirm, back to the preview and save mirror the video flow before the export.
        clickBar(DrawableRes.mc_editing_btn_actionbar_determine);
        clickBar(DrawableRes.mc_editing_btn_actionbar_back);
        clickBar(DrawableRes.mc_editing_btn_actionbar_save);
        File output = export();

        Bitmap result = BitmapFactory.decodeFile(output.getPath());
        assertEquals(800, result.getWidth());
        // The photo is all black, so clearly yellow pixels can only come from the drawn text, and
        // more than 300 of them show that it was rendered into the saved image.
        assertTrue(EditingFiles.yellowPixels(result, 0, 0, 800, 600) > 300);
    }

    @Test
    public void confirmingWhileRecordingEndsTheRecording() throws Exception {
        startEditing(EditingType.VIDEO_EDITING, clip("a.mp4", 259));
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        RecorderFragment.open(EditingType.VIDEO_EDITING, EditingStatus.STATUS_AUDIO, false);
        idle();
        // Starts recording and confirms without stopping first.
        click(IdRes.btn_record_stop);
        clickBar(DrawableRes.mc_editing_btn_actionbar_determine);
        // Confirming ends the recording and adds it as the first music item.
        assertEquals(AppContext.recordPath, EditingFragment.musicItems.get(0).getPath());
        // the recorder's 100 ms level polling has ended with the recording
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5000));
        // Duration.ZERO means nothing is left queued on the main looper, so no polling task is
        // still scheduled.
        assertEquals(Duration.ZERO, shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime());
    }
}
