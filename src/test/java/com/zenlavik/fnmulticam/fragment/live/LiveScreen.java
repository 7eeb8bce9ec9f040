package com.zenlavik.fnmulticam.fragment.live;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ComponentName;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.zenlavik.fnmulticam.AppContext;
import com.zenlavik.fnmulticam.IdRes;
import com.zenlavik.fnmulticam.MainActivity;
import com.zenlavik.fnmulticam.camera.CameraDevice;
import com.zenlavik.fnmulticam.camera.CameraManager;
import com.zenlavik.fnmulticam.file.FileManager;
import com.zenlavik.fnmulticam.launch.FragmentNavigator;
import com.zenlavik.fnmulticam.settings.SettingsStore;
import com.zenlavik.fnmulticam.widget.FNActionBar;
import com.zenlavik.map.service.LocationTrackService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;

import app.camera.ait.AitCameraStub;

/**
 * The live screen as the app opens it: the app's host with its action bar, a stand-in AIT camera on
 * 127.0.0.1 (the camera host setting points there), connected and registered, then LiveFragment.launch.
 */
class LiveScreen {
    final AitCameraStub stub;
    final CameraDevice camera;
    MainActivity activity;
    LiveFragment fragment;

    LiveScreen(File card) throws Exception {
        AppContext.init(RuntimeEnvironment.getApplication());
        FileManager.init(RuntimeEnvironment.getApplication());
        stub = new AitCameraStub(card);
        SettingsStore.putString("camera_host", "127.0.0.1");
        SettingsStore.putInt("camera_http_port", stub.start());
        SettingsStore.putInt("camera_event_port", stub.notifyPort);
        camera = CameraManager.getInstance().getCurrent();
    }

    /** Sets a value on the camera itself, as its own menu would. */
    void setOnCamera(String property, String value) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + stub.server.getAddress().getPort()
                + "/cgi-bin/Config.cgi?action=set&property=" + property + "&value=" + value).openConnection();
        c.getInputStream().close();
    }

    LiveScreen open() {
        camera.refresh();
        camera.getResult();
        CameraDevice.addInstance(camera, false);
        // the location tracking service that the live map binds to
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, LocationTrackService.class),
                Robolectric.buildService(LocationTrackService.class).create().get().onBind(null));
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        LinearLayout frame = new LinearLayout(activity);
        frame.setOrientation(LinearLayout.VERTICAL);
        FNActionBar bar = new FNActionBar(activity);
        bar.setId(IdRes.action_bar);
        frame.addView(bar);
        FrameLayout container = new FrameLayout(activity);
        container.setId(View.generateViewId());
        frame.addView(container, new LinearLayout.LayoutParams(1080, 1920));
        activity.setContentView(frame);
        FragmentNavigator.init(activity, container.getId());
        LiveFragment.launch(false);
        idle();
        fragment = (LiveFragment) FragmentNavigator.getCurrent();
        return this;
    }

    void click(int id) {
        fragment.getView().findViewById(id).performClick();
    }

    /** Runs the main looper until the condition holds (worker threads post their results to it). */
    void waitFor(java.util.concurrent.Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 200; i++) {
            idle();
            if (condition.call()) {
                return;
            }
            Thread.sleep(20);
        }
        throw new AssertionError("timed out");
    }

    void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    void close() {
        CameraDevice.removeInstance(camera, false);
        camera.stop(true);
        stub.stop();
    }
}
