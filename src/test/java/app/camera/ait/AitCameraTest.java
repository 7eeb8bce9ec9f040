/*
 * Exercises AitCamera over HTTP against an AitCameraStub that serves a temporary card folder on
 * 127.0.0.1. Before each test the card gets DCIM/MOV0001.MOV of 1000 zero bytes, the stub starts,
 * CameraSettings is pointed at its HTTP and notify ports, and the camera connects. After each test
 * the camera is stopped before the stub. The calls checked here return a HashMap whose errorCode
 * is 0 on success, with any data under param, while download outcomes and pushed events arrive
 * only through the EventRecorder.
 */
package app.camera.ait;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.DhcpInfo;
import android.net.wifi.WifiManager;

import app.sdk.event.DownloadStatus;

import java.io.File;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AitCameraTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private AitCameraStub stub;
    private AitCamera camera;
    /**
     * The result of the connect made in setUp, kept so that a test can check the firmware, model
     * and setting list it carried.
     */
    private HashMap<String, Object> connected;
    private final EventRecorder listener = new EventRecorder();

    @Before
    public void setUp() throws Exception {
        File card = tmp.newFolder("card");
        new File(card, "DCIM").mkdirs();
        Files.write(new File(card, "DCIM/MOV0001.MOV").toPath(), new byte[1000]);
        stub = new AitCameraStub(card);
        CameraSettings settings = new CameraSettings(null);
        settings.host = "127.0.0.1";
        settings.httpPort = stub.start();
        settings.eventPort = stub.notifyPort;
        camera = new AitCamera(null, settings);
        camera.setEventListener(listener);
        connected = camera.connect(null, null, false, 5000);
    }

    @After
    public void tearDown() {
        camera.stop(1000);
        stub.stop();
    }

    /**
     * Lists /DCIM/ afresh on each call and returns the first entry whose name starts with the
     * prefix, or null if none does, so tests see the card as it is after a change.
     */
    private HashMap<String, String> file(String name) {
        ArrayList<HashMap<String, String>> files = (ArrayList<HashMap<String, String>>) camera.getFileList("/DCIM/", 5000).get("param");
        for (HashMap<String, String> f : files) {
            if (f.get("name").startsWith(name)) {
                return f;
            }
        }
        return null;
    }

    @Test
    public void connectReadsCameraAndSettingsThenDisconnects() {
        assertEquals(0, connected.get("errorCode"));
        assertEquals("V1.0.3", connected.get("fw_ver"));
        assertEquals("AIT-DVR", connected.get("model"));
        boolean offered = false;
        for (HashMap<String, Object> info : (ArrayList<HashMap<String, Object>>) connected.get("settinginfos")) {
            if (info.get("type").equals("video_resolution")) {
                assertEquals("1920x1080 30P", info.get("param"));
                assertEquals("1920x1080 30P;1280x720 30P;1280x720 60P;", info.get("options"));
                offered = true;
            }
        }
        assertTrue(offered);

        assertEquals(0, camera.stop(1000).get("errorCode"));
        // Once the camera is stopped, a request no longer succeeds and comes back with -26.
        assertEquals(-26, camera.getParameter("video_resolution", 1000).get("errorCode"));
    }

    @Test
    public void connectsToWifiGatewayWhenNoHostIsSet() {
        Context context = RuntimeEnvironment.getApplication();
        DhcpInfo dhcp = new DhcpInfo();
        dhcp.gateway = 0x0100007f;
        shadowOf((WifiManager) context.getSystemService(Context.WIFI_SERVICE)).setDhcpInfo(dhcp);
        // Built from the context with no host set, so the host has to come from the Wi-Fi gateway;
        // its event port differs from the one setUp's camera already uses.
        CameraSettings gateway = new CameraSettings(context);
        gateway.httpPort = stub.server.getAddress().getPort();
        gateway.eventPort = stub.notifyPort + 1;
        AitCamera other = new AitCamera(context, gateway);
        assertEquals(0, other.connect(null, null, false, 5000).get("errorCode"));
        other.stop(1000);
    }

    @Test
    public void readsAndChangesSetting() {
        assertEquals("1920x1080 30P", camera.getParameter("video_resolution", 5000).get("param"));
        // Each change is read back, so the test proves that the stub's state moved and not just
        // that the call returned 0.
        assertEquals(0, camera.setParameter("video_resolution", "1280x720 60P", 5000).get("errorCode"));
        assertEquals("1280x720 60P", camera.getParameter("video_resolution", 5000).get("param"));
        // a value the camera does not offer
        assertEquals(-5, camera.setParameter("video_resolution", "4K", 5000).get("errorCode"));
        // name and key go out encoded, so a space and '&' arrive whole
        assertEquals(0, camera.setParameter("wifi", "my cam|pass&word1", 5000).get("errorCode"));
        assertEquals("my cam|pass&word1", camera.getParameter("wifi", 5000).get("param"));
    }

    @Test
    public void takesPhoto() {
        assertEquals(0, camera.takePhoto(5000).get("errorCode"));
        // On a card that holds only a movie, the first photo is numbered 0001.
        assertEquals("/DCIM/IMG0001.JPG", file("IMG").get("path"));
    }

    @Test
    public void startsAndStopsRecording() {
        assertEquals(0, camera.startRecord(5000).get("errorCode"));
        assertEquals("record", camera.getParameter("status", 5000).get("param"));
        assertEquals(0, camera.stopRecord(5000).get("errorCode"));
        assertEquals("idle", camera.getParameter("status", 5000).get("param"));
        // The clip just recorded takes the next number after the MOV0001 written in setUp.
        assertEquals("/DCIM/MOV0002.MOV", file("MOV0002").get("path"));
    }

    @Test
    public void listsProtectsAndDeletesFiles() {
        HashMap<String, String> movie = file("MOV0001");
        assertEquals("/DCIM/MOV0001.MOV", movie.get("path"));
        assertEquals("1000", movie.get("size"));
        // An unprotected file carries no permission key at all, so the lookup gives null rather
        // than a value.
        assertEquals(null, movie.get("permission"));

        // The protect setting takes the bare file name, not the /DCIM/ path; after it the entry
        // reads readonly and a delete is refused with -30.
        assertEquals(0, camera.setParameter("file_protect", "MOV0001.MOV", 5000).get("errorCode"));
        assertEquals("readonly", file("MOV0001").get("permission"));
        assertEquals(-30, camera.deleteFile("/DCIM/MOV0001.MOV", 5000).get("errorCode"));

        camera.takePhoto(5000);
        assertEquals(0, camera.deleteFile("/DCIM/IMG0001.JPG", 5000).get("errorCode"));
        assertEquals(null, file("IMG"));
        // Deleting a file that is already gone is its own failure, -10, and not a repeat success.
        assertEquals(-10, camera.deleteFile("/DCIM/IMG0001.JPG", 5000).get("errorCode"));
    }

    @Test
    public void downloadsFileAndThumbnail() throws Exception {
        File movie = new File(tmp.getRoot(), "movie.mov");
        // The outcome comes through the listener, not the return value, so the test blocks on
        // nextDownload for the final status.
        camera.downloadFile("tag", movie, "/DCIM/MOV0001.MOV", true, 0, false, 5000);
        assertEquals(DownloadStatus.DOWNLOADED, listener.nextDownload());
        assertEquals(1000, movie.length());

        File thumb = new File(tmp.getRoot(), "thumb.jpg");
        camera.downloadThumbnail("tag", thumb, "/DCIM/MOV0001.MOV", true, 0, 5000);
        assertEquals(DownloadStatus.DOWNLOADED, listener.nextDownload());
        // 0xFF is the first byte of every JPEG stream, so this shows that image bytes were saved.
        assertEquals((byte) 0xFF, Files.readAllBytes(thumb.toPath())[0]);

        camera.downloadFile("tag", new File(tmp.getRoot(), "none.mov"), "/DCIM/NONE.MOV", true, 0, false, 5000);
        assertEquals(DownloadStatus.DOWNLOAD_SOURCE_NOT_FOUND, listener.nextDownload());
    }

    @Test
    public void recordingStartedOnCameraReachesListener() throws Exception {
        stub.record(true);
        // The stub pushes the change over the notify port; events that arrive before it are
        // skipped.
        assertTrue(listener.awaitEvent(19));
    }

    @Test
    public void connectFailsWithoutCameraAndReplyWithoutStatusGivesMinus6() throws Exception {
        CameraSettings nowhere = new CameraSettings(null);
        nowhere.host = "127.0.0.1";
        // Binding port 0 gives a free port, and closing it right away leaves nothing listening
        // there, so the connect is refused and ends in -2 within the 2 s limit.
        try (ServerSocket s = new ServerSocket(0)) {
            nowhere.httpPort = s.getLocalPort();
        }
        assertEquals(-2, new AitCamera(null, nowhere).connect(null, null, false, 2000).get("errorCode"));

        stub.server.removeContext("/cgi-bin/Config.cgi");
        // The stub's command handler is swapped for one that answers 200 with a body holding no
        // status, so the driver must reject a reply that succeeded only at the HTTP level.
        stub.server.createContext("/cgi-bin/Config.cgi", ex -> {
            byte[] body = "OK\n".getBytes(StandardCharsets.UTF_8);
            ex.sendResponseHeaders(200, body.length);
            ex.getResponseBody().write(body);
            ex.close();
        });
        assertEquals(-6, camera.takePhoto(5000).get("errorCode"));
        assertFalse(new File(stub.folder, "DCIM/IMG0001.JPG").exists());
    }
}
