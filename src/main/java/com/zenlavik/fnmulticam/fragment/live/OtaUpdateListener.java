/*
 * Receives OTA check results from the client library. When the offered app version is newer than
 * the installed one, it fills the localized download message with the offer's fields and posts a
 * ShowUpdateDialogTask to the UI thread. Firmware offers are only logged, and the progress and
 * state callbacks have empty bodies.
 */
package com.zenlavik.fnmulticam.fragment.live;

import androidx.fragment.app.Fragment;

import app.device.Logger;
import app.ota.client.PermissionListener;
import app.ota.client.info.FwInfo;
import app.ota.client.info.SwInfo;

import com.zenlavik.fnmulticam.AppContext;
import com.zenlavik.fnmulticam.StringRes;
import com.zenlavik.fnmulticam.update.OtaVersionChecker;

/**
 *
 * OTA升級確認事件
 *
 */
public class OtaUpdateListener implements PermissionListener {

    final Fragment fragment;

    public OtaUpdateListener(Fragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onStart() {

    }

    @Override
    public void onFinish() {

    }

    @Override
    public void onFail() {

    }

    @Override
    public void onCancel() {

    }

    @Override
    public void onProgress(long which) {

    }

    @Override
    public void onNewFwInfo(boolean isEmpty, FwInfo fwInfo) {
        if (fwInfo == null) {
            return;
        }
        Logger.debug("LiveFragment", "onNewFwInfo: name = " + fwInfo.name + ", url = " + fwInfo.url);
    }

    @Override
    public void onNewSwInfo(boolean isEmpty, SwInfo swInfo) {
        if (swInfo == null) {
            return;
        }
        // The installed version is looked up through the hosting activity, and nothing is shown
        // unless the offer is newer.
        boolean isNewVer = OtaVersionChecker.isNewVersion(fragment.getActivity(), swInfo.version);
        Logger.debug("LiveFragment", "onNewSwInfo: name = " + swInfo.name + ", url = " + swInfo.url);
        if (isNewVer) {
            // Every ${APP_NAME}, ${VERSION} and ${DATE} placeholder in the string resource is
            // replaced with the matching SwInfo field.
            String message = fragment.getString(StringRes.fn_msg_app_ota_update_dowload).replace("${APP_NAME}", swInfo.name)
                    .replace("${VERSION}", swInfo.version).replace("${DATE}", swInfo.date);
            // The dialog is built inside a task handed to the UI thread rather than directly in
            // this callback.
            AppContext.runOnUiThread(new ShowUpdateDialogTask(this, message, swInfo));
        }
    }
}
