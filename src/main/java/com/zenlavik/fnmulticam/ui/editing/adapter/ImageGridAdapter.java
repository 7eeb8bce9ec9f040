/*
 * Shows the bundled stickers as image cells followed by one "..." cell. Every tap, the last cell's
 * included, calls the single listener with the position. For the last cell the path and bitmap are
 * null, which is how the listener tells it apart from a sticker.
 */
package com.zenlavik.fnmulticam.ui.editing.adapter;

import android.app.Activity;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * The bundled stickers, then a last cell that opens the phone's files.
 */
public class ImageGridAdapter extends BaseAdapter {

    public interface OnImageSelectedListener {
        void onImageSelected(String path, android.graphics.Bitmap bitmap, int position);
    }

    private Activity activity;
    private ArrayList<ImageItem> items;
    private OnImageSelectedListener listener;

    public ImageGridAdapter(Activity activity, ArrayList<ImageItem> items) {
        this.activity = activity;
        this.items = items;
    }

    public void setListener(OnImageSelectedListener listener) {
        this.listener = listener;
    }

    @Override
    public int getCount() {
        // One extra cell: four stickers give five cells, with the "..." cell at position 4.
        return items.size() + 1;
    }

    @Override
    public Object getItem(int position) {
        return position < items.size() ? items.get(position) : null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        View cell;
        if (position < items.size()) {
            // A new view is built on every call, and convertView is not reused.
            ImageView image = new ImageView(activity);
            image.setImageBitmap(items.get(position).bitmap);
            cell = image;
        } else {
            TextView more = new TextView(activity);
            more.setGravity(Gravity.CENTER);
            more.setTextColor(Color.WHITE);
            more.setBackgroundColor(Color.DKGRAY);
            more.setText("...");
            cell = more;
        }
        cell.setMinimumHeight(200);
        cell.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    // Example: with four stickers, tapping position 4 sends (null, null, 4).
                    ImageItem item = position < items.size() ? items.get(position) : null;
                    listener.onImageSelected(item == null ? null : item.path, item == null ? null : item.bitmap, position);
                }
            }
        });
        return cell;
    }
}
