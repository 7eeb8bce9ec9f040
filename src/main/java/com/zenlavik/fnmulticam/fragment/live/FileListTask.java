/*
 * Lists the files beside the selected file and opens the preview on that file with the list,
 * dismissing the progress dialog first.
 */
package com.zenlavik.fnmulticam.fragment.live;

import com.zenlavik.fnmulticam.camera.CameraDevice;
import com.zenlavik.fnmulticam.dialog.ProgressDialogHelper;
import com.zenlavik.fnmulticam.file.FileInfo;
import com.zenlavik.fnmulticam.fragment.preview.PreviewFragment;

import java.io.File;
import java.util.ArrayList;

class FileListTask implements Runnable {
    final FileInfo fileInfo;
    final LiveClickListener listener;

    FileListTask(final LiveClickListener l, final FileInfo f) {
        super();
        this.listener = l;
        this.fileInfo = f;
    }
    
    @Override
    public void run() {
        final File file = new File(this.fileInfo.path);
        // A file cached in place is listed with a null camera, otherwise through the fragment's
        // primary camera, and the same camera goes to the preview.
        final CameraDevice currentCamera = this.fileInfo.isCachedInPlace() ? null : this.listener.fragment.primaryCamera;
        final ArrayList<FileInfo> list = this.listener.fragment.mediaManager.listFiles(currentCamera, file.getParent(), null, false, false, true);
        // The dialog is dismissed even when the listing returns null, in which case no preview
        // opens.
        ProgressDialogHelper.dismiss();
        if (list != null) {
            PreviewFragment.launch(this.fileInfo, list, currentCamera, null, true, false);
        }
    }
}
