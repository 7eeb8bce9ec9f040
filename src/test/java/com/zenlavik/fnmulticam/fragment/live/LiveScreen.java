package com.zenlavik.fnmulticam.fragment.live;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ComponentName;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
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
import java.time.Duration;
import java.util.Scanner;
import java.util.concurrent.Callable;

import app.camera.ait.AitCameraStub;
import app.camera.ait.CameraStub;
import camera.novatek.control.NovatekCameraStub;

/**
 * The live screen as the app opens it: the app's host with its action bar, a stand-in AIT camera on
 * 127.0.0.1 (the camera host setting points there), connected and registered, then LiveFragment.launch.
 */
class LiveScreen {
    final CameraStub stub;
    final CameraDevice camera;
    MainActivity activity;
    LiveFragment fragment;

    /** An AIT camera (novatek false) or a Novatek camera over the card folder. */
    LiveScreen(File card, boolean novatek) throws Exception {
        AppContext.init(RuntimeEnvironment.getApplication());
        FileManager.init(RuntimeEnvironment.getApplication());
        stub = novatek ? new NovatekCameraStub(card) : new AitCameraStub(card);
        SettingsStore.putString("camera_host", "127.0.0.1");
        SettingsStore.putInt("camera_http_port", stub.start());
        SettingsStore.putInt("camera_event_port", novatek ? ((NovatekCameraStub) stub).socketPort : ((AitCameraStub) stub).notifyPort);
        camera = CameraManager.getInstance().getCurrent();
    }

    /** The camera's answer to an HTTP request (path and query), as the app would get it. */
    String ask(String request) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + stub.server.getAddress().getPort()
                + request).openConnection();
        try (Scanner in = new Scanner(c.getInputStream(), "UTF-8").useDelimiter("\\A")) {
            return in.hasNext() ? in.next() : "";
        }
    }

    /** Sets a value on the AIT camera itself, as its own menu would. */
    void setOnCamera(String property, String value) throws Exception {
        ask("/cgi-bin/Config.cgi?action=set&property=" + property + "&value=" + value);
    }

    /** The value the Novatek camera keeps for a command. */
    String novatekValue(String cmd) throws Exception {
        String all = ask("/?custom=1&cmd=3014");
        int at = all.indexOf("<Cmd>" + cmd + "</Cmd>");
        return all.substring(all.indexOf("<Status>", at) + 8, all.indexOf("</Status>", at));
    }

    LiveScreen open() {
        camera.refresh();
        camera.refreshStatus();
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

    /** The live screen's own view with this id, not one inside the camera views it shows. */
    @SuppressWarnings("unchecked")
    <T extends View> T find(int id) {
        return (T) find(fragment.getView(), id);
    }

    private static View find(View view, int id) {
        if (view.getId() == id) {
            return view;
        }
        if (view instanceof ViewGroup && !(view instanceof LiveGroupLayout)) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), id);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    void click(int id) {
        find(id).performClick();
    }

    /** Runs the main looper on until the condition holds (worker threads post their results to it). */
    void waitFor(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 200; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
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
