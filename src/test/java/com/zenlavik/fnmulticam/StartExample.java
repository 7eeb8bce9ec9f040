/*
 * Drives the whole app under Robolectric. It configures SettingsStore and the stubs, starts
 * MainActivity, and steps through each screen by polling the main looper with waitFor until the
 * expected fragment or dialog appears. It then checks the live screen's views and writes a PNG of
 * the window. The finally block undoes the static changes the run makes, so a failure midway does
 * not leave the layout flag set or cameras and stubs running.
 */
package com.zenlavik.fnmulticam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;

import com.zenlavik.fnmulticam.camera.CameraDevice;
import com.zenlavik.fnmulticam.fragment.live.LiveFragment;
import com.zenlavik.fnmulticam.launch.FragmentNavigator;
import com.zenlavik.fnmulticam.settings.SettingsStore;
import com.zenlavik.fnmulticam.teach.TeachFragment;
import com.zenlavik.fnmulticam.disclaimer.DisclaimerFragment;
import com.zenlavik.map.service.LocationTrackService;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.net.URL;
import java.time.Duration;
import java.util.concurrent.Callable;

import app.camera.ait.AitCameraStub;
import camera.novatek.control.NovatekCameraStub;

/**
 * The start (README): both stand-in cameras on 127.0.0.1 and the app pointed at the AIT one, which is
 * recording. MainActivity, its permissions granted, is walked through a first start of the build with the
 * step-by-step tutorial: launch screen, disclaimer, tutorial closed, the connect prompt answered OK, and the
 * live screen shows the camera. The screen is saved as target/start.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartExample {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void startsToTheLiveScreenOfTheCamera() throws Exception {
        AitCameraStub ait = new AitCameraStub(tmp.newFolder("ait"));
        NovatekCameraStub novatek = new NovatekCameraStub(tmp.newFolder("novatek"));
        // The NovatekCameraStub runs as well, although SettingsStore points only at the
        // AitCameraStub.
        novatek.start();
        Application app = RuntimeEnvironment.getApplication();
        AppContext.init(app);
        SettingsStore.putString("camera_host", "127.0.0.1");
        SettingsStore.putInt("camera_http_port", ait.start());
        SettingsStore.putInt("camera_event_port", ait.notifyPort);
        // firmware that reports its card and is up to date
        new URL("http://127.0.0.1:" + ait.server.getAddress().getPort()
                + "/cgi-bin/Config.cgi?action=set&property=FWversion&value=GX1_V1.9.3").openStream().close();
        // Recording starts before launch, which is why the live screen must show the recording
        // icon.
        ait.record(true);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        // Robolectric runs no services: the live map's location service is bound to a created one
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, LocationTrackService.class),
                Robolectric.buildService(LocationTrackService.class).create().get().onBind(null));
        // A static flag, reset in the finally block so that later tests see false again.
        AppConfig.cedarLayout = true;
        try {
            // setup() takes the activity through create, start and resume, with the granted
            // permissions already in place.
            MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
            waitFor(() -> FragmentNavigator.getCurrent() instanceof DisclaimerFragment);
            activity.findViewById(IdRes.btn_accept).performClick();
            waitFor(() -> FragmentNavigator.getCurrent() instanceof TeachFragment);
            activity.findViewById(IdRes.iv_close).performClick();
            waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
            ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            // To pass, exactly one CameraDevice must exist and the connect prompt must be closed.
            waitFor(() -> CameraDevice.getInstances().size() == 1 && !ShadowAlertDialog.getLatestAlertDialog().isShowing());

            View live = FragmentNavigator.getCurrent().getView();
            assertTrue(FragmentNavigator.getCurrent() instanceof LiveFragment);
            assertEquals(DrawableRes.mc_live_btn_video_recording,
                    shadowOf(((ImageView) live.findViewById(IdRes.img_action)).getDrawable()).getCreatedFromResId());
            assertEquals(View.VISIBLE, live.findViewById(IdRes.ui_record_status).getVisibility());
            assertEquals(View.VISIBLE, live.findViewById(IdRes.img_sdcard).getVisibility());

            View screen = activity.getWindow().getDecorView();
            // The qualifiers give a 360 x 640 dp screen at xhdpi, which is twice dp, so about 720
            // x 1280 pixels; NATIVE graphics mode makes draw() fill real pixels.
            Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
            screen.draw(new Canvas(bitmap));
            // The target folder must already exist in the working directory, or the stream throws
            // FileNotFoundException.
            try (FileOutputStream out = new FileOutputStream(new File("target", "start.png"))) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
        } finally {
            AppConfig.cedarLayout = false;
            // The cameras are stopped before the stubs they talk to.
            for (CameraDevice camera : CameraDevice.getInstances()) {
                camera.stop(true);
            }
            ait.stop();
            novatek.stop();
        }
    }

    /** Runs the main looper on (its clock too) until the condition holds; worker threads post to it. */
    private static void waitFor(Callable<Boolean> condition) throws Exception {
        // Runs up to 200 rounds, each moving the looper clock 100 ms and sleeping 20 ms so worker
        // threads can post. That allows 20 s of looper time and at least 4 s of real time before
        // the final check fails.
        for (int i = 0; i < 200 && !condition.call(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
        }
        assertTrue(condition.call());
    }
}
