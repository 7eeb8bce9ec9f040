package com.zenlavik.fnmulticam.camera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.zenlavik.fnmulticam.AppContext;
import com.zenlavik.fnmulticam.file.FileInfo;
import com.zenlavik.fnmulticam.file.FileManager;
import com.zenlavik.fnmulticam.settings.SettingItem;
import com.zenlavik.fnmulticam.settings.SettingsStore;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.ArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.camera.ait.AitCameraStub;

@RunWith(RobolectricTestRunner.class)
public class CameraManagerTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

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
        assertTrue(camera.refresh().success);
        assertTrue(camera.getResult().success);
        assertTrue(camera.isConnected());
        assertEquals("AIT-DVR", camera.state.model);
        assertEquals("V1.0.3", camera.state.firmware);
        assertTrue(camera.isVideoMode());
        assertFalse(camera.isRecording());

        assertTrue(camera.startRecording(true).success);
        assertTrue(camera.getResult().success);
        assertTrue(camera.isRecording());
    }

    @Test
    public void listsSettingsAndChangesResolutionOnTheCamera() {
        camera.refresh();
        SettingItem resolution = camera.state.settings.get("video_resolution");
        assertEquals("1920x1080 30P", resolution.value);
        assertEquals(3, resolution.values.size());

        CommandResult result = camera.updateSettingValue(resolution, "1280x720 60P", true, false);
        assertTrue(result.success);
        assertTrue(result.changed);

        // a second connection reads the value back from the camera
        camera.stop(true);
        assertTrue(camera.refresh().success);
        assertEquals("1280x720 60P", camera.state.settings.get("video_resolution").value);
        assertFalse(camera.updateSettingValue(camera.state.settings.get("video_resolution"), "4K", true, false).success);
    }

    @Test
    public void noCameraGivesFailure() throws Exception {
        int closed;
        try (ServerSocket s = new ServerSocket(0)) {
            closed = s.getLocalPort();
        }
        SettingsStore.putInt("camera_http_port", closed);
        CommandResult result = camera.refresh();
        assertFalse(result.success);
        assertEquals(Integer.valueOf(-2), result.errorCode);
        assertFalse(camera.isConnected());
    }

    @Test
    public void fileManagerListsCameraFiles() {
        camera.refresh();
        ArrayList<FileInfo> files = FileManager.getInstance().listFiles2(camera, "/DCIM/", null, false, false, true);
        assertEquals(1, files.size());
        assertEquals("/DCIM/MOV0001.MOV", files.get(0).path);
        assertEquals(1000, files.get(0).size);
        assertEquals(FileInfo.FileType.TYPE_VIDEO, files.get(0).fileType);
    }
}
