package com.zenlavik.fnmulticam.fragment.live;

import com.zenlavik.fnmulticam.AppConfig;
import com.zenlavik.fnmulticam.AppContext;
import com.zenlavik.fnmulticam.camera.CameraDevice;
import com.zenlavik.fnmulticam.file.FileInfo;

import java.util.List;

/**
 * Handles a shutter press. When streaming, it stops RTMP streaming; otherwise it starts or stops
 * video, or starts live or takes a photo in a photo mode.
 */
class ShutterPressTask implements Runnable {
    final boolean streaming;
    final CameraDevice camera;
    final boolean startRequested;
    final LiveClickListener listener;

    ShutterPressTask(final LiveClickListener l, final boolean on, final CameraDevice camera, final boolean start) {
        super();
        this.listener = l;
        this.streaming = on;
        this.camera = camera;
        this.startRequested = start;
    }

    @Override
    public void run() {
        List<FileInfo> list;
        boolean onlyPhone;
        if (this.streaming) {
            // broadcastStopping turns a repeated press into a no-op while a stop is under way. It is
            // set before either stop path runs.
            if (this.listener.fragment.broadcastStopping) {
                return;
            }
            this.listener.fragment.broadcastStopping = true;
            if (this.listener.fragment.liveStreamSession != null) {
                AppContext.runOnUiThread(new RtmpStopTask(this));
            } else {
                // With no session, streaming is stopped by switching rtmp_enable to off on each
                // camera that has it on. Null cameras and cameras without the setting are skipped.
                for (final CameraDevice d : this.listener.fragment.cameras) {
                    if (d == null || d.state.settings.get("rtmp_enable") == null) {
                        continue;
                    }
                    if (!d.state.settings.get("rtmp_enable").value.equals("on")) {
                        continue;
                    }
                    d.updateSettingValue(d.state.settings.get("rtmp_enable"), "off", false, true);
                }
                this.listener.fragment.broadcastStopping = false;
            }
        } else if (this.listener.fragment.currentMode == CameraDevice.CameraMode.MODE_VIDEO || this.listener.fragment.currentMode == CameraDevice.CameraMode.MODE_VIDEO_TIMELAPSE) {
            // True only for a single camera whose type is CAMERA_PHONE.
            onlyPhone = (this.listener.fragment.cameras.size() == 1 && this.listener.fragment.cameras.get(0).type == CameraDevice.CameraType.CAMERA_PHONE);
            if (AppConfig.phoneCameraFallback && !onlyPhone) {
                if (this.camera.isTakingPhoto()) {
                    return;
                }
                // disableActionButton() runs before every camera command in this method.
                this.listener.fragment.disableActionButton();
                if (this.camera.startCapture(true).success) {
                    this.listener.fragment.soundPool.play(this.listener.fragment.soundIds.get((this.listener.fragment.currentMode == CameraDevice.CameraMode.MODE_PHOTO_TIMELAPSE) ? "rec_start" : "shutter"), 1.0f, 1.0f, 0, 0, 1.0f);
                }
            } else if (this.startRequested) {
                // Refuse to record once ten videos are stored
                int count = 0;
                // With fileCountLimited off, count stays 0 and the check below never blocks. Only
                // TYPE_VIDEO files under RECORD_PATH are counted.
                if (AppConfig.fileCountLimited) {
                    list = this.listener.fragment.mediaManager.listFiles(null, AppContext.RECORD_PATH, null, false, false, true);
                    for (int i = 0; i < list.size(); ++i) {
                        if (list.get(i).fileType == FileInfo.FileType.TYPE_VIDEO) {
                            count++;
                        }
                    }
                }
                if (count >= 10) {
                    // The dialog is built on the UI thread.
                    AppContext.runOnUiThread(new VideoLimitWarningTask(this));
                    return;
                }
                // A press while already recording sends no command.
                if (this.camera.isRecording()) {
                    return;
                }
                this.listener.fragment.disableActionButton();
                if (this.camera.startRecording(true).success) {
                    this.listener.fragment.soundPool.play(this.listener.fragment.soundIds.get("rec_start"), 1.0f, 1.0f, 0, 0, 1.0f);
                    this.listener.fragment.onRecordingStart();
                }
            } else {
                if (!this.camera.isRecording()) {
                    return;
                }
                this.listener.fragment.disableActionButton();
                if (this.camera.stopRecording(true).success) {
                    this.listener.fragment.soundPool.play(this.listener.fragment.soundIds.get("rec_stop"), 1.0f, 1.0f, 0, 0, 1.0f);
                    this.listener.fragment.onRecordingStop();
                }
            }
            // Buttons refresh after any command attempt, whether it succeeded or not. Early
            // returns skip the refresh.
            this.listener.fragment.updateButtons();
        } else {
            // Any mode other than the three photo modes returns here without a button refresh.
            if (this.listener.fragment.currentMode != CameraDevice.CameraMode.MODE_PHOTO && this.listener.fragment.currentMode != CameraDevice.CameraMode.MODE_PHOTO_TIMELAPSE && this.listener.fragment.currentMode != CameraDevice.CameraMode.MODE_PHOTO_SELFTIMER) {
                return;
            }
            if (this.startRequested) {
                // Refuse to capture once ten photos are stored
                int count = 0;
                // Same rule as for video, but only TYPE_PHOTO files are counted.
                if (AppConfig.fileCountLimited) {
                    list = this.listener.fragment.mediaManager.listFiles(null, AppContext.RECORD_PATH, null, false, false, true);
                    for (int i = 0; i < list.size(); ++i) {
                        if (list.get(i).fileType == FileInfo.FileType.TYPE_PHOTO) {
                            count++;
                        }
                    }
                }
                if (count >= 10) {
                    AppContext.runOnUiThread(new PhotoLimitWarningTask(this));
                    return;
                }
                if (this.camera.isTakingPhoto()) {
                    return;
                }
                this.listener.fragment.disableActionButton();
                if (this.camera.startCapture(true).success) {
                    // Photo timelapse plays rec_start. Other photo modes post the capture animation
                    // instead of playing a sound.
                    if (this.listener.fragment.currentMode != CameraDevice.CameraMode.MODE_PHOTO_TIMELAPSE) {
                        AppContext.runOnUiThread(new CaptureAnimationTask(this));
                    } else {
                        this.listener.fragment.soundPool.play(this.listener.fragment.soundIds.get("rec_start"), 1.0f, 1.0f, 0, 0, 1.0f);
                    }
                }
            } else {
                if (!this.camera.isTakingPhoto()) {
                    return;
                }
                this.listener.fragment.disableActionButton();
                // A successful capture plays the rec_stop sound.
                if (this.camera.takePhoto(true).success) {
                    this.listener.fragment.soundPool.play(this.listener.fragment.soundIds.get("rec_stop"), 1.0f, 1.0f, 0, 0, 1.0f);
                }
            }
            this.listener.fragment.updateButtons();
        }
    }
}
