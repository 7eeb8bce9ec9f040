/*
 * Builds one table of app-side settings, keyed by name, and offers a static way to apply new
 * values to them. Each entry is a SettingItem whose starting value is read from persisted stores
 * (SettingsStore, FileManager, AppSettings) and whose options are a semicolon-separated list. Some
 * entries exist only when AppConfig flags allow them. The table is built once, on the first
 * getInstance call, so entry values are captured then. applySetting picks its branch by the item's
 * key, validates the value, sometimes updates the item or a store, and returns whether it
 * succeeded.
 */
package com.zenlavik.fnmulticam.app;

import static com.zenlavik.fnmulticam.settings.SettingItem.ItemType.TYPE_APP;
import static com.zenlavik.fnmulticam.settings.SettingItem.Permission.PERMISSION_READONLY;
import static com.zenlavik.fnmulticam.settings.SettingItem.Permission.PERMISSION_SETTABLE;
import static com.zenlavik.fnmulticam.settings.SettingsStore.FisheyeMode.MODE_360_VR;

import com.zenlavik.fnmulticam.AppConfig;
import com.zenlavik.fnmulticam.AppContext;
import com.zenlavik.fnmulticam.file.FileManager;
import com.zenlavik.fnmulticam.file.FileManager.SortType;
import com.zenlavik.fnmulticam.map.AppSettings;
import com.zenlavik.fnmulticam.settings.SettingItem;
import com.zenlavik.fnmulticam.settings.SettingsStore;

import java.io.File;
import java.util.HashMap;

import app.device.Logger;
import app.map.common.MapSettings;

public class AppInfo {

    /**
     * Created at most once, inside the class-locked block in getInstance.
     */
    private static AppInfo instance;
    /**
     * Each map key equals the key of its SettingItem; applySetting branches on that key.
     */
    public HashMap<String, SettingItem> settings = new HashMap<>();
    
    public static AppInfo getInstance() {
        // Locking on the class stops two threads that both see null from each building a separate
        // table.
        synchronized (AppInfo.class) {
            if (instance == null) {
                instance = new AppInfo();
            }
        }
        return instance;
    }
   
    private AppInfo() {
        // auto_reconnect is added only when neither hide flag is set, so callers must allow for it
        // being absent.
        if (!AppConfig.hideAutoConnect && !AppConfig.hideWifiSettings) {
            settings.put("auto_reconnect", new SettingItem(TYPE_APP,"auto_reconnect","" + SettingsStore.getString("auto_connect_setting", "off"),"on;off;",PERMISSION_SETTABLE,true,true));
        }

        // The VR values are stored as integer strings. vr_fisheyes defaults to the ordinal of
        // MODE_360_VR when nothing is stored.
        settings.put("vr_fisheyes", new SettingItem(TYPE_APP, "vr_fisheyes", "" + SettingsStore.getInt("vr_fisheyes_mode", MODE_360_VR.ordinal()), "0;1;2;3;4", PERMISSION_SETTABLE, true, true));
        settings.put("vr_direction", new SettingItem(TYPE_APP, "vr_direction", "" + SettingsStore.getInt("vr_direction", 0), "0;1;2", PERMISSION_SETTABLE, true, true));
        settings.put("vr_glass", new SettingItem(TYPE_APP, "vr_glass", "" + SettingsStore.getInt("vr_settings", 0), "0;1", PERMISSION_SETTABLE, true, true));
        settings.put("vr_control", new SettingItem(TYPE_APP, "vr_control", "" + SettingsStore.getInt("vr_control", 0), "0;1;2", PERMISSION_SETTABLE, true, true));
        
            // The value is the ordinal of the current SortType, and applySetting turns it back
            // with SortType.values(). Options must therefore stay within that enum's range.
            settings.put("file_sort", new SettingItem(TYPE_APP, "file_sort", "" + FileManager.getInstance().getSortType().ordinal(), "0;1;", PERMISSION_SETTABLE, true, true));

        // When no cache directory is set, the entry shows "0" instead of a measured size.
        File file = null;
        if (AppContext.cacheDirectory != null) {
            file = new File(AppContext.cacheDirectory);
        }
        // The action gets this table and the directory; FileClearTask later reads action.file to
        // show the size again.
        settings.put("file_cache_clear", new SettingItem(TYPE_APP, "file_cache_clear", file != null ? "" + FileManager.getInstance().getSize(file) : "0", null, PERMISSION_SETTABLE, true, true,new FileClearAction(this,file)));

    if (AppConfig.mapEnabled) {
        AppSettings appSettings = AppSettings.getInstance(AppContext.get());
        int mapType = appSettings.get(AppSettings.SettingKey.MAP_TYPE, 0);
        int speedUnit = appSettings.get(AppSettings.SettingKey.SPEED_UNIT, 0);

        // Only map option 0 is ever checked. If it is disabled, the string stays empty and
        // map_setting is left out of the table.
        String mapOptions = "";
        if (MapSettings.isEnabled(0)) {
            mapOptions += "0;";
        }
        if (!mapOptions.equals("")) {
            settings.put("map_setting", new SettingItem(TYPE_APP, "map_setting", "" + mapType, mapOptions, PERMISSION_SETTABLE, true, true));
        }

        settings.put("speed_unit", new SettingItem(TYPE_APP, "speed_unit", "" + speedUnit, "0;1", PERMISSION_SETTABLE, true, true));
    }

        // The version is a fixed read-only value taken from AppConfig.
        settings.put("app_version", new SettingItem(TYPE_APP,"app_version",AppConfig.version,null,PERMISSION_READONLY,false,true));
        // These read-only entries have a null value and an empty option string, so they hold no
        // state in this table.
        settings.put("app_about", new SettingItem(TYPE_APP,"app_about", null,"",PERMISSION_READONLY,true,false));
        settings.put("app_disclaimer", new SettingItem(TYPE_APP,"app_disclaimer", null,"",PERMISSION_READONLY,true,false));
        settings.put("fw_ota", new SettingItem(TYPE_APP,"fw_ota", null,"",PERMISSION_READONLY,true,false));
        settings.put("app_ota", new SettingItem(TYPE_APP,"app_ota", null,"",PERMISSION_READONLY,true,false));
        // The stored string is used as is, with "off" as the default when nothing is stored.
        settings.put("app_live_rtmp", new SettingItem(TYPE_APP,"app_live_rtmp", "" + SettingsStore.getString("live_rtmp_enable", "off"),"on;off;",PERMISSION_SETTABLE,true,true));
        if (AppConfig.liveMirrorEnabled) {
            settings.put("app_live_mirror", new SettingItem(TYPE_APP, "app_live_mirror", "" + SettingsStore.getString("live_stream_mirror", "on"), "on;off;", PERMISSION_SETTABLE, true, true));
        }
    }

    // Applies the value of an app-side setting; when send is set, the outcome is logged and reported
    public static boolean applySetting(SettingItem setting,String value, boolean send) {
        boolean result = false;
        
        // Keys that match no branch leave result false, so the call counts as failed.
        if (setting.key.equals("file_sort")) {
                    // The string is parsed and used as an index into SortType. Non-numeric text
                    // makes Integer.parseInt throw, and an out-of-range number makes the array
                    // access throw.
                    if (value != null && FileManager.getInstance().setSortType(SortType.values()[Integer.parseInt(value)]))
                        result = true;
        } else if (setting.key.equals("file_cache_clear")) {
                    // The value argument is ignored here. A directory that does not exist counts
                    // as already cleared and returns true.
                    File file = new File(AppContext.cacheDirectory);
                    if (!file.exists() || FileManager.getInstance().deleteRecursive(file))
                        result = true;
        } else if (setting.key.equals("vr_fisheyes")) {
                    // The four VR branches only validate the option. They neither change the
                    // item's value nor write to a store here.
                    if (value != null && SettingsStore.isValidOption("vr_fisheyes_mode", Integer.parseInt(value)))
                        result = true;
        } else if (setting.key.equals("vr_direction")) {
                    if (value != null && SettingsStore.isValidOption("vr_direction", Integer.parseInt(value)))
                        result = true;
        } else if (setting.key.equals("vr_glass")) {
                    if (value != null && SettingsStore.isValidOption("vr_settings", Integer.parseInt(value)))
                        result = true;
                } else if (setting.key.equals("vr_control")) {
                    if (value != null && SettingsStore.isValidOption("vr_control", Integer.parseInt(value)))
                        result = true;
                } else if (setting.key.equals("auto_reconnect")) {
                    // This is the only branch that updates the item's value and the stored
                    // value, and only after the string passes validation.
                    if (value != null && SettingsStore.isValidOption("auto_connect_setting", value)) {
                        setting.setValue(value);
                        SettingsStore.putString("auto_connect_setting", value);
                        result = true;
                    }
        } else if (setting.key.equals("speed_unit") || setting.key.equals("map_setting")) {
                    // The value must be one of the item's own options. It is then written to
                    // AppSettings as an int under SPEED_UNIT or MAP_TYPE, and the item is updated.
                    if (value != null && setting.values.contains(value)) {
                        AppSettings.getInstance(AppContext.get()).put(setting.key.equals("speed_unit") ? AppSettings.SettingKey.SPEED_UNIT
                                : AppSettings.SettingKey.MAP_TYPE, Integer.parseInt(value));
                        setting.setValue(value);
                        result = true;
                    }
        } else if (setting.key.equals("app_live_rtmp") || setting.key.equals("app_live_mirror")) {
                    // Each key is checked against its own store key. Only the item's value is
                    // updated; nothing is written to SettingsStore in this branch.
                    if (value != null && SettingsStore.isValidOption(setting.key.equals("app_live_rtmp") ? "live_rtmp_enable" : "live_stream_mirror", value)) {
                        setting.setValue(value);
                        result = true;
                    }
             
        }
        
        // Feedback happens only when send is true. Either way the result is logged, and code 1 or
        // -100 is passed to ErrorMessages.show.
        if (send) {
            if (result) {
                Logger.info("AppInfo", "set " + setting.key + ": " + value + " ==> success");
                ErrorMessages.show(1, 0);
            } else {
                Logger.info("AppInfo", "set " + setting.key + ": " + value + "  ==> fail");
                ErrorMessages.show(-100, 0);
            }
        }

        return result;
    }
}
