package com.zenlavik.fnmulticam;

import android.content.Intent;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.os.Bundle;

import androidx.fragment.app.FragmentActivity;

import com.zenlavik.fnmulticam.camera.CameraDevice;
import com.zenlavik.fnmulticam.camera.CameraManager;
import com.zenlavik.fnmulticam.camera.network.NetworkCamera;
import com.zenlavik.fnmulticam.file.FileManager;
import com.zenlavik.fnmulticam.launch.BaseFragment;
import com.zenlavik.fnmulticam.launch.FragmentNavigator;
import com.zenlavik.fnmulticam.launch.LaunchFragment;

import java.io.File;
import java.util.ArrayList;

/**
 * The app's one activity; instance is the running one. It hosts every screen in its container under the
 * shared action bar, starting with the launch screen.
 */
public class MainActivity extends FragmentActivity {
    public static MainActivity instance;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        instance = this;
        AppContext.init(this);
        FileManager.init(this);
        File sd = FileManager.getInstance().findAlternateStorage();
        AppContext.sdPath = sd != null ? sd.getAbsolutePath() + "/" : null;
        setContentView(LayoutRes.mc_activity_main);
        FragmentNavigator.init(this, IdRes.fragment_container);
        LaunchFragment.open(false);
    }

    @Override
    public void onBackPressed() {
        FragmentNavigator.back();
    }

    /** Screens ask through the activity (ActivityCompat), so the showing one gets the answer here. */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        BaseFragment current = FragmentNavigator.getCurrent();
        if (current != null) {
            current.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    /** The launcher's shortcuts: one for each saved camera, opening the app. */
    public void refreshShortcuts() {
        ArrayList<ShortcutInfo> shortcuts = new ArrayList<>();
        for (CameraDevice camera : CameraManager.getInstance().getAll()) {
            if (camera instanceof NetworkCamera && ((NetworkCamera) camera).saved) {
                shortcuts.add(new ShortcutInfo.Builder(this, ((NetworkCamera) camera).id).setShortLabel(camera.label)
                        .setIntent(new Intent(Intent.ACTION_MAIN, null, this, MainActivity.class)).build());
            }
        }
        getSystemService(ShortcutManager.class).setDynamicShortcuts(shortcuts);
    }
}
