package com.zenlavik.fnmulticam;

import android.content.Intent;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.os.Bundle;

import androidx.fragment.app.FragmentActivity;

import com.zenlavik.fnmulticam.camera.CameraDevice;
import com.zenlavik.fnmulticam.camera.CameraManager;
import com.zenlavik.fnmulticam.camera.network.NetworkCamera;

import java.util.ArrayList;

/**
 * The app's one activity; instance is the running one.
 */
public class MainActivity extends FragmentActivity {
    public static MainActivity instance;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        instance = this;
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
