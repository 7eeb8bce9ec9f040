/*
 * Drives the folder browser through its own views under Robolectric, the way a user would, with
 * the camera side served by an AitCameraStub on the loopback address. setUp resets app storage,
 * writes three files into a temporary card folder and starts the stub. It then stores the stub's
 * ports in SettingsStore and registers the connected camera; tearDown undoes each of these steps
 * and resets the static AppConfig flags and editing lists the tests touch. Each test opens a
 * FolderFragment for a camera, phone, SD or USB source, then acts through helpers that run the
 * main looper after every action. waitFor polls because listing, downloading, copying and deleting
 * finish on other threads.
 */
package com.zenlavik.fnmulticam.folder;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.fusionnextinc.fnediting.EditingType;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.zenlavik.fnmulticam.TestHost;
import com.zenlavik.fnmulticam.AppConfig;
import com.zenlavik.fnmulticam.AppContext;
import com.zenlavik.fnmulticam.DrawableRes;
import com.zenlavik.fnmulticam.IdRes;
import com.zenlavik.fnmulticam.MainActivity;
import com.zenlavik.fnmulticam.analysis.AnalysisFragment;
import com.zenlavik.fnmulticam.camera.CameraDevice;
import com.zenlavik.fnmulticam.camera.CameraManager;
import com.zenlavik.fnmulticam.editing.fragment.EditingFragment;
import com.zenlavik.fnmulticam.editing.fragment.EditingFragment.EditingStatus;
import com.zenlavik.fnmulticam.editing.fragment.EditingLaunchFragment;
import com.zenlavik.fnmulticam.file.FileManager;
import com.zenlavik.fnmulticam.fragment.preview.ThumbnailListItem;
import com.zenlavik.fnmulticam.folder.FolderFragment.FolderSourceType;
import com.zenlavik.fnmulticam.fragment.preview.PreviewFragment;
import com.zenlavik.fnmulticam.launch.FragmentNavigator;
import com.zenlavik.fnmulticam.settings.SettingsStore;
import com.zenlavik.fnmulticam.widget.FNActionBar;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

import app.camera.ait.AitCameraStub;
import app.gps.data.GpsDatabase;
import replacement.usb.UsbStorageStub;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The file browser as a user goes through it, over a stand-in camera whose card holds a video
 * (with its .NMEA track) from one day and a photo from the next.
 */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35, shadows = FolderFragmentTest.MediaScanner.class)
public class FolderFragmentTest {
    private static final long DAY1 = 1714557600000L; // 2024-05-01
    /**
     * One day in milliseconds after DAY1, so the photo falls in a different day tab from the
     * video; in the "all" page the later day's header and photo come first.
     */
    private static final long DAY2 = DAY1 + 86400000L;

    /** The phone's media scanner, which Robolectric lacks: it hands back a URI for each path. */
    @Implements(MediaScannerConnection.class)
    public static class MediaScanner {
        /**
         * Calls the callback at once, on the calling thread, once per path with a file URI, and
         * ignores the MIME types; code that waits for scanning therefore continues without delay.
         */
        @Implementation
        protected static void scanFile(android.content.Context context, String[] paths, String[] types, MediaScannerConnection.OnScanCompletedListener callback) {
            for (String path : paths) {
                callback.onScanCompleted(path, Uri.fromFile(new File(path)));
            }
        }
    }

    /**
     * Gives each test fresh card, sd, storage and usb directories and deletes them afterward.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Replaced by a MainActivity in tests that need the app's own startup.
     */
    private FragmentActivity activity;
    private FNActionBar bar;
    private File card;
    private AitCameraStub stub;
    /**
     * The camera CameraManager yields for the stub's ports; it is registered in setUp and removed
     * and stopped in tearDown.
     */
    private CameraDevice camera;

    /**
     * Static state survives between tests in one JVM, so the clip list is cleared and storageRoot
     * emptied. Otherwise files downloaded or copied earlier would satisfy the length checks before
     * the current test's transfer finishes.
     */
    @Before
    public void setUp() throws Exception {
        activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        // AppContext must be initialised first, since storageRoot and folderPath come from it and
        // FileManager is used on them just after.
        AppContext.init(activity);
        FileManager.init(activity);
        EditingFragment.videoClips.clear();
        FileManager.getInstance().deleteRecursive(new File(AppContext.storageRoot));
        new File(AppContext.storageRoot).mkdirs();
        bar = TestHost.install(activity);

        card = tmp.newFolder("card");
        // The video and its track share a base name and day; the photo is a day later, giving two
        // day headers.
        write(new File(card, "DCIM/MOV0001.MOV"), 300000, DAY1);
        write(new File(card, "DCIM/MOV0001.NMEA"), 600, DAY1);
        write(new File(card, "DCIM/IMG0002.JPG"), 2000, DAY2);
        stub = new AitCameraStub(card);
        // Host and ports are stored before getCurrent is called below, so the camera it returns
        // talks to this stub.
        SettingsStore.putString("camera_host", "127.0.0.1");
        SettingsStore.putInt("camera_http_port", stub.start());
        SettingsStore.putInt("camera_event_port", stub.notifyPort);
        camera = CameraManager.getInstance().getCurrent();
        // Fails the setup at once if the stub cannot be reached, rather than later as an empty
        // listing.
        assertTrue(camera.refresh().success);
        // Registered so the launcher lists the camera's label and the USB test can expect it to be
        // the only instance left.
        CameraDevice.addInstance(camera, false);
    }

    @After
    public void tearDown() {
        // These flags and sdPath are set by single tests; resetting them keeps later tests from
        // inheriting them.
        AppConfig.lockFolders = false;
        AppConfig.otgCameras = false;
        AppConfig.appFolderIsPhone = false;
        AppContext.sdPath = null;
        EditingFragment.videoClips.clear();
        EditingFragment.timelineItems.clear();
        // Unregistered before stopping, so the camera is no longer listed while it shuts down.
        CameraDevice.removeInstance(camera, false);
        camera.stop(true);
        stub.stop();
    }

    /**
     * Writes size zero bytes and sets the modification time, which decides the day tab a file is
     * listed under; missing parent folders are created first.
     */
    private static File write(File file, int size, long time) throws Exception {
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), new byte[size]);
        file.setLastModified(time);
        return file;
    }

    private static void idle() {
        // Runs the main-looper tasks that are due now; it does not wait for work on other threads.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main thread until the check holds (listing, downloads and deletes run on threads). */
    private static void waitFor(String what, Check check) throws Exception {
        // At most 500 rounds of idling and a 10 ms sleep, so a little over five seconds; the check
        // comes before the sleep, so a condition already met returns without delay.
        for (int i = 0; i < 500; i++) {
            idle();
            if (check.holds()) {
                return;
            }
            Thread.sleep(10);
        }
        throw new AssertionError("timed out: " + what);
    }

    /**
     * Lets the wait conditions be written as lambdas.
     */
    private interface Check {
        boolean holds();
    }

    private FolderFragment openCamera() throws Exception {
        // Opens the camera source; the listing arrives asynchronously, so the test waits for the
        // video row before switching to the "all" tab.
        FolderFragment.newInstance(activity, FolderSourceType.TYPE_CAMERA, camera.state.token, null, camera, null, null, false);
        waitFor("camera listing", () -> page("MOV0001.MOV") != null);
        click(IdRes.img_all);
        // The cast expects the navigator's current fragment to be the browser just opened.
        return (FolderFragment) FragmentNavigator.getCurrent();
    }

    /** The rows of each page built now, as their titles. */
    private List<List<String>> pages() {
        // Reads only the pages the pager has created as children; pages it has not built yet are
        // absent from the result.
        List<List<String>> pages = new ArrayList<>();
        ViewGroup pager = activity.findViewById(IdRes.vp);
        for (int i = 0; i < pager.getChildCount(); i++) {
            pages.add(titles((AbsListView) pager.getChildAt(i)));
        }
        return pages;
    }

    private static List<String> titles(AbsListView list) {
        List<String> titles = new ArrayList<>();
        // Reads adapter items rather than laid-out rows, so rows off screen count too; day headers
        // appear as their own rows, e.g. the "all" page yields a header, a photo, a header, then
        // the video.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            FolderItem item = (FolderItem) list.getAdapter().getItem(i);
            titles.add(item == null ? null : item.title);
        }
        return titles;
    }

    /** The page that lists the row; of several, the longest (the "all" page). */
    private AbsListView page(String title) {
        // Returns null when no pager is shown yet, so waitFor conditions can poll it before the
        // fragment appears. The strict comparison keeps the first page on a tie in length.
        AbsListView page = null;
        ViewGroup pager = activity.findViewById(IdRes.vp);
        for (int i = 0; pager != null && i < pager.getChildCount(); i++) {
            AbsListView list = (AbsListView) pager.getChildAt(i);
            if (titles(list).contains(title) && (page == null || list.getAdapter().getCount() > page.getAdapter().getCount())) {
                page = list;
            }
        }
        return page;
    }

    private void tap(String title) {
        // Clicks the row by adapter position with no view, position and id both the row index.
        AbsListView list = page(title);
        int row = titles(list).indexOf(title);
        list.performItemClick(null, row, row);
        idle();
    }

    /**
     * Calls the long-click listener directly with no row view, using the same position lookup as
     * tap.
     */
    private void longPress(String title) {
        AbsListView list = page(title);
        int row = titles(list).indexOf(title);
        list.getOnItemLongClickListener().onItemLongClick(list, null, row, row);
        idle();
    }

    private void click(int id) {
        // Clicks any view by id and then runs the main thread so the fragment's response is
        // visible.
        activity.findViewById(id).performClick();
        idle();
    }

    /** Everything the action bar reads now. */
    private String barText() {
        return texts(bar);
    }

    /**
     * Depth first; each TextView contributes its text followed by "|" and is not searched further.
     * For a bar holding a title "A" and a count "B" the result is "A|B|", so tests check
     * substrings.
     */
    public static String texts(View view) {
        if (view instanceof TextView) {
            return ((TextView) view).getText() + "|";
        }
        StringBuilder out = new StringBuilder();
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                out.append(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return out.toString();
    }

    /** Clicks the action-bar button that shows the icon. */
    private void clickBar(int icon) {
        // Only the bar's direct children are searched; the first visible ImageView whose drawable
        // was created from the icon resource is clicked. The mode button therefore matches the
        // list icon in list mode and the grid icon in grid mode.
        for (int i = 0; i < bar.getChildCount(); i++) {
            View child = bar.getChildAt(i);
            if (child instanceof ImageView && child.getVisibility() == View.VISIBLE && ((ImageView) child).getDrawable() != null
                    && shadowOf(((ImageView) child).getDrawable()).getCreatedFromResId() == icon) {
                child.performClick();
                idle();
                return;
            }
        }
        // The message names the icon's resource entry, so a missing button is easy to identify.
        throw new AssertionError("no action-bar button " + activity.getResources().getResourceEntryName(icon));
    }

    public static <T extends View> T find(View view, Class<T> type) {
        // Pre-order search that may return the starting view itself; null when no view of the type
        // exists below it.
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            T found = find(((ViewGroup) view).getChildAt(i), type);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** Picks the row of the action bar's popup that reads the text. */
    private static void pickPopup(String text) {
        // Takes the application's latest popup and expects its content to be a ViewGroup of
        // TextViews; rows are matched by prefix, so "Grid" finds a row whose text starts with that
        // word.
        ViewGroup list = (ViewGroup) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        for (int i = 0; i < list.getChildCount(); i++) {
            if (((TextView) list.getChildAt(i)).getText().toString().startsWith(text)) {
                list.getChildAt(i).performClick();
                idle();
                return;
            }
        }
        throw new AssertionError("no popup row " + text);
    }

    /**
     * Presses the positive button of the latest dialog and then runs the main thread so the
     * confirmed action starts.
     */
    private static void confirm() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    @Test
    public void launcherListsEachSourceAndOpensIt() throws Exception {
        // Setting sdPath, with its trailing slash, is what puts the SD card row in the launcher,
        // giving five rows.
        File sd = tmp.newFolder("sd");
        AppContext.sdPath = sd.getAbsolutePath() + "/";
        String[] rows = {"App folder", "Edit", "ANALYSIS", "SD card", camera.label};
        for (int row = 0; row < rows.length; row++) {
            // Reopened each round because picking a row navigates away from the launcher.
            FolderLaunchFragment.open(activity, false, false);
            idle();
            ListView list = activity.findViewById(IdRes.lv);
            assertEquals(rows.length, list.getAdapter().getCount());
            // Builds the row view from the adapter directly and checks its label before clicking
            // it.
            View view = list.getAdapter().getView(row, null, list);
            assertEquals(rows[row], ((TextView) view.findViewById(IdRes.txt)).getText().toString());
            list.performItemClick(view, row, row);
            idle();
            Object shown = FragmentNavigator.getCurrent();
            // Rows 1 and 2 open the editing and analysis screens; every other row opens a browser
            // whose bar shows the folder path, SD path or camera token.
            if (row == 1) {
                assertTrue(shown instanceof EditingLaunchFragment);
            } else if (row == 2) {
                assertTrue(shown instanceof AnalysisFragment);
            } else {
                assertTrue(shown instanceof FolderFragment);
                assertTrue(barText().contains(row == 0 ? AppContext.folderPath : row == 3 ? AppContext.sdPath : camera.state.token));
            }
        }
    }

    @Test
    public void theStartFindsARemovableCardWhoseLauncherEntryListsItsFiles() throws Exception {
        // Builds a storage root holding a primary volume and a second volume with one clip.
        File storage = tmp.newFolder("storage");
        new File(storage, "emulated/0").mkdirs();
        write(new File(storage, "1234-5678/CLIP.MP4"), 1000, DAY1);
        ShadowEnvironment.setStorageDirectory(storage.toPath());
        ShadowEnvironment.setExternalStorageDirectory(new File(storage, "emulated/0").toPath());
        // MainActivity is built only after both directories are set, so its startup sees the
        // second volume; the test never sets sdPath itself.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        FolderLaunchFragment.open(activity, false, false);
        idle();
        ListView list = activity.findViewById(IdRes.lv);
        // On this launcher the SD card is the fourth row.
        View sd = list.getAdapter().getView(3, null, list);
        assertEquals("SD card", ((TextView) sd.findViewById(IdRes.txt)).getText().toString());
        list.performItemClick(sd, 3, 3);
        waitFor("card listing", () -> page("CLIP.MP4") != null);
    }

    @Test
    public void cameraFilesShowInTabsByDayAsListGridOrMap() throws Exception {
        openCamera();
        // The "all" page lists both days, later day first, each header followed by its files;
        // another page holds only the video and its header.
        assertTrue(pages().contains(Arrays.asList("2024-05-02", "IMG0002.JPG", "2024-05-01", "MOV0001.MOV")));
        assertTrue(pages().contains(Arrays.asList("2024-05-01", "MOV0001.MOV")));
        assertTrue(activity.findViewById(IdRes.img_all).isSelected());

        click(IdRes.img_photo);
        // The photo tab is pager page 2, and selecting it moves the highlight off the "all" tab.
        assertEquals(2, ((androidx.viewpager.widget.ViewPager) activity.findViewById(IdRes.vp)).getCurrentItem());
        assertTrue(activity.findViewById(IdRes.img_photo).isSelected());
        assertFalse(activity.findViewById(IdRes.img_all).isSelected());
        assertTrue(pages().contains(Arrays.asList("2024-05-02", "IMG0002.JPG")));

        // In list mode the mode button shows the list icon; after choosing Grid it shows the grid
        // icon, which is why the next click looks for that one.
        clickBar(DrawableRes.mc_folder_btn_mode_list);
        pickPopup("Grid");
        assertTrue(page("IMG0002.JPG") instanceof GridView);
        assertEquals(View.VISIBLE, activity.findViewById(IdRes.vp).getVisibility());

        clickBar(DrawableRes.mc_folder_btn_mode_grid);
        pickPopup("Map");
        // Map mode hides both the pager and the tab row and shows the FolderMapView, found
        // anywhere under the root view.
        assertEquals(View.GONE, activity.findViewById(IdRes.vp).getVisibility());
        assertEquals(View.GONE, activity.findViewById(IdRes.ll_tab).getVisibility());
        assertEquals(View.VISIBLE, find(activity.findViewById(IdRes.vp).getRootView(), FolderMapView.class).getVisibility());
    }

    @Test
    public void longPressSelectsThenSelectAllAndToggle() throws Exception {
        openCamera();
        // A long press enters selection mode, shows the control row and selects the pressed file;
        // later taps toggle single files.
        longPress("MOV0001.MOV");
        assertEquals(View.VISIBLE, activity.findViewById(IdRes.ll_ctrl).getVisibility());
        assertTrue(barText().contains("Selected: Files(1)"));

        tap("IMG0002.JPG");
        assertTrue(barText().contains("Selected: Files(2)"));
        tap("MOV0001.MOV");
        assertTrue(barText().contains("Selected: Files(1)"));

        // From one file selected, the centre button clears the selection; pressed again with none
        // selected, it selects both files.
        click(IdRes.img_center);
        assertTrue(barText().contains("Selected: Files(0)"));
        click(IdRes.img_center);
        assertTrue(barText().contains("Selected: Files(2)"));

        // Back leaves selection mode and hides the control row; the select-all bar button then
        // shows a count of zero.
        FragmentNavigator.back();
        idle();
        assertEquals(View.GONE, activity.findViewById(IdRes.ll_ctrl).getVisibility());
        clickBar(DrawableRes.mc_file_btn_select_all);
        assertTrue(barText().contains("Selected: Files(0)"));
    }

    @Test
    public void downloadBringsTheVideoWithItsTrackToThePhone() throws Exception {
        openCamera();
        longPress("MOV0001.MOV");
        // In camera selection mode the left control is download, which asks for confirmation
        // first.
        click(IdRes.img_left);
        // Set after the dialog appears and before it is confirmed; tearDown resets it.
        AppConfig.lockFolders = true;
        // Confirmed without running the main thread, so each progress step can be watched.
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AbsListView list = page("MOV0001.MOV");
        int row = titles(list).indexOf("MOV0001.MOV");
        final File video = new File(AppContext.storageRoot, "MOV0001.MOV");
        boolean progressShown = false;
        // Runs one main-thread task at a time, up to 500, until both the video at 300000 bytes and
        // its track at 600 bytes exist under storageRoot. After each task the row is rebuilt and
        // its info text checked for a percentage.
        for (int i = 0; i < 500 && !(video.length() == 300000 && new File(AppContext.storageRoot, "MOV0001.NMEA").length() == 600); i++) {
            shadowOf(Looper.getMainLooper()).runOneTask();
            TextView info = list.getAdapter().getView(row, null, list).findViewById(IdRes.txt_info);
            progressShown |= info.getText().toString().endsWith("%");
            Thread.sleep(5);
        }
        assertTrue(progressShown);
        // Only the video was selected, yet its track is downloaded with it.
        assertEquals(600, new File(AppContext.storageRoot, "MOV0001.NMEA").length());

        // The phone listing is opened afresh so the downloaded video is read from the phone
        // folder.
        FolderFragment.newInstance(activity, FolderSourceType.TYPE_LOCAL, AppContext.folderPath, null, null, null, null, false);
        waitFor("phone listing", () -> page("MOV0001.MOV") != null);
        // under the day it was recorded on
        assertTrue(pages().contains(Arrays.asList("2024-05-01", "MOV0001.MOV")));
    }

    @Test
    public void sharesPhoneFilesAndDeletesOnCameraAndPhone() throws Exception {
        // Two phone files on different days, listed in separate day groups.
        write(new File(AppContext.folderPath, "CLIP.MP4"), 1000, DAY1);
        write(new File(AppContext.folderPath, "SHOT.JPG"), 1000, DAY2);
        FolderFragment.newInstance(activity, FolderSourceType.TYPE_LOCAL, AppContext.folderPath, null, null, null, null, false);
        waitFor("phone listing", () -> page("CLIP.MP4") != null);
        click(IdRes.img_all);
        longPress("CLIP.MP4");
        tap("SHOT.JPG");
        // In phone selection mode the left control shares: a chooser wraps one send-multiple
        // intent whose stream list holds file URIs in selection order.
        click(IdRes.img_left);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND_MULTIPLE, send.getAction());
        assertEquals(Arrays.asList(Uri.fromFile(new File(AppContext.folderPath, "CLIP.MP4")), Uri.fromFile(new File(AppContext.folderPath, "SHOT.JPG"))),
                send.getParcelableArrayListExtra(Intent.EXTRA_STREAM));

        // Tapping the clip deselects it, so only the photo is deleted by the right control.
        tap("CLIP.MP4");
        click(IdRes.img_right);
        confirm();
        waitFor("phone delete", () -> page("SHOT.JPG") == null);
        assertFalse(new File(AppContext.folderPath, "SHOT.JPG").exists());
        assertTrue(new File(AppContext.folderPath, "CLIP.MP4").exists());
        // The phone file is removed from disk and its row disappears, while the unselected clip
        // stays.
        assertEquals("Deleted", ShadowToast.getTextOfLatestToast());

        openCamera();
        longPress("IMG0002.JPG");
        click(IdRes.img_right);
        confirm();
        // Waits for the photo row to go and for the video row to be listed again, so the refreshed
        // listing is known to be complete rather than empty.
        waitFor("camera delete", () -> page("IMG0002.JPG") == null && page("MOV0001.MOV") != null);
        assertFalse(new File(card, "DCIM/IMG0002.JPG").exists());
        assertEquals("Deleted", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aFailedDeleteNamesTheFileAndKeepsIt() throws Exception {
        openCamera();
        longPress("IMG0002.JPG");
        // The photo is removed from the card before the delete is confirmed, so the camera's
        // delete cannot succeed.
        assertTrue(new File(card, "DCIM/IMG0002.JPG").delete());
        click(IdRes.img_right);
        confirm();
        waitFor("delete result", () -> ShadowToast.getLatestToast() != null);
        // The toast names the file, and the listing still shows its row.
        assertEquals("IMG0002.JPG\ncould not be deleted", ShadowToast.getTextOfLatestToast());
        assertTrue(page("IMG0002.JPG") != null);
    }

    @Test
    public void opensACameraFileInPreview() throws Exception {
        openCamera();
        // Outside selection mode a tap opens the file in the preview.
        tap("MOV0001.MOV");
        assertTrue(FragmentNavigator.getCurrent() instanceof PreviewFragment);
    }

    /** USB storage attached by OTG: the launcher lists its card, its files show by day, and a photo opened in the preview is copied to the phone. */
    @Test
    public void attachedUsbStorageIsBrowsedAndAPreviewedPhotoCopiedToThePhone() throws Exception {
        // Set before MainActivity is built so its startup handles attached USB storage.
        AppConfig.otgCameras = true;
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        File usb = tmp.newFolder("usb");
        write(new File(usb, "DCIM/MOV0001.MOV"), 3000, DAY1);
        byte[] bytes = new byte[5000];
        // Seeded random bytes let the copy be compared byte for byte; a zero-filled file would not
        // show data from the wrong offset.
        new Random(1).nextBytes(bytes);
        File photo = new File(usb, "DCIM/IMG0002.JPG");
        Files.write(photo.toPath(), bytes);
        photo.setLastModified(DAY2);
        UsbStorageStub storage = new UsbStorageStub(usb);
        storage.attach(activity);
        idle();

        FolderLaunchFragment.open(activity, false, false);
        idle();
        ListView list = activity.findViewById(IdRes.lv);
        View row = list.getAdapter().getView(1, null, list);
        // The attached storage appears as the launcher's second row, labelled with its folder's
        // name.
        assertEquals("usb", ((TextView) row.findViewById(IdRes.txt)).getText().toString());
        list.performItemClick(row, 1, 1);
        waitFor("card listing", () -> page("IMG0002.JPG") != null);
        click(IdRes.img_all);
        assertTrue(pages().contains(Arrays.asList("2024-05-02", "IMG0002.JPG", "2024-05-01", "MOV0001.MOV")));

        tap("IMG0002.JPG");
        File copy = new File(AppContext.storageRoot, "IMG0002.JPG");
        // Waits for the full copy under storageRoot and for the preview image to be on screen.
        waitFor("copy to the phone", () -> copy.length() == bytes.length && activity.findViewById(IdRes.img_preview).isShown());
        assertArrayEquals(bytes, Files.readAllBytes(copy.toPath()));

        // Detaching removes the storage's entry, leaving only the camera registered in setUp.
        storage.detach(activity);
        idle();
        assertEquals(Arrays.asList(camera), CameraDevice.getInstances());
    }

    @Test
    public void aTappedMarkerListsItsVideoWhichOpensInPreview() throws Exception {
        // two phone videos filmed an hour apart, 7 km from each other: the phone's GPS log holds where each was made
        long start = DAY1 + 5 * 3600000L;
        // The first argument is the longitude and the second the latitude, as the marker check
        // below shows; each fix is two seconds before its video's modification time.
        GpsDatabase.getInstance(activity).insert(121.50, 25.00, 0f, 0f, start - 2000, null);
        GpsDatabase.getInstance(activity).insert(121.55, 25.05, 0f, 0f, start + 3600000L - 2000, null);
        write(new File(AppContext.folderPath, "A.MP4"), 1000, start);
        write(new File(AppContext.folderPath, "B.MP4"), 1000, start + 3600000L);
        FolderFragment.newInstance(activity, FolderSourceType.TYPE_LOCAL, AppContext.folderPath, null, null, null, null, false);
        waitFor("phone listing", () -> page("B.MP4") != null);
        clickBar(DrawableRes.mc_folder_btn_mode_list);
        pickPopup("Map");
        FolderMapView map = find(activity.findViewById(IdRes.vp).getRootView(), FolderMapView.class);
        // One-element array so the map-ready lambda can hand the map back to the test.
        GoogleMap[] google = new GoogleMap[1];
        find(map, MapView.class).getMapAsync(ready -> google[0] = ready);
        // One marker per video, since each video has its own fix.
        waitFor("two markers", () -> google[0] != null && google[0].getMarkers().size() == 2);

        // Clicks only the marker at the second fix, which belongs to B.MP4.
        for (Marker marker : google[0].getMarkers()) {
            if (marker.getPosition().equals(new LatLng(25.05, 121.55))) {
                google[0].clickMarker(marker);
            }
        }
        // The marker's list shows just the video made there.
        assertEquals(View.VISIBLE, map.listContainer.getVisibility());
        assertEquals(1, map.videoList.getAdapter().getCount());
        assertEquals("B.MP4", ((ThumbnailListItem) map.videoList.getAdapter().getItem(0)).fileInfo.fileName);
        map.videoList.performItemClick(null, 0, 0);
        idle();
        assertTrue(FragmentNavigator.getCurrent() instanceof PreviewFragment);
        assertTrue(barText().contains("B.MP4"));
        // Opening the video from the marker list also closes the map's popup window.
        assertFalse(shadowOf(activity.getApplication()).getLatestPopupWindow().isShowing());
    }

    @Test
    public void picksAClipForTheEditor() throws Exception {
        write(new File(AppContext.localMediaPath, "CLIP.MP4"), 1000, DAY1);
        // Opening with an editing type and preview status makes a tap pick the clip instead of
        // opening the preview.
        FolderFragment.newInstance(activity, FolderSourceType.TYPE_LOCAL, AppContext.localMediaPath, null, null, EditingType.VIDEO_EDITING, EditingStatus.STATUS_PREVIEW, false);
        waitFor("phone listing", () -> page("CLIP.MP4") != null);
        tap("CLIP.MP4");
        // The confirm button hands the picked clips to the editor; index 0 is this clip because
        // setUp cleared the static list.
        clickBar(DrawableRes.mc_editing_btn_actionbar_determine);
        assertTrue(FragmentNavigator.getCurrent() instanceof EditingFragment);
        assertEquals(new File(AppContext.localMediaPath, "CLIP.MP4").getPath(), EditingFragment.videoClips.get(0).getPath());
    }

    /** With one source only (picking a clip for the editor), the view-mode popup still switches to the grid. */
    @Test
    public void viewModePopupWorksWithASingleSource() throws Exception {
        // Makes the app folder the phone, leaving a single source.
        AppConfig.appFolderIsPhone = true;
        write(new File(AppContext.folderPath, "CLIP.MP4"), 1000, DAY1);
        FolderFragment.newInstance(activity, FolderSourceType.TYPE_LOCAL, AppContext.folderPath, null, null, EditingType.VIDEO_EDITING, EditingStatus.STATUS_PREVIEW, false);
        waitFor("phone listing", () -> page("CLIP.MP4") != null);
        clickBar(DrawableRes.mc_folder_btn_mode_list);
        pickPopup("Grid");
        assertTrue(page("CLIP.MP4") instanceof GridView);
    }
}
