/*
 * Routes each click on the live camera screen to an action, chosen by matching the clicked view's
 * id against a fixed chain of resource ids; the first match wins and unmatched ids do nothing.
 * Most branches first check the fragment's camera list: every camera not busy, a camera able to
 * enter playback, exactly one camera, a remote camera type, or a named setting being present. Any
 * failed check ends the click. A passing branch then opens a screen or dialog, or starts a new
 * thread that changes a camera setting. The fragment supplies the state read at click time
 * (cameras, current mode, primary camera, live-stream session), and SettingsStore keeps the
 * persisted map and VR choices.
 */
package com.zenlavik.fnmulticam.fragment.live;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;

import com.zenlavik.fnmulticam.AppConfig;
import com.zenlavik.fnmulticam.AppContext;
import com.zenlavik.fnmulticam.IdRes;
import com.zenlavik.fnmulticam.StringRes;
import com.zenlavik.fnmulticam.camera.CameraDevice;
import com.zenlavik.fnmulticam.camera.view.RtspCameraView;
import com.zenlavik.fnmulticam.camera.value.SwitchValue;
import com.zenlavik.fnmulticam.app.AppInfo;
import com.zenlavik.fnmulticam.app.ErrorMessages;
import com.zenlavik.fnmulticam.dialog.ConnectionDialog;
import com.zenlavik.fnmulticam.dialog.SettingsDialog;
import com.zenlavik.fnmulticam.dialog.ProgressDialogHelper;
import com.zenlavik.fnmulticam.file.FileInfo;
import com.zenlavik.fnmulticam.fragment.connection.ConnectionFragment;
import com.zenlavik.fnmulticam.launch.FragmentNavigator;
import com.zenlavik.fnmulticam.folder.FolderLaunchFragment;
import com.zenlavik.fnmulticam.livestream.LiveStreamLaunchFragment;
import com.zenlavik.fnmulticam.launch.setting.SettingApplier;
import com.zenlavik.fnmulticam.teach.TeachFragment;
import com.zenlavik.fnmulticam.settings.SettingItem;
import com.zenlavik.fnmulticam.settings.SettingsStore;
import com.zenlavik.fnmulticam.livestream.LiveStreamSession;

import app.device.WifiHelper;

/**
 * Holds the fragment it was built with, and every branch reads the fragment's fields at click time
 * rather than copies of them, so each click sees the current camera list and mode.
 */
class LiveClickListener implements View.OnClickListener {
    final LiveFragment fragment;

    LiveClickListener(LiveFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View v) {
        // Adding a camera needs every connected camera to pass checkNotBusy, and one busy camera
        // cancels the whole click. With an empty list the loop passes and the branch goes on.
        if (v.getId() == IdRes.img_add) {
            for (CameraDevice d : fragment.cameras) {
                if (!d.checkNotBusy(true)) {
                    return;
                }
            }
            // Remote mode opens only when the feature flag is set, the stored state is "on", and
            // there is exactly one camera of remote type. Zero or several cameras, or a single
            // non-remote one, fall through to the connection screen.
            if (AppConfig.REMOTE_MODE_SUPPORTED && SettingsStore.getRemoteModeState().equals("on")
                    && fragment.cameras.size() == 1
                    && ((CameraDevice) fragment.cameras.get(0)).type
                    == CameraDevice.CameraType.CAMERA_REMOTE) {
                fragment.openRemoteMode();
            } else {
                ConnectionFragment.show(true);
            }
        } else if (v.getId() == IdRes.ll_reconnect) {
            // Outside standalone and hotspot modes, reconnect behaves like the add button. In
            // those two modes no busy check runs, and the phone's Wi-Fi state picks the path:
            // station or access-point Wi-Fi on starts a connection, and neither opens the system
            // Wi-Fi settings.
            if (!AppConfig.STANDALONE_MODE && !AppConfig.HOTSPOT_MODE) {
                for (CameraDevice d : fragment.cameras) {
                    if (!d.checkNotBusy(true)) {
                        return;
                    }
                }
                if (AppConfig.REMOTE_MODE_SUPPORTED && SettingsStore.getRemoteModeState().equals("on")
                        && fragment.cameras.size() == 1
                        && ((CameraDevice) fragment.cameras.get(0)).type
                        == CameraDevice.CameraType.CAMERA_REMOTE) {
                    fragment.openRemoteMode();
                    return;
                } else {
                    ConnectionFragment.show(true);
                    return;
                }
            } else if (WifiHelper.getInstance(fragment.getActivity()).isWifiEnabled()) {
                ConnectionDialog.prepareAndConnect(fragment.getActivity());
                return;
            } else if (WifiHelper.getInstance(fragment.getActivity()).isWifiApEnabled()) {
                ConnectionDialog.prepareAndConnect(fragment.getActivity());
                return;
            } else {
                fragment.startActivity(new Intent("android.settings.WIFI_SETTINGS"));
                return;
            }
        } else if (v.getId() == IdRes.ll_hide) {
            fragment.setControlPanelState(false, false);
        } else if (v.getId() == IdRes.img_wifi) {
            fragment.startActivity(new Intent("android.settings.WIFI_SETTINGS"));
        } else if (v.getId() == IdRes.img_teach) {
            TeachFragment.open(true);
        } else if (v.getId() == IdRes.img_website) {
            // The link is opened only when the string resource is non-null and non-empty, so an
            // empty link makes the button do nothing.
            String website = fragment.getString(StringRes.fn_web_link);
            if (!(website == null || website.equals(""))) {
                fragment.startActivity(new Intent("android.intent.action.VIEW", Uri.parse(website)));
            }
        } else if (v.getId() == IdRes.img_live_stream_off_line) {
            LiveStreamLaunchFragment.openLiveStreamLaunch(null, false);
        } else if (v.getId() == IdRes.img_action) {
            // The first loop decides the shutter direction. rec becomes true at the first camera
            // that is recording or taking a photo, and the loop stops there. stream becomes true
            // if any camera visited before that point has rtmp_enable set to "on". A busy camera
            // ends the click before any thread starts, but only cameras visited before the break
            // are checked.
            boolean rec = false;
            boolean stream = false;
            for (CameraDevice camera : fragment.cameras) {
                if (!camera.checkNotBusy(true)) {
                    return;
                }
                if (camera.isRecording() || camera.isTakingPhoto()) {
                    rec = true;
                    break;
                } else if (!stream && camera.state.settings.get("rtmp_enable") != null && camera.state.settings.get("rtmp_enable").value.equals("on")) {
                    stream = true;
                }
            }
            // Example: camera A idle with rtmp_enable "on", then camera B recording, gives stream
            // = true, rec = true, start = false, so every camera is told to stop. With no camera
            // recording, start is true and every camera is told to start.
            boolean start = !rec;
            for (CameraDevice device : fragment.cameras) {
                // One task per camera, each on its own thread, so the cameras are pressed in no
                // set order and none waits for another.
                new Thread(new ShutterPressTask(this, stream, device, start)).start();
            }
            return;
        } else if (v.getId() == IdRes.img_folder) {
            // When remote mode is on, the folder button always goes to remote mode, whatever the
            // number of cameras.
            if (AppConfig.REMOTE_MODE_SUPPORTED && SettingsStore.getRemoteModeState().equals("on")) {
                fragment.openRemoteMode();
                return;
            }
            // True only for a single phone camera. Phone cameras are exempt from the file-protect
            // recording block below.
            boolean isPhoneDevice = fragment.cameras.size() == 1 && ((CameraDevice) fragment.cameras.get(0)).type == CameraDevice.CameraType.CAMERA_PHONE;
            // Every camera must be able to enter playback mode. In file-protect builds, a
            // non-phone camera that is recording shows error -30 and stops the click. An empty
            // camera list skips the loop and opens the folder screen directly.
            for (CameraDevice camera : fragment.cameras) {
                if (!camera.canEnterMode(true, CameraDevice.CameraMode.MODE_PLAYBACK)) {
                    return;
                }
                if (AppConfig.FILE_PROTECT_SUPPORTED && !isPhoneDevice && camera.isRecording()) {
                    ErrorMessages.show(-30, 0);
                    return;
                }
            }
            FolderLaunchFragment.open(fragment.getContext(), false, true);
        } else if (v.getId() == IdRes.img_mode) {
            // The first branch needs remote mode off, or unsupported, and at least one camera.
            // Remote mode on opens remote mode. The last branch is reached only with no cameras
            // and remote mode off, and it applies settings with a null device.
            if ((!AppConfig.REMOTE_MODE_SUPPORTED || !SettingsStore.getRemoteModeState().equals("on")) && fragment.cameras.size() > 0) {
                boolean isPhoneDevice = fragment.cameras.size() == 1
                        && ((CameraDevice) fragment.cameras.get(0)).type == CameraDevice.CameraType.CAMERA_PHONE;
                // Standalone, hotspot, and video-only builds without a single phone camera apply
                // settings directly instead of toggling the quick-setting panel, after every
                // camera passes the busy check.
                if (AppConfig.STANDALONE_MODE || AppConfig.HOTSPOT_MODE || (AppConfig.VIDEO_ONLY && !isPhoneDevice)) {
                    for (CameraDevice camera : fragment.cameras) {
                        if (!camera.checkNotBusy(true)) {
                            return;
                        }
                    }
                    // Picks the first remote camera in list order. If none is remote, remote stays
                    // null and null is what SettingApplier receives.
                    CameraDevice remote = null;
                    for (CameraDevice camera : fragment.cameras) {
                        if (camera.type == CameraDevice.CameraType.CAMERA_REMOTE) {
                            remote = camera;
                            break;
                        }
                    }
                    SettingApplier.apply(remote, false);
                } else if (fragment.quickSettingLayout.isShown()) {
                    fragment.quickSettingLayout.hide();
                } else {
                    fragment.quickSettingLayout.show(fragment.cameras, fragment.currentMode);
                }
            } else if (AppConfig.REMOTE_MODE_SUPPORTED && SettingsStore.getRemoteModeState().equals("on")) {
                fragment.openRemoteMode();
            } else {
                SettingApplier.apply(null, false);
            }
        } else if (v.getId() == IdRes.img_map) {
            // When the map is hidden, the last chosen mode is restored from "live_map_mode" by
            // ordinal, with a default of MAP_HALF in video-only builds and MAP_MINI otherwise. The
            // stored int must be a valid MapViewMode ordinal for the array index to succeed.
            if (fragment.groupLayout.getMapViewMode() == LiveGroupLayout.MapViewMode.MAP_HIDE) {
                LiveGroupLayout layout = fragment.groupLayout;
                LiveGroupLayout.MapViewMode[] choice_map_mode_types = LiveGroupLayout.MapViewMode.values();
                int mapMode = SettingsStore.getInt("live_map_mode", AppConfig.VIDEO_ONLY ? LiveGroupLayout.MapViewMode.MAP_HALF.ordinal() : LiveGroupLayout.MapViewMode.MAP_MINI.ordinal());
                layout.setMapViewMode(choice_map_mode_types[mapMode]);
                // live_map_show records only visibility, while the mode itself stays in
                // live_map_mode. updateMapLayout runs after either branch so the layout follows
                // the new mode.
                SettingsStore.putBoolean("live_map_show", true);
            } else {
                fragment.groupLayout.setMapViewMode(LiveGroupLayout.MapViewMode.MAP_HIDE);
                SettingsStore.putBoolean("live_map_show", false);
            }
            fragment.updateMapLayout();
        } else if (v.getId() == IdRes.img_thumb) {
            // A missing primary camera and a missing local file both show error -102. The progress
            // dialog is shown on this thread before FileListTask starts, and only after the camera
            // accepts playback mode.
            if (fragment.primaryCamera == null) {
                ErrorMessages.show(-102, 0);
                return;
            }
            FileInfo fileInfo = fragment.primaryCamera.getFileInfo();
            if (fileInfo.getFile().exists()) {
                if (fragment.primaryCamera.canEnterMode(true, CameraDevice.CameraMode.MODE_PLAYBACK)) {
                    ProgressDialogHelper.show(fragment.getActivity(), fragment.getString(StringRes.fn_title_progressdialog), fragment.getString(StringRes.fn_message_progressdialog));
                    new Thread(new FileListTask(this, fileInfo)).start();
                }
            } else {
                ErrorMessages.show(-102, 0);
            }
        } else if (v.getId() == IdRes.img_live_stream_on_line) {
            // Live streaming from this button needs exactly one camera, and the build type picks
            // the path. Without remote-mode support the camera must expose rtmp_enable. With it,
            // the camera must expose wifi_mode and the fragment's own live-stream screen is used.
            if (fragment.cameras.size() != 1) {
                return;
            }
            CameraDevice device = (CameraDevice) fragment.cameras.get(0);
            if (device != null && device.state.settings.get("rtmp_enable") != null && !AppConfig.REMOTE_MODE_SUPPORTED) {
                // A session lacking a server URL or stream key shows a two-second toast and goes
                // no further, so the status checks below always have a complete session.
                if (fragment.liveStreamSession == null || fragment.liveStreamSession.getBroadcast().getServerUrl() == null || fragment.liveStreamSession.getBroadcast().getStreamKey() == null) {
                    AppContext.showToast(fragment.getString(StringRes.fn_live_stream_toast_message_uncompleted_live_stream_setting), 2000);
                    return;
                } else if (device.state.settings.get("rtmp_status") != null) {
                    // The status value is split on the pipe character, and the second field is
                    // compared. For example, "a|disconnect" gives liveStatus[1] = "disconnect". A
                    // value with no pipe has no second field, so indexing it would throw.
                    String[] liveStatus = device.state.settings.get("rtmp_status").value.split("\\|");
                    if (liveStatus[1].equals("disconnect")) {
                        // While disconnected, the stream-id setting for the session's platform
                        // opens in a dialog: YouTube and Facebook each use their own key, and any
                        // other type does nothing. Any status other than "disconnect" opens the
                        // live-stream launch screen for the device.
                        if (fragment.liveStreamSession.getType() == LiveStreamSession.LiveStreamType.YOUTUBE_LIVE) {
                            new SettingsDialog((Activity) fragment.getContext(), device.state.settings.get("rtmp_stream_id"), device).show();
                            return;
                        } else if (fragment.liveStreamSession.getType() == LiveStreamSession.LiveStreamType.FACEBOOK_LIVE) {
                            new SettingsDialog((Activity) fragment.getContext(), device.state.settings.get("rtmp_stream_id_facebook"), device).show();
                            return;
                        } else {
                            return;
                        }
                    } else {
                        LiveStreamLaunchFragment.openLiveStreamLaunch(device, false);
                        return;
                    }
                } else {
                    return;
                }
            } else if (device != null && device.state.settings.get("wifi_mode") != null && AppConfig.REMOTE_MODE_SUPPORTED) {
                fragment.openLiveStream(device);
                return;
            } else {
                return;
            }
        } else if (v.getId() == IdRes.img_snapshot) {
            // shutterPlayed is cleared before the busy checks. Every camera must pass before any
            // capture-sound task starts, so either all cameras get a task or none do.
            fragment.shutterPlayed = false;
            for (CameraDevice camera : fragment.cameras) {
                if (!camera.checkNotBusy(true)) {
                    return;
                }
            }
            for (CameraDevice camera : fragment.cameras) {
                new Thread(new PlayCaptureSoundTask(this, camera)).start();
            }
            return;
        } else if (v.getId() == IdRes.img_backlight) {
            if (fragment.isAutoBrightness()) {
                fragment.dimScreen();
            } else {
                fragment.restoreBrightness();
            }
        } else if (v.getId() == IdRes.img_phone_rotate) {
            // Each phone camera is handled separately. One that is busy, or whose camera_type
            // offers fewer than two values, is skipped while the others still switch. The switch
            // runs on a new thread: DEFAULT becomes ALTERNATE, and any other value becomes
            // DEFAULT.
            for (CameraDevice camera : fragment.cameras) {
                if (camera.type == CameraDevice.CameraType.CAMERA_PHONE) {
                    final SettingItem item = (SettingItem) camera.state.settings.get("camera_type");
                    final CameraDevice cameraDevice = camera;
                    if (item != null && item.values.size() > 1 && camera.checkNotBusy(true)) {
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                cameraDevice.updateSettingValue(item, item.value.equals(SwitchValue.CAMERA_TYPE_DEFAULT) ? SwitchValue.CAMERA_TYPE_ALTERNATE : SwitchValue.CAMERA_TYPE_DEFAULT, true, true);
                            }
                        }).start();
                    }
                }
            }
        } else if (v.getId() == IdRes.img_camera_rotate) {
            // Rotation needs one remote camera exposing pip_style. File-protect builds with
            // exactly two pip_style values run a switch task. Otherwise rear-lens builds run a
            // mode task, and all remaining cases let the user pick from a dialog.
            if (fragment.cameras.size() != 1) {
                return;
            }
            CameraDevice rotateDevice = (CameraDevice) fragment.cameras.get(0);
            if (rotateDevice.type != CameraDevice.CameraType.CAMERA_REMOTE) {
                return;
            }
            SettingItem face_item = (SettingItem) rotateDevice.state.settings.get("pip_style");
            if (face_item == null) {
                return;
            }
            if (AppConfig.FILE_PROTECT_SUPPORTED && face_item.values.size() == 2) {
                new Thread(new RearLensSwitchTask(this, face_item, rotateDevice)).start();
            } else if (AppConfig.REAR_LENS_SUPPORTED) {
                new Thread(new RearLensModeTask(this, face_item, rotateDevice)).start();
            } else {
                new SettingsDialog(fragment.getActivity(), face_item, rotateDevice).show();
            }
        } else if (v.getId() == IdRes.img_mic) {
            if (fragment.cameras.size() != 1) {
                return;
            }
            CameraDevice audioDevice = (CameraDevice) fragment.cameras.get(0);
            if (audioDevice.type != CameraDevice.CameraType.CAMERA_REMOTE) {
                return;
            }
            SettingItem audio_item = (SettingItem) audioDevice.state.settings.get("video_audio");
            if (audio_item == null || !audioDevice.checkNotBusy(true)) {
                return;
            }
            // A toggleable audio setting flips on a new thread. "on" becomes "off" and any other
            // value becomes "on". Listeners are notified only when the update reports success. A
            // non-toggleable setting is shown as a picker dialog instead.
            if (audio_item.toggleable) {
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        CameraDevice cameraDevice = audioDevice;
                        SettingItem settingItem = audio_item;
                        if (cameraDevice.updateSettingValue(audio_item, settingItem.value.equals("on") ? "off" : "on", true, true).success) {
                            FragmentNavigator.notifySettingChanged((SettingItem) audio_item);
                        }
                    }
                }).start();
            } else {
                new SettingsDialog(fragment.getActivity(), audio_item, audioDevice).show();
            }
        } else if (v.getId() == IdRes.img_hdr) {
            if (fragment.cameras.size() != 1) {
                return;
            }
            CameraDevice hdrDevice = (CameraDevice) fragment.cameras.get(0);
            if (hdrDevice.type != CameraDevice.CameraType.CAMERA_REMOTE) {
                return;
            }
            final SettingItem hdr_item = (SettingItem) hdrDevice.state.settings.get("video_hdr");
            final CameraDevice targetDevice = hdrDevice;
            if (hdr_item == null || !hdrDevice.checkNotBusy(true)) {
                return;
            }
            // Same flip as audio but with no toggleable check: "on" becomes "off", anything else
            // becomes "on", and other screens are notified only on success.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    CameraDevice cameraDevice = targetDevice;
                    SettingItem settingItem = hdr_item;
                    if (cameraDevice.updateSettingValue(settingItem, settingItem.value.equals("on") ? "off" : "on", true, true).success) {
                        FragmentNavigator.notifySettingChanged((SettingItem) hdr_item);
                    }
                }
            }).start();
        } else if (v.getId() == IdRes.img_sos) {
            if (fragment.cameras.size() != 1) {
                return;
            }
            CameraDevice sosDevice = (CameraDevice) fragment.cameras.get(0);
            if (sosDevice.type != CameraDevice.CameraType.CAMERA_REMOTE) {
                return;
            }
            final SettingItem sos_item = (SettingItem) sosDevice.state.settings.get("sos");
            final CameraDevice targetDevice = sosDevice;
            if (sos_item == null || !sosDevice.checkNotBusy(true)) {
                return;
            }
            // The SOS setting uses the same on/off flip and success-only notification as HDR,
            // again after a single remote camera passes the busy check.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    CameraDevice cameraDevice = targetDevice;
                    SettingItem settingItem = sos_item;
                    if (cameraDevice.updateSettingValue(settingItem, settingItem.value.equals("on") ? "off" : "on", true, true).success) {
                        FragmentNavigator.notifySettingChanged((SettingItem) sos_item);
                    }
                }
            }).start();
        } else if (v.getId() == IdRes.img_video_cycle) {
            if (fragment.cameras.size() != 1) {
                return;
            }
            CameraDevice cycleDevice = (CameraDevice) fragment.cameras.get(0);
            if (cycleDevice.type != CameraDevice.CameraType.CAMERA_REMOTE) {
                return;
            }
            SettingItem cycleItem = (SettingItem) cycleDevice.state.settings.get("video_cyclic");
            if (cycleItem == null || !cycleDevice.checkNotBusy(true)) {
                return;
            }
            // The cyclic-recording setting is not flipped here but chosen from a dialog, after the
            // same single-remote-camera and busy checks.
            new SettingsDialog((Activity) fragment.getContext(), cycleItem, cycleDevice).show();
        } else if (v.getId() == IdRes.img_sensor_sensitivity) {
            // In file-protect builds this button works on any number of cameras. Each remote
            // camera that exposes file_protect and is not busy gets its own task thread. Other
            // builds open a sensor_sensitivity dialog for a single remote camera.
            if (AppConfig.FILE_PROTECT_SUPPORTED) {
                for (CameraDevice camera : fragment.cameras) {
                    if (camera.type == CameraDevice.CameraType.CAMERA_REMOTE) {
                        final SettingItem item = (SettingItem) camera.state.settings.get("file_protect");
                        if (item != null && camera.checkNotBusy(true)) {
                            new Thread(new FileProtectTask(this, camera)).start();
                        }
                    }
                }
                return;
            } else if (fragment.cameras.size() != 1) {
                return;
            } else {
                CameraDevice sensorDevice = (CameraDevice) fragment.cameras.get(0);
                if (sensorDevice.type != CameraDevice.CameraType.CAMERA_REMOTE) {
                    return;
                }
                SettingItem sensorItem = (SettingItem) sensorDevice.state.settings.get("sensor_sensitivity");
                if (sensorItem == null || !sensorDevice.checkNotBusy(true)) {
                    return;
                }
                new SettingsDialog((Activity) fragment.getContext(), sensorItem, sensorDevice).show();
            }
        } else if (v.getId() == IdRes.txt_resolution) {
            // Video modes, or any mode in video-only builds, edit video_resolution. Because that
            // test comes first, photo modes in a video-only build also edit the video resolution.
            // Photo modes elsewhere edit photo_resolution, and all other modes ignore the click.
            if (fragment.currentMode == CameraDevice.CameraMode.MODE_VIDEO || fragment.currentMode == CameraDevice.CameraMode.MODE_VIDEO_TIMELAPSE || AppConfig.VIDEO_ONLY) {
                if (fragment.cameras.size() != 1) {
                    return;
                }
                CameraDevice videoDevice = (CameraDevice) fragment.cameras.get(0);
                if (videoDevice.type != CameraDevice.CameraType.CAMERA_REMOTE) {
                    return;
                }
                SettingItem videoItem = (SettingItem) videoDevice.state.settings.get("video_resolution");
                if (videoItem == null) {
                    return;
                }
                new SettingsDialog(fragment.getActivity(), videoItem, videoDevice).show();
            } else if ((fragment.currentMode == CameraDevice.CameraMode.MODE_PHOTO || fragment.currentMode == CameraDevice.CameraMode.MODE_PHOTO_TIMELAPSE || fragment.currentMode == CameraDevice.CameraMode.MODE_PHOTO_SELFTIMER) && fragment.cameras.size() == 1) {
                CameraDevice photoDevice = (CameraDevice) fragment.cameras.get(0);
                if (photoDevice.type != CameraDevice.CameraType.CAMERA_REMOTE) {
                    return;
                }
                SettingItem resolution_item = (SettingItem) photoDevice.state.settings.get("photo_resolution");
                if (resolution_item != null) {
                    new SettingsDialog(fragment.getActivity(), resolution_item, photoDevice).show();
                } else {
                    return;
                }
            } else {
                return;
            }
        } else if (v.getId() == IdRes.img_vr_mode) {
            if (fragment.cameras.size() != 1) {
                return;
            }
            CameraDevice fisheyeDevice = (CameraDevice) fragment.cameras.get(0);
            if (fisheyeDevice.type != CameraDevice.CameraType.CAMERA_REMOTE) {
                return;
            }
            // The fisheye setting item comes from the app-wide settings in AppInfo, not from the
            // camera's own settings. The camera is only handed to the dialog to apply the choice.
            SettingItem fisheye_item = (SettingItem) AppInfo.getInstance().settings.get("vr_fisheyes");
            if (fisheye_item == null) {
                return;
            }
            new SettingsDialog(fragment.getActivity(), fisheye_item, fisheyeDevice).show();
        } else if (v.getId() == IdRes.img_glass) {
            if (fragment.cameras.size() != 1) {
                return;
            }
            CameraDevice vrDevice = (CameraDevice) fragment.cameras.get(0);
            if (vrDevice.type != CameraDevice.CameraType.CAMERA_REMOTE) {
                return;
            }
            // Defaults to 0 when vr_settings was never written.
            int vrSettingsModeIdx = SettingsStore.getInt("vr_settings", 0);
            // Flips between VR and normal. Any stored index other than the VR ordinal switches to
            // VR. The new ordinal is saved and passed to the view, and the view of the remote
            // camera must be an RtspCameraView for the cast to succeed.
            SettingsStore.VrSettingsMode newVrSettingsMode = vrSettingsModeIdx == SettingsStore.VrSettingsMode.SETTINGS_VR.ordinal() ? SettingsStore.VrSettingsMode.SETTINGS_NORMAL : SettingsStore.VrSettingsMode.SETTINGS_VR;
            SettingsStore.putInt("vr_settings", newVrSettingsMode.ordinal());
            ((RtspCameraView) vrDevice.getView()).setVrSettingsMode(newVrSettingsMode.ordinal());
            // Runs after the new mode is stored and pushed to the view, so the icons are drawn
            // from the updated state.
            fragment.updateVrIcons();
        } else if (v.getId() == IdRes.img_cam_direct) {
            if (fragment.cameras.size() != 1) {
                return;
            }
            CameraDevice directionDevice = (CameraDevice) fragment.cameras.get(0);
            if (directionDevice.type != CameraDevice.CameraType.CAMERA_REMOTE) {
                return;
            }
            // Like the fisheye button, the direction item is read from the app-wide settings, and
            // a missing item ends the click.
            SettingItem direct_item = (SettingItem) AppInfo.getInstance().settings.get("vr_direction");
            if (direct_item == null) {
                return;
            }
            new SettingsDialog(fragment.getActivity(), direct_item, directionDevice).show();
        } else if (v.getId() == IdRes.img_vr_control) {
            if (fragment.cameras.size() != 1) {
                return;
            }
            CameraDevice controlDevice = (CameraDevice) fragment.cameras.get(0);
            if (controlDevice.type != CameraDevice.CameraType.CAMERA_REMOTE) {
                return;
            }
            // The VR control item is also read from app-wide settings and shown for the single
            // remote camera.
            SettingItem control_item = (SettingItem) AppInfo.getInstance().settings.get("vr_control");
            if (control_item == null) {
                return;
            }
            new SettingsDialog(fragment.getActivity(), control_item, controlDevice).show();
        } else if (v.getId() == IdRes.img_back_light_bg) {
            // Unlike the backlight toggle, touching the dimmed background only restores brightness
            // and never dims.
            fragment.restoreBrightness();
        }
    }
}
