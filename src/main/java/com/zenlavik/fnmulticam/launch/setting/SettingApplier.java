/*
 * Lists settings as a screen and handles taps on them. A null camera means the app's own settings
 * are listed, and the same camera value is passed to the settings dialog. The list is a copy of
 * the settings map's items taken when the view is built; values are read again on each redraw,
 * which onSettingsChanged triggers. On a tap, an item's own action takes precedence over a value
 * dialog, and a value dialog takes precedence over the handling chosen by key.
 */
package com.zenlavik.fnmulticam.launch.setting;

import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.zenlavik.fnmulticam.AppConfig;
import com.zenlavik.fnmulticam.StringRes;
import com.zenlavik.fnmulticam.app.AppInfo;
import com.zenlavik.fnmulticam.camera.CameraDevice;
import com.zenlavik.fnmulticam.dialog.DialogUtils;
import com.zenlavik.fnmulticam.dialog.SettingsDialog;
import com.zenlavik.fnmulticam.disclaimer.DisclaimerFragment;
import com.zenlavik.fnmulticam.fragment.live.LiveFragment;
import com.zenlavik.fnmulticam.fragment.live.OtaUpdateListener;
import com.zenlavik.fnmulticam.launch.BaseFragment;
import com.zenlavik.fnmulticam.launch.FragmentNavigator;
import com.zenlavik.fnmulticam.settings.SettingItem;
import com.zenlavik.fnmulticam.widget.FNListView;

import java.util.ArrayList;

import app.ota.client.PermissionRequest;

/**
 * The settings screen: the camera's settings, or the app's own when the camera is null. Picking a
 * setting runs its action, or opens the dialog that chooses its value.
 */
public class SettingApplier extends BaseFragment {
    /**
     * It is null for the app settings screen; it is set by apply before the fragment is shown.
     */
    private CameraDevice camera;
    private ArrayAdapter<SettingItem> adapter;

    public static void apply(CameraDevice camera, boolean isBackNavigation) {
        SettingApplier fragment = new SettingApplier();
        fragment.camera = camera;
        // The camera is stored in a field rather than in arguments, so it must be set before the
        // fragment is shown.
        FragmentNavigator.show(fragment, true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle bundle) {
        getActionBar().clearButtons();
        getActionBar().setTitle(camera != null ? camera.label : getString(StringRes.fn_title_setting), null);
        getActionBar().show();

        // This is a snapshot of the map's items taken at view creation: items added to the map
        // later are not listed until the view is built again.
        ArrayList<SettingItem> items = new ArrayList<>(camera != null ? camera.state.settings.values()
                : AppInfo.getInstance().settings.values());
        adapter = new ArrayAdapter<SettingItem>(getActivity(), android.R.layout.simple_list_item_2, android.R.id.text1, items) {
            @Override
            public View getView(int position, View view, ViewGroup parent) {
                view = super.getView(position, view, parent);
                SettingItem item = getItem(position);
                ((TextView) view.findViewById(android.R.id.text1)).setText(item.getDisplayName(getContext()));
                ((TextView) view.findViewById(android.R.id.text2)).setText(item.showValue ? item.getDisplayValue(getContext(), item.value) : null);
                return view;
            }
        };
        FNListView listView = new FNListView(getActivity());
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                SettingItem item = adapter.getItem(position);
                // Items that cannot be clicked ignore taps completely.
                if (!item.clickable) {
                    return;
                }
                // The branches are checked in this order: an item with an action runs it even when
                // it is settable with values, and key handling is reached only when neither
                // applies.
                if (item.action != null) {
                    item.action.run();
                } else if (item.permission == SettingItem.Permission.PERMISSION_SETTABLE && !item.values.isEmpty()) {
                    // The dialog receives the camera, which is null for app settings.
                    new SettingsDialog(getActivity(), item, camera).show();
                } else if (item.key.equals("app_disclaimer")) {
                    // opened from here, Back returns here (at the start it is a first screen)
                    FragmentNavigator.show(new DisclaimerFragment(), true);
                } else if (item.key.equals("app_ota")) {
                    new PermissionRequest(getActivity(), new OtaUpdateListener(SettingApplier.this)).start();
                } else if (item.key.equals("app_about")) {
                    DialogUtils.showDialog(getActivity(), getString(StringRes.app_name), getString(StringRes.fn_msg_app_version, AppConfig.version),
                            Gravity.CENTER, getString(StringRes.fn_btn_ok), null, null, null);
                } else if (item.key.equals("fw_ota")) {
                    // the connected cameras' firmware, checked as the live screen checks it
                    int message = StringRes.fn_msg_camera_firmware_unknown;
                    // The message starts as unknown and a device without firmware leaves it
                    // unchanged. Once any device is outdated the message stays on update, so later
                    // devices are not checked. For example, latest then outdated gives update, and
                    // outdated then latest also gives update.
                    for (CameraDevice device : CameraDevice.getInstances()) {
                        if (device.state.firmware != null && message != StringRes.fn_msg_camera_firmware_update) {
                            message = LiveFragment.isFirmwareOutdated(device.state.firmware) ? StringRes.fn_msg_camera_firmware_update
                                    : StringRes.fn_msg_camera_firmware_latest;
                        }
                    }
                    // With no devices, or with no firmware known for any of them, the dialog says
                    // unknown.
                    DialogUtils.showDialog(getActivity(), getString(StringRes.fn_title_camera_firmware_update), getString(message),
                            Gravity.CENTER, getString(StringRes.fn_btn_ok), null, null, null);
                }
            }
        });
        return listView;
    }

    @Override
    public void onSettingsChanged(SettingItem... items) {
        // All rows are redrawn whatever items changed. The adapter exists only after onCreateView
        // has run.
        adapter.notifyDataSetChanged();
    }
}
