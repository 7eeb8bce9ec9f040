/*
 * Advances the rear lens mode setting one step through the cycle 1T1B2S, 1T1F, 2T2F and back, and
 * shows a not-supported toast when the camera rejects the new value.
 */
package com.zenlavik.fnmulticam.fragment.live;

import com.zenlavik.fnmulticam.AppContext;
import com.zenlavik.fnmulticam.StringRes;
import com.zenlavik.fnmulticam.camera.CameraDevice;
import com.zenlavik.fnmulticam.camera.CommandResult;
import com.zenlavik.fnmulticam.settings.SettingItem;

class RearLensModeTask implements Runnable {
    final SettingItem setting;
    final CameraDevice camera;
    final LiveClickListener listener;
    
    RearLensModeTask(final LiveClickListener l, final SettingItem item, final CameraDevice camera) {
        super();
        this.listener = l;
        this.setting = item;
        this.camera = camera;
    }
    
    @Override
    public void run() {
        // Cycle to the next lens mode; any other value falls back to the first one
        CommandResult result;
        // For example a current value of 1T1F sends 2T2F, while 2T2F or any unlisted value sends
        // 1T1B2S.
        if (this.setting.value.equals("1T1B2S")) {
            result = this.camera.updateSettingValue(this.setting, "1T1F", true, false);
        } else if (this.setting.value.equals("1T1F")) {
            result = this.camera.updateSettingValue(this.setting, "2T2F", true, false);
        } else {
            result = this.camera.updateSettingValue(this.setting, "1T1B2S", true, false);
        }
        // A successful update returns at once, so the toast below appears only for a rejected
        // value.
        if (result.success) {
            return;
        }
        AppContext.showToast(this.listener.fragment.getString(StringRes.fn_msg_rear_lens_not_support), 0);
    }
}
