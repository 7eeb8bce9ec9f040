/*
 * Once the user confirms the update dialog built by ShowUpdateDialogTask, downloads the offered
 * APK through OtaInstaller using the fragment's context; nothing happens when the offer has no
 * URL.
 */
package com.zenlavik.fnmulticam.fragment.live;

import com.zenlavik.fnmulticam.update.OtaInstaller;
import com.zenlavik.fnmulticam.widget.MessageDialog;

/**
 * 新APK下載確認訊息框的確認按鈕事件
 *
 */
class ApkDownloadConfirmListener implements MessageDialog.DialogButtonListener {

    final ShowUpdateDialogTask task;

    ApkDownloadConfirmListener(ShowUpdateDialogTask task) {
        this.task = task;
    }

    @Override
    public void onClick(MessageDialog dialog, int which) {
        if (task.info.url != null) {
            OtaInstaller.download(task.listener.fragment.getContext(), task.info.url);
        }
    }
}
