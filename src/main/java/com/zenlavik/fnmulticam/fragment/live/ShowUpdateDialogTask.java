/*
 * A runnable that OtaUpdateListener posts to the UI thread, showing an OK/Cancel update dialog
 * with the prepared message. OK passes this task to ApkDownloadConfirmListener, which reads the
 * download URL from info. Cancel has no listener attached.
 */
package com.zenlavik.fnmulticam.fragment.live;

import android.view.Gravity;

import app.ota.client.info.SwInfo;

import com.zenlavik.fnmulticam.StringRes;
import com.zenlavik.fnmulticam.dialog.DialogUtils;

/**
 * 透過非同步顯示Dialog
 *
 */
class ShowUpdateDialogTask implements Runnable {

    final OtaUpdateListener listener;
    final String message;
    final SwInfo info;

    ShowUpdateDialogTask(OtaUpdateListener listener, String message, SwInfo info) {
        this.listener = listener;
        this.message = message;
        this.info = info;
    }

    @Override
    public void run() {
        // the screen that asked may have been left before the answer came
        if (!listener.fragment.isAdded()) {
            return;
        }
        // Checking isAdded first keeps getActivity and getString from being called on a detached
        // fragment.
        DialogUtils.showDialog(listener.fragment.getActivity(),
                listener.fragment.getString(StringRes.fn_titile_app_ota_update_dowload),
                message, Gravity.CENTER,
                listener.fragment.getString(StringRes.fn_btn_ok),
                new ApkDownloadConfirmListener(this),
                listener.fragment.getString(StringRes.fn_btn_cancel),
                null);
    }

}
