/*
 * Toggles a setting between the first two entries of its value list and shows the rear-lens
 * not-supported toast when the camera rejects the change.
 */
package com.zenlavik.fnmulticam.fragment.live;

import com.zenlavik.fnmulticam.AppContext;
import com.zenlavik.fnmulticam.StringRes;
import com.zenlavik.fnmulticam.camera.CameraDevice;
import com.zenlavik.fnmulticam.settings.SettingItem;

class RearLensSwitchTask implements Runnable {
    final SettingItem setting;
    final CameraDevice camera;
    final LiveClickListener listener;
    
    RearLensSwitchTask(final LiveClickListener l, final SettingItem item, final CameraDevice camera) {
        super();
        this.listener = l;
        this.setting = item;
        this.camera = camera;
    }
    
    @Override
    public void run() {
        // With values [A, B], a current value of B sends A, while any other current value, A
        // included, sends B; the list must hold at least two entries.
        if ((this.setting.values.get(1).equals(this.setting.value) ? this.camera.updateSettingValue(this.setting, this.setting.values.get(0), true, false) : this.camera.updateSettingValue(this.setting, this.setting.values.get(1), true, false)).success) {
            return;
        }
        AppContext.showToast(this.listener.fragment.getString(StringRes.fn_msg_rear_lens_not_support), 0);
    }
}
