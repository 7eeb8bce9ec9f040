/*
 * Drives the live screen's update check against a local UpdateServer. Each test first calls offer
 * to point the static PermissionRequest.serverUrl at a server offering a given version, then opens
 * the screen and watches for the update prompt dialog. setUp grants every permission the package
 * requests and writes a small file that the server hands out as the update package. tearDown
 * clears the shared URL and stops the server and the screen.
 */
package com.zenlavik.fnmulticam.fragment.live;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.zenlavik.fnmulticam.AppConfig;
import com.zenlavik.fnmulticam.StringRes;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;

import app.ota.client.PermissionRequest;
import replacement.ota.UpdateServer;

/** The app update check the live screen starts once permissions are answered, against a local update server. */
@RunWith(RobolectricTestRunner.class)
public class OtaUpdateListenerTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private LiveScreen screen;
    private UpdateServer server;
    private File apk;

    @Before
    public void setUp() throws Exception {
        screen = new LiveScreen(tmp.newFolder("card"), false);
        // Reads the exact permission list the package requests, so granting all of it leaves no
        // permission question open when the screen opens.
        String[] permissions = RuntimeEnvironment.getApplication().getPackageManager()
                .getPackageInfo(RuntimeEnvironment.getApplication().getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions;
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(permissions);
        apk = tmp.newFile("app-2.0.apk");
        // The content only has to be known: the test later compares the file the installer intent
        // points at with this one, byte for byte.
        Files.write(apk.toPath(), new byte[]{'P', 'K', 3, 4, 42});
    }

    @After
    public void tearDown() {
        // serverUrl is static, so it is reset here to keep later tests from reaching this stopped
        // server.
        PermissionRequest.serverUrl = null;
        // server is assigned only in offer, so every test has to call offer before it ends.
        server.stop();
        screen.close();
    }

    private void offer(String version) throws Exception {
        server = new UpdateServer("MultiCam", version, "2026-12-01", apk);
        // start(0) lets the server pick a free port, and its return value is used as the port in
        // the URL.
        PermissionRequest.serverUrl = "http://127.0.0.1:" + server.start(0);
    }

    @Test
    public void newerVersionIsOfferedThenDownloadedAndHandedToTheInstaller() throws Exception {
        offer("2.0");
        screen.open();
        screen.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(screen.activity.getString(StringRes.fn_titile_app_ota_update_dowload), shadowOf(prompt).getTitle().toString());
        assertTrue(shadowOf(prompt).getMessage().toString().contains("MultiCam 2.0 (2026-12-01)"));

        prompt.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Intent[] install = new Intent[1];
        // The one-slot array lets the lambda store the intent it finds, since a lambda cannot
        // assign a local variable. The wait lasts until the download finishes and an activity is
        // started.
        screen.waitFor(() -> (install[0] = shadowOf(screen.activity).getNextStartedActivity()) != null);
        assertEquals(Intent.ACTION_VIEW, install[0].getAction());
        assertEquals("application/vnd.android.package-archive", install[0].getType());
        // Reading the intent's data URI through the content resolver checks that the downloaded
        // copy matches the served file.
        try (InputStream in = screen.activity.getContentResolver().openInputStream(install[0].getData())) {
            assertArrayEquals(Files.readAllBytes(apk.toPath()), in.readAllBytes());
        }
    }

    @Test
    public void sameVersionIsNotOffered() throws Exception {
        // Offering the app's own version must not bring up a prompt.
        offer(AppConfig.version);
        screen.open();
        // asked counts the requests the server answered. Once it reaches 1 the check has had its
        // reply, and the sleep and idle give the reply's handling time to post a dialog before the
        // test asserts that none appeared.
        screen.waitFor(() -> server.asked == 1);
        Thread.sleep(300);
        screen.idle();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }
}
