/*
 * A Runnable that measures the cache directory size again (or uses "0" when there is no file),
 * stores it in the setting, notifies FragmentNavigator of the change and shows message code 5.
 */
package com.zenlavik.fnmulticam.app;

import com.zenlavik.fnmulticam.file.FileManager;
import com.zenlavik.fnmulticam.launch.FragmentNavigator;
import com.zenlavik.fnmulticam.settings.SettingItem;

class FileClearTask implements Runnable {

    final FileClearAction action;
    final SettingItem setting;

    FileClearTask(FileClearAction action, SettingItem setting) {
        this.action = action;
        this.setting = setting;
    }

    @Override
    public void run() {
        setting.setValue(action.file != null ? "" + FileManager.getInstance().getSize(action.file) : "0");
        FragmentNavigator.notifySettingChanged(setting);
        ErrorMessages.show(5, 0);
    }
}
