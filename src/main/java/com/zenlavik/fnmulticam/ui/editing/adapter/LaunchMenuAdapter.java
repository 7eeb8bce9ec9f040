/*
 * Turns each LaunchMenuItem into one TextView row with its icon drawn before the title. A new row
 * is built on every getView call.
 */
package com.zenlavik.fnmulticam.ui.editing.adapter;

import android.app.Activity;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * Rows of the editing launch menu: icon and title.
 */
public class LaunchMenuAdapter extends BaseAdapter {
    private Activity activity;
    private ArrayList<LaunchMenuItem> items;

    public LaunchMenuAdapter(Activity activity, ArrayList<LaunchMenuItem> items) {
        this.activity = activity;
        this.items = items;
    }

    @Override
    public int getCount() {
        // Has no extra cell, so positions map one to one onto the list.
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        TextView row = new TextView(activity);
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.setPadding(32, 32, 32, 32);
        row.setCompoundDrawablePadding(32);
        row.setTextSize(20);
        row.setText(items.get(position).title);
        // The icon goes in the left drawable slot, and an iconRes of 0 shows no icon.
        row.setCompoundDrawablesWithIntrinsicBounds(items.get(position).iconRes, 0, 0, 0);
        return row;
    }
}
