/*
 * Exercises the preview screen end to end under Robolectric. setUp builds a bare activity with the
 * app context, the file manager and a test action bar, then seeds three local files over two days:
 * a photo, a 3 s video a minute later, and a photo one day on. Tests open the preview with
 * PreviewFragment.launch and drive its views directly, idling the main looper and sleeping in
 * bounded loops while worker threads finish downloads, deletes or playback. Camera tests run a
 * stub camera on localhost, point SettingsStore at it, and stop both in finally. tearDown restores
 * the static AppConfig flags that tests change.
 */
package com.zenlavik.fnmulticam.fragment.preview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.zenlavik.fnmulticam.TestHost;
import com.zenlavik.fnmulticam.AppConfig;
import com.zenlavik.fnmulticam.AppContext;
import com.zenlavik.fnmulticam.IdRes;
import com.zenlavik.fnmulticam.MainActivity;
import com.zenlavik.fnmulticam.file.FileInfo;
import com.zenlavik.fnmulticam.file.FileManager;
import com.zenlavik.fnmulticam.editing.fragment.EditingFragment;
import com.zenlavik.fnmulticam.camera.CameraDevice;
import com.zenlavik.fnmulticam.camera.CameraManager;
import com.zenlavik.fnmulticam.folder.FolderFragment;
import com.zenlavik.fnmulticam.folder.FolderFragmentTest;
import com.zenlavik.fnmulticam.folder.FolderLaunchFragment;
import com.zenlavik.fnmulticam.launch.FragmentNavigator;
import com.zenlavik.fnmulticam.settings.SettingsStore;
import com.zenlavik.fnmulticam.map.TrackMapView;
import com.zenlavik.fnmulticam.map.TrackMapViewTest;
import com.zenlavik.fnmulticam.player.FNPlayerViewTest;
import com.zenlavik.fnmulticam.widget.FNActionBar;

import app.camera.ait.AitCameraStub;
import app.camera.ait.CameraStub;
import camera.novatek.control.NovatekCameraStub;
import app.device.vr.panorama.view.VRPanoramaView;
import com.asha.vrlib.MDVRLibrary;
import app.gps.data.GpsDatabase;
import app.gps.data.GpsPoint;
import com.google.android.gms.maps.model.LatLng;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class PreviewFragmentTest {
    /**
     * Milliseconds in a day. It puts the third file on the next date, so the strip gets two date
     * headers.
     */
    private static final long DAY = 24 * 3600 * 1000L;

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private FragmentActivity activity;
    private FNActionBar actionBar;
    /**
     * Seeded in time order. Tests index it as 0 for the first photo, 1 for the video and 2 for the
     * next-day photo.
     */
    private final ArrayList<FileInfo> files = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        AppContext.init(activity);
        FileManager.init(activity);
        // Tests reach the action bar's buttons by child index: child 3 holds the title, and child
        // 5 shows the delete confirmation when editing is off and a popup menu otherwise.
        actionBar = TestHost.install(activity);

        long day1 = 1700000000000L;
        files.add(photo("a.jpg", day1));
        File clip = FNPlayerViewTest.makeMp4(new File(folder.getRoot(), "b.mp4"), 3000, 1280, 720);
        // Modification times decide order and grouping. The clip lands one minute after the first
        // photo, on the same day.
        clip.setLastModified(day1 + 60000);
        files.add(new FileInfo(clip));
        files.add(photo("c.jpg", day1 + DAY));
    }

    @After
    public void tearDown() {
        // Static flags outlive a test, so they are put back to the values the other tests expect.
        AppConfig.editingEnabled = true;
        AppConfig.pairEnabled = false;
    }

    /**
     * Writes a real 64x48 JPEG so the preview has an image to decode, then sets its modification
     * time.
     */
    private FileInfo photo(String name, long time) throws Exception {
        File file = new File(folder.getRoot(), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            android.graphics.Bitmap.createBitmap(64, 48, android.graphics.Bitmap.Config.ARGB_8888)
                    .compress(android.graphics.Bitmap.CompressFormat.JPEG, 80, out);
        }
        file.setLastModified(time);
        return new FileInfo(file);
    }

    private PreviewGroupLayout open(FileInfo shown) {
        PreviewFragment.launch(shown, files, null, null, false);
        // Idling the main looper lets the launched fragment come up, so its group layout can be
        // found.
        shadowOf(Looper.getMainLooper()).idle();
        return activity.findViewById(IdRes.group_layout);
    }

    private String title() {
        // The title text is the first child of the action bar's fourth child.
        return ((TextView) ((ViewGroup) actionBar.getChildAt(3)).getChildAt(0)).getText().toString();
    }

    /** The strip lists the files under one date header a day; a tap on a row turns the pager to that file. */
    @Test
    public void pagesThroughFilesWithTheThumbnailStrip() {
        PreviewGroupLayout group = open(files.get(1));
        assertEquals(1, group.getViewPager().getCurrentItem());
        assertEquals("b.mp4", title());

        ListView strip = group.getListView();
        // Five rows: a header for the first day and its two files, then a header for the next day
        // and its one file. Rows 0 and 3 are headers, and row 4 is c.jpg.
        assertEquals(5, strip.getAdapter().getCount());
        assertTrue(((ThumbnailListItem) strip.getAdapter().getItem(0)).header);
        assertTrue(((ThumbnailListItem) strip.getAdapter().getItem(3)).header);

        // Row 4 lies past both headers and stands for file index 2, which the pager should select.
        strip.performItemClick(null, 4, 4);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, group.getViewPager().getCurrentItem());
        assertEquals("c.jpg", title());
    }

    /** Delete from the action bar, confirmed, removes the shown file from the phone and from the pages. */
    @Test
    public void deletesTheShownFile() throws Exception {
        // With editing off, child 5 brings up the confirm dialog instead of a menu.
        AppConfig.editingEnabled = false;
        PreviewGroupLayout group = open(files.get(2));
        File shown = files.get(2).getFile();

        actionBar.getChildAt(5).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The delete finishes on another thread. The loop idles up to 300 times, 10 ms apart,
        // until the adapter drops to two pages.
        for (int i = 0; i < 300 && group.getViewPager().getAdapter().getCount() != 2; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertEquals(2, group.getViewPager().getAdapter().getCount());
        assertFalse(shown.exists());
    }

    /** While a video with a GPS track plays, the speed board follows the sample of the playing second. */
    @Test
    public void speedBoardFollowsThePlayingPosition() throws Exception {
        FileInfo clip = files.get(1);
        clip.samples = new ArrayList<>();
        // One sample per second of the 3 s clip, each built from the loop counter so that every
        // second carries different values.
        for (int second = 0; second < 3; second++) {
            clip.samples.add(new GpsPoint(second, 121.5, 25.0 + second * 0.001, second * 1000L, 0, second * 10, "b.mp4"));
        }
        PreviewGroupLayout group = open(clip);
        TextView speed = (TextView) ((ViewGroup) activity.findViewById(IdRes.small_speed_dashboard)).getChildAt(0);
        // Before playback the board shows the sample for second 0.
        assertEquals("0 km/h", speed.getText().toString());

        PreviewPagerAdapter.PreviewHolder page = null;
        // Each page keeps its holder in the view tag. The pager can hold neighbouring pages too,
        // so the loop picks the page whose item is the clip.
        for (int i = 0; i < group.getViewPager().getChildCount(); i++) {
            PreviewPagerAdapter.PreviewHolder holder = (PreviewPagerAdapter.PreviewHolder) group.getViewPager().getChildAt(i).getTag();
            if (holder.item.equals(clip)) page = holder;
        }
        page.playerView.findViewById(IdRes.img_play).performClick();
        // A bounded wait for the player to finish preparing and start playing.
        for (int i = 0; i < 300 && (page.playerView.isPreparing() || !page.playerView.isPlaying()); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        // Moving the looper clock 1.5 s puts playback inside second 1, so the board should show
        // that second's sample.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        assertEquals("36 km/h", speed.getText().toString());
    }

    /** Edit from the action bar's menu opens the shown video in the editor. */
    @Test
    public void editOpensTheShownVideoInTheEditor() {
        open(files.get(1));
        actionBar.getChildAt(5).performClick();
        // The menu is a popup window whose content is a LinearLayout of text rows, and the row
        // reading Edit is clicked.
        LinearLayout menu = (LinearLayout) shadowOf(activity.getApplication()).getLatestPopupWindow().getContentView();
        for (int i = 0; i < menu.getChildCount(); i++) {
            if ("Edit".equals(((TextView) menu.getChildAt(i)).getText().toString())) menu.getChildAt(i).performClick();
        }
        shadowOf(Looper.getMainLooper()).idle();
        // The navigator's current fragment shows where the click led.
        assertTrue(FragmentNavigator.getCurrent() instanceof EditingFragment);
    }

    /** With a paired camera, Lock protects the shown file on the camera and leaves the preview. */
    @Test
    public void lockProtectsTheShownFileOnTheCamera() throws Exception {
        // Pairing is switched on only for this test; tearDown switches it off again.
        AppConfig.pairEnabled = true;
        AitCameraStub stub = cameraWithVideo(2000);
        CameraDevice camera = CameraManager.getInstance().getCurrent();
        try {
            // refresh reaches the stub over http and has to succeed before any files can be
            // listed.
            assertTrue(camera.refresh().success);
            ArrayList<FileInfo> cameraFiles = FileManager.getInstance().listFiles(camera, "/DCIM/", null, false, false, true);
            // Cleared first, so the loop below can see the preview set it once the lock completes.
            FolderFragment.syncPending = false;
            PreviewFragment.launch(cameraFiles.get(0), cameraFiles, camera, null, false);
            shadowOf(Looper.getMainLooper()).idle();

            actionBar.getChildAt(5).performClick();
            LinearLayout menu = (LinearLayout) shadowOf(activity.getApplication()).getLatestPopupWindow().getContentView();
            for (int i = 0; i < menu.getChildCount(); i++) {
                if ("Lock".equals(((TextView) menu.getChildAt(i)).getText().toString())) menu.getChildAt(i).performClick();
            }
            // Waits up to about 300 rounds of 10 ms for the preview to flag the folder list for a
            // resync.
            for (int i = 0; i < 300 && !FolderFragment.syncPending; i++) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(10);
            }
            assertTrue(FolderFragment.syncPending);
            // Listing again, with the fourth argument now true, reads the camera's state, where
            // the video should be locked.
            assertTrue(FileManager.getInstance().listFiles(camera, "/DCIM/", null, true, false, true).get(0).locked);
        } finally {
            // Camera and stub are stopped even when an assert fails, so their ports and threads do
            // not carry into other tests.
            camera.stop(true);
            stub.stop();
        }
    }

    /** A stand-in AIT camera, the app pointed at it, whose card holds DCIM/MOV0001.MP4 of that length. */
    private AitCameraStub cameraWithVideo(long videoMs) throws Exception {
        File card = folder.newFolder("card");
        new File(card, "DCIM").mkdirs();
        FNPlayerViewTest.makeMp4(new File(card, "DCIM/MOV0001.MP4"), videoMs, 1920, 1080).setLastModified(1700000060000L);
        AitCameraStub stub = new AitCameraStub(card);
        // start returns the http port, and notifyPort is the stub's event port. Both are stored
        // below for the camera to use.
        int port = stub.start();
        // a firmware that offers file protection, and DCIM/ in its root
        new java.net.URL("http://127.0.0.1:" + port + "/cgi-bin/Config.cgi?action=set&property=FWversion&value=GX1_V1.9.3")
                .openStream().close();
        // These settings are stored before the tests ask CameraManager for the current camera.
        SettingsStore.putString("camera_host", "127.0.0.1");
        SettingsStore.putInt("camera_http_port", port);
        SettingsStore.putInt("camera_event_port", stub.notifyPort);
        return stub;
    }

    /** Taps the row that shows the text in a list on the screen (on a pager, in the first page that has it). */
    private static boolean tap(View view, String text) {
        // Builds each row's view fresh from the adapter and looks for the text followed by '|' in
        // the row's joined texts, then clicks that row.
        if (view instanceof AbsListView) {
            AbsListView list = (AbsListView) view;
            for (int row = 0; row < list.getAdapter().getCount(); row++) {
                View shown = list.getAdapter().getView(row, null, list);
                if (FolderFragmentTest.texts(shown).contains(text + "|")) {
                    list.performItemClick(shown, row, row);
                    return true;
                }
            }
        }
        // Otherwise it searches the children depth first and stops at the first tap, so a list
        // with no matching row is still searched inside.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            if (tap(((ViewGroup) view).getChildAt(i), text)) return true;
        }
        // Returning false lets waitFor keep looping until the row appears.
        return false;
    }

    /** Runs the main looper on (its clock too) until the condition holds; worker threads post to it. */
    private static void waitFor(Callable<Boolean> condition) throws Exception {
        boolean held = false;
        // Up to 200 rounds, each moving the looper clock 100 ms and sleeping 20 ms in real time.
        // held keeps the last result for the assert.
        for (int i = 0; i < 200 && !(held = condition.call()); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
        }
        assertTrue(held);
    }

    /**
     * Files → the camera → its folders → a video only on the camera: it plays over http, and its map shows the
     * route that the phone logged over the video's 30 s; the AIT camera lists the video's length, the Novatek
     * one answers it on request.
     */
    @Test
    public void cameraVideoPlaysOverHttpAndMapsItsRoute() throws Exception {
        // The first run uses cameraWithVideo's stub and passes its DCIM/ folder to tap through.
        // The NovatekCameraStub card nests the file under CARDV/MOVIE, and no folder names are
        // passed for it.
        playsOverHttpAndMapsItsRoute(cameraWithVideo(30000), "DCIM/");
        File card = folder.newFolder("cardv");
        new File(card, "CARDV/MOVIE").mkdirs();
        FNPlayerViewTest.makeMp4(new File(card, "CARDV/MOVIE/MOV0001.MP4"), 30000, 1920, 1080).setLastModified(1700000060000L);
        NovatekCameraStub novatek = new NovatekCameraStub(card);
        SettingsStore.putInt("camera_http_port", novatek.start());
        SettingsStore.putInt("camera_event_port", novatek.socketPort);
        playsOverHttpAndMapsItsRoute(novatek);
    }

    private void playsOverHttpAndMapsItsRoute(CameraStub stub, String... folders) throws Exception {
        // A full MainActivity is built so that navigation runs from the files screen.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        View screen = main.findViewById(IdRes.fragment_container);
        // Thirty phone fixes, one per second, from 1700000030000 to 1700000059000. They cover the
        // 30 s before the video's 1700000060000 stamp, and latitude rises by 0.0001 at each fix.
        for (int second = 0; second < 30; second++) {
            GpsDatabase.getInstance(main).insert(121.5, 25.0 + second * 0.0001, 0f, 10f, 1700000030000L + second * 1000L, "");
        }
        CameraDevice camera = CameraManager.getInstance().getCurrent();
        try {
            assertTrue(camera.refresh().success);
            // Registers the camera so the folder launch screen lists it under its label.
            CameraDevice.addInstance(camera, false);
            FolderLaunchFragment.open(main, false, true);
            waitFor(() -> tap(screen, camera.label));
            for (String name : folders) {
                waitFor(() -> tap(screen, name));
            }
            waitFor(() -> tap(screen, "MOV0001.MP4"));
            waitFor(() -> FragmentNavigator.getCurrent() instanceof PreviewFragment);
            PreviewGroupLayout group = main.findViewById(IdRes.group_layout);
            // Only one file is previewed, so the first pager child is its page.
            PreviewPagerAdapter.PreviewHolder page = (PreviewPagerAdapter.PreviewHolder) group.getViewPager().getChildAt(0).getTag();
            // the thumbnail file can show a moment before its download's info marks the file known
            waitFor(() -> page.playerView.getThumbImage().getDrawable() != null && page.item.dirty);
            // Play is pressed only after the thumbnail and the file info are in place.
            page.playerView.findViewById(IdRes.img_play).performClick();
            waitFor(() -> !page.playerView.isPreparing() && page.playerView.isPlaying());
            // 1.5 s of looper time should show 00:01 against the 00:30 length of the camera's
            // video.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
            assertEquals("00:01/00:30", ((TextView) page.playerView.findViewById(IdRes.txt_time)).getText() + "/"
                    + ((TextView) page.playerView.findViewById(IdRes.txt_length)).getText());
            // The video was never saved to the phone, which shows it played over http.
            assertFalse(page.item.getFile().exists());

            // the map shows with its button to hide it
            assertEquals(View.VISIBLE, main.findViewById(IdRes.img_map).getVisibility());
            TrackMapView mapView = FolderFragmentTest.find(group, TrackMapView.class);
            assertEquals(View.VISIBLE, mapView.getVisibility());
            // Waits for the route to reach 31 points. The last one, index 30, should sit at the
            // last fix's latitude: 25.0 + 29 × 0.0001 = 25.0029.
            waitFor(() -> TrackMapViewTest.mapOf(mapView).getPolylines().get(0).getPoints().size() == 31);
            List<LatLng> track = TrackMapViewTest.mapOf(mapView).getPolylines().get(0).getPoints();
            assertEquals(25.0029, track.get(30).latitude, 1e-9);
        } finally {
            // Unregisters the camera and stops it and the stub, so the second run and other tests
            // start without them.
            CameraDevice.removeInstance(camera, false);
            camera.stop(true);
            stub.stop();
        }
    }

    /** The glass button turns a shown 360 photo to the side-by-side VR view and back. */
    @Test
    public void glassButtonSwitchesThePanoramaToVrGlasses() throws Exception {
        File pano = new File(folder.getRoot(), "pano.jpg");
        try (FileOutputStream out = new FileOutputStream(pano)) {
            // A 400x200 image, twice as wide as high, the shape these tests use for a 360 photo.
            android.graphics.Bitmap.createBitmap(400, 200, android.graphics.Bitmap.Config.ARGB_8888)
                    .compress(android.graphics.Bitmap.CompressFormat.JPEG, 80, out);
        }
        // The panorama is the only file listed, so its page is pager child 0.
        files.clear();
        files.add(new FileInfo(pano));
        PreviewGroupLayout group = open(files.get(0));
        PreviewPagerAdapter.PreviewHolder page = (PreviewPagerAdapter.PreviewHolder) group.getViewPager().getChildAt(0).getTag();
        VRPanoramaView panorama = null;
        // The panorama view shows up in photoView after the main looper runs, so the loop polls
        // for it up to 300 times.
        for (int i = 0; i < 300 && panorama == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
            for (int c = 0; c < page.photoView.getChildCount(); c++) {
                if (page.photoView.getChildAt(c) instanceof VRPanoramaView) panorama = (VRPanoramaView) page.photoView.getChildAt(c);
            }
        }

        // Each click on the glass button flips the VR library's display mode, so two clicks return
        // it to normal.
        activity.findViewById(IdRes.img_glass).performClick();
        assertEquals(MDVRLibrary.DISPLAY_MODE_GLASS, panorama.getVRLibrary().getDisplayMode());
        activity.findViewById(IdRes.img_glass).performClick();
        assertEquals(MDVRLibrary.DISPLAY_MODE_NORMAL, panorama.getVRLibrary().getDisplayMode());
    }
}
