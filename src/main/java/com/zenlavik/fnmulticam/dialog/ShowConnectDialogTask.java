/*
 * Acts on the camera chosen by ConnectionCheckTask, after first dismissing the progress dialog in
 * remote or legacy mode. With a camera, auto_connect_setting off (its default) and neither mode
 * set, it asks the user through a two-button CheckBoxDialog; confirming runs
 * ConnectButtonListener, which starts ConnectionDialog.connect. In any other case with a camera it
 * connects straight away. With no camera it shows the not-supported error in remote or legacy mode
 * and does nothing otherwise.
 */
package com.zenlavik.fnmulticam.dialog;

import android.widget.CompoundButton;

import com.zenlavik.fnmulticam.AppConfig;
import com.zenlavik.fnmulticam.StringRes;
import com.zenlavik.fnmulticam.camera.CameraDevice;
import com.zenlavik.fnmulticam.app.AppInfo;
import com.zenlavik.fnmulticam.settings.SettingsStore;
import com.zenlavik.fnmulticam.widget.MessageDialog;

class ShowConnectDialogTask implements Runnable {

    final ConnectionCheckTask outer;
    final CameraDevice camera;

    ShowConnectDialogTask(ConnectionCheckTask outer, CameraDevice camera) {
        this.outer = outer;
        this.camera = camera;
    }

    @Override
    public void run() {
        if (AppConfig.remoteMode || AppConfig.legacyMode) {
            ProgressDialogHelper.dismiss();
        }
        if (camera != null) {
            if (SettingsStore.getString("auto_connect_setting", "off").equals("off") && !AppConfig.remoteMode && !AppConfig.legacyMode) {
                // The camera's label replaces the ${DEVICE_NAME} placeholder in the prompt text.
                CharSequence message = outer.activity.getString(StringRes.fn_msg_connect_to_device).replace("${DEVICE_NAME}", camera.label);
                CheckBoxDialog.create(outer.activity, outer.activity.getString(StringRes.fn_title_connect_to_device), message, outer.activity.getString(StringRes.fn_msg_do_not_show_dialog), outer.activity.getString(StringRes.fn_btn_ok), outer.activity.getString(StringRes.fn_btn_cancel), new ConnectButtonListener(this), new MessageDialog.DialogButtonListener() {
                    @Override
                    public void onClick(MessageDialog dialog, int which) {

                    }
                }, new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        // The check box writes the auto_reconnect setting as on or off each time
                        // it changes; cancelling the prompt does nothing else.
                        AppInfo.applySetting(AppInfo.getInstance().settings.get("auto_reconnect"), isChecked ? "on" : "off", true);
                    }
                });
            } else {
                ConnectionDialog.connect(outer.activity, camera);
            }
        } else {
            if (AppConfig.remoteMode || AppConfig.legacyMode) {
                ConnectionDialog.showError(outer.activity);
            }
        }
    }
}
