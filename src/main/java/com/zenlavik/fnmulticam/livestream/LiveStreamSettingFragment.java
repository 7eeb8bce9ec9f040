/*
 * Shows a form for creating a new live broadcast or editing an existing one, depending on the Mode
 * passed to newInstance. onCreate gets the shared LiveStreamSession from LiveStreamManager,
 * registers sessionListener, and calls handleSessionState, which either loads the broadcast
 * through fetchDetails or, for a finished or removed broadcast in SETTING_LIVE, clears the stored
 * broadcast. onCreateView builds the form from the session's create or update field names, and
 * refreshFields copies the broadcast's values into it whenever data arrives or the screen resumes.
 * Create, save and delete call session methods with one of the ActionCallback fields, which show
 * progress, write or clear SettingsStore keys, switch the camera's rtmp_enable off when needed,
 * and report the result in a dialog. The static flags deleted and settingDone are set just before
 * the screen is left.
 */
package com.zenlavik.fnmulticam.livestream;

import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.NumberPicker;
import android.widget.ScrollView;

import app.device.Logger;
import app.device.ViewScaler;

import com.zenlavik.fnmulticam.AppConfig;
import com.zenlavik.fnmulticam.ColorRes;
import com.zenlavik.fnmulticam.DrawableRes;
import com.zenlavik.fnmulticam.StringRes;
import com.zenlavik.fnmulticam.camera.CameraDevice;
import com.zenlavik.fnmulticam.dialog.ProgressDialogHelper;
import com.zenlavik.fnmulticam.fragment.live.LiveFragment;
import com.zenlavik.fnmulticam.fragment.livestream.view.LiveStreamView;
import com.zenlavik.fnmulticam.fragment.livestream.view.OptionPicker;
import com.zenlavik.fnmulticam.launch.BaseFragment;
import com.zenlavik.fnmulticam.launch.FragmentNavigator;
import com.zenlavik.fnmulticam.settings.SettingsStore;
import com.zenlavik.fnmulticam.widget.FNActionBar;
import com.zenlavik.fnmulticam.widget.MessageDialog;
import com.google.api.client.googleapis.extensions.android.gms.auth.UserRecoverableAuthIOException;

import java.util.ArrayList;
import java.util.HashMap;

public class LiveStreamSettingFragment extends BaseFragment {
    /**
     * Static, so the value outlives this fragment and can be read after onBackPressedAction. This class only
     * ever sets it to true and never resets it.
     */
    public static boolean deleted = false;
    /**
     * Set to true only in the onError callbacks when mode is SETTING_LIVE, and only once the user
     * presses OK, just before onBackPressedAction. Like deleted, nothing here clears it.
     */
    public static boolean settingDone = false;
    /**
     * Set only by newInstance before the fragment is shown. It picks the branch in onCreateView,
     * refreshFields, handleSessionState and every onError callback; a null mode matches none of
     * those branches, so no form fields, no load and no error dialog.
     */
    Mode mode;
    /**
     * Given by newInstance and possibly null; every use here checks for null first. It supplies
     * the camera's wifi_mode when a broadcast is created, and its rtmp_enable setting is switched
     * off when a broadcast ends.
     */
    CameraDevice cameraController;
    /**
     * Both are assigned in onCreate, which Android runs before onCreateView, so onCreateView and
     * the callbacks can use them without null checks.
     */
    LiveStreamManager liveStreamManager;
    LiveStreamSession session;
    /**
     * Created in onCreateView, so it is null until then; refreshFields checks for this, while the
     * button callbacks can only fire after the view exists.
     */
    LiveStreamView liveStreamView;
    private ScrollView scrollView;
    /**
     * Built in onCreate with a 1080 by 1920 reference size and applied to the whole view tree at
     * the end of onCreateView.
     */
    private ViewScaler contentFrame;
    /**
     * Receives clicks from the form. Create and delete start session requests, and the three list
     * fields open an OptionPicker whose choice comes back through pickerListener.
     */
    private LiveStreamView.GroupLayoutListener layoutListener = new LiveStreamView.GroupLayoutListener() {
        @Override
        public void onDeleteClick(LiveStreamView view) {
            // The delete button stays disabled while the confirmation is open. OK (the positive
            // button) starts the delete, and the button is turned back on by deleteCallback's
            // onSuccess, onFailure or onDeleted. Cancel (the neutral button) turns it back on at
            // once.
            liveStreamView.setDeleteBroadcastingEnable(false);
            showDialog(
                    getString(StringRes.fn_live_stream_dialog_title),
                    getString(StringRes.fn_live_stream_dialog_message_delete_live_broadcast),
                    getString(StringRes.fn_live_stream_dialog_ok),
                    getString(StringRes.fn_live_stream_dialog_cancel),
                    null,
                    new MessageDialog.DialogButtonListener() {
                        @Override
                        public void onClick(MessageDialog dialog, int which) {
                            // The outcome arrives in deleteCallback, whose onStart shows the
                            // progress dialog.
                            session.deleteBroadcast(LiveStreamSettingFragment.this.deleteCallback);
                        }
                    },
                    new MessageDialog.DialogButtonListener() {
                        @Override
                        public void onClick(MessageDialog dialog, int which) {
                            LiveStreamSettingFragment.this.liveStreamView.setDeleteBroadcastingEnable(true);
                        }
                    },
                    null);
        }

        // Nothing is stored on a switch change; onCreateClick and the save button read every
        // field's current value from the view when they run.
        @Override
        public void onSwitchChanged(LiveStreamView view, boolean checked) {
        }

        @Override
        public void onCreateClick(LiveStreamView view) {
            // Disabled until createCallback turns it back on in onSuccess, onFailure, onCancel,
            // onDeleted or onAbort; onError leaves the screen or keeps it disabled.
            liveStreamView.setCreateBroadcastingEnable(false);
            // Keys match the names in getCreateFields. Text fields are stored as strings, list
            // fields as the position of the chosen name in the broadcast's list, and degrees as
            // whatever getDegrees returns. A field the view lacks is left out of the map.
            HashMap<String, Object> newSettings = new HashMap<String, Object>();
            if (session.getCreateFields().contains("broadcast_title") && liveStreamView.hasTitle()) {
                newSettings.put("broadcast_title", liveStreamView.getTitle());
            }
            if (session.getCreateFields().contains("broadcast_description") && liveStreamView.hasDescription()) {
                newSettings.put("broadcast_description", liveStreamView.getDescription());
            }
            // The view holds the chosen option's display name, and this loop turns it back into a
            // list position using the first name that matches. Example: privacy names X, Y, Z with
            // the view showing Y puts broadcast_privacy = 1. If no name matches, for example when
            // nothing was chosen, the key is left out. A null or empty list skips the loop.
            if (session.getCreateFields().contains("broadcast_privacy") && session.getBroadcast().getPrivacyList() != null && !session.getBroadcast().getPrivacyList().isEmpty() && liveStreamView.hasPrivacy()) {
                for (int i = 0; i < session.getBroadcast().getPrivacyList().size(); i++) {
                    if (session.getBroadcast().getPrivacyList().get(i).getName().equals(liveStreamView.getPrivacy())) {
                        newSettings.put("broadcast_privacy", i);
                        break;
                    }
                }
            }
            // Same name-to-position lookup as privacy, against the category list; an unmatched
            // name leaves broadcast_category out.
            if (session.getCreateFields().contains("broadcast_category") && session.getBroadcast().getCategoryList() != null && !session.getBroadcast().getCategoryList().isEmpty() && liveStreamView.hasCategory()) {
                for (int i = 0; i < session.getBroadcast().getCategoryList().size(); i++) {
                    if (session.getBroadcast().getCategoryList().get(i).getName().equals(liveStreamView.getCategory())) {
                        newSettings.put("broadcast_category", i);
                        break;
                    }
                }
            }
            // Same lookup against the resolution list; broadcast_resolution is set only when the
            // view's resolution text matches a name exactly.
            if (session.getCreateFields().contains("broadcast_resolution") && session.getBroadcast().getResolutionList() != null && !session.getBroadcast().getResolutionList().isEmpty() && liveStreamView.hasResolution()) {
                for (int i = 0; i < session.getBroadcast().getResolutionList().size(); i++) {
                    if (session.getBroadcast().getResolutionList().get(i).getName().equals(liveStreamView.getResolution())) {
                        newSettings.put("broadcast_resolution", i);
                        break;
                    }
                }
            }
            // Degrees needs no lookup, because the view's value goes into the map as it is.
            if (session.getCreateFields().contains("broadcast_degrees") && liveStreamView.hasDegrees()) {
                newSettings.put("broadcast_degrees", liveStreamView.getDegrees());
            }
            // This fragment is passed along with the settings map; success, failure, cancel, abort
            // and deletion all come back through createCallback.
            session.createBroadcast(LiveStreamSettingFragment.this, newSettings, LiveStreamSettingFragment.this.createCallback);
        }

        // Builds the picker's options in list order, so the picker's new index in pickerListener
        // points back into the same category list. With a null or empty list the picker still
        // opens, with null options.
        @Override
        public void onCategoryClick(LiveStreamView view) {
            ArrayList<String> categories = new ArrayList<String>();
            if (session.getBroadcast().getCategoryList() != null && !session.getBroadcast().getCategoryList().isEmpty()) {
                for (int i = 0; i < session.getBroadcast().getCategoryList().size(); i++) {
                    categories.add(session.getBroadcast().getCategoryList().get(i).getName());
                }
                String[] categoriesArray = new String[categories.size()];
                // The type string must match a case label in pickerListener exactly, or a
                // selection changes nothing.
                showPicker(categories.toArray(categoriesArray), "Category");
            } else {
                showPicker(null, "Category");
            }
        }

        // Same as onCategoryClick, for the privacy list and the "Privacy" picker type.
        @Override
        public void onPrivacyClick(LiveStreamView view) {
            ArrayList<String> privacies = new ArrayList<String>();
            if (session.getBroadcast().getPrivacyList() != null && !session.getBroadcast().getPrivacyList().isEmpty()) {
                for (int i = 0; i < session.getBroadcast().getPrivacyList().size(); i++) {
                    privacies.add(session.getBroadcast().getPrivacyList().get(i).getName());
                }
                String[] privaciesArray = new String[privacies.size()];
                showPicker(privacies.toArray(privaciesArray), "Privacy");
            } else {
                showPicker(null, "Privacy");
            }
        }

        // Same as onCategoryClick, for the resolution list and the "Resolution" picker type.
        @Override
        public void onResolutionClick(LiveStreamView view) {
            ArrayList<String> resolutions = new ArrayList<String>();
            if (session.getBroadcast().getResolutionList() != null && !session.getBroadcast().getResolutionList().isEmpty()) {
                for (int i = 0; i < session.getBroadcast().getResolutionList().size(); i++) {
                    resolutions.add(session.getBroadcast().getResolutionList().get(i).getName());
                }
                String[] resolutionsArray = new String[resolutions.size()];
                showPicker(resolutions.toArray(resolutionsArray), "Resolution");
            } else {
                showPicker(null, "Resolution");
            }
        }
    };

    /**
     * Shows the fragment instead of returning it. mode and cameraController are set as plain
     * fields before FragmentNavigator.show, which receives the inverse of replace as its flag.
     */
    public static void newInstance(Mode mode,CameraDevice cameraController, boolean replace) {
        LiveStreamSettingFragment fragment = new LiveStreamSettingFragment();
        fragment.mode = mode;
        fragment.cameraController = cameraController;
        FragmentNavigator.show(fragment, !replace);
    }

    /**
     * Maps the picker's type string to the list it was filled from and writes the chosen item's
     * name into the form. Example: a "Resolution" picker moved to index 2 sets the view's
     * resolution to the name at position 2 of the resolution list. A type matching no case leaves
     * the form unchanged.
     */
    private OptionPicker.PickerListener pickerListener = new OptionPicker.PickerListener() {
        @Override
        public void onValueChange(OptionPicker optionPicker, NumberPicker picker, int oldVal, int newVal) {
            switch (optionPicker.getType()) {
                case "Privacy":
                    liveStreamView.setPrivacy(session.getBroadcast().getPrivacyList().get(newVal).getName());
                    break;
                case "Category":
                    liveStreamView.setCategory(session.getBroadcast().getCategoryList().get(newVal).getName());
                    break;
                case "Resolution":
                    liveStreamView.setResolution(session.getBroadcast().getResolutionList().get(newVal).getName());
                    break;
            }

        }
    };
    /**
     * Used by the CREATE_LIVE logout button. Success shows a dialog whose OK leaves the screen;
     * failure shows the error and keeps the user here.
     */
    private LiveStreamManager.LogoutListener logoutListener = new LiveStreamManager.LogoutListener() {
        @Override
        public void onLogoutSuccess(LiveStreamSession.LiveStreamType type) {
            // The single OK is the negative button, so its listener is the last argument.
            LiveStreamSettingFragment.this.showDialog(
                    LiveStreamSettingFragment.this.getString(StringRes.fn_live_stream_dialog_title),
                    LiveStreamSettingFragment.this.getString(StringRes.fn_live_stream_dialog_message_logout_success),
                    null,
                    null,
                    LiveStreamSettingFragment.this.getString(StringRes.fn_live_stream_dialog_ok),
                    null,
                    null,
                    new MessageDialog.DialogButtonListener() {
                        @Override
                        public void onClick(MessageDialog dialog, int which) {
                            LiveStreamSettingFragment.this.onBackPressedAction();
                        }
                    });
        }

        @Override
        public void onLogoutFailed(LiveStreamSession.LiveStreamType type, String error) {
            LiveStreamSettingFragment.this.showDialog(
                    LiveStreamSettingFragment.this.getString(StringRes.fn_live_stream_dialog_title),
                    error,
                    null,
                    null,
                    LiveStreamSettingFragment.this.getString(StringRes.fn_live_stream_dialog_ok),
                    null,
                    null,
                    null);
        }
    };
    /**
     * Only state changes matter here: each one refreshes the form from the broadcast. Errors,
     * warnings and info messages from the session are ignored on this screen.
     */
    private LiveStreamSession.SessionListener sessionListener = new LiveStreamSession.SessionListener() {
        @Override
        public void onStateChanged(LiveStreamSession session) {
            // refreshFields returns at once if the fragment is detached or the view is not built
            // yet, so early or late state changes do nothing.
            refreshFields();
        }

        @Override
        public void onError(LiveStreamSession session, String error) {
        }

        @Override
        public void onWarning(LiveStreamSession session, String error) {
        }

        @Override
        public void onInfo(LiveStreamSession session, String error) {
        }
    };
    /**
     * Receives the result of the fetchDetails call at the end of handleSessionState. onStart shows
     * the progress dialog and every other outcome dismisses it.
     */
    private LiveStreamSession.FetchCallback loadCallback = new LiveStreamSession.FetchCallback() {
        @Override
        public void onSuccess(LiveStreamSession session) {
            // The form is filled before the progress dialog goes away, so the user never sees the
            // empty fields.
            refreshFields();
            dismissProgress();
        }

        @Override
        public void onStart(LiveStreamSession session) {
            showProgress();
        }

        @Override
        public void onError(LiveStreamSession session, String error) {
            // In both modes the error is shown and OK leaves the screen; SETTING_LIVE also sets
            // settingDone first. Any other mode value does nothing at all here, so the progress
            // dialog stays up.
            if (mode == Mode.CREATE_LIVE) {
                dismissProgress();
                showDialog(
                        getString(StringRes.fn_live_stream_dialog_title),
                        error,
                        null,
                        null,
                        getString(StringRes.fn_live_stream_dialog_ok),
                        null,
                        null,
                        new MessageDialog.DialogButtonListener() {
                            @Override
                            public void onClick(MessageDialog dialog, int which) {
                                onBackPressedAction();
                            }
                        });
            } else if (mode == Mode.SETTING_LIVE) {
                dismissProgress();
                showDialog(
                        getString(StringRes.fn_live_stream_dialog_title),
                        error,
                        null,
                        null,
                        getString(StringRes.fn_live_stream_dialog_ok),
                        null,
                        null,
                        new MessageDialog.DialogButtonListener() {
                            @Override
                            public void onClick(MessageDialog dialog, int which) {
                                settingDone = true;
                                onBackPressedAction();
                            }
                        });
            }
        }

        @Override
        public void onException(Exception e, final String error) {
            dismissProgress();
            // This exception carries an Intent that lets the user resolve the Google authorization
            // problem. That intent is started, then the screen is left. Any other exception
            // gets an error dialog whose OK also goes back.
            if (e instanceof UserRecoverableAuthIOException) {
                startActivity(((UserRecoverableAuthIOException) e).getIntent());
                onBackPressedAction();
            } else {
                showDialog(
                        getString(StringRes.fn_live_stream_dialog_title),
                        error,
                        null,
                        null,
                        getString(StringRes.fn_live_stream_dialog_ok),
                        null,
                        null,
                        new MessageDialog.DialogButtonListener() {
                            @Override
                            public void onClick(MessageDialog dialog, int which) {
                                onBackPressedAction();
                            }
                        });
            }
        }

        @Override
        public void onFailure(LiveStreamSession session, String error) {
            dismissProgress();
            showDialog(
                    getString(StringRes.fn_live_stream_dialog_title),
                    error,
                    null,
                    null,
                    getString(StringRes.fn_live_stream_dialog_ok),
                    null,
                    null,
                    null);
        }

        // The broadcast was removed on the service side. The camera update runs on a new thread,
        // and all view, store and dialog work is then posted back with runOnUiThread, because
        // Android views may only be touched on the UI thread.
        @Override
        public void onDeleted(final LiveStreamSession session, final String error) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    // turn off the camera's rtmp_enable setting if it is on
                    if (cameraController != null &&
                            cameraController.state.settings.get("rtmp_enable") != null &&
                            cameraController.state.settings.get("rtmp_enable").value.equals("on")) {
                        cameraController.updateSettingValue(cameraController.state.settings.get("rtmp_enable"), "off",false,true);
                    }
                    // Posted only after the camera update call has returned, so the stored
                    // settings are cleared after rtmp_enable has been switched off.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            liveStreamView.setCreateBroadcastingEnable(true);
                            // Removes every SettingsStore key that createCallback.onSuccess wrote,
                            // then drops the session from the manager.
                            clearBroadcastSettings();
                            liveStreamManager.removeSession(session);
                            dismissProgress();
                            showDialog(
                                    getString(StringRes.fn_live_stream_dialog_title),
                                    error,
                                    null,
                                    null,
                                    getString(StringRes.fn_live_stream_dialog_ok),
                                    null,
                                    null,
                                    new MessageDialog.DialogButtonListener() {
                                        @Override
                                        public void onClick(MessageDialog dialog, int which) {
                                            // Set before leaving, so the flag is already true by
                                            // the time onBackPressedAction runs.
                                            deleted = true;
                                            onBackPressedAction();
                                        }
                                    });
                        }
                    });
                }
            }).start();
        }
    };
    /**
     * Receives the result of createBroadcast from onCreateClick. Every path except onError turns
     * the create button back on.
     */
    private LiveStreamSession.ActionCallback createCallback = new LiveStreamSession.ActionCallback() {
        @Override
        public void onSuccess(LiveStreamSession session) {
            // Logs the id of the new broadcast under this class's tag.
            Logger.debug("LiveStreamSettingFragment",
                    "創建直播成功 " +
                            "broadCastId : " + session.getBroadcast().getId());
            // These three keys and the two type flags below are the values clearBroadcastSettings
            // resets when the broadcast ends.
            SettingsStore.putString("broadcast_id", session.getBroadcast().getId());
            SettingsStore.putString("rtmp_link", session.getBroadcast().getRtmpLink());
            SettingsStore.putBoolean("live_stream_degrees", session.getBroadcast().getDegrees());
            // The camera's RTMP link and state are stored only when the app supports camera RTMP
            // and the camera's wifi_mode value is exactly "station". A missing camera, missing
            // setting or any other mode leaves them untouched.
            if (AppConfig.supportCameraRtmp) {
                if (cameraController != null && cameraController.state.settings.get("wifi_mode") != null) {
                    String wifiModeItem = cameraController.state.settings.get("wifi_mode").value;
                    if (wifiModeItem != null && wifiModeItem.equals("station")) {
                        SettingsStore.setCameraRtmpLink(session.getBroadcast().getRtmpLink());
                        SettingsStore.setCameraRtmpState("on");
                    }
                }
            }
            // Exactly one of the two type flags ends up true for YouTube or Facebook; any other
            // session type leaves both flags as they were.
            switch (LiveStreamSettingFragment.this.session.getType()) {
                case YOUTUBE_LIVE:
                    SettingsStore.putBoolean("live_stream_type_youtube", true);
                    SettingsStore.putBoolean("live_stream_type_facebook", false);
                    break;
                case FACEBOOK_LIVE:
                    SettingsStore.putBoolean("live_stream_type_youtube", false);
                    SettingsStore.putBoolean("live_stream_type_facebook", true);
                    break;
            }
            LiveStreamSettingFragment.this.liveStreamView.setCreateBroadcastingEnable(true);
            // Marks the session's broadcast as created, using the fragment's own session field
            // rather than the callback argument.
            LiveStreamSettingFragment.this.session.setBroadcastCreated(true);
            dismissProgress();
            // The OK here is the negative button; pressing it sets LiveFragment's ready flag and
            // keeps this screen open.
            showDialog(
                    getString(StringRes.fn_live_stream_dialog_title),
                    getString(StringRes.fn_live_stream_dialog_message_connect_to_camera_setting_live_stream),
                    null,
                    null,
                    getString(StringRes.fn_live_stream_dialog_ok),
                    null,
                    null,
                    new MessageDialog.DialogButtonListener() {
                        @Override
                        public void onClick(MessageDialog dialog, int which) {
                            LiveFragment.setLiveStreamReady(true);
                        }
                    });
        }

        @Override
        public void onStart(LiveStreamSession session) {
            showProgress();
        }

        @Override
        public void onError(LiveStreamSession session, String error) {
            // Same handling as loadCallback.onError: the error is shown and OK leaves the screen,
            // with settingDone also set in SETTING_LIVE.
            if (mode == Mode.CREATE_LIVE) {
                dismissProgress();
                showDialog(
                        getString(StringRes.fn_live_stream_dialog_title),
                        error,
                        null,
                        null,
                        getString(StringRes.fn_live_stream_dialog_ok),
                        null,
                        null,
                        new MessageDialog.DialogButtonListener() {
                            @Override
                            public void onClick(MessageDialog dialog, int which) {
                                onBackPressedAction();
                            }
                        });
            } else if (mode == Mode.SETTING_LIVE) {
                dismissProgress();
                showDialog(
                        getString(StringRes.fn_live_stream_dialog_title),
                        error,
                        null,
                        null,
                        getString(StringRes.fn_live_stream_dialog_ok),
                        null,
                        null,
                        new MessageDialog.DialogButtonListener() {
                            @Override
                            public void onClick(MessageDialog dialog, int which) {
                                settingDone = true;
                                onBackPressedAction();
                            }
                        });
            }
        }

        @Override
        public void onFailure(LiveStreamSession session, String error) {
            // The button comes back on and the dialog's OK has no listener, so the user can change
            // fields and press create again.
            liveStreamView.setCreateBroadcastingEnable(true);
            dismissProgress();
            showDialog(
                    getString(StringRes.fn_live_stream_dialog_title),
                    error,
                    null,
                    null,
                    getString(StringRes.fn_live_stream_dialog_ok),
                    null,
                    null,
                    null);
        }

        @Override
        public void onCancel(LiveStreamSession session) {
            // Only the button is turned back on; no dialog is shown.
            liveStreamView.setCreateBroadcastingEnable(true);
        }

        // Same teardown as loadCallback.onDeleted: the camera is updated off the UI thread, the
        // stored broadcast is cleared and the session removed on the UI thread, and OK sets
        // deleted and leaves.
        @Override
        public void onDeleted(final LiveStreamSession session, final String error) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    // turn off the camera's rtmp_enable setting if it is on
                    if (cameraController != null &&
                            cameraController.state.settings.get("rtmp_enable") != null &&
                            cameraController.state.settings.get("rtmp_enable").value.equals("on")) {
                        cameraController.updateSettingValue(cameraController.state.settings.get("rtmp_enable"), "off",false,true);
                    }
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            liveStreamView.setCreateBroadcastingEnable(true);
                            clearBroadcastSettings();
                            liveStreamManager.removeSession(session);
                            dismissProgress();
                            showDialog(
                                    getString(StringRes.fn_live_stream_dialog_title),
                                    error,
                                    null,
                                    null,
                                    getString(StringRes.fn_live_stream_dialog_ok),
                                    null,
                                    null,
                                    new MessageDialog.DialogButtonListener() {
                                        @Override
                                        public void onClick(MessageDialog dialog, int which) {
                                            deleted = true;
                                            onBackPressedAction();
                                        }
                                    });
                        }
                    });
                }
            }).start();
        }

        // The error dialog is shown and the screen is left straight away, without waiting for OK,
        // which has no listener here.
        @Override
        public void onAbort(LiveStreamSession session, String error) {
            liveStreamView.setCreateBroadcastingEnable(true);
            dismissProgress();
            showDialog(
                    getString(StringRes.fn_live_stream_dialog_title),
                    error,
                    null,
                    null,
                    getString(StringRes.fn_live_stream_dialog_ok),
                    null,
                    null,
                    null);
            onBackPressedAction();
        }
    };
    /**
     * Receives the result of deleteBroadcast from the confirmation dialog in onDeleteClick.
     */
    private LiveStreamSession.ActionCallback deleteCallback = new LiveStreamSession.ActionCallback() {
        @Override
        public void onSuccess(final LiveStreamSession session) {
            // Same off-thread camera update as the onDeleted callbacks, followed by the UI-thread
            // work.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    // turn off the camera's rtmp_enable setting if it is on
                    if (cameraController != null &&
                            cameraController.state.settings.get("rtmp_enable") != null &&
                            cameraController.state.settings.get("rtmp_enable").value.equals("on")) {
                        cameraController.updateSettingValue(cameraController.state.settings.get("rtmp_enable"), "off",false,true);
                    }
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Only a successful delete resets the camera RTMP link to an empty
                            // string and its state to "off" in the store; clearBroadcastSettings
                            // does not touch them.
                            if (AppConfig.supportCameraRtmp) {
                                SettingsStore.setCameraRtmpLink("");
                                SettingsStore.setCameraRtmpState("off");
                            }
                            // Turns the delete button back on, which onDeleteClick turned off when
                            // the confirmation opened.
                            liveStreamView.setDeleteBroadcastingEnable(true);
                            clearBroadcastSettings();
                            liveStreamManager.removeSession(session);
                            dismissProgress();
                            showDialog(
                                    getString(StringRes.fn_live_stream_dialog_title),
                                    getString(StringRes.fn_live_stream_dialog_message_delete_broadcast_success),
                                    null,
                                    null,
                                    getString(StringRes.fn_live_stream_dialog_ok),
                                    null,
                                    null,
                                    new MessageDialog.DialogButtonListener() {
                                        @Override
                                        public void onClick(MessageDialog dialog, int which) {
                                            deleted = true;
                                            onBackPressedAction();
                                        }
                                    });
                        }
                    });
                }
            }).start();
        }

        @Override
        public void onError(LiveStreamSession session, String error) {
            // Same handling as loadCallback.onError; the delete button stays disabled on this
            // path.
            if (mode == Mode.CREATE_LIVE) {
                dismissProgress();
                showDialog(
                        getString(StringRes.fn_live_stream_dialog_title),
                        error,
                        null,
                        null,
                        getString(StringRes.fn_live_stream_dialog_ok),
                        null,
                        null,
                        new MessageDialog.DialogButtonListener() {
                            @Override
                            public void onClick(MessageDialog dialog, int which) {
                                onBackPressedAction();
                            }
                        });
            } else if (mode == Mode.SETTING_LIVE) {
                dismissProgress();
                showDialog(
                        getString(StringRes.fn_live_stream_dialog_title),
                        error,
                        null,
                        null,
                        getString(StringRes.fn_live_stream_dialog_ok),
                        null,
                        null,
                        new MessageDialog.DialogButtonListener() {
                            @Override
                            public void onClick(MessageDialog dialog, int which) {
                                settingDone = true;
                                onBackPressedAction();
                            }
                        });
            }
        }

        @Override
        public void onStart(LiveStreamSession session) {
            showProgress();
        }

        @Override
        public void onFailure(LiveStreamSession session, String error) {
            // The button comes back on and OK has no listener, so the user stays and can try
            // deleting again.
            liveStreamView.setDeleteBroadcastingEnable(true);
            dismissProgress();
            showDialog(
                    getString(StringRes.fn_live_stream_dialog_title),
                    error,
                    null,
                    null,
                    getString(StringRes.fn_live_stream_dialog_ok),
                    null,
                    null,
                    null);
        }

        // No handling on cancel; the delete button keeps whatever state it has.
        @Override
        public void onCancel(LiveStreamSession session) {
        }

        // Same teardown as the other onDeleted callbacks, and it also turns the delete button back
        // on before clearing the stored broadcast.
        @Override
        public void onDeleted(final LiveStreamSession session, final String error) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    // turn off the camera's rtmp_enable setting if it is on
                    if (cameraController != null &&
                            cameraController.state.settings.get("rtmp_enable") != null &&
                            cameraController.state.settings.get("rtmp_enable").value.equals("on")) {
                        cameraController.updateSettingValue(cameraController.state.settings.get("rtmp_enable"), "off",false,true);
                    }
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            liveStreamView.setDeleteBroadcastingEnable(true);
                            clearBroadcastSettings();
                            liveStreamManager.removeSession(session);
                            dismissProgress();
                            showDialog(
                                    getString(StringRes.fn_live_stream_dialog_title),
                                    error,
                                    null,
                                    null,
                                    getString(StringRes.fn_live_stream_dialog_ok),
                                    null,
                                    null,
                                    new MessageDialog.DialogButtonListener() {
                                        @Override
                                        public void onClick(MessageDialog dialog, int which) {
                                            deleted = true;
                                            onBackPressedAction();
                                        }
                                    });
                        }
                    });
                }
            }).start();
        }

        // No handling on abort during a delete.
        @Override
        public void onAbort(LiveStreamSession session, String error) {
        }
    };
    /**
     * Receives the result of updateBroadcast from the SETTING_LIVE save button.
     */
    private LiveStreamSession.ActionCallback updateCallback = new LiveStreamSession.ActionCallback() {
        @Override
        public void onSuccess(LiveStreamSession session) {
            // Reloads the form from the broadcast so it shows the values the session now holds,
            // then reports success; OK has no listener and the screen stays.
            refreshFields();
            dismissProgress();
            showDialog(
                    getString(StringRes.fn_live_stream_dialog_title),
                    getString(StringRes.fn_live_stream_dialog_message_update_broadcast_success),
                    null,
                    null,
                    getString(StringRes.fn_live_stream_dialog_ok),
                    null,
                    null,
                    null);
        }

        @Override
        public void onStart(LiveStreamSession session) {
            showProgress();
        }

        @Override
        public void onError(LiveStreamSession session, String error) {
            // Same handling as loadCallback.onError.
            if (mode == Mode.CREATE_LIVE) {
                dismissProgress();
                showDialog(
                        getString(StringRes.fn_live_stream_dialog_title),
                        error,
                        null,
                        null,
                        getString(StringRes.fn_live_stream_dialog_ok),
                        null,
                        null,
                        new MessageDialog.DialogButtonListener() {
                            @Override
                            public void onClick(MessageDialog dialog, int which) {
                                onBackPressedAction();
                            }
                        });
            } else if (mode == Mode.SETTING_LIVE) {
                dismissProgress();
                showDialog(
                        getString(StringRes.fn_live_stream_dialog_title),
                        error,
                        null,
                        null,
                        getString(StringRes.fn_live_stream_dialog_ok),
                        null,
                        null,
                        new MessageDialog.DialogButtonListener() {
                            @Override
                            public void onClick(MessageDialog dialog, int which) {
                                settingDone = true;
                                onBackPressedAction();
                            }
                        });
            }
        }

        @Override
        public void onFailure(LiveStreamSession session, String error) {
            // Shows the error and keeps the screen open with the user's edits still in the form.
            dismissProgress();
            showDialog(
                    getString(StringRes.fn_live_stream_dialog_title),
                    error,
                    null,
                    null,
                    getString(StringRes.fn_live_stream_dialog_ok),
                    null,
                    null,
                    null);
        }

        @Override
        public void onCancel(LiveStreamSession session) {
        }

        // Same teardown as the other onDeleted callbacks. Save is an action bar button rather than
        // a view button, so no view button is turned back on here.
        @Override
        public void onDeleted(final LiveStreamSession session, final String error) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    // turn off the camera's rtmp_enable setting if it is on
                    if (cameraController != null &&
                            cameraController.state.settings.get("rtmp_enable") != null &&
                            cameraController.state.settings.get("rtmp_enable").value.equals("on")) {
                        cameraController.updateSettingValue(cameraController.state.settings.get("rtmp_enable"), "off",false,true);
                    }
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            clearBroadcastSettings();
                            liveStreamManager.removeSession(session);
                            dismissProgress();
                            showDialog(
                                    getString(StringRes.fn_live_stream_dialog_title),
                                    error,
                                    null,
                                    null,
                                    getString(StringRes.fn_live_stream_dialog_ok),
                                    null,
                                    null,
                                    new MessageDialog.DialogButtonListener() {
                                        @Override
                                        public void onClick(MessageDialog dialog, int which) {
                                            deleted = true;
                                            onBackPressedAction();
                                        }
                                    });
                        }
                    });
                }
            }).start();
        }

        @Override
        public void onAbort(LiveStreamSession session, String error) {
        }
    };

    /**
     * Resets the five keys that createCallback.onSuccess writes. Keys are written as null or false
     * rather than removed, and the camera RTMP link and state are not reset here.
     */
    final void clearBroadcastSettings() {
        SettingsStore.putString("broadcast_id", null);
        SettingsStore.putString("rtmp_link", null);
        SettingsStore.putBoolean("live_stream_type_youtube", false);
        SettingsStore.putBoolean("live_stream_type_facebook", false);
        SettingsStore.putBoolean("live_stream_degrees", false);
    }

    /**
     * A button is added only when its text is non-null, so most dialogs here pass a single OK as
     * the negative button, with its listener as the last argument. The confirmation in
     * onDeleteClick uses the positive and neutral buttons instead.
     */
    private void showDialog(
            String title, String content,
            String positiveButtonText,
            String neutralButtonText,
            String negativeButtonText,
            MessageDialog.DialogButtonListener positiveButtonListener,
            MessageDialog.DialogButtonListener neutralButtonListener,
            MessageDialog.DialogButtonListener negativeButtonListener) {
        MessageDialog dialog = new MessageDialog(getActivity());
        dialog.setTitle(title);
        dialog.setMessage(content);
        // The user must press a button, because the back key or an outside tap does not dismiss
        // the dialog. The onBackPressedAction in the OK listeners depends on this.
        dialog.setCancelable(false);
        if (positiveButtonText != null)
            dialog.setPositiveButton(positiveButtonText, positiveButtonListener, true);
        if (neutralButtonText != null)
            dialog.setNeutralButton(neutralButtonText, neutralButtonListener, true);
        if (negativeButtonText != null)
            dialog.setNegativeButton(negativeButtonText, negativeButtonListener, true);
        dialog.show();
    }

    /**
     * Opens a picker anchored to the bottom of the scroll view. The type string is what
     * pickerListener switches on, and options may be null when the broadcast has no list for that
     * field.
     */
    private void showPicker(String[] options, String pickerType) {
        OptionPicker picker = new OptionPicker(getContext());
        picker.setOptions(options);
        picker.setType(pickerType);
        picker.showAtLocation(scrollView, Gravity.BOTTOM, 0, 0);
        picker.setPickerListener(pickerListener);
    }

    /**
     * Dismisses the progress dialog that showProgress opened; each callback's onStart shows one,
     * and the outcome handlers dismiss it.
     */
    final void dismissProgress() {
        ProgressDialogHelper.dismiss();
    }

    /**
     * Decides from the session state and the mode whether to load the broadcast. Only a `break`
     * reaches fetchDetails at the end; every `return` skips it. Idle loads only in CREATE_LIVE.
     * CREATED, WAIT_START and STREAMING load only in SETTING_LIVE. COMPLETED and DELETED never
     * load: in SETTING_LIVE they tear down the stored broadcast, and in other modes they do
     * nothing.
     */
    private void handleSessionState() {
        // Example: state WAIT_START with mode SETTING_LIVE reaches the break and loads the
        // broadcast; the same state in CREATE_LIVE returns, and so does IDLE in SETTING_LIVE, so
        // the form then shows only what the session already holds.
        switch (session.getState()) {
            case IDLE:
                if (mode == Mode.CREATE_LIVE) {
                    break;
                }
                return;
            case CREATED:
                if (mode == Mode.CREATE_LIVE) {
                    return;
                } else if (mode != Mode.SETTING_LIVE) {
                    return;
                }
                break;
            case WAIT_START:
                if (mode == Mode.CREATE_LIVE) {
                    return;
                } else if (mode != Mode.SETTING_LIVE) {
                    return;
                }
                break;
            case STREAMING:
                if (mode == Mode.CREATE_LIVE) {
                    return;
                } else if (mode != Mode.SETTING_LIVE) {
                    return;
                }
                break;
            case COMPLETED:
                if (mode == Mode.CREATE_LIVE) {
                    return;
                } else if (mode != Mode.SETTING_LIVE) {
                    return;
                }
                // A finished broadcast is torn down without a request: rtmp_enable is switched off
                // on a background thread, and the stored broadcast and session are then cleared on
                // the UI thread. No progress dialog was opened on this path, so none is dismissed.
                Thread thread = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        // turn off the camera's rtmp_enable setting if it is on
                        if (cameraController != null &&
                                cameraController.state.settings.get("rtmp_enable") != null &&
                                cameraController.state.settings.get("rtmp_enable").value.equals("on")) {
                            cameraController.updateSettingValue(cameraController.state.settings.get("rtmp_enable"), "off",false,true);
                        }
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // Cleared in the same order as in the onDeleted callbacks: stored
                                // keys first, then the session is removed from the manager.
                                clearBroadcastSettings();
                                liveStreamManager.removeSession(session);
                                showDialog(
                                        getString(StringRes.fn_live_stream_dialog_title),
                                        getString(StringRes.fn_live_stream_dialog_message_live_broadcast_is_complete),
                                        null,
                                        null,
                                        getString(StringRes.fn_live_stream_dialog_ok),
                                        null,
                                        null,
                                        new MessageDialog.DialogButtonListener() {
                                            @Override
                                            public void onClick(MessageDialog dialog, int which) {
                                                deleted = true;
                                                // Set before leaving, as in every teardown path.
                                                onBackPressedAction();
                                            }
                                        });
                            }
                        });
                    }
                });
                thread.start();
                return;
            case DELETED:
                if (mode == Mode.CREATE_LIVE) {
                    return;
                } else if (mode != Mode.SETTING_LIVE) {
                    return;
                }
                // Same teardown as COMPLETED; only the dialog message differs.
                Thread thread2 = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        // turn off the camera's rtmp_enable setting if it is on
                        if (cameraController != null &&
                                cameraController.state.settings.get("rtmp_enable") != null &&
                                cameraController.state.settings.get("rtmp_enable").value.equals("on")) {
                            cameraController.updateSettingValue(cameraController.state.settings.get("rtmp_enable"), "off",false,true);
                        }
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                clearBroadcastSettings();
                                liveStreamManager.removeSession(session);
                                showDialog(
                                        getString(StringRes.fn_live_stream_dialog_title),
                                        getString(StringRes.fn_live_stream_dialog_message_deleted_live_broadcast),
                                        null,
                                        null,
                                        getString(StringRes.fn_live_stream_dialog_ok),
                                        null,
                                        null,
                                        new MessageDialog.DialogButtonListener() {
                                            @Override
                                            public void onClick(MessageDialog dialog, int which) {
                                                deleted = true;
                                                onBackPressedAction();
                                            }
                                        });
                            }
                        });
                    }
                });
                thread2.start();
                return;
            // Any other state loads nothing and changes nothing.
            default:
                return;
        }
        // Only the break paths reach this call; loadCallback shows progress when the request
        // starts and fills the form when it succeeds.
        session.fetchDetails(loadCallback);
    }

    /**
     * Copies broadcast values into the form. CREATE_LIVE reads getCreateFields and SETTING_LIVE
     * reads getUpdateFields, the same lists onCreateView used to add the fields. A list field
     * shows the name at the broadcast's stored index, so the index must lie within its list; for
     * example privacy index 1 with names X, Y shows Y.
     */
    final void refreshFields() {
        // Protects calls from session callbacks and onResume that arrive before onCreateView or
        // after the fragment is detached.
        if (!isAdded() || liveStreamView == null) return;
        if (mode == Mode.CREATE_LIVE) {
            if (session.getCreateFields().contains("broadcast_title") &&
                    liveStreamView.hasTitle())
                liveStreamView.setTitle(session.getBroadcast().getTitle());
            if (session.getCreateFields().contains("broadcast_description") &&
                    liveStreamView.hasDescription())
                liveStreamView.setDescription(session.getBroadcast().getDescription());
            if (session.getCreateFields().contains("broadcast_privacy") &&
                    liveStreamView.hasPrivacy()) {
                // The value is set only when there are options, and the field is hidden when the
                // list is null or empty, so a field with no choices does not show.
                if (session.getBroadcast().getPrivacyList() != null && !session.getBroadcast().getPrivacyList().isEmpty()) {
                    liveStreamView.setPrivacy(session.getBroadcast().getPrivacyList().get(session.getBroadcast().getPrivacyIndex()).getName());
                }
                liveStreamView.setPrivacyVisible(session.getBroadcast().getPrivacyList() != null && !session.getBroadcast().getPrivacyList().isEmpty());
            }
            if (session.getCreateFields().contains("broadcast_category") &&
                    liveStreamView.hasCategory()){
                // Same rule as privacy: set from the stored category index when options exist,
                // hidden when there are none.
                if (session.getBroadcast().getCategoryList() != null && !session.getBroadcast().getCategoryList().isEmpty()) {
                    liveStreamView.setCategory(session.getBroadcast().getCategoryList().get(session.getBroadcast().getCategoryIndex()).getName());
                }
                liveStreamView.setCategoryVisible(session.getBroadcast().getCategoryList() != null && !session.getBroadcast().getCategoryList().isEmpty());
            }
            if (session.getCreateFields().contains("broadcast_resolution") &&
                    liveStreamView.hasResolution()) {
                // Same rule for resolution.
                if (session.getBroadcast().getResolutionList() != null && !session.getBroadcast().getResolutionList().isEmpty()) {
                    liveStreamView.setResolution(session.getBroadcast().getResolutionList().get(session.getBroadcast().getResolutionIndex()).getName());
                }
                liveStreamView.setResolutionVisible(session.getBroadcast().getResolutionList() != null && !session.getBroadcast().getResolutionList().isEmpty());
            }
            if (session.getCreateFields().contains("broadcast_degrees") &&
                    liveStreamView.hasDegrees()) {
                // Degrees has no list, so it is copied from the broadcast as it is.
                liveStreamView.setDegrees(session.getBroadcast().getDegrees());
            }
        } else if (mode == Mode.SETTING_LIVE) {
            // Same steps as the CREATE_LIVE branch, gated on the update field names instead.
            if (session.getUpdateFields().contains("broadcast_title") &&
                    liveStreamView.hasTitle())
                liveStreamView.setTitle(session.getBroadcast().getTitle());
            if (session.getUpdateFields().contains("broadcast_description") &&
                    liveStreamView.hasDescription())
                liveStreamView.setDescription(session.getBroadcast().getDescription());
            if (session.getUpdateFields().contains("broadcast_privacy") &&
                    liveStreamView.hasPrivacy()){
                // Visible only when privacy options exist, as in the create branch.
                if (session.getBroadcast().getPrivacyList() != null && !session.getBroadcast().getPrivacyList().isEmpty()) {
                    liveStreamView.setPrivacy(session.getBroadcast().getPrivacyList().get(session.getBroadcast().getPrivacyIndex()).getName());
                }
                liveStreamView.setPrivacyVisible(session.getBroadcast().getPrivacyList() != null && !session.getBroadcast().getPrivacyList().isEmpty());
            }
            if (session.getUpdateFields().contains("broadcast_category") &&
                    liveStreamView.hasCategory()) {
                // Visible only when category options exist.
                if (session.getBroadcast().getCategoryList() != null && !session.getBroadcast().getCategoryList().isEmpty()) {
                    liveStreamView.setCategory(session.getBroadcast().getCategoryList().get(session.getBroadcast().getCategoryIndex()).getName());
                }
                liveStreamView.setCategoryVisible(session.getBroadcast().getCategoryList() != null && !session.getBroadcast().getCategoryList().isEmpty());
            }
            if (session.getUpdateFields().contains("broadcast_resolution") &&
                    liveStreamView.hasResolution()) {
                // Visible only when resolution options exist.
                if (session.getBroadcast().getResolutionList() != null && !session.getBroadcast().getResolutionList().isEmpty()) {
                    liveStreamView.setResolution(session.getBroadcast().getResolutionList().get(session.getBroadcast().getResolutionIndex()).getName());
                }
                liveStreamView.setResolutionVisible(session.getBroadcast().getResolutionList() != null && !session.getBroadcast().getResolutionList().isEmpty());
            }
            if (session.getUpdateFields().contains("broadcast_degrees") &&
                    liveStreamView.hasDegrees()) {
                liveStreamView.setDegrees(session.getBroadcast().getDegrees());
            }
        }
    }

    /**
     * Shows a progress dialog with this screen's title and processing message; each request's
     * onStart calls it.
     */
    final void showProgress() {
        ProgressDialogHelper.show(getActivity(), getString(StringRes.fn_live_stream_dialog_title), getString(StringRes.fn_live_stream_dialog_message_process));
    }

    /**
     * Builds a ScrollView holding a LiveStreamView for the session's type, sets up the action bar
     * for the mode, adds the form fields, and scales the finished tree. It relies on the session
     * and contentFrame set in onCreate.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        scrollView = new ScrollView(getContext());
        liveStreamView = new LiveStreamView(getContext(), session.getType());
        scrollView.setBackgroundColor(getContext().getResources().getColor(ColorRes.white));
        scrollView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // The shared action bar is reset and its message and listener cleared before this screen's
        // back and right buttons are set.
        getActionBar().reset();
        getActionBar().setMsg(null);
        getActionBar().setListener((FNActionBar.ActionBarListener) null, false);
        getActionBar().setLeftButton(DrawableRes.mc_back, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressedAction();
            }
        });
        // The create form's title is the account name for the session's type, or empty when there
        // is no account; the right button logs that account out.
        if (mode == Mode.CREATE_LIVE) {
            getActionBar().setTitle(liveStreamManager.getAccount(session.getType()) != null ?
                    liveStreamManager.getAccount(session.getType()).getName() : "");
            getActionBar().setRightButton(0, getString(StringRes.fn_live_stream_create_setting_action_bar_logout), new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    liveStreamManager.logout(session.getType(), logoutListener);
                }
            });
            getActionBar().show();
            // Fields are rebuilt from scratch in a fixed order (title, description, privacy,
            // category, resolution, degrees), keeping only names in getCreateFields, and the
            // create button goes last.
            liveStreamView.removeAllFields();
            if (session.getCreateFields().contains("broadcast_title")) liveStreamView.addTitleField(false);
            if (session.getCreateFields().contains("broadcast_description")) liveStreamView.addDescriptionField(true);
            if (session.getCreateFields().contains("broadcast_privacy")) liveStreamView.addPrivacyField();
            if (session.getCreateFields().contains("broadcast_category")) liveStreamView.addCategoryField();
            if (session.getCreateFields().contains("broadcast_resolution")) liveStreamView.addResolutionField();
            if (session.getCreateFields().contains("broadcast_degrees")) liveStreamView.addDegreesField();
            liveStreamView.addCreateButton();
        } else if (mode == Mode.SETTING_LIVE) {
            getActionBar().setTitle(getString(StringRes.fn_live_stream_create_setting_action_bar_setting_title));
            getActionBar().setRightButton(0, getString(StringRes.fn_live_stream_create_setting_action_bar_save), new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Builds the update map the same way onCreateClick builds the create map, but
                    // from getUpdateFields; list fields are sent as positions found by matching
                    // names, and unmatched names are left out.
                    HashMap<String, Object> newSettings = new HashMap<String, Object>();
                    if (session.getUpdateFields().contains("broadcast_title") &&
                            liveStreamView.hasTitle()) {
                        newSettings.put("broadcast_title", liveStreamView.getTitle());
                    }
                    if (session.getUpdateFields().contains("broadcast_description") &&
                            liveStreamView.hasDescription()) {
                        newSettings.put("broadcast_description", liveStreamView.getDescription());
                    }
                    if (session.getUpdateFields().contains("broadcast_privacy") && session.getBroadcast().getPrivacyList() != null && !session.getBroadcast().getPrivacyList().isEmpty() &&
                            liveStreamView.hasPrivacy()) {
                        for (int i = 0; i < session.getBroadcast().getPrivacyList().size(); i++) {
                            if (session.getBroadcast().getPrivacyList().get(i).getName().equals(liveStreamView.getPrivacy())) {
                                newSettings.put("broadcast_privacy", i);
                                break;
                            }
                        }
                    }
                    if (session.getUpdateFields().contains("broadcast_category") && session.getBroadcast().getCategoryList() != null && !session.getBroadcast().getCategoryList().isEmpty() &&
                            liveStreamView.hasCategory()) {
                        for (int i = 0; i < session.getBroadcast().getCategoryList().size(); i++) {
                            if (session.getBroadcast().getCategoryList().get(i).getName().equals(liveStreamView.getCategory())) {
                                newSettings.put("broadcast_category", i);
                                break;
                            }
                        }
                    }
                    if (session.getUpdateFields().contains("broadcast_resolution") && session.getBroadcast().getResolutionList() != null && !session.getBroadcast().getResolutionList().isEmpty() &&
                            liveStreamView.hasResolution()) {
                        for (int i = 0; i < session.getBroadcast().getResolutionList().size(); i++) {
                            if (session.getBroadcast().getResolutionList().get(i).getName().equals(liveStreamView.getResolution())) {
                                newSettings.put("broadcast_resolution", i);
                                break;
                            }
                        }
                    }
                    if (session.getUpdateFields().contains("broadcast_degrees") && liveStreamView.hasDegrees()) {
                        newSettings.put("broadcast_degrees", liveStreamView.getDegrees());
                    }
                    // The result arrives in updateCallback, which shows progress on start and
                    // refreshes the form on success.
                    session.updateBroadcast(newSettings, updateCallback);
                }
            });
            getActionBar().show();
            // Same fixed field order as the create form, from the update field names, with a
            // delete button instead of create.
            liveStreamView.removeAllFields();
            if (session.getUpdateFields().contains("broadcast_title")) liveStreamView.addTitleField(false);
            if (session.getUpdateFields().contains("broadcast_description")) liveStreamView.addDescriptionField(true);
            if (session.getUpdateFields().contains("broadcast_privacy")) liveStreamView.addPrivacyField();
            if (session.getUpdateFields().contains("broadcast_category")) liveStreamView.addCategoryField();
            if (session.getUpdateFields().contains("broadcast_resolution")) liveStreamView.addResolutionField();
            if (session.getUpdateFields().contains("broadcast_degrees")) liveStreamView.addDegreesField();
            liveStreamView.addDeleteButton();
        }
        // Set after all fields exist, so every click handler in layoutListener has its field in
        // place.
        liveStreamView.setOnLiveSteamGroupLayoutListener(layoutListener);
        scrollView.addView(liveStreamView);
        // Scaling runs last so it reaches every child added above.
        contentFrame.scaleViewTree(scrollView);
        return scrollView;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Every activity result also goes to the manager, including the one from the authorization
        // Intent started in loadCallback.onException.
        liveStreamManager.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Refreshes the form when the user returns to the screen, for example after the
        // authorization activity, from whatever the session holds now.
        refreshFields();
    }

    @Override
    public void onDestroy() {
        // The session is held by the shared manager, so the listener registered in onCreate is
        // detached here.
        if (session != null) {
            // Clears the listener so later session state changes no longer call refreshFields on
            // this fragment.
            session.setSessionListener(null);
        }
        super.onDestroy();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Created here because onCreateView uses it to scale the view tree.
        contentFrame = new ViewScaler(getActivity(), 1080, 1920, 0);
        liveStreamManager = LiveStreamManager.getInstance(getContext());
        // Looks the session up under a fixed tag; onCreateView and the callbacks use it without
        // null checks, while onDestroy checks.
        session = liveStreamManager.getSession("liveStreamTag");
        // Registered before handleSessionState, because that call can start fetchDetails, and
        // session updates would otherwise reach no listener.
        session.setSessionListener(sessionListener);
        handleSessionState();
    }

    /**
     * CREATE_LIVE builds the create form with a logout button and loads only an idle session.
     * SETTING_LIVE builds the edit form with save and delete buttons and loads only created,
     * waiting or streaming broadcasts.
     */
    public enum Mode {
        CREATE_LIVE,
        SETTING_LIVE
    }
}
