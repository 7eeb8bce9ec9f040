/*
 * Runs the camera layer against local camera stubs. setUp serves a card folder holding one
 * 1000-byte DCIM/MOV0001.MOV through AitCameraStub and points the camera_host and port settings at
 * it, so CameraManager.getCurrent returns a device for that stub. tearDown stops that device
 * before the stub. Tests drive the device directly or through the dialogs and a Screen shown by
 * FragmentNavigator. Results that come from background work are awaited by polling with short
 * sleeps, idling the main looper where the result is posted there.
 */
package com.zenlavik.fnmulticam.camera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.net.DhcpInfo;
import android.os.Looper;

import com.zenlavik.fnmulticam.AppContext;
import com.zenlavik.fnmulticam.MainActivity;
import com.zenlavik.fnmulticam.dialog.ConnectionDialog;
import com.zenlavik.fnmulticam.dialog.SettingsDialog;
import com.zenlavik.fnmulticam.camera.network.NetworkCamera;
import com.zenlavik.fnmulticam.app.ErrorMessages;
import com.zenlavik.fnmulticam.file.FileInfo;
import com.zenlavik.fnmulticam.file.FileManager;
import com.zenlavik.fnmulticam.launch.BaseFragment;
import com.zenlavik.fnmulticam.launch.FragmentNavigator;
import com.zenlavik.fnmulticam.player.FNPlayerView;
import com.zenlavik.fnmulticam.settings.SettingItem;
import com.zenlavik.fnmulticam.settings.SettingsStore;

import java.io.File;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import app.camera.ait.AitCameraStub;
import app.sdk.event.DownloadStatus;
import app.device.WifiHelper;
import camera.novatek.control.NovatekCameraStub;

@RunWith(RobolectricTestRunner.class)
public class CameraManagerTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * stub is the AIT camera serving the temporary card; camera is the device CameraManager builds
     * from the settings written in setUp, and noCameraGivesFailure replaces it.
     */
    private AitCameraStub stub;
    private CameraDevice camera;

    @Before
    public void setUp() throws Exception {
        AppContext.init(RuntimeEnvironment.getApplication());
        FileManager.init(RuntimeEnvironment.getApplication());
        File card = tmp.newFolder("card");
        new File(card, "DCIM").mkdirs();
        Files.write(new File(card, "DCIM/MOV0001.MOV").toPath(), new byte[1000]);
        stub = new AitCameraStub(card);
        SettingsStore.putString("camera_host", "127.0.0.1");
        // start returns the stub's HTTP port and notifyPort is its event port; both are stored
        // before getCurrent reads them.
        SettingsStore.putInt("camera_http_port", stub.start());
        SettingsStore.putInt("camera_event_port", stub.notifyPort);
        camera = CameraManager.getInstance().getCurrent();
    }

    @After
    public void tearDown() {
        camera.stop(true);
        stub.stop();
    }

    @Test
    public void connectsAndReadsModeAndRecording() {
        assertEquals("127.0.0.1", camera.address);
        // refresh reads the camera's identity and refreshStatus its mode and recording state;
        // model and firmware come from the stub.
        assertTrue(camera.refresh().success);
        assertTrue(camera.refreshStatus().success);
        assertTrue(camera.isConnected());
        assertEquals("AIT-DVR", camera.state.model);
        assertEquals("V1.0.3", camera.state.firmware);
        assertTrue(camera.isVideoMode());
        assertFalse(camera.isRecording());

        assertTrue(camera.startRecording(true).success);
        assertTrue(camera.refreshStatus().success);
        assertTrue(camera.isRecording());
        // no mode change while recording
        assertFalse(camera.canEnterMode(false, CameraDevice.CameraMode.MODE_PHOTO));
        // Once recording stops, mode changes are allowed again, and the file info names the file
        // after MOV0001, MOV0002.
        assertTrue(camera.stopRecording(true).success);
        assertFalse(camera.isRecording());
        assertTrue(camera.canEnterMode(false, CameraDevice.CameraMode.MODE_PHOTO));
        assertEquals("/DCIM/MOV0002.MOV", camera.getFileInfo().path);
    }

    @Test
    public void withoutHostSettingTheCameraIsTheWifiGateway() throws Exception {
        // With no host setting the address comes from the Wi-Fi DHCP gateway; an empty DhcpInfo
        // has gateway 0, and no camera is returned.
        SettingsStore.putString("camera_host", null);
        DhcpInfo dhcp = new DhcpInfo();
        shadowOf(WifiHelper.getInstance(RuntimeEnvironment.getApplication()).getWifiManager()).setDhcpInfo(dhcp);
        assertNull(CameraManager.getInstance().getCurrent());

        dhcp.gateway = 0x0100007f;
        shadowOf(WifiHelper.getInstance(RuntimeEnvironment.getApplication()).getWifiManager()).setDhcpInfo(dhcp);
        final ArrayList<CameraDevice> found = new ArrayList<>();
        CameraListListener listener = new CameraListListener() {
            @Override
            public void onCameraListUpdated(ArrayList<CameraDevice> foundCameras, ArrayList<CameraDevice> savedCameras) {
                // The lock guards the list against the reporting thread while the test thread
                // reads it.
                synchronized (found) {
                    found.addAll(foundCameras);
                }
            }
        };
        CameraManager.getInstance().addListener(listener);
        for (int i = 0; i < 100 && found.isEmpty(); i++) {
            Thread.sleep(20);
        }
        CameraManager.getInstance().removeListener(listener);
        assertEquals("127.0.0.1", found.get(0).address);
        assertTrue(found.get(0).refresh().success);
        found.get(0).stop(true);
    }

    @Test
    public void savedCamerasAreListedUntilDeleted() throws Exception {
        // Saving puts the camera in the saved list given to listeners; deleting removes it from
        // that list and from the stored saved_cameras string.
        NetworkCamera saved = new NetworkCamera("CAM2", "AA:BB", null);
        saved.save();
        assertTrue(savedCameras().contains(saved));
        saved.delete();
        assertFalse(savedCameras().contains(saved));
        assertFalse(SettingsStore.getString("saved_cameras", "").contains("CAM2"));
    }

    /**
     * A bare screen that keeps the last download status and the first item of the last settings
     * change, so tests can see which camera events reach the screen being shown.
     */
    public static class Screen extends BaseFragment {
        DownloadStatus status;
        SettingItem changed;

        @Override
        public void onDownloadStatusChanged(FileInfo file, long done, long total, DownloadStatus status) {
            this.status = status;
        }

        @Override
        public void onSettingsChanged(SettingItem... items) {
            changed = items[0];
        }
    }

    private static ArrayList<CameraDevice> savedCameras() throws Exception {
        final ArrayList<CameraDevice> saved = new ArrayList<>();
        // Only the first report is taken, so later reports cannot add duplicates; the wait ends
        // once told[0] is set or after about 2 s.
        final boolean[] told = {false};
        CameraListListener listener = new CameraListListener() {
            @Override
            public void onCameraListUpdated(ArrayList<CameraDevice> foundCameras, ArrayList<CameraDevice> savedCameras) {
                synchronized (saved) {
                    if (!told[0]) {
                        saved.addAll(savedCameras);
                        told[0] = true;
                    }
                }
            }
        };
        CameraManager.getInstance().addListener(listener);
        for (int i = 0; i < 100 && !told[0]; i++) {
            Thread.sleep(20);
        }
        CameraManager.getInstance().removeListener(listener);
        return saved;
    }

    @Test
    public void picksNovatekDriverFromTheCamerasAnswer() throws Exception {
        NovatekCameraStub novatek = new NovatekCameraStub(tmp.newFolder("cardv"));
        SettingsStore.putInt("camera_http_port", novatek.start());
        SettingsStore.putInt("camera_event_port", novatek.socketPort);
        CameraDevice second = CameraManager.getInstance().getCurrent();
        try {
            assertTrue(second.refresh().success);
            assertEquals("/CARDV/", second.state.path);
            assertTrue(second.refreshStatus().success);
            assertTrue(second.isVideoMode());
            // the camera found before keeps its own address and ports
            assertTrue(camera.refresh().success);
            assertEquals("/DCIM/", camera.state.path);
        } finally {
            second.stop(true);
            novatek.stop();
        }
    }

    @Test
    public void recordingStartedOnTheCameraReachesTheShowingScreen() throws Exception {
        // The screen is shown through FragmentNavigator on a real MainActivity so that camera
        // events can reach it.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        FragmentNavigator.init(activity, android.R.id.content);
        Screen screen = new Screen();
        FragmentNavigator.show(screen, false);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(camera.refresh().success);

        // The stub starts recording on its own and notifies through its event port; the screen
        // must hear a change of the status setting, and the camera must report recording.
        stub.record(true);
        for (int i = 0; i < 100 && screen.changed == null; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals("status", screen.changed.key);
        assertTrue(camera.isRecording());
    }

    @Test
    public void readsCardStatusOfCamerasThatReportIt() throws Exception {
        // firmware that reports its card
        URL set = new URL("http://127.0.0.1:" + stub.server.getAddress().getPort()
                + "/cgi-bin/Config.cgi?action=set&property=Camera.Menu.FWversion&value=GX1_V1.0");
        set.openStream().close();
        assertTrue(camera.refresh().success);
        assertTrue(camera.refreshStatus().success);
        assertEquals("inserted", camera.state.settings.get("card_status").value);
        assertTrue(camera.hasStorage());
    }

    @Test
    public void liveViewPlaysTheCamerasLiveUrl() {
        // refresh fills in the live URL; the status view's first child is the player, which must
        // be playing after startPreview.
        camera.refresh();
        assertEquals("rtsp://127.0.0.1/liveRTSP/av1", camera.state.url);
        CameraView view = camera.createStatusView(RuntimeEnvironment.getApplication(), null, null);
        view.startPreview();
        assertTrue(((FNPlayerView) view.getChildAt(0)).isPlaying());
        view.stopPreview();
    }

    @Test
    public void connectionDialogConnectsAndRegistersTheCamera() throws Exception {
        Activity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // connect works in the background; the loop waits up to 4 s for the camera to be
        // registered.
        ConnectionDialog.connect(activity, camera);
        for (int i = 0; i < 200 && !CameraDevice.getInstances().contains(camera); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(CameraDevice.getInstances().contains(camera));
        assertTrue(camera.active);
        assertTrue(camera.isConnected());
    }

    @Test
    public void aConnectThatEndsBeforeTheCallerWaitsStillReturns() throws Exception {
        Activity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        final ConnectionDialog dialog = ConnectionDialog.create(activity, camera.label);
        final boolean[] connected = {false};
        // connectDevice runs on its own thread and must return true. The test holds the dialog's
        // monitor until that thread is blocked on it, then lets the connect finish and register
        // the camera. Only then is the monitor released, so a caller still waiting for a notify
        // that was already sent would be alive after the 2 s join.
        Thread caller = new Thread(() -> connected[0] = dialog.connectDevice(camera));
        synchronized (dialog) { // the caller is held before its wait while the connect runs to its end
            caller.start();
            for (int i = 0; i < 200 && caller.getState() != Thread.State.BLOCKED; i++) {
                Thread.sleep(5);
            }
            for (int i = 0; i < 200 && !CameraDevice.getInstances().contains(camera); i++) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(20);
            }
        }
        caller.join(2000);
        assertFalse(caller.isAlive());
        assertTrue(connected[0]);
    }

    @Test
    public void listsSettingsAndChangesResolutionOnTheCamera() throws Exception {
        // The stub offers three resolutions, with 1920x1080 30P as the current one.
        camera.refresh();
        SettingItem resolution = camera.state.settings.get("video_resolution");
        assertEquals("1920x1080 30P", resolution.value);
        assertEquals(3, resolution.values.size());

        // picked in the settings dialog
        Activity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        new SettingsDialog(activity, resolution, camera).show();
        // Clicking the item at the value's index sends the new value; the change lands
        // asynchronously and is polled for up to 2 s.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(resolution.values.indexOf("1280x720 60P"));
        for (int i = 0; i < 100 && !resolution.value.equals("1280x720 60P"); i++) {
            Thread.sleep(20);
        }
        assertEquals("1280x720 60P", resolution.value);
        // sent again, the same value is no change
        assertFalse(camera.updateSettingValue(resolution, "1280x720 60P", false, true).changed);

        // a second connection reads the value back from the camera
        camera.stop(true);
        // stop drops the connection and refresh reads the settings from the camera again, so the
        // picked value must have reached it; setting 4K with the toast enabled fails and shows
        // message -100.
        assertTrue(camera.refresh().success);
        assertEquals("1280x720 60P", camera.state.settings.get("video_resolution").value);
        assertFalse(camera.updateSettingValue(camera.state.settings.get("video_resolution"), "4K", true, false).success);
        assertEquals(ErrorMessages.getMessage(RuntimeEnvironment.getApplication(), -100), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void noCameraGivesFailure() throws Exception {
        int closed;
        // Binding port 0 and then closing the socket yields a port with nothing listening, so
        // refresh fails with error code -2 and the camera stays disconnected.
        try (ServerSocket s = new ServerSocket(0)) {
            closed = s.getLocalPort();
        }
        SettingsStore.putInt("camera_http_port", closed);
        camera = CameraManager.getInstance().getCurrent();
        CommandResult result = camera.refresh();
        assertFalse(result.success);
        assertEquals(Integer.valueOf(-2), result.errorCode);
        assertFalse(camera.isConnected());
    }

    @Test
    public void fileManagerListsDownloadsAndDeletesCameraFiles() throws Exception {
        camera.refresh();
        // Listing /DCIM/ on the camera yields the one 1000-byte MOV0001.MOV, typed as a video.
        ArrayList<FileInfo> files = FileManager.getInstance().listFiles(camera, "/DCIM/", null, false, false, true);
        assertEquals(1, files.size());
        assertEquals("/DCIM/MOV0001.MOV", files.get(0).path);
        assertEquals(1000, files.get(0).size);
        assertEquals(FileInfo.FileType.TYPE_VIDEO, files.get(0).fileType);

        // the folder screen's download, whose end the showing screen hears of
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        FragmentNavigator.init(activity, android.R.id.content);
        Screen screen = new Screen();
        FragmentNavigator.show(screen, false);
        shadowOf(Looper.getMainLooper()).idle();
        FileInfo movie = files.get(0);
        // The download reports to the shown screen; up to 100 rounds of 50 ms wait for DOWNLOADED,
        // and then the local file must hold all 1000 bytes.
        camera.downloadFile(movie, true, 1, false);
        for (int i = 0; i < 100 && screen.status != DownloadStatus.DOWNLOADED; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(DownloadStatus.DOWNLOADED, screen.status);
        assertEquals(1000, movie.getFile().length());

        // and its delete
        assertTrue(FileManager.getInstance().deleteFiles(camera, null, movie).isEmpty());
        // Beyond the empty list returned by deleteFiles, the file must also be gone from the
        // stub's card folder.
        assertFalse(new File(stub.folder, "DCIM/MOV0001.MOV").exists());
    }
}
