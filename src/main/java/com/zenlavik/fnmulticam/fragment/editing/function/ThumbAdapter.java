/*
 * Builds the cells of a TimelineListView from a list of ThumbItem. Each cell is a dark grey
 * FrameLayout. It holds the item's bitmap cropped to fill the cell, or the item's label centred in
 * white when the bitmap is null.
 */
package com.zenlavik.fnmulticam.fragment.editing.function;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * Cells of the trim strip: the frame, or its seconds label where there is none.
 */
public class ThumbAdapter extends BaseAdapter {
    private Context context;
    /**
     * Held by reference: the caller changes this list and then notifies, and TimelineListView's
     * data observer rebuilds every cell.
     */
    private ArrayList<ThumbItem> items;

    public ThumbAdapter(Context context, ArrayList<ThumbItem> items) {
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
        // The id is just the position, so ids move when items are inserted or removed.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A new cell is built on every call and convertView is ignored, so each refill makes fresh
        // views.
        FrameLayout cell = new FrameLayout(context);
        cell.setBackgroundColor(Color.DKGRAY);
        ThumbItem item = items.get(position);
        if (item.bitmap != null) {
            ImageView image = new ImageView(context);
            image.setScaleType(ImageView.ScaleType.CENTER_CROP);
            image.setImageBitmap(item.bitmap);
            cell.addView(image, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        } else {
            TextView label = new TextView(context);
            label.setTextColor(Color.WHITE);
            label.setGravity(Gravity.CENTER);
            label.setText(item.label);
            cell.addView(label, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        }
        return cell;
    }
}
