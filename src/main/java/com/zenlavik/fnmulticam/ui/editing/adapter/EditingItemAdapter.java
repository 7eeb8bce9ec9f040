/*
 * Backs a grid for one list of editing items, holding the caller's own list, so changes appear
 * once the grid refreshes. getCount adds one trailing "add" cell at index items.size(), and
 * getView builds a fresh cell for every position. Every tap reaches the single Listener with the
 * cell's position. selectedIndex decides which item is highlighted and carries the delete button.
 * Subclasses supply only getLabel, and it is called only for item positions.
 */
package com.zenlavik.fnmulticam.ui.editing.adapter;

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
 * The grid of one kind of editing item, read live from its list, with an "add" cell after the items. A tap on an
 * item selects it, a tap on "add" adds one, and the selected item shows a delete button.
 */
public abstract class EditingItemAdapter<T> extends BaseAdapter {

    public interface Listener {
        void onDelete(int position);

        void onSelect(int position);

        void onAdd(int position);
    }

    protected Context context;
    protected ArrayList<T> items;
    private Listener listener;
    /**
     * -1 matches no position, so no cell is highlighted. Nothing here shifts it when items are
     * removed, so the caller must set it again.
     */
    private int selectedIndex = -1;

    EditingItemAdapter(Context context, ArrayList<T> items) {
        this.context = context;
        this.items = items;
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    public void setSelectedIndex(int selectedIndex) {
        this.selectedIndex = selectedIndex;
        // Refreshes the grid so the highlight and the delete button move to the new cell.
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        // Example: three items give four cells, with items at 0 to 2 and the add cell at 3.
        return items.size() + 1;
    }

    @Override
    public Object getItem(int position) {
        // The add cell has no item, so it returns null.
        return position < items.size() ? items.get(position) : null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /** The label of an item cell. */
    protected abstract String getLabel(int position);

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        // convertView is not reused, so each call builds and returns a new cell.
        FrameLayout cell = new FrameLayout(context);
        cell.setMinimumHeight(160);
        TextView label = new TextView(context);
        label.setGravity(Gravity.CENTER);
        label.setTextColor(Color.WHITE);
        cell.addView(label, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, 160));
        // onAdd receives items.size(), the index a newly appended item would take.
        if (position == items.size()) {
            label.setText("+");
            label.setBackgroundColor(Color.DKGRAY);
            cell.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        listener.onAdd(position);
                    }
                }
            });
            return cell;
        }
        label.setText(getLabel(position));
        label.setBackgroundColor(position == selectedIndex ? 0xFF806000 : Color.GRAY);
        cell.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onSelect(position);
                }
            }
        });
        // Only an item cell can show delete, because the add cell returned earlier even if
        // selectedIndex equals items.size().
        if (position == selectedIndex) {
            TextView delete = new TextView(context);
            delete.setText("X");
            delete.setContentDescription("delete");
            delete.setTextColor(Color.WHITE);
            delete.setBackgroundColor(Color.RED);
            delete.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        listener.onDelete(position);
                    }
                }
            });
            cell.addView(delete, new FrameLayout.LayoutParams(48, 48, Gravity.TOP | Gravity.END));
        }
        return cell;
    }

    /** The file name of a path. */
    static String name(String path) {
        // Example: "/sdcard/a/clip.mp4" gives "clip.mp4". A path with no slash makes lastIndexOf
        // return -1, so the whole path is returned.
        return path == null ? "" : path.substring(path.lastIndexOf('/') + 1);
    }
}
