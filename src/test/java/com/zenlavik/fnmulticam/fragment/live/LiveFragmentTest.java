/*
 * Checks what the live screen shows and where its controls lead. In setUp each test gets an
 * unopened LiveScreen with flag false over a fresh card folder, and tearDown closes it. pick opens
 * the quick settings panel and clicks the grid item a predicate chooses. The tests then follow the
 * result through picker dialogs, SettingsStore, the camera's HTTP answers or FragmentNavigator's
 * current fragment. The static AppConfig.RECORD_LOCK switch is changed inside try and put back in
 * finally.
 */
package com.zenlavik.fnmulticam.fragment.live;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.location.LocationManager;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.zenlavik.fnmulticam.AppConfig;
import com.zenlavik.fnmulticam.DrawableRes;
import com.zenlavik.fnmulticam.IdRes;
import com.zenlavik.fnmulticam.StringRes;
import com.zenlavik.fnmulticam.camera.CameraDevice;
import com.zenlavik.fnmulticam.launch.FragmentNavigator;
import com.zenlavik.fnmulticam.launch.setting.SettingApplier;
import com.zenlavik.fnmulticam.map.TrackMapViewTest;
import com.zenlavik.fnmulticam.player.FNPlayerView;
import com.zenlavik.fnmulticam.settings.SettingsStore;
import com.zenlavik.fnmulticam.youtube.YouTubeLiveBroadcast;
import com.zenlavik.map.widget.LocationInfoViewTest;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLocationManager;

import java.io.File;
import java.util.ArrayList;
import java.util.function.Predicate;

import app.camera.ait.AitCameraStub;
import app.map.common.ViewIds;

@RunWith(RobolectricTestRunner.class)
public class LiveFragmentTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private LiveScreen screen;

    @Before
    public void setUp() throws Exception {
        // Not opened yet, so a test can still set camera values that the app reads on open.
        screen = new LiveScreen(tmp.newFolder("card"), false);
    }

    @After
    public void tearDown() {
        screen.close();
    }

    @Test
    public void showsTheCamerasModeRecordingAndCard() throws Exception {
        // The firmware version and a running recording are set before open, and the action button,
        // record status and card icon must show them on first display.
        screen.setOnCamera("FWversion", "GX1_V1.9.3");
        ((AitCameraStub) screen.stub).record(true);
        screen.open();

        ImageView action = screen.find(IdRes.img_action);
        assertEquals(DrawableRes.mc_live_btn_video_recording, shadowOf(action.getDrawable()).getCreatedFromResId());
        assertEquals(View.VISIBLE, screen.find(IdRes.ui_record_status).getVisibility());
        assertEquals(View.VISIBLE, screen.find(IdRes.img_sdcard).getVisibility());
    }

    /** Opens the quick settings and picks the first item that matches. */
    private void pick(Predicate<QuickSettingItem> matches) {
        screen.click(IdRes.img_mode);
        QuickSettingLayout quickSettings = screen.find(IdRes.quick_setting);
        assertEquals(View.VISIBLE, quickSettings.getVisibility());
        // The grid is the panel's first child.
        GridView grid = (GridView) quickSettings.getChildAt(0);
        int position = 0;
        // The scan has no bound, so some item must match.
        while (!matches.test((QuickSettingItem) grid.getAdapter().getItem(position))) {
            position++;
        }
        // Passes a null view; idle runs the work that the item click posts.
        grid.performItemClick(null, position, position);
        screen.idle();
    }

    @Test
    public void quickSettingsListTheCamerasSettingsAndPickingAResolutionSetsIt() throws Exception {
        screen.open();
        pick(item -> item.settingItem != null && item.settingItem.key.equals("video_resolution"));

        AlertDialog picker = ShadowAlertDialog.getLatestAlertDialog();
        ListView options = picker.getListView();
        // The row index is the value's position in the setting's list of values.
        int pick = screen.camera.state.settings.get("video_resolution").values.indexOf("1280x720 30P");
        options.performItemClick(options.getChildAt(pick), pick, pick);
        // The camera names the same choice differently: picking 1280x720 30P must make
        // Camera.Menu.VideoRes answer 720P30.
        screen.waitFor(() -> screen.ask("/cgi-bin/Config.cgi?action=get&property=Camera.Menu.VideoRes").contains("=720P30"));
    }

    @Test
    public void gridDisplayModesSwitchTheLiveViewToVrAndBack() throws Exception {
        screen.open();
        // the live view, once playing, has stored its stream's display mode
        FNPlayerView live = (FNPlayerView) screen.camera.getView().getChildAt(0);
        // The live view is the first child of the camera's view, and this wait lets it finish
        // preparing before a mode is picked.
        screen.waitFor(() -> live.isPlaying() && !live.isPreparing());
        pick(item -> item.dewarpMode == SettingsStore.DewarpMode.MODE_HALF_DEWARP);
        // The chosen mode is stored as its ordinal under vr_display_mode.
        assertEquals(SettingsStore.DewarpMode.MODE_HALF_DEWARP.ordinal(), SettingsStore.getInt("vr_display_mode", 0));
        assertEquals(View.VISIBLE, screen.find(IdRes.img_vr_mode).getVisibility());
        assertEquals(View.VISIBLE, screen.find(IdRes.img_glass).getVisibility());
        assertEquals(View.VISIBLE, screen.find(IdRes.img_cam_direct).getVisibility());

        pick(item -> item.dewarpMode == SettingsStore.DewarpMode.MODE_NORMAL);
        // The default is -1 here, so a missing key cannot match any ordinal.
        assertEquals(SettingsStore.DewarpMode.MODE_NORMAL.ordinal(), SettingsStore.getInt("vr_display_mode", -1));
        assertEquals(View.GONE, screen.find(IdRes.img_vr_mode).getVisibility());
        assertEquals(View.GONE, screen.find(IdRes.img_glass).getVisibility());
    }

    @Test
    public void outdatedFirmwareIsRemindedThenTheCardFormat() throws Exception {
        // This flag is static; the finally block puts it back even when an assertion fails.
        AppConfig.RECORD_LOCK = true;
        try {
            screen.setOnCamera("FWversion", "GX1_V1.9.2");
            // the card was last formatted (the reminder confirmed) 31 days ago
            SettingsStore.putLong("format_sd_date", System.currentTimeMillis() - 31L * 24 * 3600 * 1000);
            screen.open();
            AlertDialog firmware = ShadowAlertDialog.getLatestAlertDialog();
            assertEquals(screen.activity.getString(StringRes.fn_msg_camera_firmware_update),
                    ((TextView) firmware.findViewById(IdRes.txt_msg)).getText().toString());
            // Confirming the firmware dialog and then running the looper brings up the format
            // reminder, so the two dialogs come in this order.
            firmware.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            screen.idle();
            AlertDialog format = ShadowAlertDialog.getLatestAlertDialog();
            assertEquals(screen.activity.getString(StringRes.fn_msg_camera_remind_format_sd),
                    ((TextView) format.findViewById(IdRes.txt_msg)).getText().toString());
        } finally {
            AppConfig.RECORD_LOCK = false;
        }
    }

    @Test
    @Config(shadows = LocationInfoViewTest.StreetGeocoder.class)
    public void addressLineShowsWhereThePhoneIsLast() throws Exception {
        TrackMapViewTest.resetSingletons(); // the location service of an earlier test's app
        screen.open();
        ShadowLocationManager phone = shadowOf(screen.activity.getSystemService(LocationManager.class));
        // the second fix comes while the first is still being looked up
        phone.simulateLocation(TrackMapViewTest.fix(25.0, 121.0, 1000));
        phone.simulateLocation(TrackMapViewTest.fix(25.03, 121.3, 2000));
        TextView line = screen.find(IdRes.loc_info).findViewById(ViewIds.gps_location);
        screen.waitFor(() -> line.getText().toString().equals("1 Main Street, Springfield"));
    }

    @Test
    public void stopConfirmedWithoutASessionLeavesALaterStopWorking() throws Exception {
        screen.open();
        // The stored stream state is on but no session is set when Back is pressed and confirmed.
        SettingsStore.setLiveStreamState("on");
        screen.fragment.onBackPressedAction();
        screen.idle();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        screen.idle();

        // the broadcast's session is found later; Back asks again and OK stops it
        screen.fragment.liveStreamSession = new YouTubeLiveBroadcast(screen.activity, "b1", "rtmp://127.0.0.1/live2/k");
        screen.fragment.onBackPressedAction();
        screen.idle();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        screen.idle();
        // The state reads off right after the second confirm, but broadcastStopping clears later,
        // so the test waits for it.
        assertEquals("off", SettingsStore.getLiveStreamState());
        screen.waitFor(() -> !screen.fragment.broadcastStopping);
    }

    @Test
    public void otherSettingsWithoutARemoteCameraOpensTheAppSettings() throws Exception {
        screen.open();
        QuickSettingLayout quickSettings = screen.find(IdRes.quick_setting);
        // Shown with an empty camera list, the panel's last item must lead to SettingApplier.
        quickSettings.show(new ArrayList<CameraDevice>(), screen.fragment.currentMode);
        GridView grid = (GridView) quickSettings.getChildAt(0);
        int last = grid.getAdapter().getCount() - 1;
        grid.performItemClick(null, last, last);
        screen.idle();
        assertTrue(FragmentNavigator.getCurrent() instanceof SettingApplier);
    }
}
