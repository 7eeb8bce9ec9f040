/*
 * Backs the camera list with the items list it shares with its owner. Each row view holds both a
 * header text and a camera layout, and getView shows one and hides the other. Camera rows show
 * their buttons by item type, and one click listener per row sends each button to the
 * ItemActionListener by view id. Group switching goes through toggle, which tells the listener and
 * redraws; row taps, addCamera and onCameraRemoved all end there. The check box only mirrors
 * camera.retrying when a row is drawn, so what it shows depends on how the listener sets that
 * flag.
 */
package com.zenlavik.fnmulticam.fragment.connection;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.device.ViewScaler;

import com.zenlavik.fnmulticam.IdRes;
import com.zenlavik.fnmulticam.LayoutRes;
import com.zenlavik.fnmulticam.camera.CameraDevice;
import com.zenlavik.fnmulticam.fragment.connection.ConnectionItem.ItemType;
import com.zenlavik.fnmulticam.widget.BaseListAdapter;
import com.zenlavik.fnmulticam.widget.FNListView;

import java.util.ArrayList;

/**
 * The camera list: section headers and camera rows. A connected camera has a group switch (a tap on
 * its row flips it; it is on while camera.retrying is set) and share, settings, files and disconnect
 * buttons; a switchable one connects; a saved one that is not found connects or is deleted.
 */
public class ConnectionAdapter extends BaseListAdapter {
    /**
     * Each callback is skipped while no listener is set.
     */
    public interface ItemActionListener {
        void onShare(CameraDevice camera);

        void onSettings(CameraDevice camera);

        void onOpen(CameraDevice camera);

        void onDisconnect(CameraDevice camera);

        /** Returns false when the camera cannot be switched on (the group is full). */
        boolean onToggle(CameraDevice camera, boolean switchedOn);

        void onConnect(CameraDevice camera);

        void onDelete(CameraDevice camera);
    }

    /**
     * Holds the lookups of a row view, so a recycled view skips findViewById.
     */
    private class ViewHolder {
        public TextView headerText;
        public LinearLayout itemLayout;
        public CheckBox groupCheck;
        public TextView nameText;
        public View shareButton;
        public View settingsButton;
        public View openButton;
        public View disconnectButton;
        public View connectButton;
        public View deleteButton;
    }

    private final Activity activity;
    private final ArrayList<ConnectionItem> items;
    private final ViewScaler scaler;
    private ItemActionListener listener;

    public ConnectionAdapter(Activity activity, ArrayList<ConnectionItem> items) {
        this.activity = activity;
        // Kept by reference: the fragment refills this list and then notifies.
        this.items = items;
        scaler = new ViewScaler(activity, 1080, 1920, 0);
    }

    public void setItemActionListener(ItemActionListener listener) {
        this.listener = listener;
    }

    /** A tap on a connected camera's row flips its group switch. */
    public void setListView(FNListView listView) {
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                ConnectionItem item = items.get(position);
                if (item.type == ItemType.TYPE_CONNECTED) {
                    // The wanted state is the inverse of camera.retrying, so a tap on a
                    // switched-on camera asks to switch it off.
                    toggle(item.camera, !item.camera.retrying);
                }
            }
        });
    }

    /** Switches a camera that has just connected on in the group. */
    public void addCamera(CameraDevice camera) {
        toggle(camera, true);
    }

    /** The camera left the group bar: its switch goes off. */
    public void onCameraRemoved(CameraDevice camera) {
        toggle(camera, false);
    }

    private void toggle(CameraDevice camera, boolean on) {
        if (listener != null) {
            // The redraw below shows whatever camera.retrying holds once the listener has run, so
            // a refused switch still shows as off.
            listener.onToggle(camera, on);
        }
        notifyDataSetChanged();
    }

    @Override
    public boolean isHeader(int index) {
        return items.get(index).header != null;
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
        return index;
    }

    @Override
    public boolean isEnabled(int index) {
        // Headers are disabled, so row taps only reach camera rows.
        return !isHeader(index);
    }

    @Override
    public View getView(int index, View view, ViewGroup parent) {
        ViewHolder holder;
        if (view == null) {
            holder = new ViewHolder();
            view = LayoutInflater.from(activity).inflate(LayoutRes.mc_adapter_connectionitem, null);
            // Scaled once when inflated; a recycled view keeps its scaled sizes.
            scaler.scaleViewTree(view);
            holder.headerText = (TextView) view.findViewById(IdRes.txt_title);
            holder.itemLayout = (LinearLayout) view.findViewById(IdRes.ll_item);
            holder.groupCheck = (CheckBox) view.findViewById(IdRes.chk_group);
            holder.nameText = (TextView) view.findViewById(IdRes.txt_name);
            holder.shareButton = view.findViewById(IdRes.btn_share);
            holder.settingsButton = view.findViewById(IdRes.btn_settings);
            holder.openButton = view.findViewById(IdRes.btn_open);
            holder.disconnectButton = view.findViewById(IdRes.btn_disconnect);
            holder.connectButton = view.findViewById(IdRes.btn_connect);
            holder.deleteButton = view.findViewById(IdRes.btn_delete);
            view.setTag(holder);
        } else {
            holder = (ViewHolder) view.getTag();
        }
        final ConnectionItem item = items.get(index);
        // Header rows hide the whole camera layout, so none of the button state below is touched
        // for them.
        if (item.header != null) {
            holder.itemLayout.setVisibility(View.GONE);
            holder.headerText.setText(item.header);
            holder.headerText.setVisibility(View.VISIBLE);
            return view;
        }
        holder.headerText.setVisibility(View.GONE);
        holder.itemLayout.setVisibility(View.VISIBLE);
        holder.itemLayout.setBackgroundResource(item.background);
        holder.nameText.setText(item.camera.label);
        boolean connected = item.type == ItemType.TYPE_CONNECTED;
        holder.groupCheck.setVisibility(connected ? View.VISIBLE : View.GONE);
        // Set for every camera row, even where the box is hidden.
        holder.groupCheck.setChecked(item.camera.retrying);
        holder.shareButton.setVisibility(connected ? View.VISIBLE : View.GONE);
        holder.settingsButton.setVisibility(connected ? View.VISIBLE : View.GONE);
        holder.openButton.setVisibility(connected ? View.VISIBLE : View.GONE);
        holder.disconnectButton.setVisibility(connected ? View.VISIBLE : View.GONE);
        // Shown for every type that is not connected: switchable and not-found rows alike.
        holder.connectButton.setVisibility(connected ? View.GONE : View.VISIBLE);
        holder.deleteButton.setVisibility(item.type == ItemType.TYPE_NOT_FOUND ? View.VISIBLE : View.GONE);

        // Built again for each bind and holding this row's item, so a recycled view's buttons act
        // on the camera now shown.
        View.OnClickListener click = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener == null) {
                    return;
                }
                int id = v.getId();
                if (id == IdRes.btn_share) {
                    listener.onShare(item.camera);
                } else if (id == IdRes.btn_settings) {
                    listener.onSettings(item.camera);
                } else if (id == IdRes.btn_open) {
                    listener.onOpen(item.camera);
                } else if (id == IdRes.btn_disconnect) {
                    listener.onDisconnect(item.camera);
                } else if (id == IdRes.btn_connect) {
                    listener.onConnect(item.camera);
                } else if (id == IdRes.btn_delete) {
                    listener.onDelete(item.camera);
                }
            }
        };
        // All six buttons get it, hidden ones too; onClick tells them apart by id.
        for (View button : new View[]{holder.shareButton, holder.settingsButton, holder.openButton,
                holder.disconnectButton, holder.connectButton, holder.deleteButton}) {
            button.setOnClickListener(click);
        }
        return view;
    }
}
