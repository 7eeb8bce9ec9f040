/*
 * Shows the live service rows of the launch screen, one list row per item in the given list. Each
 * row is built in code once, as an icon followed by a title, and is reused afterwards. On every
 * bind the icon and the title colour are taken from the item's on or off resources, according to
 * its loggedIn flag.
 */
package com.zenlavik.fnmulticam.launch.livestream.item;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * Rows of live services, each an icon and a title that show whether the service is logged in.
 */
public class LaunchItemAdapter extends BaseAdapter {
    private final Context context;
    /**
     * Kept by reference, so changes made to the caller's list show after the adapter is told of
     * them.
     */
    private final ArrayList<LaunchItem> items;

    public LaunchItemAdapter(Context context, ArrayList<LaunchItem> items) {
        this.context = context;
        this.items = items;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is the position, so ids are stable only while the list order is.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled row is the LinearLayout built below, with the icon at child 0 and the title
        // at child 1; the binding code depends on that order.
        LinearLayout row = (LinearLayout) convertView;
        if (row == null) {
            // The padding is 12 dp converted to pixels, for example 24 px at density 2.0, and is
            // used around the row and before the title.
            int padding = (int) (12 * context.getResources().getDisplayMetrics().density);
            row = new LinearLayout(context);
            row.setGravity(Gravity.CENTER_VERTICAL);
            row.setPadding(padding, padding, padding, padding);
            row.addView(new ImageView(context));
            TextView title = new TextView(context);
            title.setPadding(padding, 0, 0, 0);
            title.setTextSize(18);
            row.addView(title);
        }
        // Every call rebinds all fields, so a recycled row never keeps another item's state.
        LaunchItem item = items.get(position);
        ((ImageView) row.getChildAt(0)).setImageResource(item.loggedIn ? item.onIcon : item.offIcon);
        TextView title = (TextView) row.getChildAt(1);
        title.setText(item.title);
        // The colour is a resource id, resolved here to a colour value.
        title.setTextColor(context.getResources().getColor(item.loggedIn ? item.onColorRes : item.offColorRes));
        return row;
    }
}
