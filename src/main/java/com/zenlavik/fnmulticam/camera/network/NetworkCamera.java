package com.zenlavik.fnmulticam.camera.network;

import android.content.Context;

import com.zenlavik.fnmulticam.AppContext;
import com.zenlavik.fnmulticam.app.ErrorMessages;
import com.zenlavik.fnmulticam.camera.CameraDevice;
import com.zenlavik.fnmulticam.camera.CameraManager;
import com.zenlavik.fnmulticam.camera.CameraView;
import com.zenlavik.fnmulticam.camera.CommandResult;
import com.zenlavik.fnmulticam.camera.SessionState;
import com.zenlavik.fnmulticam.camera.info.RtspCameraInfo;
import com.zenlavik.fnmulticam.camera.view.RtspCameraView;
import com.zenlavik.fnmulticam.file.FileInfo;
import com.zenlavik.fnmulticam.file.FileManager;
import com.zenlavik.fnmulticam.fragment.live.RecordingStatusView;
import com.zenlavik.fnmulticam.fragment.livestream.view.LiveStreamStatusView;
import com.zenlavik.fnmulticam.launch.FragmentNavigator;
import com.zenlavik.fnmulticam.settings.SettingItem;
import com.zenlavik.fnmulticam.settings.SettingsStore;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

import app.camera.ait.AitCamera;
import app.camera.ait.BaseCamera;
import app.camera.ait.CameraSettings;
import app.sdk.event.CameraEventListener;
import app.sdk.event.DownloadStatus;
import camera.novatek.control.NovatekCamera;
import camera.novatek.control.NovatekConfig;
import lib.camera.protocol.model.file.VirtualFile;

/**
 * A Wi-Fi camera driven through an AIT or a Novatek driver. refresh connects to the camera at
 * address and keeps the driver that answers; the driver's replies become CommandResults, the
 * SessionState and its SettingItems.
 */
public class NetworkCamera extends CameraDevice implements CameraEventListener {
    private static final int TIMEOUT = 5000;

    /** The SSID of the camera's Wi-Fi (or its address when it has none). */
    public String id;
    public String mac;
    /** Kept in the saved-camera list. */
    public boolean saved;
    /** The port the camera's events come through, as it was found (0: the driver's default). */
    public int eventPort;
    private BaseCamera driver;
    private CameraView view;
    private FileInfo lastFile;
    private volatile boolean busy;

    public NetworkCamera(String name, String mac, SessionState state) {
        this.id = name;
        this.mac = mac;
        this.label = name;
        this.type = CameraType.CAMERA_REMOTE;
        this.state = state != null ? state : new SessionState();
        this.state.mac = mac;
        this.state.ssid = name;
    }

    public void onRegister() {
        active = true;
    }

    public void save() {
        CameraManager.getInstance().store(this, true);
    }

    public void delete() {
        CameraManager.getInstance().store(this, false);
    }

    private String value(String key) {
        SettingItem item = state.settings.get(key);
        return item == null ? null : item.value;
    }

    /** Keeps a value the camera reported for one of its settings. */
    private void setValue(String key, String value) {
        SettingItem item = state.settings.get(key);
        if (item != null) {
            item.setValue(value);
        }
    }

    private boolean hasOption(String key, String option) {
        SettingItem item = state.settings.get(key);
        return item != null && item.values.contains(option);
    }

    /** The camera reports the setting and it is not "off". */
    private boolean isOn(String key) {
        String value = value(key);
        return value != null && !value.equals("off");
    }

    /** Runs one driver call with the busy flag up and maps its reply. */
    private synchronized HashMap<String, Object> call(Command command) {
        if (driver == null) {
            HashMap<String, Object> reply = new HashMap<>();
            reply.put("errorCode", -2);
            return reply;
        }
        busy = true;
        try {
            return command.run(driver);
        } finally {
            busy = false;
        }
    }

    private interface Command {
        HashMap<String, Object> run(BaseCamera driver);
    }

    /** Connects: the AIT driver is tried first, the Novatek driver when the AIT one gets no answer. */
    @Override
    public CommandResult refresh() {
        if (address == null) {
            return new CommandResult(false, -2);
        }
        Context context = AppContext.get();
        synchronized (this) {
            if (driver != null) {
                driver.stop(TIMEOUT);
                driver = null;
            }
            HashMap<String, Object> reply = null;
            for (BaseCamera candidate : new BaseCamera[]{new AitCamera(context, configure(new CameraSettings(context))),
                    new NovatekCamera(context, configure(new NovatekConfig(context)))}) {
                candidate.setEventListener(this);
                reply = candidate.connect(address, null, false, TIMEOUT);
                if (Integer.valueOf(0).equals(reply.get("errorCode"))) {
                    driver = candidate;
                    break;
                }
            }
            CommandResult result = CommandResult.of(reply);
            if (result.success) {
                readDeviceInfo(reply);
            }
            return result;
        }
    }

    /** The driver reaches the camera at its own address and ports (state.port: its HTTP port). */
    private <T extends CameraSettings> T configure(T settings) {
        settings.host = address;
        settings.httpPort = state.port != null ? Integer.parseInt(state.port) : settings.httpPort;
        settings.eventPort = eventPort > 0 ? eventPort : settings.eventPort;
        return settings;
    }

    @SuppressWarnings("unchecked")
    private void readDeviceInfo(HashMap<String, Object> reply) {
        state.clear();
        state.ssid = id;
        state.address = address;
        state.model = (String) reply.get("model");
        Object fw = reply.get("fw_ver");
        state.firmware = fw == null ? null : fw.toString();
        state.path = (String) reply.get("root_path");
        state.token = state.path;
        Object sn = reply.get("sn");
        // a camera that reports none keeps the serial saved with its share link
        serial = sn == null ? SettingsStore.getString("p2p_serial_" + mac, null) : sn.toString();
        HashMap<String, Object> urls = driver.getLiveViewUrls(TIMEOUT);
        if (Integer.valueOf(0).equals(urls.get("errorCode"))) {
            ArrayList<HashMap<String, Object>> links = (ArrayList<HashMap<String, Object>>) urls.get("param");
            state.url = links.isEmpty() ? null : (String) links.get(0).get("param");
        }
        Object infos = reply.get("settinginfos");
        if (infos instanceof ArrayList) {
            for (HashMap<String, Object> info : (ArrayList<HashMap<String, Object>>) infos) {
                SettingItem item = toSettingItem(info);
                state.settings.put(item.key, item);
            }
        }
    }

    private static SettingItem toSettingItem(HashMap<String, Object> info) {
        Object value = info.get("param");
        Object options = info.get("options");
        Object permission = info.get("permission");
        SettingItem.Permission perm = "readonly".equals(permission) ? SettingItem.Permission.PERMISSION_READONLY
                : SettingItem.Permission.PERMISSION_SETTABLE;
        return new SettingItem(SettingItem.ItemType.TYPE_CAMERA, (String) info.get("type"),
                value == null ? null : value.toString(), options == null ? null : options.toString(), perm, true, true);
    }

    /** Reads the mode, the recording status and the card status again. */
    @Override
    public CommandResult refreshStatus() {
        CommandResult result = null;
        for (String key : new String[]{"mode", "status", "card_status"}) {
            SettingItem item = state.settings.get(key);
            if (item != null) {
                result = readSetting(item);
                if (!result.success) {
                    return result;
                }
            }
        }
        return result != null ? result : new CommandResult(driver != null, driver != null ? 0 : -2);
    }

    @Override
    public CommandResult getStatusInfo() {
        return refreshStatus();
    }

    /** Reads the setting's value from the camera into the item. */
    @Override
    public CommandResult readSetting(final SettingItem setting) {
        HashMap<String, Object> reply = call(d -> d.getParameter(setting.key, TIMEOUT));
        CommandResult result = CommandResult.of(reply);
        if (result.success && reply.get("param") != null) {
            setting.setValue(reply.get("param").toString());
        }
        return result;
    }

    /**
     * Sets the setting to value on the camera and keeps it in the item. report shows the outcome
     * as a toast; without force a value the item already holds is not sent again.
     */
    @Override
    public CommandResult updateSettingValue(final SettingItem setting, final String value, boolean report, boolean force) {
        if (!force && value != null && value.equals(setting.value)) {
            return new CommandResult(true, 0);
        }
        CommandResult result = CommandResult.of(call(d -> d.setParameter(setting.key, value, TIMEOUT)));
        if (result.success) {
            result.changed = value != null && !value.equals(setting.value);
            setting.setValue(value);
        }
        if (report) {
            ErrorMessages.show(result.success ? 1 : -100, 0);
        }
        return result;
    }

    @Override
    public CommandResult setMode(CameraMode mode, String value, boolean send) {
        SettingItem item = state.settings.get("mode");
        if (item == null) {
            return new CommandResult(false, -2);
        }
        String target = mode == CameraMode.MODE_PHOTO ? "photo" : mode == CameraMode.MODE_PLAYBACK ? "playback" : "video";
        return updateSettingValue(item, target, send, false);
    }

    @Override
    public CommandResult deleteFile(final FileInfo file) {
        return CommandResult.of(call(d -> d.deleteFile(file.path, TIMEOUT)));
    }

    /** Lists a folder of the camera (the root folder when dir is null). */
    @SuppressWarnings("unchecked")
    @Override
    public CommandResult listFolder(String dir, boolean allFiles) {
        final String folder = dir != null ? dir : state.path;
        HashMap<String, Object> reply = call(d -> d.getFileList(folder, TIMEOUT));
        CommandResult result = CommandResult.of(reply);
        if (result.success) {
            result.files = new ArrayList<>();
            for (HashMap<String, String> entry : (ArrayList<HashMap<String, String>>) reply.get("param")) {
                FileInfo file = new FileInfo(entry.get("path"), entry.get("date"), Long.parseLong(entry.get("size")),
                        "readonly".equals(entry.get("permission")));
                if (entry.get("resolution") != null) {
                    file.resolution = entry.get("resolution");
                }
                if (entry.get("duration") != null) {
                    file.duration = Integer.parseInt(entry.get("duration"));
                }
                result.files.add(file);
            }
        }
        return result;
    }

    @Override
    public CommandResult listCardFolder(String path, VirtualFile folder, boolean allFiles) {
        return listFolder(path, allFiles);
    }

    /** The URL that streams the camera file at path (scheme "http" or "rtsp"). */
    @Override
    public CommandResult getStreamUrl(final String path, final String scheme) {
        HashMap<String, Object> reply = call(d -> d.getStreamUrl(path, scheme, TIMEOUT));
        CommandResult result = CommandResult.of(reply);
        if (reply.get("param") != null) {
            result.url = reply.get("param").toString();
        }
        return result;
    }

    @Override
    public CommandResult startRecording(boolean send) {
        CommandResult result = CommandResult.of(call(d -> d.startRecord(TIMEOUT)));
        if (result.success) {
            setValue("status", "record");
        }
        return result;
    }

    @Override
    public CommandResult stopRecording(boolean send) {
        CommandResult result = CommandResult.of(call(d -> d.stopRecord(TIMEOUT)));
        if (result.success) {
            setValue("status", "idle");
            findLastFile();
        }
        return result;
    }

    @Override
    public CommandResult takePhoto(boolean send) {
        CommandResult result = CommandResult.of(call(d -> d.takePhoto(TIMEOUT)));
        if (result.success) {
            findLastFile();
        }
        return result;
    }

    /**
     * The newest file on the card becomes the latest capture (getFileInfo) and is fetched to the
     * phone, where the live screen shows it (onFileDownload).
     */
    private void findLastFile() {
        ArrayList<FileInfo> files = FileManager.getInstance().listFiles(this, state.path, null, false, true, true);
        if (files != null) {
            FileInfo newest = null;
            for (FileInfo file : files) {
                // Files of one second are told apart by their numbered names.
                if (newest == null || file.timestamp > newest.timestamp
                        || file.timestamp == newest.timestamp && file.fileName.compareTo(newest.fileName) > 0) {
                    newest = file;
                }
            }
            lastFile = newest;
            if (newest != null) {
                downloadFile(newest, false, 1, false);
            }
        }
    }

    /** The shutter in photo mode takes one photo; a capture series (time-lapse, burst) is not offered. */
    @Override
    public CommandResult startCapture(boolean send) {
        return isPhotoMode() ? takePhoto(send) : new CommandResult(false, -2);
    }

    /** A snapshot while recording: the camera takes a photo. */
    @Override
    public CommandResult takeSnapshot(boolean send) {
        return takePhoto(send);
    }

    /** Playback of a camera file starts (startSession) or ends (stopSession); nothing to tell these cameras. */
    @Override
    public CommandResult startSession() {
        return new CommandResult(driver != null, driver != null ? 0 : -2);
    }

    @Override
    public CommandResult stopSession() {
        return new CommandResult(driver != null, driver != null ? 0 : -2);
    }

    @Override
    public CommandResult pauseSession() {
        return CommandResult.of(call(d -> d.pauseSession(TIMEOUT)));
    }

    @Override
    public CommandResult stop(boolean reset) {
        CommandResult result = CommandResult.of(call(d -> d.stop(TIMEOUT)));
        driver = null;
        active = false;
        removeInstance(this, true);
        if (reset) {
            state.clear();
        }
        return result;
    }

    /** Leaving the camera's files (or a failed listing): the driver resets its session. */
    @Override
    public void reset() {
        BaseCamera driver = this.driver;
        if (driver != null) {
            driver.resetSession(TIMEOUT);
        }
    }

    @Override
    public void release() {
        if (view != null) {
            view.stopPreview();
        }
    }

    @Override
    public CameraView createStatusView(Context context, RecordingStatusView recordingView, LiveStreamStatusView liveView) {
        view = new RtspCameraView(context, this, liveView);
        if (recordingView != null) {
            recordingView.setCamera(this);
        }
        return view;
    }

    @Override
    public CameraView getView() {
        return view;
    }

    /** Stops the download of the file, keeping what has arrived when keepFile is set. */
    @Override
    public void cancelDownload(FileInfo file, boolean keepFile) {
        BaseCamera driver = this.driver;
        if (driver != null) {
            driver.cancelFileDownload(file.path, keepFile, TIMEOUT);
        }
    }

    /** Downloads the file's thumbnail; FragmentNavigator.onThumbnailCreated tells when it is there. */
    @Override
    public void downloadThumbnail(FileInfo file, boolean overwrite, int maxRetry) {
        BaseCamera driver = this.driver;
        if (driver != null) {
            file.getThumbFile().getParentFile().mkdirs();
            driver.downloadThumbnail(file, file.getThumbFile(), file.path, overwrite, maxRetry, TIMEOUT);
        }
    }

    /** Downloads the file to its local copy (getFile). */
    @Override
    public void downloadFile(FileInfo file, boolean overwrite, int maxRetry, boolean precache) {
        BaseCamera driver = this.driver;
        if (driver != null) {
            file.getFile().getParentFile().mkdirs();
            driver.downloadFile(file, file.getFile(), file.path, overwrite, maxRetry, precache, TIMEOUT);
        }
    }

    /** Drops the pending thumbnail downloads (all of them for null). */
    @Override
    public void cancelThumbnailDownloads(FileInfo file) {
        BaseCamera driver = this.driver;
        if (driver != null) {
            driver.cancelThumbnailDownload(file == null ? null : file.path, TIMEOUT);
        }
    }

    @Override
    public boolean canDelete(FileInfo file) {
        return !file.locked;
    }

    @Override
    public void setEnabled(boolean enabled) {
        active = enabled;
    }

    @Override
    public String getName() {
        return state.model;
    }

    @Override
    public String getLabel() {
        return label;
    }

    @Override
    public String getSerial() {
        return serial;
    }

    /** The fisheye modes the camera reports (null without such a setting). */
    @Override
    public String getFisheyeMode() {
        return value("fisheye_mode");
    }

    @Override
    public String getVideoFisheyeMode() {
        return value("video_fisheye_mode");
    }

    @Override
    public String getPhotoFisheyeMode() {
        return value("photo_fisheye_mode");
    }

    @Override
    public FileInfo getFileInfo() {
        return lastFile;
    }

    /**
     * Neither driver reports a capture series (photo time-lapse, burst) or its progress, a file
     * playing on the camera, the RTSP transport or a motion sensor: these answers are what that
     * absence means.
     */
    @Override
    public RtspCameraInfo getCameraInfo() {
        return new RtspCameraInfo(null, false);
    }

    @Override
    public boolean isPhotoTimelapseMode() {
        return false;
    }

    @Override
    public boolean isPhotoCaptureMode() {
        return false;
    }

    @Override
    public boolean isPhotoTimelapsing() {
        return false;
    }

    @Override
    public boolean isTakingPhoto() {
        return false;
    }

    @Override
    public boolean isPlaying() {
        return false;
    }

    /** The live stream's state shows on the camera's live view. */
    @Override
    public void setBroadcasting(boolean broadcasting) {
        if (view != null) {
            view.setLiveStreaming(broadcasting);
        }
    }

    @Override
    public boolean isConnected() {
        return driver != null;
    }

    @Override
    public boolean isCommandRunning() {
        return busy;
    }

    @Override
    public boolean isLoaded() {
        return driver != null;
    }

    /** A command is running. */
    @Override
    public boolean isBusy() {
        return busy;
    }

    /** Connected, with no command running. */
    @Override
    public boolean isAvailable() {
        return driver != null && !busy;
    }

    @Override
    public boolean isPlaybackMode() {
        return "playback".equals(value("mode"));
    }

    @Override
    public boolean isVideoMode() {
        return "video".equals(value("mode"));
    }

    @Override
    public boolean isPhotoMode() {
        return "photo".equals(value("mode"));
    }

    /** Video mode with the camera's time-lapse interval (video_timelapse) set. */
    @Override
    public boolean isVideoTimelapseMode() {
        return isVideoMode() && isOn("video_timelapse");
    }

    /** Photo mode with the camera's self-timer (photo_selftimer) set. */
    @Override
    public boolean isPhotoSelftimerMode() {
        return isPhotoMode() && isOn("photo_selftimer");
    }

    @Override
    public boolean isVideoTimelapsing() {
        return isRecording() && isVideoTimelapseMode();
    }

    @Override
    public boolean isRecording() {
        return "record".equals(value("status"));
    }

    /** Connected: the driver answers. */
    @Override
    public boolean isReady() {
        return driver != null;
    }

    @Override
    public boolean isOpen() {
        return driver != null;
    }

    /** The card is write-protected. */
    @Override
    public boolean isReadOnly() {
        return "locked".equals(value("card_status"));
    }

    @Override
    public boolean isVideoSupported() {
        return hasOption("mode", "video");
    }

    @Override
    public boolean supportsPhoto() {
        return hasOption("mode", "photo");
    }

    /** The camera streams live itself (rtmp_enable). */
    @Override
    public boolean isStreaming() {
        return "on".equals(value("rtmp_enable"));
    }

    @Override
    public boolean hasStorage() {
        String card = value("card_status");
        return "inserted".equals(card) || "full".equals(card);
    }

    @Override
    public boolean isSupportedNow() {
        return driver != null;
    }

    @Override
    public boolean isSupportedA() {
        return false;
    }

    @Override
    public boolean isSupportedB() {
        return false;
    }

    /** Playback can be entered while recording. */
    @Override
    public boolean canPlaybackWhileRecording() {
        return false;
    }

    /** Recording now: the mode cannot change. */
    @Override
    public boolean isModeLocked() {
        return isRecording();
    }

    @Override
    public boolean isSupportedE() {
        return false;
    }

    @Override
    public boolean isSupportedF() {
        return false;
    }

    @Override
    public boolean isSupportedG() {
        return false;
    }

    @Override
    public void onEvent(int id, HashMap<String, Object> info) {
        if (id == 59 && driver != null) {
            // The app is ready for the camera's mode change.
            driver.cancelModeWait(59);
        } else if (id == 19 || id == 20) {
            changedOnCamera("status", id == 19 ? "record" : "idle");
        } else if (id == 45 || id == 46 || id == 47) {
            changedOnCamera("mode", id == 45 ? "photo" : id == 46 ? "video" : "playback");
        } else {
            FragmentNavigator.onCameraEvent(id, info);
        }
    }

    /** A change made on the camera itself is kept, and the showing screen hears of it. */
    private void changedOnCamera(String key, String value) {
        setValue(key, value);
        SettingItem item = state.settings.get(key);
        if (item != null) {
            FragmentNavigator.notifySettingChanged(item);
        }
    }

    @Override
    public void onFileDownload(Object tag, File file, String path, long done, long total, HashMap<String, String> info, DownloadStatus status) {
        if (tag instanceof FileInfo) {
            if (status == DownloadStatus.DOWNLOADED) {
                // the copy keeps the camera file's time, so the phone files it under its recording day
                file.setLastModified(((FileInfo) tag).timestamp);
            }
            FragmentNavigator.onDownloadStatusChanged((FileInfo) tag, done, total, status);
            if (tag == lastFile && status == DownloadStatus.DOWNLOADED) {
                FragmentNavigator.onThumbnailCreated(lastFile);
            }
        }
    }

    @Override
    public void onThumbnailDownload(Object tag, File file, String path, long done, long total, HashMap<String, String> info, Object thumbnail, DownloadStatus status) {
        if (status == DownloadStatus.DOWNLOADED && tag instanceof FileInfo) {
            FileInfo item = (FileInfo) tag;
            int knownLength = item.duration;
            // The Novatek driver hands over the video's length; the AIT one lists it.
            if (info != null && info.get("duration") != null) {
                item.duration = Integer.parseInt(info.get("duration"));
            }
            // As for a phone file, the info file marks it known, so the preview streams it.
            item.createInfoFile();
            // GPS points loaded while the length was unknown hold only the last one: loaded again
            if (item.duration != knownLength) {
                FileManager.getInstance().queueFileInfoLoad(item, false);
            }
            FragmentNavigator.onThumbnailCreated(item);
        }
    }

    @Override
    public void onReconnected() {
    }

    /** The camera dropped the connection: the interruption notice and the reconnect dialog. */
    @Override
    public void onDisconnected() {
        switchState(false, true);
    }
}
