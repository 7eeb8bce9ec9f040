/*
 * Sends the camera's file_protect setting with an empty value and, only on a successful result,
 * posts FileLockedToastTask to the UI thread; a failed update shows nothing.
 */
package com.zenlavik.fnmulticam.fragment.live;

import com.zenlavik.fnmulticam.AppContext;
import com.zenlavik.fnmulticam.camera.CameraDevice;

class FileProtectTask implements Runnable {
    final LiveClickListener listener;
    final CameraDevice camera;

    FileProtectTask(final LiveClickListener l, final CameraDevice camera) {
        super();
        this.listener = l;
        this.camera = camera;
    }
    
    @Override
    public void run() {
        if (this.camera.updateSettingValue(this.camera.state.settings.get("file_protect"), "", false, true).success) {
            AppContext.runOnUiThread(new FileLockedToastTask(this));
        }
    }
}
