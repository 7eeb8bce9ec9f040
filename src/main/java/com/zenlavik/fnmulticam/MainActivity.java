package com.zenlavik.fnmulticam;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.os.Bundle;

import androidx.fragment.app.FragmentActivity;

import com.zenlavik.fnmulticam.camera.CameraDevice;
import com.zenlavik.fnmulticam.camera.CameraManager;
import com.zenlavik.fnmulticam.camera.network.NetworkCamera;
import com.zenlavik.fnmulticam.camera.otg.OtgCamera;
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
    /** USB storage on the phone's USB port (OTG) mounted or unmounted: its card comes or goes as an OTG camera. */
    private final BroadcastReceiver storageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            OtgCamera.onStorageChanged(new File(intent.getData().getPath()), Intent.ACTION_MEDIA_MOUNTED.equals(intent.getAction()));
        }
    };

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
        if (AppConfig.otgCameras) {
            IntentFilter filter = new IntentFilter(Intent.ACTION_MEDIA_MOUNTED);
            filter.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
            filter.addDataScheme("file");
            registerReceiver(storageReceiver, filter);
        }
    }

    @Override
    protected void onDestroy() {
        if (AppConfig.otgCameras) {
            unregisterReceiver(storageReceiver);
        }
        super.onDestroy();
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
