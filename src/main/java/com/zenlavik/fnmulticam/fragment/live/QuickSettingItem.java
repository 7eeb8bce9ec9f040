/*
 * Describes one row of the quick-setting list, either a header made from a title alone or an entry
 * with an icon, a name and a camera. Each entry also carries the payload that matches its
 * constructor: a SettingItem for a non-clickable entry, or a camera, fisheye or dewarp mode for a
 * clickable one with a selected state. Fields that the chosen constructor does not set keep their
 * defaults of null, 0 or false. Code reading an item can therefore tell what it controls by which
 * payload is non-null.
 */
package com.zenlavik.fnmulticam.fragment.live;

import com.zenlavik.fnmulticam.camera.CameraDevice;
import com.zenlavik.fnmulticam.settings.SettingItem;
import com.zenlavik.fnmulticam.settings.SettingsStore;

/**
 * Quick Setting項目
 *
 */
public class QuickSettingItem {

    public int iconRes; // ICON ResID
    public String name; // Item Name
    /**
     * Set once at construction; it is true only for the three mode constructors, and
     * QuickSettingAdapter highlights only clickable items.
     */
    public final boolean clickable; // isclickable
    public boolean selected; // isselected
    public CameraDevice camera; // Camera Device

    /**
     * Set once at construction; it is true only for the single-string constructor, which leaves
     * the icon, name and every payload at their defaults.
     */
    public final boolean isHeader; // Type: header
    public String headerName; // Header Name
    public SettingItem settingItem;
    public CameraDevice.CameraMode cameraMode;
    public LiveFragment.FisheyeMode fisheyeMode;
    public SettingsStore.VrSettingsMode vrSettingsMode;
    public SettingsStore.VrDirection vrDirection;
    public SettingsStore.DewarpMode dewarpMode;

    public QuickSettingItem(String name) {
        isHeader = true;
        clickable = false;
        headerName = name;
    }

    /**
     * This entry is backed by a SettingItem and is not clickable, so the adapter never draws it
     * selected.
     */
    public QuickSettingItem(int res, String name, CameraDevice camera, SettingItem mSettingItem) {
        isHeader = false;
        clickable = false;
        iconRes = res;
        this.name = name;
        this.camera = camera;
        settingItem = mSettingItem;
    }

    /**
     * This clickable entry picks a camera mode, and selected decides whether the adapter
     * highlights it.
     */
    public QuickSettingItem(int res, String name, CameraDevice camera, CameraDevice.CameraMode cameraMode, boolean selected) {
        isHeader = false;
        clickable = true;
        iconRes = res;
        this.name = name;
        this.camera = camera;
        this.cameraMode = cameraMode;
        this.selected = selected;
    }

    /**
     * This is a clickable entry for a fisheye mode, and it follows the same selection rule as the
     * camera-mode constructor.
     */
    public QuickSettingItem(int res, String name, CameraDevice camera, LiveFragment.FisheyeMode fisheyeMode, boolean selected) {
        isHeader = false;
        clickable = true;
        iconRes = res;
        this.name = name;
        this.camera = camera;
        this.fisheyeMode = fisheyeMode;
        this.selected = selected;
    }

    /**
     * This is a clickable entry for a dewarp mode, and it follows the same selection rule as the
     * camera-mode constructor.
     */
    public QuickSettingItem(int res, String name, CameraDevice camera, SettingsStore.DewarpMode dewarpMode, boolean selected) {
        isHeader = false;
        clickable = true;
        iconRes = res;
        this.name = name;
        this.camera = camera;
        this.dewarpMode = dewarpMode;
        this.selected = selected;
    }
}
