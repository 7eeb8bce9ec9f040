package com.zenlavik.fnmulticam.launch;

import android.os.Handler;
import android.os.Looper;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.zenlavik.fnmulticam.IdRes;
import com.zenlavik.fnmulticam.camera.CameraDevice;
import com.zenlavik.fnmulticam.file.FileInfo;
import com.zenlavik.fnmulticam.settings.SettingItem;
import com.zenlavik.fnmulticam.widget.FNActionBar;

import java.util.ArrayList;

import app.sdk.event.DownloadStatus;

/**
 * A screen of the app, shown by FragmentNavigator in the host's container under the shared action bar.
 * The on... hooks are called on the main thread for the screen that is showing; they do nothing here.
 */
public class BaseFragment extends Fragment {
    private final Handler handler = new Handler(Looper.getMainLooper());

    /** The shared action bar of the host (the view with id action_bar). */
    public FNActionBar getActionBar() {
        FragmentActivity activity = getActivity();
        return activity != null ? (FNActionBar) activity.findViewById(IdRes.action_bar) : null;
    }

    /** Runs the task on the main thread after the delay, unless this screen is destroyed first. */
    public void postDelayed(Runnable task, long delayMillis) {
        handler.postDelayed(task, delayMillis);
    }

    public void runOnUiThread(Runnable task) {
        handler.post(task);
    }

    @Override
    public void onDestroy() {
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    /** Back: leaves this screen for the one it was shown over, or closes the app when there is none. */
    public void onBackPressedAction() {
        FragmentManager manager = getFragmentManager();
        if (manager != null && manager.getBackStackEntryCount() > 0) {
            manager.popBackStack();
        } else if (getActivity() != null) {
            getActivity().finish();
        }
    }

    public void onCameraListChanged(ArrayList<CameraDevice> cameras) {
    }

    public void onSettingsChanged(SettingItem... items) {
    }

    public void onModeSelected(CameraDevice.CameraMode mode, String oldMode) {
    }

    public void onFileChanged(FileInfo file) {
    }

    public void onFileThumbnailChanged(FileInfo file) {
    }

    public void onDeleteResult(ArrayList<FileInfo> successList, ArrayList<FileInfo> failList) {
    }

    public void onFileListLoaded(boolean success, ArrayList<FileInfo> files) {
    }

    public void onCameraEvent(int event, Object data) {
    }

    public void onPointsLoaded(boolean success, ArrayList<FileInfo> files) {
    }

    public void onGoClicked() {
    }

    public void onDownloadStatusChanged(FileInfo file, long fileTransferred, long cameraTransferred, DownloadStatus status) {
    }
}
