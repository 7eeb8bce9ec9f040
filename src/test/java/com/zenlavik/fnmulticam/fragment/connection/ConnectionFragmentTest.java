/*
 * Exercises the camera list screen under Robolectric, with an AitCameraStub on the loopback
 * address as the camera of the current network. setUp clears the CameraManager singleton and the
 * registered cameras, binds the location service the live screen needs, builds MainActivity and
 * points SettingsStore at the stub's ports before asking for the current camera. Tests render list
 * rows through the adapter into short strings, tap row buttons, group switches and action-bar
 * buttons, and poll with await because connecting and finding cameras finish on other threads.
 * tearDown dismisses dialogs, destroys the activity and stops every registered camera and the
 * stub.
 */
package com.zenlavik.fnmulticam.fragment.connection;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ShortcutManager;
import android.os.Looper;
import android.provider.Settings;
import android.util.Base64;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.zenlavik.fnmulticam.TestHost;
import com.zenlavik.fnmulticam.AppContext;
import com.zenlavik.fnmulticam.IdRes;
import com.zenlavik.fnmulticam.MainActivity;
import com.zenlavik.fnmulticam.camera.CameraDevice;
import com.zenlavik.fnmulticam.camera.CameraManager;
import com.zenlavik.fnmulticam.camera.CameraView;
import com.zenlavik.fnmulticam.camera.network.NetworkCamera;
import com.zenlavik.fnmulticam.file.FileManager;
import com.zenlavik.fnmulticam.folder.FolderFragment;
import com.zenlavik.fnmulticam.fragment.live.LiveFragment;
import com.zenlavik.fnmulticam.fragment.live.LiveGroupLayout;
import com.zenlavik.fnmulticam.launch.FragmentNavigator;
import com.zenlavik.fnmulticam.launch.setting.SettingApplier;
import com.zenlavik.fnmulticam.player.FNPlayerView;
import com.zenlavik.fnmulticam.settings.SettingsStore;
import com.zenlavik.fnmulticam.widget.FNActionBar;
import com.zenlavik.fnmulticam.widget.MessageDialog;
import com.zenlavik.map.service.LocationTrackService;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import app.camera.ait.AitCameraStub;
import camera.novatek.control.NovatekCameraStub;

/** The camera list on the app's host, with a stand-in AIT camera on 127.0.0.1 as the camera of the joined Wi-Fi. */
@RunWith(RobolectricTestRunner.class)
public class ConnectionFragmentTest {
    /**
     * Supplies the card folders the camera stubs serve.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private AitCameraStub stub;
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private FNActionBar actionBar;
    /**
     * Not connected until connectCurrent or the row's connect button connects it.
     */
    private CameraDevice current;

    @Before
    public void setUp() throws Exception {
        // Clearing the private static singleton makes getInstance build a fresh manager for each
        // test, which then reads the ports stored below.
        Field instance = CameraManager.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        CameraDevice.setInstances(new ArrayList<CameraDevice>());
        // the location tracking service that the live screen's map binds to
        Application app = RuntimeEnvironment.getApplication();
        // Makes binding to LocationTrackService return the binder of a created service, so the
        // live screen's map can bind.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, LocationTrackService.class),
                Robolectric.buildService(LocationTrackService.class).create().get().onBind(null));
        // setup takes the activity through create, start and resume before it is used.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        AppContext.init(activity.getApplication());
        FileManager.init(activity.getApplication());
        stub = new AitCameraStub(tmp.newFolder("card"));
        SettingsStore.putString("camera_host", "127.0.0.1");
        SettingsStore.putInt("camera_http_port", stub.start());
        SettingsStore.putInt("camera_event_port", stub.notifyPort);
        current = CameraManager.getInstance().getCurrent();

        actionBar = TestHost.install(activity);
    }

    @After
    public void tearDown() {
        // Dialogs are dismissed before the activity is destroyed; then each registered camera,
        // including those tests added, is stopped.
        MessageDialog.dismissAll();
        controller.pause().stop().destroy();
        for (CameraDevice camera : CameraDevice.getInstances()) {
            camera.stop(true);
        }
        stub.stop();
    }

    private void show() {
        // Opens the list and runs the main thread so its first rows are laid out.
        ConnectionFragment.show(false);
        idle();
    }

    private void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void await(BooleanSupplier done) throws InterruptedException {
        // A ten-second deadline with a 20 ms sleep between checks; the final assert evaluates the
        // condition once more, so a condition met at the last moment still passes.
        long end = System.currentTimeMillis() + 10000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            idle();
            Thread.sleep(20);
        }
        assertTrue("timed out", done.getAsBoolean());
    }

    private ListView list() {
        return (ListView) activity.findViewById(IdRes.lv);
    }

    private ConnectionGroupLayout group() {
        return (ConnectionGroupLayout) activity.findViewById(IdRes.group_layout);
    }

    /** The rows as shown: "# header", or the camera's name with "[x]" when its group switch is on. */
    private List<String> rows() {
        // Headers are detected by their visible title; a camera row gets " [x]" only when its
        // checkbox is both visible and checked, e.g. "# Connected", "A [x]", "B".
        ArrayList<String> rows = new ArrayList<>();
        ListView list = list();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            TextView header = (TextView) row.findViewById(IdRes.txt_title);
            if (header.getVisibility() == View.VISIBLE) {
                rows.add("# " + header.getText());
            } else {
                boolean on = row.findViewById(IdRes.chk_group).getVisibility() == View.VISIBLE
                        && ((android.widget.CheckBox) row.findViewById(IdRes.chk_group)).isChecked();
                rows.add(((TextView) row.findViewById(IdRes.txt_name)).getText() + (on ? " [x]" : ""));
            }
        }
        return rows;
    }

    private int indexOf(String label) {
        ListView list = list();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Header items carry no camera and are skipped; the first camera with a matching label
            // wins.
            ConnectionItem item = (ConnectionItem) list.getAdapter().getItem(i);
            if (item.camera != null && label.equals(item.camera.label)) {
                return i;
            }
        }
        throw new AssertionError(label + " is not listed");
    }

    /** Taps a button of the camera's row. */
    private void tap(String label, int buttonId) {
        // Asserts the button is visible first, so a test fails when the action is not offered in
        // that row's state.
        ListView list = list();
        View button = list.getAdapter().getView(indexOf(label), null, list).findViewById(buttonId);
        assertEquals(View.VISIBLE, button.getVisibility());
        button.performClick();
        idle();
    }

    /** Taps the camera's row (its group switch). */
    private void tapRow(String label) {
        // A row click toggles the camera's group switch.
        int i = indexOf(label);
        list().performItemClick(null, i, i);
        idle();
    }

    private void connectCurrent() {
        // Refreshes the camera from the stub, then registers it with the flag set to true, which
        // moves it under "Connected".
        assertTrue(current.refresh().success);
        CameraDevice.addInstance(current, true);
        idle();
    }

    @Test
    public void listsCamerasUnderConnectedSwitchableAndNotFound() throws Exception {
        // A saved camera with a MAC address that is not around is listed under "Not found"; the
        // reachable but unconnected current camera is under "Switchable".
        new NetworkCamera("Garage", "00:11:22:33:44:55", null).save();
        show();
        final String name = current.label;
        await(() -> rows().equals(Arrays.asList("# Connected", "# Switchable", name, "# Not found", "Garage")));

        connectCurrent();
        assertEquals(Arrays.asList("# Connected", name, "# Switchable", "# Not found", "Garage"), rows());
    }

    @Test
    public void groupTakesFourCamerasAndGoOpensLiveWithThem() {
        // Five cameras registered without connecting are listed under "Connected" in name order.
        ArrayList<CameraDevice> cameras = new ArrayList<>();
        for (String name : new String[]{"A", "B", "C", "D", "E"}) {
            NetworkCamera camera = new NetworkCamera(name, null, null);
            cameras.add(camera);
            CameraDevice.addInstance(camera, false);
        }
        show();
        // The group fills in tap order; D, the fifth tapped, is turned down because the group
        // holds four.
        for (String name : new String[]{"E", "C", "A", "B", "D"}) {
            tapRow(name);
        }
        // the fifth does not fit
        assertEquals(Arrays.asList("# Connected", "A [x]", "B [x]", "C [x]", "D", "E [x]", "# Switchable"), rows().subList(0, 7));
        assertEquals(Arrays.asList(cameras.get(4), cameras.get(2), cameras.get(0), cameras.get(1)), group().getCameraList());

        // tapping C in the bar takes it out of the group
        group().getChildAt(1).performClick();
        idle();
        assertEquals(Arrays.asList(cameras.get(4), cameras.get(0), cameras.get(1)), group().getCameraList());
        assertFalse(rows().contains("C [x]"));

        // Go: the action bar's right button
        actionBar.getChildAt(5).performClick();
        idle();
        // Go reorders the registered cameras: group members first in group order, then the rest in
        // their previous order.
        assertEquals(Arrays.asList(cameras.get(4), cameras.get(0), cameras.get(1), cameras.get(2), cameras.get(3)),
                CameraDevice.getInstances());
        assertTrue(FragmentNavigator.getCurrent() instanceof LiveFragment);
    }

    /** Connect on the listed camera's row; once connected it joins the group. */
    private CameraDevice connectFromList(CameraDevice camera, int groupSize) throws Exception {
        // Waits until the camera is listed, taps connect, and waits until the group has grown to
        // groupSize and the progress dialog has closed.
        await(() -> rows().contains(camera.label));
        tap(camera.label, IdRes.btn_connect);
        await(() -> group().getCameraCount() == groupSize && !MessageDialog.isAnyShowing());
        return camera;
    }

    @Test
    public void twoCamerasFromTheListGoLiveTogetherAndRecordTogether() throws Exception {
        NovatekCameraStub novatek = new NovatekCameraStub(tmp.newFolder("cardv"));
        try {
            show();
            connectFromList(current, 1);
            // the settings now point at the Novatek camera: the list finds it beside the connected one
            SettingsStore.putInt("camera_http_port", novatek.start());
            SettingsStore.putInt("camera_event_port", novatek.socketPort);
            CameraDevice second = connectFromList(CameraManager.getInstance().getCurrent(), 2);
            assertTrue(current.isConnected() && second.isConnected() && current != second);

            actionBar.getChildAt(5).performClick();
            idle();
            View live = FragmentNavigator.getCurrent().getView();
            ArrayList<String> urls = new ArrayList<>();
            // Each live tile plays its camera's stream; tiles follow group order and the two
            // stream URLs differ.
            for (CameraView tile : ((LiveGroupLayout) live.findViewById(IdRes.group_layout)).getCameraViewList()) {
                assertTrue(((FNPlayerView) tile.getChildAt(0)).isPlaying());
                urls.add(tile.device.state.url);
            }
            assertEquals(Arrays.asList(current.state.url, second.state.url), urls);
            assertFalse(current.state.url.equals(second.state.url));

            // One record button starts recording on both cameras.
            live.findViewById(IdRes.img_action).performClick();
            await(() -> current.isRecording() && second.isRecording());
            // as the cameras themselves tell it
            assertTrue(current.refreshStatus().success && current.isRecording() && second.refreshStatus().success && second.isRecording());
        } finally {
            novatek.stop();
        }
    }

    @Test
    public void connectedCameraSharesOpensFilesAndSettingsAndDisconnects() throws Exception {
        connectCurrent();
        show();
        String name = current.label;

        // Share opens a chooser around a plain send intent whose text is the camera's link.
        tap(name, IdRes.btn_share);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        // "add by link" reads the camera back from its link
        addByLink(share.getStringExtra(Intent.EXTRA_TEXT));
        List<String> rows = rows();
        // Reading the link back adds a saved entry with the same name at the end of the "Not
        // found" section.
        assertEquals(Arrays.asList("# Not found", name), rows.subList(rows.size() - 2, rows.size()));
        // with its serial (the stand-in's), kept under its MAC address (none here)
        assertTrue(current.serial.startsWith("BLMD2EB"));
        assertEquals(current.serial, SettingsStore.getString("p2p_serial_", null));

        tap(name, IdRes.btn_disconnect);
        // Waits until the camera reports disconnected and "Switchable" is the second row, meaning
        // the "Connected" section is empty.
        await(() -> !current.isConnected() && rows().indexOf("# Switchable") == 1);

        connectCurrent();
        // Opening needs a connected camera and goes to the browser; show is called again because
        // this navigated away from the list.
        tap(name, IdRes.btn_open);
        assertTrue(FragmentNavigator.getCurrent() instanceof FolderFragment);

        show();
        tap(name, IdRes.btn_settings);
        assertTrue(FragmentNavigator.getCurrent() instanceof SettingApplier);
        // The settings screen is itself a ListView whose items carry the camera's setting keys.
        ListView settings = (ListView) FragmentNavigator.getCurrent().getView();
        ArrayList<String> keys = new ArrayList<>();
        for (int i = 0; i < settings.getAdapter().getCount(); i++) {
            keys.add(((com.zenlavik.fnmulticam.settings.SettingItem) settings.getAdapter().getItem(i)).key);
        }
        assertTrue(keys.toString(), keys.contains("video_resolution"));
    }

    @Test
    public void connectShowsProgressAndListsTheCameraAndDeleteDropsASavedOne() throws Exception {
        new NetworkCamera("Garage", "00:11:22:33:44:55", null).save();
        show();
        final String name = current.label;
        await(() -> rows().contains(name));

        // Connecting shows a progress dialog at once; the row becomes checked under "Connected"
        // and the camera joins the group before the dialog closes.
        tap(name, IdRes.btn_connect);
        assertTrue(MessageDialog.isAnyShowing());
        await(() -> rows().equals(Arrays.asList("# Connected", name + " [x]", "# Switchable", "# Not found", "Garage")));
        assertEquals(1, group().getCameraCount());
        await(() -> !MessageDialog.isAnyShowing());

        // Deleting a saved camera removes its row and its entry in the saved-camera setting.
        tap("Garage", IdRes.btn_delete);
        assertFalse(rows().contains("Garage"));
        assertFalse(SettingsStore.getString("saved_cameras", "").contains("Garage"));
    }

    /** The add button with the link on the clipboard, which fills the dialog's field, then OK. */
    private void addByLink(String link) {
        ((ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE)).setPrimaryClip(ClipData.newPlainText("link", link));
        // The clipboard is set first because the add dialog fills its field from it; pressing OK
        // then adds the camera.
        activity.findViewById(IdRes.img_add).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
    }

    @Test
    public void addButtonSavesASharedCameraOrShowsTheError() throws Exception {
        show();
        // The payload is key=value pairs joined by "&", Base64-encoded without line breaks; the
        // domain value itself holds two hosts separated by ";".
        String link = "DemoApp://p2pshare?" + Base64.encodeToString(("SELECT_KEY_P2P_DOMAIN=relay1.example;relay2.example"
                + "&SELECT_KEY_P2P_UID=UID7&SELECT_KEY_P2P_PASSWORD=pw&SELECT_KEY_NAME=Cabin&SELECT_KEY_MAC_ADDR=AA:BB:CC:DD:EE:FF")
                .getBytes(), Base64.NO_WRAP);

        // Adding lists the name under "Not found", stores the domains in p2p_domains and creates a
        // dynamic launcher shortcut labelled with the name.
        addByLink(link);
        List<String> rows = rows();
        assertEquals(Arrays.asList("# Not found", "Cabin"), rows.subList(rows.size() - 2, rows.size()));
        assertEquals("relay1.example;relay2.example", SettingsStore.getString("p2p_domains", null));
        assertEquals("Cabin", activity.getSystemService(ShortcutManager.class).getDynamicShortcuts().get(0).getShortLabel());

        // A payload that is not Base64 adds nothing and shows the invalid-link toast.
        addByLink("DemoApp://p2pshare?not-base64!");
        assertEquals("The share link is not valid.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void wifiIconOpensTheSystemWifiSettings() {
        show();
        // The Wi-Fi icon starts the system Wi-Fi settings screen.
        activity.findViewById(IdRes.img_wifi).performClick();
        assertEquals(Settings.ACTION_WIFI_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
    }
}
