/*
 * Builds a single-choice dialog from a setting's values, using display names as labels and the
 * current value as the preselection. A tap maps its index back to the raw value and passes it to
 * apply. apply starts a new thread for each pick, takes the app path for app settings or when
 * there is no device, and notifies FragmentNavigator only when the change succeeded.
 */
package com.zenlavik.fnmulticam.dialog;

import android.app.Activity;

import com.zenlavik.fnmulticam.app.AppInfo;
import com.zenlavik.fnmulticam.camera.CameraDevice;
import com.zenlavik.fnmulticam.launch.FragmentNavigator;
import com.zenlavik.fnmulticam.settings.SettingItem;
import com.zenlavik.fnmulticam.widget.MessageDialog;

/**
 * Lets the user pick one of a setting's values. The pick goes to the app (app settings) or to the
 * camera, off the main thread, and the showing screen hears of the change.
 */
public class SettingsDialog {
    private final Activity activity;
    private final SettingItem item;
    private final CameraDevice device;

    public SettingsDialog(Activity activity, SettingItem item, CameraDevice device) {
        this.activity = activity;
        this.item = item;
        this.device = device;
    }

    public void show() {
        // options and names share indexes, so the which index from the dialog maps back to the raw
        // value; indexOf gives -1 when item.value is not among the values.
        final String[] options = item.values.toArray(new String[item.values.size()]);
        String[] names = new String[options.length];
        for (int i = 0; i < options.length; i++) {
            names[i] = item.getDisplayValue(activity, options[i]);
        }
        new MessageDialog(activity).setTitle(item.getDisplayName(activity))
                .setSingleChoiceItems(names, item.values.indexOf(item.value), new MessageDialog.DialogButtonListener() {
                    @Override
                    public void onClick(MessageDialog dialog, int which) {
                        apply(options[which]);
                    }
                }, true).show();
    }

    private void apply(final String value) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                boolean success;
                // A null device sends even camera settings down the app path. There the item's
                // value is changed only after applySetting succeeds; on the camera path updating
                // the item is left to updateSettingValue.
                if (item.type == SettingItem.ItemType.TYPE_APP || device == null) {
                    success = AppInfo.applySetting(item, value, true);
                    if (success) {
                        item.setValue(value);
                    }
                } else {
                    success = device.updateSettingValue(item, value, true, false).success;
                }
                // A failure is dropped silently: nothing is shown and no screen is notified.
                if (success) {
                    FragmentNavigator.notifySettingChanged(item);
                }
            }
        }).start();
    }
}
