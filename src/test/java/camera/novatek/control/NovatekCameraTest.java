/*
 * Runs the same kind of checks against NovatekCamera and NovatekCameraStub. The card is laid out
 * as CARDV/MOVIE holding MOV0001.MP4 of 1000 zero bytes, and listings are taken from the card
 * root. The assertions show where this driver differs from AitCamera: connect needs the stub's
 * event socket as well as HTTP, takePhoto returns the new path, file protection is refused, and a
 * second delete and a reply without status give their own codes.
 */
package camera.novatek.control;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import app.camera.ait.EventRecorder;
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

@RunWith(RobolectricTestRunner.class)
public class NovatekCameraTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private NovatekCameraStub stub;
    private NovatekCamera camera;
    private HashMap<String, Object> connected;
    private final EventRecorder listener = new EventRecorder();

    @Before
    public void setUp() throws Exception {
        File card = tmp.newFolder("card");
        new File(card, "CARDV/MOVIE").mkdirs();
        Files.write(new File(card, "CARDV/MOVIE/MOV0001.MP4").toPath(), new byte[1000]);
        stub = new NovatekCameraStub(card);
        NovatekConfig config = new NovatekConfig(null);
        config.host = "127.0.0.1";
        config.httpPort = stub.start();
        // The event port is the stub's socket port; connect fails without it, as the last test
        // shows.
        config.eventPort = stub.socketPort;
        camera = new NovatekCamera(null, config);
        camera.setEventListener(listener);
        connected = camera.connect(null, null, false, 5000);
    }

    @After
    public void tearDown() {
        camera.stop(1000);
        stub.stop();
    }

    private HashMap<String, String> file(String name) {
        // Lists from the card root, so both movie and photo entries turn up, and returns the first
        // entry whose name starts with the prefix, or null.
        ArrayList<HashMap<String, String>> files = (ArrayList<HashMap<String, String>>) camera.getFileList("/", 5000).get("param");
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
        assertEquals("NT-STUB-1.0", connected.get("fw_ver"));
        assertEquals("NT96660", connected.get("chip"));
        boolean offered = false;
        for (HashMap<String, Object> info : (ArrayList<HashMap<String, Object>>) connected.get("settinginfos")) {
            if (info.get("type").equals("video_resolution")) {
                assertEquals("1920x1080 30P", info.get("param"));
                assertEquals("1920x1080 30P;1280x720 30P;848x480 30P;640x480 30P;", info.get("options"));
                offered = true;
            }
        }
        assertTrue(offered);

        assertEquals(0, camera.stop(1000).get("errorCode"));
        // After stop, a request fails with -26, the same code that AitCamera gives.
        assertEquals(-26, camera.getParameter("video_resolution", 1000).get("errorCode"));
    }

    @Test
    public void readsAndChangesSetting() {
        assertEquals("1920x1080 30P", camera.getParameter("video_resolution", 5000).get("param"));
        // The setting is written by its label, and reading it back proves that the stub changed.
        assertEquals(0, camera.setParameter("video_resolution", "1280x720 30P", 5000).get("errorCode"));
        assertEquals("1280x720 30P", camera.getParameter("video_resolution", 5000).get("param"));
        // an index the camera does not offer
        assertEquals(-5, camera.setParameter("video_resolution", "7", 5000).get("errorCode"));
        // an empty passphrase is read as such
        stub.passphrase = "";
        assertEquals("", camera.getParameter("wifi_password", 5000).get("param"));
    }

    @Test
    public void takesPhoto() {
        HashMap<String, Object> result = camera.takePhoto(5000);
        assertEquals(0, result.get("errorCode"));
        // Unlike AitCamera, the reply carries the new photo's card path in param, and the photo
        // goes under CARDV/PHOTO.
        assertEquals("/CARDV/PHOTO/IMG0001.JPG", result.get("param"));
        assertEquals("/CARDV/PHOTO/IMG0001.JPG", file("IMG0001").get("path"));
    }

    @Test
    public void startsAndStopsRecording() {
        assertEquals(0, camera.startRecord(5000).get("errorCode"));
        assertEquals("record", camera.getParameter("status", 5000).get("param"));
        assertEquals(0, camera.stopRecord(5000).get("errorCode"));
        assertEquals("idle", camera.getParameter("status", 5000).get("param"));
        assertEquals("/CARDV/MOVIE/MOV0002.MP4", file("MOV0002").get("path"));
    }

    @Test
    public void listsAndDeletesFilesButDoesNotProtect() {
        HashMap<String, String> movie = file("MOV0001");
        assertEquals("/CARDV/MOVIE/MOV0001.MP4", movie.get("path"));
        assertEquals("1000", movie.get("size"));

        // Protection is refused with -2, and the delete that follows still goes through.
        assertEquals(-2, camera.setParameter("file_protect", "on", 5000).get("errorCode"));
        assertEquals(0, camera.deleteFile("/CARDV/MOVIE/MOV0001.MP4", 5000).get("errorCode"));
        assertEquals(null, file("MOV0001"));
        // A repeat delete of a file that is already gone gives -11.
        assertEquals(-11, camera.deleteFile("/CARDV/MOVIE/MOV0001.MP4", 5000).get("errorCode"));
    }

    @Test
    public void downloadsFileAndThumbnail() throws Exception {
        File movie = new File(tmp.getRoot(), "movie.mp4");
        // Results arrive through the listener, so each download is awaited with nextDownload; the
        // thumbnail's first byte, 0xFF, shows that JPEG data was saved.
        camera.downloadFile("tag", movie, "/CARDV/MOVIE/MOV0001.MP4", true, 0, false, 5000);
        assertEquals(DownloadStatus.DOWNLOADED, listener.nextDownload());
        assertEquals(1000, movie.length());

        File thumb = new File(tmp.getRoot(), "thumb.jpg");
        camera.downloadThumbnail("tag", thumb, "/CARDV/MOVIE/MOV0001.MP4", true, 0, 5000);
        assertEquals(DownloadStatus.DOWNLOADED, listener.nextDownload());
        assertEquals((byte) 0xFF, Files.readAllBytes(thumb.toPath())[0]);
    }

    @Test
    public void recordingStartedOnCameraReachesListener() throws Exception {
        // After the stub's record(true, true), the listener must see event 19, skipping any
        // earlier events.
        stub.record(true, true);
        assertTrue(listener.awaitEvent(19));
    }

    @Test
    public void connectFailsWithoutCameraAndReplyWithoutStatusGivesMinus6() throws Exception {
        NovatekConfig nowhere = new NovatekConfig(null);
        nowhere.host = "127.0.0.1";
        try (ServerSocket s = new ServerSocket(0)) {
            // Here the closed port is the event port, with httpPort left at its default, and that
            // alone makes connect fail with -2.
            nowhere.eventPort = s.getLocalPort();
        }
        assertEquals(-2, new NovatekCamera(null, nowhere).connect(null, null, false, 2000).get("errorCode"));

        stub.server.removeContext("/");
        // The root handler is replaced by one that answers with only a Cmd element, which makes
        // takePhoto fail with -6 even though HTTP succeeded.
        stub.server.createContext("/", ex -> {
            byte[] body = "<Function><Cmd>1001</Cmd></Function>".getBytes(StandardCharsets.UTF_8);
            ex.sendResponseHeaders(200, body.length);
            ex.getResponseBody().write(body);
            ex.close();
        });
        assertEquals(-6, camera.takePhoto(5000).get("errorCode"));
    }
}
