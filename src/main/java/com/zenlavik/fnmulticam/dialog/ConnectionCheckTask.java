/*
 * Background check run before offering a connection: it picks the camera to connect to and then
 * posts ShowConnectDialogTask to act on it. When a remote camera is already registered among the
 * CameraDevice instances it stops there, only dismissing the progress dialog in remote or legacy
 * mode. Otherwise it takes the manager's current camera, or failing that listens to camera-list
 * updates for one second and takes the first remote camera from the latest one; the device passed
 * on may be null.
 */
package com.zenlavik.fnmulticam.dialog;

import android.app.Activity;

import com.zenlavik.fnmulticam.AppConfig;
import com.zenlavik.fnmulticam.AppContext;
import com.zenlavik.fnmulticam.camera.CameraDevice;
import com.zenlavik.fnmulticam.camera.CameraListListener;
import com.zenlavik.fnmulticam.camera.CameraManager;

import java.util.ArrayList;

final class ConnectionCheckTask implements Runnable {

    final Activity activity;

    ConnectionCheckTask(Activity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        for (CameraDevice camera : CameraDevice.getInstances()) {
            if (camera.type == CameraDevice.CameraType.CAMERA_REMOTE) {
                if (AppConfig.remoteMode || AppConfig.legacyMode) {
                    ProgressDialogHelper.dismiss();
                }
                return;
            }
        }

        CameraDevice device = CameraManager.getInstance().getCurrent();
        if (device == null) {
            final ArrayList<CameraDevice> list = new ArrayList<>();
            CameraListListener listener = new CameraListListener() {
                @Override
                public void onCameraListUpdated(ArrayList<CameraDevice> localCameras, ArrayList<CameraDevice> remoteCameras) {
                    // Each update replaces the list, so only the last update within the window
                    // counts; updates with two and then one remote camera leave one.
                    list.clear();

                    for (CameraDevice camera : localCameras) {
                        if (camera.type == CameraDevice.CameraType.CAMERA_REMOTE) {
                            list.add(camera);
                        }
                    }
                }
            };
            CameraManager.getInstance().addListener(listener);
            try {
                // Blocks this thread for the listening window, which is why prepareAndConnect
                // starts the task on its own thread.
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            CameraManager.getInstance().removeListener(listener);

            if (list.size() > 0) {
                device = list.get(0);
            }
        }
        AppContext.postDelayed(new ShowConnectDialogTask(this, device), 100);
    }
}
