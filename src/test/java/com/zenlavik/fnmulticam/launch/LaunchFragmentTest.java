/*
 * Runs MainActivity under Robolectric from its launch screen through the disclaimer, tutorial,
 * live, settings and folder screens, and through a resumed live stream, checking
 * FragmentNavigator.getCurrent after each user action. Every test builds the activity through
 * start, and tearDown later destroys it. Many tests first set SettingsStore keys or static
 * AppConfig flags so the start takes a given path. Time moves only when the main looper is idled:
 * run advances its clock, and waitFor polls a condition for results that worker threads post back.
 * setUp gives every test an empty camera list and binds the location service by hand.
 */
package com.zenlavik.fnmulticam.launch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.zenlavik.fnmulticam.AppConfig;
import com.zenlavik.fnmulticam.AppContext;
import com.zenlavik.fnmulticam.IdRes;
import com.zenlavik.fnmulticam.MainActivity;
import com.zenlavik.fnmulticam.StringRes;
import com.zenlavik.fnmulticam.app.AppInfo;
import com.zenlavik.fnmulticam.app.ErrorMessages;
import com.zenlavik.fnmulticam.camera.CameraDevice;
import com.zenlavik.fnmulticam.disclaimer.DisclaimerFragment;
import com.zenlavik.fnmulticam.folder.FolderFragment;
import com.zenlavik.fnmulticam.folder.FolderLaunchFragment;
import com.zenlavik.fnmulticam.fragment.preview.PreviewFragment;
import com.zenlavik.fnmulticam.fragment.live.LiveFragment;
import com.zenlavik.fnmulticam.launch.setting.SettingApplier;
import com.zenlavik.fnmulticam.livestream.LiveStreamManager;
import com.zenlavik.fnmulticam.livestream.LiveStreamSession;
import com.zenlavik.fnmulticam.settings.SettingItem;
import com.zenlavik.fnmulticam.settings.SettingsStore;
import com.zenlavik.fnmulticam.teach.TeachFragment;
import com.zenlavik.fnmulticam.widget.MessageDialog;
import com.zenlavik.map.service.LocationTrackService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.Callable;

import app.map.common.ViewIds;
import app.ota.client.PermissionRequest;
import replacement.ota.UpdateServer;

/** The start as a user goes through it: MainActivity from its launch screen on. */
@RunWith(RobolectricTestRunner.class)
public class LaunchFragmentTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Set only by start. tearDown destroys it, so each test must call start, either directly or
     * through openAppSettings.
     */
    private ActivityController<MainActivity> controller;

    @Before
    public void setUp() {
        AppContext.init(app);
        // With no cameras, the live screen's mode button leads to the app settings, which several
        // tests rely on.
        CameraDevice.setInstances(new ArrayList<CameraDevice>());
        // Robolectric runs no services: the live map's location service is bound to a created one
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, LocationTrackService.class),
                Robolectric.buildService(LocationTrackService.class).create().get().onBind(null));
    }

    @After
    public void tearDown() {
        // Dialogs and the static AppConfig and LiveFragment flags outlast one activity, so they
        // are reset here before the activity is destroyed.
        MessageDialog.dismissAll();
        AppConfig.cedarLayout = false;
        AppConfig.disclaimerInverted = false;
        LiveFragment.sShowStartupDialog = false;
        controller.pause().stop().destroy();
    }

    private MainActivity start() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        return controller.get();
    }

    private void grantLocation() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
    }

    /**
     * Advances the main looper's clock by the given time and runs whatever falls due. run(0) runs
     * only what is due now.
     */
    private static void run(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Runs the main looper on until the condition holds (worker threads post their results to it). */
    private static void waitFor(Callable<Boolean> condition) throws Exception {
        // Runs up to 200 rounds, each moving looper time by 100 ms and sleeping 20 ms of real time
        // for the workers. That gives about 20 s of looper time and 4 s of real waiting before the
        // final assert fails. A condition that is already true runs no round.
        for (int i = 0; i < 200 && !condition.call(); i++) {
            run(100);
            Thread.sleep(20);
        }
        assertTrue(condition.call());
    }

    private static BaseFragment current() {
        return FragmentNavigator.getCurrent();
    }

    /** The user's Back, then the screen it shows. */
    private static BaseFragment back(MainActivity activity) {
        // Back is followed by run(0) so the navigator's change has been applied before the current
        // screen is read.
        activity.onBackPressed();
        run(0);
        return current();
    }

    @Test
    public void firstAndLaterStartReachLiveAndBackReturnsWhereTheUserCameFrom() throws Exception {
        // One 64×48 JPEG and one empty subfolder in the app folder give the folder page the three
        // rows the test expects later.
        try (FileOutputStream out = new FileOutputStream(new File(AppContext.folderPath, "SHOT.JPG"))) {
            Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 80, out);
        }
        new File(AppContext.folderPath, "TRIP").mkdirs();
        grantLocation();
        MainActivity activity = start();
        assertTrue(current() instanceof LaunchFragment);
        // The launch screen moves on only after its delay, and 2000 ms of looper time covers it.
        run(2000);
        assertTrue(current() instanceof DisclaimerFragment);
        // unchecked, the disclaimer is not shown again
        activity.findViewById(IdRes.chk_disclaimer).performClick();
        activity.findViewById(IdRes.btn_accept).performClick();
        run(0);
        assertTrue(current() instanceof TeachFragment);
        // the last dot jumps to the last page, whose start opens live
        ((ViewGroup) activity.findViewById(IdRes.ll_select)).getChildAt(4).performClick();
        ViewPager pager = activity.findViewById(IdRes.vp);
        assertEquals(4, pager.getCurrentItem());
        // The pager can hold several page views, so only the one whose start button is visible is
        // clicked.
        for (int i = 0; i < pager.getChildCount(); i++) {
            View start = pager.getChildAt(i).findViewById(IdRes.txt_start);
            if (start.getVisibility() == View.VISIBLE) {
                start.performClick();
            }
        }
        run(0);
        assertTrue(current() instanceof LiveFragment);
        // the start's screens are not kept under live: Back leaves
        activity.onBackPressed();
        assertTrue(activity.isFinishing());

        // This is a second start in the same process. The settings stored during the first pass
        // now send the launch straight to live.
        controller.pause().stop().destroy();
        activity = start();
        run(2000);
        assertTrue(current() instanceof LiveFragment);
        // with no camera, the mode button opens the app settings
        activity.findViewById(IdRes.img_mode).performClick();
        run(0);
        assertTrue(current() instanceof SettingApplier);
        ListView settings = (ListView) current().getView();
        // A null view with the row's position is enough for the list's item listener. rowOf finds
        // that position from the setting key.
        settings.performItemClick(null, rowOf(settings, "app_disclaimer"), 0);
        run(0);
        assertTrue(current() instanceof DisclaimerFragment);
        assertTrue(back(activity) instanceof SettingApplier);
        assertTrue(back(activity) instanceof LiveFragment);
        activity.findViewById(IdRes.img_folder).performClick();
        run(0);
        assertTrue(current() instanceof FolderLaunchFragment);
        ((ListView) activity.findViewById(IdRes.lv)).performItemClick(null, 0, 0);
        run(0);
        assertTrue(current() instanceof FolderFragment);
        // the app folder's page: its subfolder, the day's header, then the photo
        ViewGroup pages = activity.findViewById(IdRes.vp);
        // The folder page fills in only after a worker has listed the files, so the test waits for
        // all three rows instead of asserting at once.
        waitFor(() -> pages.getChildCount() > 0 && ((AbsListView) pages.getChildAt(0)).getCount() == 3);
        ((AbsListView) pages.getChildAt(0)).performItemClick(null, 2, 2);
        run(0);
        assertTrue(current() instanceof PreviewFragment);
        // Kept so the test can show below that opening the subfolder makes a different
        // FolderFragment.
        BaseFragment folder = back(activity);
        assertTrue(folder instanceof FolderFragment);
        // a subfolder takes its folder's place
        ((AbsListView) ((ViewGroup) activity.findViewById(IdRes.vp)).getChildAt(0)).performItemClick(null, 0, 0);
        run(0);
        assertTrue(current() instanceof FolderFragment && current() != folder);
        // The subfolder's screen replaced the first folder screen, so one Back goes past both to
        // the folder launch list.
        assertTrue(back(activity) instanceof FolderLaunchFragment);
        assertTrue(back(activity) instanceof LiveFragment);
        // the one live screen: Back leaves the app; the launch screen is not gone back to
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void locationDeniedSaysSoOkAsksAgainCancelGoesOn() {
        MainActivity activity = start();
        // Nothing is granted in this test, so the start asks for permissions. The request's own
        // array is reused for the answers.
        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        assertTrue(Arrays.asList(asked.requestedPermissions).contains(Manifest.permission.ACCESS_FINE_LOCATION));
        // A new int array is all zeros, which is PERMISSION_GRANTED, so it is filled with
        // PERMISSION_DENIED.
        int[] denied = new int[asked.requestedPermissions.length];
        Arrays.fill(denied, PackageManager.PERMISSION_DENIED);
        activity.onRequestPermissionsResult(0, asked.requestedPermissions, denied);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(StringRes.fn_msg_error_permission_denied), shadowOf(dialog).getTitle().toString());
        // The message lists each missing permission on its own "- " line, camera first and then
        // GPS.
        assertEquals("- " + activity.getString(StringRes.fn_msg_need_camera_permission) + "\n- "
                + activity.getString(StringRes.fn_msg_need_gps_permission), shadowOf(dialog).getMessage().toString());

        // The negative button makes a fresh request, which is checked by identity against the
        // first one.
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        run(0);
        ShadowActivity.PermissionsRequest again = shadowOf(activity).getLastRequestedPermission();
        assertNotSame(asked, again);
        assertTrue(Arrays.asList(again.requestedPermissions).contains(Manifest.permission.ACCESS_FINE_LOCATION));

        activity.onRequestPermissionsResult(0, again.requestedPermissions, denied);
        // After a second denial, the positive button goes on without the permission, to the
        // disclaimer.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        run(0);
        assertTrue(current() instanceof DisclaimerFragment);
    }

    @Test
    public void aGrantDuringTheLaunchScreenGoesOnOnceAfterTheDelay() {
        MainActivity activity = start();
        String[] asked = shadowOf(activity).getLastRequestedPermission().requestedPermissions;
        grantLocation();
        // The array is all zeros, so every requested permission is reported as granted.
        int[] granted = new int[asked.length];
        activity.onRequestPermissionsResult(0, asked, granted);
        run(0);
        // The grant on its own does not skip the launch screen's delay.
        assertTrue(current() instanceof LaunchFragment);
        run(2000);
        assertTrue(current() instanceof DisclaimerFragment);
        // Exactly one fragment remains after the delay, the disclaimer, with no second one added
        // for the grant.
        assertEquals(1, activity.getSupportFragmentManager().getFragments().size());
    }

    /** Where ticking the box turns the disclaimer off, the box says so, and ticked it is off for the next start. */
    @Test
    public void theInvertedDisclaimerBoxSaysTickingHidesIt() {
        AppConfig.disclaimerInverted = true;
        grantLocation();
        MainActivity activity = start();
        run(2000);
        CheckBox box = activity.findViewById(IdRes.chk_disclaimer);
        assertEquals(activity.getString(StringRes.fn_msg_do_not_show_dialog), box.getText().toString());
        // Ticking the inverted box and accepting stores disclaimer_permanent as false, which a
        // later start reads as the disclaimer being off.
        box.performClick();
        activity.findViewById(IdRes.btn_accept).performClick();
        assertFalse(SettingsStore.getBoolean("disclaimer_permanent", true));
    }

    @Test
    public void withNoCameraAnsweringTheConnectProgressShowsTheFailure() throws Exception {
        int closed;
        // Binding port 0 takes a free port. Once the socket is closed nothing listens there, so
        // the camera connect is refused.
        try (ServerSocket s = new ServerSocket(0)) {
            closed = s.getLocalPort();
        }
        SettingsStore.putString("camera_host", "127.0.0.1");
        SettingsStore.putInt("camera_http_port", closed);
        // the disclaimer off: straight to the step-by-step tutorial, whose close asks to connect
        SettingsStore.putBoolean("disclaimer_permanent", false);
        AppConfig.cedarLayout = true;
        grantLocation();
        MainActivity activity = start();
        run(2000);
        assertTrue(current() instanceof TeachFragment);
        activity.findViewById(IdRes.iv_close).performClick();
        // The connect question comes up after a wait, so the test polls for the dialog before
        // pressing its positive button to try the connection.
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        // The expected progress text is the ErrorMessages text for code -2, followed by the code
        // in brackets.
        String failure = ErrorMessages.getMessage(activity, -2) + " (-2)";
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog().findViewById(IdRes.txt_second) != null
                && failure.equals(((TextView) ShadowAlertDialog.getLatestAlertDialog().findViewById(IdRes.txt_second)).getText().toString()));
        assertTrue(current() instanceof LiveFragment);
        // The failed connect leaves the live screen in place and adds no camera to the list that
        // setUp emptied.
        assertTrue(CameraDevice.getInstances().isEmpty());
    }

    @Test
    public void aStoredBroadcastIsResumedAtLaunch() {
        SettingsStore.putBoolean("disclaimer_permanent", false);
        SettingsStore.putBoolean("first_enter", false);
        SettingsStore.putString("broadcast_id", "b-17");
        SettingsStore.putString("rtmp_link", "rtmp://127.0.0.1/live/key");
        // Both service flags are set, and the resumed session comes out as YouTube.
        SettingsStore.putBoolean("live_stream_type_youtube", true);
        SettingsStore.putBoolean("live_stream_type_facebook", true);
        grantLocation();
        start();
        run(2000);
        LiveStreamManager manager = LiveStreamManager.getInstance(app);
        LiveStreamSession session = manager.getSession("liveStreamTag");
        // The session is removed before the asserts, so the manager from getInstance keeps no
        // session even when one of them fails.
        manager.removeSession(session);
        assertEquals("b-17", session.getBroadcastId());
        assertEquals(LiveStreamSession.LiveStreamType.YOUTUBE_LIVE, session.getType());
        assertTrue(current() instanceof LiveFragment);
    }

    @Test
    public void clearingTheCacheInTheAppSettingsShowsTheNewSize() throws Exception {
        // a new start of the app: its settings are made again, over a cache holding 500 bytes
        Field instance = AppInfo.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        Files.write(new File(AppContext.cacheDirectory, "thumb.jpg").toPath(), new byte[500]);
        ListView list = openAppSettings();
        int row = rowOf(list, "file_cache_clear");
        // Builds the row's view anew from the adapter on each call and reads its second line,
        // which is the size.
        Callable<String> shown = () -> ((TextView) list.getAdapter().getView(row, null, list)
                .findViewById(android.R.id.text2)).getText().toString();
        // 500 bytes were written, so the row shows "500".
        assertEquals("500", shown.call());

        list.performItemClick(null, row, row);
        // The clearing finishes later, so the test polls until the row reads "0".
        waitFor(() -> shown.call().equals("0"));
        assertEquals(ErrorMessages.getMessage(app, 5), ShadowToast.getTextOfLatestToast());
    }

    /** A later start to the live screen, whose mode button opens the app settings when no camera is connected. */
    private ListView openAppSettings() {
        // With the disclaimer off and first_enter false, the start goes to live after the launch
        // delay, as the earlier test's second start did.
        SettingsStore.putBoolean("disclaimer_permanent", false);
        SettingsStore.putBoolean("first_enter", false);
        grantLocation();
        MainActivity activity = start();
        run(2000);
        activity.findViewById(IdRes.img_mode).performClick();
        run(0);
        assertTrue(current() instanceof SettingApplier);
        return (ListView) current().getView();
    }

    /**
     * A linear scan for the row whose SettingItem has the key. It has no bound, so the key must be
     * in the list.
     */
    private static int rowOf(ListView list, String key) {
        int row = 0;
        while (!((SettingItem) list.getAdapter().getItem(row)).key.equals(key)) {
            row++;
        }
        return row;
    }

    @Test
    public void mphPickedInTheAppSettingsIsWhatTheLiveSpeedBoardShows() throws Exception {
        ListView list = openAppSettings();
        int row = rowOf(list, "speed_unit");
        // The row is built through the adapter, and its first line is the setting's label.
        TextView name = list.getAdapter().getView(row, null, list).findViewById(android.R.id.text1);
        assertEquals("Speed unit", name.getText().toString());
        list.performItemClick(null, row, row);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The unit dialog lists mph at index 1, which is clicked next.
        assertEquals("mph", dialog.getListView().getAdapter().getItem(1).toString());
        shadowOf(dialog).clickOnItem(1);
        // The toast appears later, so the test waits for one before checking its text.
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(ErrorMessages.getMessage(app, 1), ShadowToast.getTextOfLatestToast());

        try {
            // back on the live screen
            assertTrue(back(controller.get()) instanceof LiveFragment);
            // 2000 ms of looper time passes before the speed board is read.
            run(2000);
            assertEquals("0 mp/h", ((TextView) current().getView().findViewById(ViewIds.small_kmText)).getText().toString());
        } finally {
            // the unit is kept by process-wide settings
            AppInfo.applySetting(AppInfo.getInstance().settings.get("speed_unit"), "0", false);
        }
    }

    @Test
    public void theAppUpdateRowOffersANewerVersion() throws Exception {
        // An empty temporary file is the package the update server offers. deleteOnExit removes it
        // when the JVM ends.
        File apk = File.createTempFile("app", ".apk");
        apk.deleteOnExit();
        UpdateServer server = new UpdateServer("MultiCam", "2.0", "2026-12-01", apk);
        // start(0) lets the server pick a port and returns it, and that port goes into the update
        // URL.
        String url = "http://127.0.0.1:" + server.start(0);
        try {
            ListView list = openAppSettings();
            // set once the live screen is left, so only the row's check can find the update
            PermissionRequest.serverUrl = url;
            int row = rowOf(list, "app_ota");
            list.performItemClick(null, row, row);
            waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
            // The offer dialog names the app and the version the server advertises.
            assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().contains("MultiCam 2.0"));
        } finally {
            // serverUrl is static, so it is cleared and the server is stopped even when the test
            // fails.
            PermissionRequest.serverUrl = null;
            server.stop();
        }
    }
}
