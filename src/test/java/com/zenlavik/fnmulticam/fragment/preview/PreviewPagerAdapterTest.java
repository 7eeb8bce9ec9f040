/*
 * Tests PreviewPagerAdapter on its own. setUp makes a bare FNViewPager the activity's content.
 * showPages wraps the files in PreviewItems, attaches an adapter with a RecordingListener, and
 * returns the first page's holder. RecordingListener writes only hide-controls and
 * playback-progress callbacks into events, and the tests read that list to see what the adapter
 * reported. Waits alternate main-looper idling with short sleeps, because playback and image
 * loading post their results back to the main looper.
 */
package com.zenlavik.fnmulticam.fragment.preview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.zenlavik.fnmulticam.AppContext;
import com.zenlavik.fnmulticam.IdRes;
import com.zenlavik.fnmulticam.camera.CameraDevice;
import com.zenlavik.fnmulticam.camera.CameraManager;
import com.zenlavik.fnmulticam.settings.SettingsStore;
import com.zenlavik.fnmulticam.file.FileInfo;
import com.zenlavik.fnmulticam.file.FileManager;
import com.zenlavik.fnmulticam.player.FNPlayerViewTest;
import com.zenlavik.fnmulticam.widget.FNViewPager;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import app.camera.ait.AitCameraStub;
import app.device.vr.panorama.view.VRPanoramaView;

@RunWith(RobolectricTestRunner.class)
public class PreviewPagerAdapterTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private Activity activity;
    private FNViewPager pager;
    /**
     * Callback log in call order: "menu" for each hide, "position N" for each progress report.
     */
    private final List<String> events = new ArrayList<>();

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        AppContext.init(activity);
        FileManager.init(activity);
        pager = new FNViewPager(activity);
        // A view built in code has no id until one is set.
        pager.setId(View.generateViewId());
        activity.setContentView(pager);
    }

    private PreviewPagerAdapter.PreviewHolder showPages(CameraDevice camera, FileInfo... files) {
        ArrayList<PreviewItem> items = new ArrayList<>();
        for (FileInfo file : files) items.add(new PreviewItem(file));
        PreviewPagerAdapter adapter = new PreviewPagerAdapter(activity, items, camera);
        // The adapter is given the pager before it is installed. The tests check its selection
        // lock through pager.canSelect during playback.
        adapter.setViewPager(pager);
        adapter.setPreviewListener(new RecordingListener());
        pager.setAdapter(adapter);
        shadowOf(Looper.getMainLooper()).idle();
        // Pager child 0 is the first item's page, and its holder is kept in the view tag.
        return (PreviewPagerAdapter.PreviewHolder) pager.getChildAt(0).getTag();
    }

    /**
     * Up to 300 rounds of idle plus a 10 ms sleep, then one last check that fails the test if the
     * condition never held.
     */
    private void waitUntil(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 300 && !condition.call(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue(condition.call());
    }

    /** Playing a video page locks the pager, reports the position (which the map follows) and unlocks at the end. */
    @Test
    public void videoPageLocksThePagerAndReportsPositions() throws Exception {
        // A 2 s clip. After 1.2 s the reported position falls between 1000 and 1999, and another 1
        // s goes past the end.
        File mp4 = FNPlayerViewTest.makeMp4(new File(folder.getRoot(), "clip.mp4"), 2000, 1920, 960);
        PreviewPagerAdapter.PreviewHolder holder = showPages(null, new FileInfo(mp4));

        holder.playerView.findViewById(IdRes.img_play).performClick();
        // The pager refusing selection is the sign that playback has started.
        waitUntil(() -> !pager.canSelect());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1200));
        // At least one report must read between 1000 and 1999 ms. The event list is the failure
        // message.
        assertTrue(events.toString(), events.stream().anyMatch(e -> e.matches("position 1\\d\\d\\d")));

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        waitUntil(() -> pager.canSelect());
        // After the end, the last report is position 0 and the player is stopped.
        assertEquals("position 0", events.get(events.size() - 1));
        assertTrue(holder.playerView.isStopped());
    }

    /** A video still on the camera streams from it: the player reads its length over http and plays. */
    @Test
    public void cameraVideoStreamsFromTheCamera() throws Exception {
        File card = folder.newFolder("card");
        new File(card, "DCIM").mkdirs();
        FNPlayerViewTest.makeMp4(new File(card, "DCIM/MOV0001.MP4"), 4000, 1920, 1080);
        AitCameraStub stub = new AitCameraStub(card);
        SettingsStore.putString("camera_host", "127.0.0.1");
        SettingsStore.putInt("camera_http_port", stub.start());
        SettingsStore.putInt("camera_event_port", stub.notifyPort);
        CameraDevice camera = CameraManager.getInstance().getCurrent();
        try {
            assertTrue(camera.refresh().success);
            FileInfo file = FileManager.getInstance().listFiles(camera, "/DCIM/", null, false, false, true).get(0);
            // as once its thumbnail and info have come from the camera
            assertTrue(file.createInfoFile());
            PreviewPagerAdapter.PreviewHolder holder = showPages(camera, file);

            holder.playerView.findViewById(IdRes.img_play).performClick();
            waitUntil(() -> !pager.canSelect());
            // Right after play, the time reads 00:00 against the 4 s length that the player got
            // from the camera over http.
            assertEquals("00:00/00:04", ((TextView) holder.playerView.findViewById(IdRes.txt_time)).getText() + "/"
                    + ((TextView) holder.playerView.findViewById(IdRes.txt_length)).getText());
        } finally {
            camera.stop(true);
            stub.stop();
        }
    }

    /** A local 360 photo page shows the panorama, and a tap on it hides the controls. */
    @Test
    public void photoPageShowsThePanoramaAndTakesTaps() throws Exception {
        File jpg = new File(folder.getRoot(), "photo.jpg");
        try (FileOutputStream out = new FileOutputStream(jpg)) {
            Bitmap.createBitmap(400, 200, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 80, out);
        }
        final PreviewPagerAdapter.PreviewHolder holder = showPages(null, new FileInfo(jpg));
        waitUntil(() -> panorama(holder) != null);

        VRPanoramaView panorama = panorama(holder);
        long now = SystemClock.uptimeMillis();
        // A down and an up at the same point, 50 ms apart, make a tap.
        panorama.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 50, 50, 0));
        panorama.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 50, 50, 0));
        // The tap must record exactly one hide and nothing else, such as a progress report.
        assertEquals("[menu]", events.toString());
        // Once the controls hide, the player view is no longer shown.
        assertFalse(holder.playerView.isShown());
    }

    /**
     * Returns the first VRPanoramaView child of the photo view, or null while none has been added
     * yet.
     */
    private static VRPanoramaView panorama(PreviewPagerAdapter.PreviewHolder holder) {
        for (int i = 0; i < holder.photoView.getChildCount(); i++) {
            if (holder.photoView.getChildAt(i) instanceof VRPanoramaView) return (VRPanoramaView) holder.photoView.getChildAt(i);
        }
        return null;
    }

    /**
     * Only hide and progress callbacks are logged. The other callbacks are empty, so they add
     * nothing to events.
     */
    private class RecordingListener implements PreviewPagerAdapter.PreviewListener {
        @Override
        public void onHideControls() {
            events.add("menu");
        }

        @Override
        public void onShowControls() {
        }

        @Override
        public void onVrStateChanged() {
        }

        @Override
        public void onPlaybackCancelled() {
        }

        @Override
        public void onPlaybackProgress(FileInfo item, long currentPosition) {
            events.add("position " + currentPosition);
        }

        @Override
        public void onPlaybackReset() {
        }

        @Override
        public void onPlaybackPaused() {
        }

        @Override
        public void onPlaybackStopped() {
        }

        @Override
        public void onPlaybackResumed() {
        }

        @Override
        public void onScaleTapped() {
        }
    }
}
