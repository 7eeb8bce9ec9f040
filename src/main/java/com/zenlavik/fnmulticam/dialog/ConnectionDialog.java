/*
 * Drives a camera connection through a progress dialog as a chain of numbered steps on a
 * main-looper Handler, and hands the outcome to a thread blocked in connectDevice or
 * connectBySsid. Each step updates the text and progress bar and starts a worker thread, which
 * advances by sending the next step, or step 4 on failure. Workers go on only while active is set
 * and the dialog is showing; the cancel button clears active. finish stores the outcome, sets
 * hasResult and notifies the waiter, so a connect call has to block on a thread other than the
 * main looper that runs the steps.
 */
package com.zenlavik.fnmulticam.dialog;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.zenlavik.fnmulticam.AppConfig;
import com.zenlavik.fnmulticam.AppContext;
import com.zenlavik.fnmulticam.IdRes;
import com.zenlavik.fnmulticam.LayoutRes;
import com.zenlavik.fnmulticam.StringRes;
import com.zenlavik.fnmulticam.camera.CameraDevice;
import com.zenlavik.fnmulticam.camera.CameraListListener;
import com.zenlavik.fnmulticam.camera.CameraManager;
import com.zenlavik.fnmulticam.camera.CommandResult;
import com.zenlavik.fnmulticam.app.ErrorMessages;
import com.zenlavik.fnmulticam.widget.MessageDialog;

import app.device.Logger;
import app.device.WifiHelper;

import java.util.ArrayList;

public class ConnectionDialog {

    private Activity activity;

    private MessageDialog dialog;

    private TextView firstText;
    private TextView secondText;
    private ProgressBar progressBar;

    /**
     * Used to join a network by its index and to check whether Wi-Fi is on.
     */
    private WifiHelper wifiConnector;

    // Steps: 0 find camera, 1 switch Wi-Fi, 2 connect, 3 read camera state,
    // 4 show failure, 5 offer cancel button, 6 close the dialog.
    private Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            // Every step first removes the cancel button; step 5 is the only one that puts it
            // back.
            dialog.setNegativeButton(null, null, true);
            switch (msg.what) {
                case 0:
                    // Each step drops a pending step 5 and schedules a new one, so the cancel
                    // button appears only when a single step runs past five seconds; in remote or
                    // legacy mode this first step shows it at once.
                    removeMessages(5);
                    if (!AppConfig.remoteMode && !AppConfig.legacyMode)
                        secondText.setText(activity.getString(StringRes.fn_msg_wifi_switching));
                    else
                        secondText.setText(activity.getString(StringRes.fn_msg_wifi_scanning));
                    progressBar.setProgress(0);
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            // An array so the listener, called on another thread, can tell this
                            // polling loop that it has found its camera.
                            final boolean[] finished = {false};
                            CameraListListener listener = new CameraListListener() {
                                @Override
                                public void onCameraListUpdated(ArrayList<CameraDevice> localCameras, ArrayList<CameraDevice> remoteCameras) {
                                    // With a target SSID, only a remote camera whose id matches
                                    // counts; updates without one are ignored and the listener
                                    // stays registered.
                                    if (targetSsid != null) {
                                        CameraDevice match = null;
                                        for (CameraDevice camera : localCameras) {
                                            if (camera.type == CameraDevice.CameraType.CAMERA_REMOTE && camera.matchesId(targetSsid)) {
                                                match = camera;
                                                break;
                                            }
                                        }
                                        if (match == null) {
                                            return;
                                        }
                                        finished[0] = true;
                                        device = match;
                                    } else if (device == null || !localCameras.contains(device)) {
                                        CameraDevice match = null;
                                        for (CameraDevice camera : localCameras) {
                                            if (camera.type == CameraDevice.CameraType.CAMERA_REMOTE) {
                                                match = camera;
                                                break;
                                            }
                                        }
                                        if (match == null) {
                                            return;
                                        }
                                        finished[0] = true;
                                        device = match;
                                        AppContext.runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                firstText.setText(device.label);
                                            }
                                        });
                                    } else {
                                        finished[0] = true;
                                    }
                                    // Moves on to the Wi-Fi switch step and unregisters, so later
                                    // updates cannot start step 1 again.
                                    sendEmptyMessage(1);
                                    CameraManager.getInstance().removeListener(this);
                                }
                            };
                            CameraManager.getInstance().addListener(listener);

                            // Polls once a second; if the user cancels or the dialog closes before
                            // a match arrives, the listener is removed and the outcome is false.
                            while (active && dialog.isShowing()) {
                                if (finished[0]) {
                                    return;
                                }
                                try {
                                    Thread.sleep(1000);
                                } catch (InterruptedException e) {
                                }
                            }
                            CameraManager.getInstance().removeListener(listener);

                            finish(false);
                        }
                    }).start();

                    if (AppConfig.remoteMode || AppConfig.legacyMode) {
                        sendEmptyMessage(5);
                    } else {
                        sendEmptyMessageDelayed(5, 5000);
                    }
                    break;
                case 1:
                    removeMessages(5);
                    secondText.setText(activity.getString(StringRes.fn_msg_wifi_switching));
                    progressBar.setProgress(25);
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            boolean[] connecting = new boolean[1];
                            while (active && dialog.isShowing()) {
                                if (!connecting[0]) {
                                    // A device that already has an address is taken as reachable
                                    // and skips straight to step 2; an index of -1 is logged as no
                                    // network found and ends in step 4.
                                    if (device.address != null) {
                                        sendEmptyMessage(2);
                                        return;
                                    } else if (device.index == -1) {
                                        Logger.info("ConnectionDialog", "can't found WiFi: " + device);
                                        sendEmptyMessage(4);
                                        return;
                                    } else {
                                        // Before switching, the first registered remote camera is
                                        // stopped, but only while Wi-Fi is enabled.
                                        if (wifiConnector.isWifiEnabled()) {
                                            for (CameraDevice camera : CameraDevice.getInstances()) {
                                                if (camera.type == CameraDevice.CameraType.CAMERA_REMOTE) {
                                                    camera.stop(true);
                                                    break;
                                                }
                                            }
                                        }

                                        wifiConnector.connectNetwork(device.index);
                                        connecting[0] = true;
                                    }
                                } else {
                                    // After requesting the switch it waits until the manager
                                    // reports a current camera; a null current means the switch is
                                    // still under way, so the loop sleeps and checks again.
                                    CameraDevice current = CameraManager.getInstance().getCurrent();
                                    if (current != null) {
                                        if (current.equals(device)) {
                                            sendEmptyMessage(2);
                                            return;
                                        } else {
                                            connecting[0] = false;
                                            Logger.info("ConnectionDialog", "connected wrong WiFi: " + current);
                                            // Retry the switch at once, without waiting
                                            continue;
                                        }
                                    }
                                }

                                try {
                                    Thread.sleep(1000);
                                } catch (InterruptedException e) {
                                }
                            }

                            finish(false);
                        }
                    }).start();
                    sendEmptyMessageDelayed(5, 5000);
                    break;
                case 2:
                    removeMessages(5);
                    secondText.setText(activity.getString(StringRes.fn_msg_camera_connecting));
                    progressBar.setProgress(50);
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            CommandResult result = null;
                            // A device without an address is not refreshed, so the null result
                            // falls through to step 4 with no error code.
                            if (device.address != null) {
                                result = device.refresh();
                            }

                            if (result == null || !result.success) {
                                Message msg = new Message();
                                msg.what = 4;
                                // The error code travels to step 4 in the message data under
                                // errorCode; step 4 uses its presence to choose between the code
                                // text and the generic disconnect text.
                                if (result != null && result.errorCode != null) {
                                    Bundle bundle = new Bundle();
                                    bundle.putInt("errorCode", result.errorCode);
                                    msg.setData(bundle);
                                }
                                sendMessage(msg);
                                return;
                            }

                            // A cancel or close during the refresh lets the refresh complete, then
                            // stops the device and reports false instead of going on to step 3.
                            if (!active || !dialog.isShowing()) {
                                device.stop(false);
                                finish(false);
                                return;
                            }

                            sendEmptyMessage(3);
                        }
                    }).start();
                    sendEmptyMessageDelayed(5, 5000);
                    break;
                case 3:
                    removeMessages(5);
                    secondText.setText(activity.getString(StringRes.fn_msg_camera_connecting));
                    progressBar.setProgress(75);
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            CommandResult result = device.refreshStatus();
                            if (result.success) {
                                if (!active || !dialog.isShowing()) {
                                    device.stop(false);
                                    finish(false);
                                    return;
                                }

                                // On success the device is flagged for retrying and registered as
                                // an instance, the waiting caller gets true, and step 6 closes the
                                // dialog.
                                device.retrying = true;
                                CameraDevice.addInstance(device, true);
                                finish(true);
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {

                                    }
                                });
                                sendEmptyMessage(6);
                            } else {
                                // A failed status read stops the device before reporting, while a
                                // failed refresh in step 2 sends step 4 without stopping it.
                                device.stop(false);
                                Message msg = new Message();
                                msg.what = 4;
                                if (result.errorCode != null) {
                                    Bundle bundle = new Bundle();
                                    bundle.putInt("errorCode", result.errorCode);
                                    msg.setData(bundle);
                                }
                                sendMessage(msg);
                            }
                        }
                    }).start();
                    sendEmptyMessageDelayed(5, 5000);
                    break;
                case 4:
                    removeMessages(5);
                    Bundle bundle = msg.getData();
                    if (bundle != null && bundle.containsKey("errorCode")) {
                        // Shows the mapped error text with its code; for example an errorCode of
                        // -2 gives that code's message followed by (-2).
                        secondText.setText(ErrorMessages.getMessage(activity, bundle.getInt("errorCode")) + " (" + bundle.getInt("errorCode") + ")");
                    } else {
                        secondText.setText(activity.getString(StringRes.fn_msg_camera_disconnect));
                    }
                    progressBar.setProgress(100);
                    // The caller is released as soon as the failure is shown; closing the dialog
                    // follows separately.
                    finish(false);
                    // A missing errorCode counts as 0 here; only code -2 in remote or legacy mode
                    // closes the dialog at once and shows the not-supported error, and every other
                    // failure stays visible for two seconds.
                    if ((AppConfig.remoteMode || AppConfig.legacyMode) && ((!bundle.containsKey("errorCode") ? 0 : bundle.getInt("errorCode")) == -2)) {
                        sendEmptyMessageDelayed(6, 0);
                        showError(activity);
                    } else {
                        sendEmptyMessageDelayed(6, 2000);
                    }
                    break;
                case 5:
                    dialog.setNegativeButton(activity.getString(StringRes.fn_btn_cancel), new MessageDialog.DialogButtonListener() {
                        @Override
                        public void onClick(MessageDialog dialog, int which) {
                            // Clearing active makes running workers stop at their next check, and
                            // the caller gets false right away.
                            active = false;
                            finish(false);
                        }
                    }, true);
                    break;
                case 6:
                    // Guarded because the dialog may already be gone by the time a delayed close
                    // arrives.
                    if (dialog.isShowing()) {
                        dialog.dismiss();
                    }
                    break;
            }
        }
    };

    /**
     * Set by connectDevice and connectBySsid and cleared by the cancel button; workers read it
     * after their calls and in their polling loops.
     */
    private boolean active;
    /**
     * Camera being connected, chosen by the caller, or by step 0 when it is unknown or an SSID is
     * given.
     */
    private CameraDevice device;
    /**
     * Non-null only for connectBySsid, where it makes step 0 match cameras by id.
     */
    private String targetSsid;

    /**
     * Outcome handed from finish to the waiting connect call; hasResult guards the wait, so a
     * finish that comes first is not lost.
     */
    private boolean result;
    private boolean hasResult;

    /**
     * Builds the progress layout with name as the first line and shows a dialog marked not
     * cancelable, so it closes through step 6.
     */
    private ConnectionDialog(Activity activity, String name) {
        wifiConnector = WifiHelper.getInstance(activity);

        this.activity = activity;

        LayoutInflater inflater = LayoutInflater.from(activity);
        View layout = inflater.inflate(LayoutRes.mc_dialog_progress, null);
        firstText = (TextView) layout.findViewById(IdRes.txt_first);
        secondText = (TextView) layout.findViewById(IdRes.txt_second);
        progressBar = (ProgressBar) layout.findViewById(IdRes.pb);

        firstText.setText(name);
        secondText.setText("");

        if (dialog != null && MessageDialog.isAnyShowing()) {
            dialog.dismiss();
        }
        MessageDialog dialog = new MessageDialog(activity);
        dialog.setTitle(activity.getString(StringRes.fn_msg_camera_connecting_hint));
        dialog.setView(layout);
        dialog.setCancelable(false);

        this.dialog = dialog;

        this.dialog.show();
    }

    public static ConnectionDialog create(Activity activity, String name) {
        return new ConnectionDialog(activity, name);
    }

    /**
     * In remote or legacy mode a progress dialog is shown on the UI thread first, and
     * ConnectionCheckTask or ShowConnectDialogTask dismisses it; the check itself sleeps, so it
     * runs on a new thread.
     */
    public static void prepareAndConnect(final Activity activity) {
        if (AppConfig.remoteMode || AppConfig.legacyMode) {
            AppContext.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    ProgressDialogHelper.show(activity, activity.getString(StringRes.fn_title_progressdialog), activity.getString(StringRes.fn_message_progressdialog));
                }
            });
        }
        new Thread(new ConnectionCheckTask(activity)).start();
    }

    /**
     * The dialog is built on the calling thread, while the blocking connectDevice runs on a new
     * thread; its boolean outcome is not used here.
     */
    public static void connect(Activity activity, CameraDevice device) {
        final ConnectionDialog connectionDialog = new ConnectionDialog(activity, device.label);
        new Thread(new Runnable() {
            @Override
            public void run() {
                connectionDialog.connectDevice(device);
            }
        }).start();
    }

    /**
     * Resets the per-attempt state, picks the first step and then blocks until finish records an
     * outcome. A phone camera, or a remote camera that is already the current one, starts at step
     * 2; another remote camera starts at step 0 to find it and switch to it.
     */
    public boolean connectDevice(CameraDevice device) {
        this.device = device;
        targetSsid = null;
        active = true;
        hasResult = false;

        if (device.type == CameraDevice.CameraType.CAMERA_PHONE) {
            handler.sendEmptyMessage(2);
        } else if (device.type == CameraDevice.CameraType.CAMERA_REMOTE) {
            CameraDevice current = CameraManager.getInstance().getCurrent();
            if (current != null && current.equals(this.device)) {
                handler.sendEmptyMessage(2);
            } else {
                handler.sendEmptyMessage(0);
            }
        }

        synchronized (this) {
            try {
                // The loop makes a spurious wakeup wait again; an interrupt ends the wait and
                // returns whatever result holds.
                while (!hasResult) {
                    wait();
                }
            } catch (InterruptedException e) {
            }
        }

        return result;
    }

    // Stores the outcome and wakes the thread waiting for it, or lets it return at once if it has not waited yet.
    private void finish(boolean result) {
        this.result = result;
        synchronized (ConnectionDialog.this) {
            hasResult = true;
            ConnectionDialog.this.notify();
        }
    }

    /**
     * Error dialog with a single OK button that has no listener.
     */
    public static void showError(Activity context) {
        MessageDialog notSupported = new MessageDialog(context);
        notSupported.setTitle(context.getString(StringRes.fn_title_error));
        notSupported.setMessage(context.getString(StringRes.fn_msg_error_not_support), 1);
        notSupported.setButton(context.getString(StringRes.fn_btn_ok), null, true);
        notSupported.show();
    }

    /**
     * Clears any previous device so step 0 must find a camera by id, unless the manager's current
     * camera already matches the SSID, in which case it starts at step 2.
     */
    public boolean connectBySsid(String ssid) {
        device = null;
        targetSsid = ssid;
        active = true;
        hasResult = false;

        // This local shadows the device field; the field is assigned only when the SSID matches.
        CameraDevice device = CameraManager.getInstance().getCurrent();
        if (device != null && device.matchesId(ssid)) {
            this.device = device;
            handler.sendEmptyMessage(2);
        } else {
            handler.sendEmptyMessage(0);
        }

        synchronized (this) {
            try {
                while (!hasResult) {
                    wait();
                }
            } catch (InterruptedException e) {
            }
        }

        return result;
    }

    /**
     * Same pattern as connect, with the SSID as the dialog label; step 0 leaves the label
     * unchanged when it matches by SSID.
     */
    public static void connectToSsid(Activity activity, String ssid) {
        final ConnectionDialog connectionDialog = new ConnectionDialog(activity, ssid);
        new Thread(new Runnable() {
            @Override
            public void run() {
                connectionDialog.connectBySsid(ssid);
            }
        }).start();
    }
}
