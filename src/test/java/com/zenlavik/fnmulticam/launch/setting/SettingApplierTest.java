package com.zenlavik.fnmulticam.launch.setting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.zenlavik.fnmulticam.TestHost;
import com.zenlavik.fnmulticam.AppContext;
import com.zenlavik.fnmulticam.MainActivity;
import com.zenlavik.fnmulticam.camera.CameraDevice;
import com.zenlavik.fnmulticam.camera.CameraManager;
import com.zenlavik.fnmulticam.file.FileManager;
import com.zenlavik.fnmulticam.launch.FragmentNavigator;
import com.zenlavik.fnmulticam.settings.SettingItem;
import com.zenlavik.fnmulticam.settings.SettingsStore;
import com.zenlavik.fnmulticam.widget.FNActionBar;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;

import app.camera.ait.AitCameraStub;

/** The settings screen on the app's host, with a stand-in AIT camera on 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
public class SettingApplierTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private AitCameraStub stub;
    private MainActivity activity;
    private FNActionBar actionBar;

    @Before
    public void setUp() throws Exception {
        activity = Robolectric.setupActivity(MainActivity.class);
        AppContext.init(activity.getApplication());
        // AppContext and FileManager are set up from the activity's application, so the activity
        // has to be created first.
        FileManager.init(activity.getApplication());
        stub = new AitCameraStub(tmp.newFolder("card"));
        SettingsStore.putString("camera_host", "127.0.0.1");
        SettingsStore.putInt("camera_http_port", stub.start());
        SettingsStore.putInt("camera_event_port", stub.notifyPort);
        // TestHost.install returns the action bar whose title the no-camera test reads.
        actionBar = TestHost.install(activity);
    }

    @After
    public void tearDown() {
        stub.stop();
    }

    private ListView open(CameraDevice camera) {
        // After apply, idling the main looper lets the settings screen become current, and its
        // root view is the list.
        SettingApplier.apply(camera, false);
        shadowOf(Looper.getMainLooper()).idle();
        return (ListView) FragmentNavigator.getCurrent().getView();
    }

    private int indexOf(ListView list, String key) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (((SettingItem) list.getAdapter().getItem(i)).key.equals(key)) {
                return i;
            }
        }
        // Fails with the missing key named instead of running past the adapter's end.
        throw new AssertionError(key + " is not listed");
    }

    @Test
    public void aValuePickedForACameraSettingIsSetOnTheCamera() throws Exception {
        CameraDevice camera = CameraManager.getInstance().getCurrent();
        // refresh connects to the server and loads the camera's settings. The test goes no further
        // unless it succeeds.
        assertTrue(camera.refresh().success);
        ListView list = open(camera);
        int row = indexOf(list, "video_resolution");
        SettingItem item = (SettingItem) list.getAdapter().getItem(row);
        // Takes index 2 of the setting's values, which matches the dialog item 2 clicked below.
        String picked = item.values.get(2);

        list.performItemClick(null, row, row);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
        // The camera call finishes off the main thread. The loop gives item.value up to 250 rounds
        // of 20 ms, about 5 s, to change, idling between tries.
        for (int i = 0; i < 250 && !picked.equals(item.value); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // A row view built afresh shows the new value as its second line.
        TextView value = (TextView) list.getAdapter().getView(row, null, list).findViewById(android.R.id.text2);
        assertEquals(picked, value.getText().toString());

        // a new connection reads it back from the camera
        camera.stop(true);
        // Stopping and then refreshing reconnects, so the value read into state.settings comes
        // from the camera and not from this item.
        assertTrue(camera.refresh().success);
        assertEquals(picked, camera.state.settings.get("video_resolution").value);
        camera.stop(true);
    }

    @Test
    public void withoutACameraTheAppSettingsAreListed() {
        ListView list = open(null);
        // Child 3 of the action bar holds the title text as its first child.
        assertEquals("Settings", ((TextView) ((LinearLayout) actionBar.getChildAt(3)).getChildAt(0)).getText().toString());
        ArrayList<String> keys = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            keys.add(((SettingItem) list.getAdapter().getItem(i)).key);
        }
        // The key list is used as the failure message, so a miss shows what was listed.
        assertTrue(keys.toString(), keys.contains("speed_unit") && keys.contains("file_cache_clear"));
    }
}
