package com.zenlavik.fnmulticam.settings;

import android.content.Context;

import java.util.ArrayList;
import java.util.Arrays;

/** One setting of the app or of a camera: its key, current value and the values it may take. */
public class SettingItem {

    public enum ItemType {TYPE_APP, TYPE_CAMERA}

    public enum Permission {PERMISSION_SETTABLE, PERMISSION_READONLY}

    public final ItemType type;
    public final String key;
    public String value;
    /** The choices, from the ";"-separated option text; empty when there is none. */
    public final ArrayList<String> values = new ArrayList<>();
    public final Permission permission;
    /** The item can be picked in a settings list. */
    public final boolean clickable;
    /** The item shows its value. */
    public final boolean showValue;
    /** Runs when the item is picked, instead of choosing among values (such as clearing the cache). */
    public final Runnable action;
    /** Two choices that a tap flips between. */
    public final boolean toggleable;

    public SettingItem(ItemType type, String key, String value, String options, Permission permission, boolean clickable, boolean showValue) {
        this(type, key, value, options, permission, clickable, showValue, null);
    }

    public SettingItem(ItemType type, String key, String value, String options, Permission permission, boolean clickable, boolean showValue, Runnable action) {
        this.type = type;
        this.key = key;
        this.value = value;
        if (options != null && !options.isEmpty()) {
            values.addAll(Arrays.asList(options.split(";")));
        }
        this.permission = permission;
        this.clickable = clickable;
        this.showValue = showValue;
        this.action = action;
        this.toggleable = permission == Permission.PERMISSION_SETTABLE && values.size() == 2;
    }

    public void setValue(String value) {
        this.value = value;
    }

    /** The setting's name: the string fn_setting_<key> when the app has one, else the key. */
    public String getDisplayName(Context context) {
        return text(context, "fn_setting_" + key, key);
    }

    /** The words for one of its values: the string fn_setting_<key>_<value> when the app has one, else the value. */
    public String getDisplayValue(Context context, String value) {
        return text(context, "fn_setting_" + key + "_" + value, value);
    }

    private static String text(Context context, String name, String fallback) {
        int id = context.getResources().getIdentifier(name, "string", context.getPackageName());
        return id != 0 ? context.getString(id) : fallback;
    }
}
