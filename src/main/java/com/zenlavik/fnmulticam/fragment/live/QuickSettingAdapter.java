/*
 * Feeds a list of quick-setting rows, where each QuickSettingItem is either a section header or a
 * setting entry. Every row is inflated from one shared layout that holds both a title part and an
 * item part. getView picks the part to show by toggling visibility, and the child views are cached
 * in a ViewHolder tag. Header rows report as disabled, so only entries respond to taps.
 */
package com.zenlavik.fnmulticam.fragment.live;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.device.ViewScaler;

import com.zenlavik.fnmulticam.IdRes;
import com.zenlavik.fnmulticam.LayoutRes;
import com.zenlavik.fnmulticam.widget.BaseListAdapter;

import java.util.ArrayList;

/**
 * Quick Setting項目Adapter
 *
 */
public class QuickSettingAdapter extends BaseListAdapter {
    /**
     * Caches one inflated row's child views so that recycled rows skip the findViewById lookups.
     */
    private class ViewHolder {
        public LinearLayout titleLayout;
        public RelativeLayout itemLayout;
        public ImageView itemImage;
        public TextView titleText;
        public TextView itemText;
    }
    private ArrayList<QuickSettingItem> items;
    private Activity activity;
    private ViewScaler scaler;

    /**
     * Initial
     *
     * @param activity Activity
     * @param vrlist QuickSettingItem List
     */
    public QuickSettingAdapter(Activity activity, ArrayList<QuickSettingItem> vrlist) {
        // Row sizes are scaled against a 1080 by 1920 reference design, and each newly inflated
        // row passes through this scaler.
        scaler = new ViewScaler(activity, 1080, 1920, 0);
        this.activity = activity;
        items = vrlist;
    }

    @Override
    public boolean isHeader(int index) {
        return items.get(index).isHeader;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int index) {
        return items.get(index);
    }

    @Override
    public long getItemId(int index) {
        // The position doubles as the id, so ids stay tied to an item only while the list order is
        // unchanged.
        return index;
    }

    @Override
    public boolean isEnabled(int index) {
        // Marking headers as disabled keeps them from being selected or clicked in the list.
        return !isHeader(index);
    }

    @Override
    public View getView(int index, View view, ViewGroup parent) {
        ViewHolder holder;
        if (view == null) {
            holder = new ViewHolder();
            view = LayoutInflater.from(activity).inflate(LayoutRes.mc_adapter_settinggriditem, null);
            // Only freshly inflated rows are scaled; recycled rows keep the sizes they got when
            // first inflated.
            scaler.scaleViewTree(view);
            holder.titleLayout = (LinearLayout) view.findViewById(IdRes.ll_title);
            holder.itemLayout = (RelativeLayout) view.findViewById(IdRes.rl_item);
            holder.titleText = (TextView) view.findViewById(IdRes.txt_title);
            holder.itemText = (TextView) view.findViewById(IdRes.txt_item);
            holder.itemImage = (ImageView) view.findViewById(IdRes.img_item);
            view.setTag(holder);
        } else {
            holder = (ViewHolder) view.getTag();
        }
        QuickSettingItem item = items.get(index);
        // A recycled view may last have shown the other kind of row, so each branch sets the
        // visibility of both parts explicitly.
        if (item.isHeader) {
            holder.itemLayout.setVisibility(View.GONE);
            holder.titleText.setText(item.headerName);
            holder.titleLayout.setVisibility(View.VISIBLE);
        } else {
            holder.titleLayout.setVisibility(View.GONE);
            // An iconRes of 0 or a null name leaves whatever image or text the recycled view last
            // showed.
            if (item.iconRes != 0) {
                holder.itemImage.setImageResource(item.iconRes);
            }
            if (item.name != null) {
                holder.itemText.setText(item.name);
            }
            // Only clickable items, those made by the mode constructors, can be highlighted; a
            // non-clickable entry is drawn unselected even if its selected flag is true.
            if (item.clickable && item.selected) {
                holder.itemLayout.setSelected(true);
            } else {
                holder.itemLayout.setSelected(false);
            }
            holder.itemLayout.setVisibility(View.VISIBLE);
        }
        return view;
    }
}
