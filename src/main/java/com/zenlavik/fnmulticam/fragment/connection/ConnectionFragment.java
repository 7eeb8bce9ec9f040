/*
 * Shows the camera connection screen: a group strip of up to four selected cameras above a list
 * with connected, switchable and not-found sections, plus buttons for Wi-Fi settings, adding a
 * camera from a shared link, and going live. refreshList rebuilds the list from
 * CameraDevice.getInstances(), the scan results held in discoveredCameras and the saved but unseen
 * cameras in notFoundCameras. It runs on resume, on camera list changes and whenever CameraManager
 * reports a scan. A camera's retrying flag records whether it belongs in the group strip, so
 * toggles set that flag and the strip is rebuilt from it. onCreate must run before onCreateView,
 * which uses the adapter, item list and scaler built there. The Go button reorders the camera
 * instances to match the strip before launching the live screen.
 */
package com.zenlavik.fnmulticam.fragment.connection;

import android.annotation.SuppressLint;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;

import app.device.ViewScaler;

import com.zenlavik.fnmulticam.AppConfig;
import com.zenlavik.fnmulticam.AppContext;
import com.zenlavik.fnmulticam.ColorRes;
import com.zenlavik.fnmulticam.DrawableRes;
import com.zenlavik.fnmulticam.IdRes;
import com.zenlavik.fnmulticam.LayoutRes;
import com.zenlavik.fnmulticam.MainActivity;
import com.zenlavik.fnmulticam.StringRes;
import com.zenlavik.fnmulticam.camera.CameraDevice;
import com.zenlavik.fnmulticam.camera.CameraDevice.CameraMode;
import com.zenlavik.fnmulticam.camera.CameraDevice.CameraType;
import com.zenlavik.fnmulticam.camera.CameraListListener;
import com.zenlavik.fnmulticam.camera.CameraManager;
import com.zenlavik.fnmulticam.camera.network.NetworkCamera;
import com.zenlavik.fnmulticam.dialog.ConnectionDialog;
import com.zenlavik.fnmulticam.fragment.connection.ConnectionAdapter.ItemActionListener;
import com.zenlavik.fnmulticam.fragment.connection.ConnectionItem.ItemType;
import com.zenlavik.fnmulticam.fragment.live.LiveFragment;
import com.zenlavik.fnmulticam.launch.BaseFragment;
import com.zenlavik.fnmulticam.launch.FragmentNavigator;
import com.zenlavik.fnmulticam.folder.FolderFragment;
import com.zenlavik.fnmulticam.folder.FolderFragment.FolderSourceType;
import com.zenlavik.fnmulticam.launch.setting.SettingApplier;
import com.zenlavik.fnmulticam.settings.SettingsStore;
import com.zenlavik.fnmulticam.widget.FNActionBar.ActionBarListener;
import com.zenlavik.fnmulticam.widget.FNListView;
import com.zenlavik.fnmulticam.widget.MessageDialog;
import com.zenlavik.fnmulticam.widget.MessageDialog.DialogButtonListener;

import java.util.ArrayList;

/**
 * Views are looked up in onCreateView, while the adapter, item list and camera lists are made in
 * onCreate, so they outlive any one view.
 */
public class ConnectionFragment extends BaseFragment {
    /**
     * Tapping a camera in the group strip removes it from the strip and tells the adapter. In
     * debug mode taps are ignored and the strip stays as it is.
     */
    private final ConnectionGroupLayout.OnCameraClickListener cameraClickListener = new ConnectionGroupLayout.OnCameraClickListener() {
        @Override
        public void onCameraClick(CameraDevice c) {
            if (AppConfig.debugMode) {
                return;
            }
            groupLayout.removeCamera(c);
            adapter.onCameraRemoved(c);
        }
    };
    /**
     * Scales inflated views from a 1080 by 1920 design size; it is built in onCreate and applied
     * to the whole content view.
     */
    private ViewScaler renderer;
    /**
     * Handlers for the row actions the adapter reports; each one acts on the camera of that row.
     */
    private ItemActionListener itemActionListener = new ItemActionListener() {

        @Override
        public void onShare(CameraDevice camera) {
            // Without a serial there is no link to build, so sharing does nothing.
            if (camera.serial == null) {
                return;
            }

            Intent share = new Intent(Intent.ACTION_SEND);
            share.setType("text/plain");
            share.putExtra(Intent.EXTRA_TEXT, shareLink(camera));
            startActivity(Intent.createChooser(share, getString(StringRes.fn_title_p2p_link_share)));
        }

        @Override
        public void onSettings(CameraDevice camera) {
            // The phone's own camera is passed as null, so its settings are applied for the phone
            // rather than for a remote camera.
            SettingApplier.apply(camera.type == CameraType.CAMERA_PHONE ? null : camera, false);
        }

        @Override
        public void onOpen(CameraDevice camera) {
            // Opens the folder view only when the camera can enter playback mode. The phone
            // browses local media, an OTG camera passes its state status, and any other camera
            // browses its state path.
            if (camera.canEnterMode(true, CameraMode.MODE_PLAYBACK)) {
                if (camera.type == CameraType.CAMERA_PHONE) {
                    FolderFragment.newInstance(getActivity(), FolderSourceType.TYPE_LOCAL, AppContext.localMediaPath, null, null, null, null, false);
                } else if (camera.type == CameraType.CAMERA_OTG) {
                    FolderFragment.newInstance(getActivity(), FolderSourceType.TYPE_OTG, null, camera.state.status, camera, null, null, false);
                } else {
                    FolderFragment.newInstance(getActivity(), FolderSourceType.TYPE_CAMERA, camera.state.path, null, camera, null, null, false);
                }
            }
        }

        @Override
        public void onDisconnect(final CameraDevice camera) {
            // Clearing retrying keeps refreshList and onCreateView from putting the camera back
            // into the group strip.
            camera.retrying = false;
            groupLayout.removeCamera(camera);
            // stop runs off the main thread.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    camera.stop(true);
                }
            }).start();
        }

        @Override
        public boolean onToggle(CameraDevice camera, boolean switchedOn) {
            // The strip holds at most four cameras. Switching on when four are already there
            // returns false and changes nothing, while switching off always returns true. Setting
            // retrying is what makes refreshList and onCreateView keep the camera in the strip
            // later.
            if (switchedOn) {
                if (groupLayout.getCameraCount() < 4) {
                    camera.retrying = true;
                    if (camera.type == CameraType.CAMERA_PHONE) {
                        groupLayout.addCamera(camera, ColorRes.mc_connection_local_connected_bg);
                    } else {
                        groupLayout.addCamera(camera, ColorRes.mc_connection_remote_connected_bg);
                    }
                    return true;
                }
                return false;
            } else {
                camera.retrying = false;
                groupLayout.removeCamera(camera);
            }
            return true;
        }

        @Override
        public void onConnect(final CameraDevice camera) {
            // Does nothing while a message dialog is already up, so a second connect cannot start
            // over it.
            if (MessageDialog.isAnyShowing()) {
                return;
            }

            final ConnectionDialog dialog = ConnectionDialog.create(getActivity(), camera.label);
            // The connection runs on a worker thread. The adapter is only touched back on the UI
            // thread, and only when the strip holds fewer than four cameras at the moment the
            // connection succeeds.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    if (dialog.connectDevice(camera)) {
                        if (groupLayout.getCameraCount() < 4) {
                            AppContext.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    adapter.addCamera(camera);
                                }
                            });
                        }
                    }
                }
            }).start();
        }

        @Override
        public void onDelete(CameraDevice camera) {
            // Only network cameras can be deleted. After deleting, shortcuts are refreshed and the
            // camera is dropped from the not-found section before the list is rebuilt.
            if (camera instanceof NetworkCamera) {
                ((NetworkCamera) camera).delete();
                MainActivity.instance.refreshShortcuts();
                notFoundCameras.remove(camera);
                refreshList();
            }
        }

    };
    /**
     * Receives each scan's results and the saved cameras, then rebuilds both camera lists and the
     * rows on the main thread.
     */
    private CameraListListener cameraListListener = new CameraListListener() {
        @Override
        public void onCameraListUpdated(final ArrayList<CameraDevice> continuousScannedCameras, final ArrayList<CameraDevice> savedCameras) {
            // CameraManager tells from its scan thread; the list is rebuilt on the main thread.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // a scan that was under way when the screen was left may still tell it
                    if (!isAdded()) {
                        return;
                    }
                    discoveredCameras = continuousScannedCameras;
                    // the saved cameras as they are now: the scan may predate a delete or an add here
                    notFoundCameras = new ArrayList<CameraDevice>();
                    for (CameraDevice camera : CameraManager.getInstance().getAll()) {
                        // A camera is not found when it is saved but absent from this scan. Every
                        // camera from getAll is cast to NetworkCamera here, and contains compares
                        // by equals.
                        if (((NetworkCamera) camera).saved && !continuousScannedCameras.contains(camera)) {
                            notFoundCameras.add(camera);
                        }
                    }
                    refreshList();
                }
            });
        }
    };
    private ClipboardManager clipboardManager;
    private ConnectionGroupLayout groupLayout;
    private ImageView wifiButton;
    private ImageView addButton;
    private FNListView listView;
    private ConnectionAdapter adapter;
    /**
     * Backing list shared with the adapter. refreshList clears and refills it in place, and the
     * adapter shows the new rows after notifyDataSetChanged.
     */
    private ArrayList<ConnectionItem> items;
    /**
     * Latest scan results, replaced by each scan report; the switchable rows come from this list.
     */
    private ArrayList<CameraDevice> discoveredCameras;
    /**
     * Saved cameras the latest scan did not see. The add dialog and onDelete edit this list
     * directly between scans.
     */
    private ArrayList<CameraDevice> notFoundCameras;

    /** The camera's link as "add by link" reads it: its serial, P2P account, name and MAC address. */
    private static String shareLink(CameraDevice camera) {
        // A null MAC becomes empty, both in the settings keys and in the link. The fields go in
        // the fixed order the add dialog reads them by position. NO_WRAP keeps the Base64 part
        // free of line breaks, so the link stays one line.
        String mac = camera.state.mac == null ? "" : camera.state.mac;
        String fields = "SELECT_KEY_P2P_DOMAIN=" + camera.serial
                + "&SELECT_KEY_P2P_UID=" + SettingsStore.getString("p2p_uid_" + mac, "")
                + "&SELECT_KEY_P2P_PASSWORD=" + SettingsStore.getString("p2p_password_" + mac, "")
                + "&SELECT_KEY_NAME=" + camera.label + "&SELECT_KEY_MAC_ADDR=" + mac;
        return "DemoApp://p2pshare?" + Base64.encodeToString(fields.getBytes(), Base64.NO_WRAP);
    }

    public static void show(boolean isBackNavigation) {
        BaseFragment fragment = new ConnectionFragment();
        FragmentNavigator.show(fragment, true);
    }

    /**
     * Rebuilds every row and syncs the group strip with the connected cameras. Headers are
     * plain-text items: the connected and switchable headers are always present, the not-found
     * header only when that list is non-empty.
     */
    private void refreshList() {
        items.clear();

        ArrayList<CameraDevice> cameras = CameraDevice.getInstances();
        ArrayList<CameraDevice> connectedCameras = new ArrayList<CameraDevice>();
        // Phone cameras are inserted at a running index, so they come first and keep their own
        // order. For example, instances R1, P1, R2, P2 give P1, P2, R1, R2.
        int index = 0;
        for (CameraDevice camera : cameras) {
            if (camera.type == CameraType.CAMERA_PHONE) {
                connectedCameras.add(index, camera);
                index++;
            } else {
                connectedCameras.add(camera);
            }
        }

        items.add(new ConnectionItem(getString(StringRes.fn_item_connected)));
        for (CameraDevice camera : connectedCameras) {
            if (camera.type == CameraType.CAMERA_PHONE) {
                items.add(new ConnectionItem(ItemType.TYPE_CONNECTED, camera, DrawableRes.mc_connection_local_connected_bg));
            } else {
                items.add(new ConnectionItem(ItemType.TYPE_CONNECTED, camera, DrawableRes.mc_connection_remote_connected_bg));
            }
        }

        // Drops from the strip any camera that is no longer among the connected ones.
        for (CameraDevice camera : groupLayout.getCameraList()) {
            if (!connectedCameras.contains(camera)) {
                groupLayout.removeCamera(camera);
            }
        }

        // Then fills the strip with connected cameras whose retrying flag is set, skipping those
        // already in it and stopping once the strip has four children.
        ArrayList<CameraDevice> layoutWaitings = groupLayout.getCameraList();
        for (CameraDevice camera : connectedCameras) {
            if (groupLayout.getChildCount() > 3) {
                break;
            }
            if (camera.retrying && !layoutWaitings.contains(camera)) {
                if (camera.type == CameraType.CAMERA_PHONE) {
                    groupLayout.addCamera(camera, ColorRes.mc_connection_local_connected_bg);
                } else {
                    groupLayout.addCamera(camera, ColorRes.mc_connection_remote_connected_bg);
                }
            }
        }

        ArrayList<CameraDevice> switchableCameras = new ArrayList<CameraDevice>();
        CameraDevice activeCamera = CameraManager.getInstance().getCurrent();
        index = 0;
        // Phone cameras go to the front in their order, the active camera is inserted at the
        // current index just after the phones seen so far, and the others are appended. Discovered
        // R1, P1, A (active), R2 give R1, then P1 R1, then P1 A R1, then P1 A R1 R2. Because index
        // is not advanced for the active camera, a phone found after it still lands before it.
        for (CameraDevice c : discoveredCameras) {
            boolean connected = false;
            // A discovered camera counts as already connected only when both addresses are
            // non-null and equal, ports too. With a null address it is always listed as switchable.
            if (c.address != null) {
                for (CameraDevice cc : connectedCameras) {
                    if (cc.address != null && (cc.address + ":" + cc.state.port).equals(c.address + ":" + c.state.port)) {
                        connected = true;
                        break;
                    }
                }
            }
            if (connected) {
                continue;
            }
            if (c.type == CameraType.CAMERA_PHONE) {
                switchableCameras.add(index, c);
                index++;
            } else {
                if (activeCamera != null && activeCamera.equals(c)) {
                    switchableCameras.add(index, c);                // active camera comes right after the phone cameras
                } else {
                    switchableCameras.add(c);
                }
            }
        }

        items.add(new ConnectionItem(getString(StringRes.fn_item_switchable)));
        for (CameraDevice camera : switchableCameras) {
            items.add(new ConnectionItem(ItemType.TYPE_SWITCHABLE, camera, DrawableRes.mc_connection_switchable_bg));
        }

        if (notFoundCameras.size() > 0) {
            items.add(new ConnectionItem(getString(StringRes.fn_item_not_found)));

            for (CameraDevice camera : notFoundCameras) {
                items.add(new ConnectionItem(ItemType.TYPE_NOT_FOUND, camera, DrawableRes.mc_connection_switchable_bg));
            }
        }

        // items was changed in place, so this notification is what makes the list view redraw its
        // rows.
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onDestroyView() {
        // The adapter outlives the view, so it is detached from the list view before that view is
        // destroyed.
        listView.setAdapter(null);

        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        // Stops the scan reports that onResume registered for, once the fragment itself is being
        // destroyed.
        CameraManager.getInstance().removeListener(cameraListListener);

        discoveredCameras.clear();
        notFoundCameras.clear();

        super.onDestroy();
    }

    @SuppressLint("InflateParams")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle bundle) {
        // Locks the screen to portrait while this fragment shows.
        getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        // The action bar is shared with other screens, so everything is reset here. The listener
        // and buttons are cleared, no left button is set, and the right button becomes Go.
        getActionBar().setTitle(getString(StringRes.fn_title_camera_list), null);
        getActionBar().setListener((ActionBarListener) null, false);
        getActionBar().clearButtons();
        getActionBar().setLeftButton(-1, null);
        getActionBar().setRightButton(DrawableRes.mc_connection_btn_go, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onGoClicked();
            }
        });
        getActionBar().setCoverMode(false);
        getActionBar().show();

        View contentView = inflater.inflate(LayoutRes.mc_fragment_connection, null);
        // Scales every view in the tree from the design size before the views are looked up and
        // wired.
        renderer.scaleViewTree(contentView);

        groupLayout = (ConnectionGroupLayout) contentView.findViewById(IdRes.group_layout);
        wifiButton = (ImageView) contentView.findViewById(IdRes.img_wifi);
        addButton = (ImageView) contentView.findViewById(IdRes.img_add);
        listView = (FNListView) contentView.findViewById(IdRes.lv);
        listView.setDividerHeight(0);
        listView.setCacheColorHint(0);
        listView.setSelector(ColorRes.transparent);
        // The adapter reports row actions to itemActionListener and the strip reports taps to
        // cameraClickListener; the adapter is attached last.
        adapter.setItemActionListener(itemActionListener);
        adapter.setListView(listView);
        groupLayout.setOnCameraClickListener(cameraClickListener);
        listView.setAdapter(adapter);

        // Open Wifi Settings
        wifiButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS));
            }
        });

        // The add-by-link button is shown and wired only when the app config enables it, and
        // hidden otherwise.
        if (AppConfig.showAddButton) {
            addButton.setVisibility(View.VISIBLE);

            addButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The clipboard's first item pre-fills the field, but only when its text
                    // starts with the share-link prefix.
                    final EditText d = new EditText(getContext());
                    ClipData cd = clipboardManager.getPrimaryClip();
                    if (cd != null && cd.getItemCount() > 0) {
                        CharSequence text = cd.getItemAt(0).getText();
                        if (text != null) {
                            String s = text.toString();
                            if (s.startsWith("DemoApp://p2pshare?")) {
                                d.setText(s);
                            }
                        }
                    }

                    final MessageDialog dialog = new MessageDialog(getActivity());
                    dialog.setTitle(getString(StringRes.fn_title_p2p_link_enter));
                    dialog.setView(d);
                    dialog.setPositiveButton(getString(StringRes.fn_btn_ok), new DialogButtonListener() {
                        @Override
                        public void onClick(MessageDialog dialog, int which) {
                            String s = d.getText().toString();
                            String serial = null;
                            String uid = null;
                            String password = null;
                            String name = null;
                            String mac = null;
                            // link format: scheme://p2pshare?<Base64 of key=value pairs joined by &>
                            String[] sa = s.split("://");
                            try {
                                if (sa.length >= 2 && sa[0].equals("DemoApp")) {
                                    sa = sa[1].split("\\?");
                                    if (sa.length >= 2 && sa[0].equals("p2pshare")) {
                                        // Decodes the part after the question mark. Base64.decode
                                        // throws IllegalArgumentException on malformed input,
                                        // which the catch below swallows, leaving every field
                                        // null.
                                        sa[1] = new String(Base64.decode(sa[1].getBytes(), Base64.NO_WRAP));
                                        sa = sa[1].split("&");
                                        // Fields are read by position, not by key. At least five
                                        // parts split on & are needed, and each one is kept only
                                        // if it starts with its expected key, the same order
                                        // shareLink writes.
                                        if (sa.length >= 5) {
                                            if (sa[0].startsWith("SELECT_KEY_P2P_DOMAIN=")) {
                                                serial = sa[0].replace("SELECT_KEY_P2P_DOMAIN=", "");
                                            }
                                            if (sa[1].startsWith("SELECT_KEY_P2P_UID=")) {
                                                uid = sa[1].replace("SELECT_KEY_P2P_UID=", "");
                                            }
                                            if (sa[2].startsWith("SELECT_KEY_P2P_PASSWORD=")) {
                                                password = sa[2].replace("SELECT_KEY_P2P_PASSWORD=", "");
                                            }
                                            if (sa[3].startsWith("SELECT_KEY_NAME=")) {
                                                name = sa[3].replace("SELECT_KEY_NAME=", "");
                                            }
                                            if (sa[4].startsWith("SELECT_KEY_MAC_ADDR=")) {
                                                mac = sa[4].replace("SELECT_KEY_MAC_ADDR=", "");
                                            }
                                        }
                                    }
                                }
                            } catch (IllegalArgumentException e) {
                                // throws if there is a character that's not Base64
                            }
                            // All five fields must be present; otherwise a toast reports the bad
                            // link and nothing is saved.
                            if (serial != null && uid != null && password != null && name != null && mac != null) {
                                // Saves a network camera from the name and MAC, then registers
                                // each part of the serial split on semicolons as a domain. Only
                                // the first domain gets true, so a serial a;b adds a with true and
                                // b with false.
                                NetworkCamera cc = new NetworkCamera(name, mac, null);
                                cc.save();
                                sa = serial.split(";");
                                int idx = 0;
                                for (String domain : sa) {
                                    SettingsStore.addP2pDomain(domain, idx++ == 0);
                                }
                                SettingsStore.saveP2pCamera(mac, uid, password, name, serial);
                                MainActivity.instance.refreshShortcuts();

                                // Removing before adding keeps one entry when a camera that is
                                // equal by equals is added again.
                                notFoundCameras.remove(cc);
                                notFoundCameras.add(cc);
                                refreshList();
                            } else {
                                AppContext.showToast(getString(StringRes.fn_msg_p2p_link_error), 0);
                            }
                        }
                    }, true);
                    dialog.setNegativeButton(getString(StringRes.fn_btn_cancel), null, true);
                    dialog.show();
                }
            });
        } else {
            addButton.setVisibility(View.GONE);
        }

        // Restores the strip from the retrying flags, with at most four children, so selections
        // survive leaving and returning to this screen.
        for (CameraDevice camera : CameraDevice.getInstances()) {
            if (groupLayout.getChildCount() > 3) {
                break;
            }
            if (camera.retrying) {
                if (camera.type == CameraType.CAMERA_PHONE) {
                    groupLayout.addCamera(camera, ColorRes.mc_connection_local_connected_bg);
                } else {
                    groupLayout.addCamera(camera, ColorRes.mc_connection_remote_connected_bg);
                }
            }
        }

        return contentView;
    }

    @Override
    public void onCameraListChanged(ArrayList<CameraDevice> cameraList) {
        // Any change to the camera list rebuilds all rows and resyncs the strip.
        refreshList();
    }

    @Override
    public void onResume() {
        super.onResume();

        refreshList();
        // Rebuilds once from the current lists, then starts listening for scan reports.
        CameraManager.getInstance().addListener(cameraListListener);
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        clipboardManager = (ClipboardManager) getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
        renderer = new ViewScaler(getActivity(), 1080, 1920, 0);
        // items is created here and handed to the adapter, so refreshList fills the adapter's own
        // list.
        adapter = new ConnectionAdapter(getActivity(), items = new ArrayList<ConnectionItem>());

        // Both lists stay empty until the first scan report, so the switchable and not-found
        // sections start empty.
        discoveredCameras = new ArrayList<CameraDevice>();
        notFoundCameras = new ArrayList<CameraDevice>();
    }

    @Override
    public void onGoClicked() {
        // Moves the strip's cameras to the front of the instance list in strip order and leaves
        // the rest in place; strip cameras missing from the instances are skipped. For example,
        // instances A, B, C, D with strip C, A give C, A, B, D.
        ArrayList<CameraDevice> orderedCameras = CameraDevice.getInstances();
        int index = 0;
        for (CameraDevice camera : groupLayout.getCameraList()) {
            int i = orderedCameras.indexOf(camera);
            if (i != -1) {
                camera = orderedCameras.remove(i);
                orderedCameras.add(index, camera);
                index++;
            }
        }

        // The reordered list becomes the instance order before the live screen launches.
        CameraDevice.setInstances(orderedCameras);

        LiveFragment.launch(true);
    }

}
