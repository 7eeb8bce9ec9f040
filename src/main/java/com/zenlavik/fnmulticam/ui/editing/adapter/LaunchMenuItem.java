package com.zenlavik.fnmulticam.ui.editing.adapter;

/**
 * A row of the editing launch menu.
 */
public class LaunchMenuItem {
    public final int iconRes;
    public final String title;

    public LaunchMenuItem(int iconRes, String title) {
        this.iconRes = iconRes;
        this.title = title;
    }
}
