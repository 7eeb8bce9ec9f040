/*
 * Presents a mounted USB storage folder as a camera whose card is that folder. Listing, streaming,
 * deleting and copying work directly on java.io.File paths under root, while the capture, session
 * and setting commands return a failed result. onStorageChanged replaces any listed instance for
 * the same root, so a mount adds one fresh camera and an unmount leaves none. Each copy runs on
 * its own thread and shares the concurrent copying set with cancelDownload; whichever of them
 * removes a path first decides whether that copy ends as cancelled. Presence is judged only by
 * root still being a directory.
 */
package com.zenlavik.fnmulticam.camera.otg;

import android.content.Context;

import com.zenlavik.fnmulticam.camera.CameraDevice;
import com.zenlavik.fnmulticam.camera.CameraView;
import com.zenlavik.fnmulticam.camera.CommandResult;
import com.zenlavik.fnmulticam.camera.SessionState;
import com.zenlavik.fnmulticam.camera.info.RtspCameraInfo;
import com.zenlavik.fnmulticam.file.FileInfo;
import com.zenlavik.fnmulticam.file.FileManager;
import com.zenlavik.fnmulticam.fragment.live.RecordingStatusView;
import com.zenlavik.fnmulticam.fragment.livestream.view.LiveStreamStatusView;
import com.zenlavik.fnmulticam.launch.FragmentNavigator;
import com.zenlavik.fnmulticam.settings.SettingItem;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import app.sdk.event.DownloadStatus;
import lib.camera.protocol.model.file.VirtualFile;

/**
 * A camera's card on USB storage attached to the phone (OTG), mounted at root. state.status is the
 * card's root folder and state.token its path, so the files' paths are the paths of the mounted
 * files: thumbnails are made and videos played from them as from the phone's own files.
 */
public class OtgCamera extends CameraDevice {
    /**
     * The mount folder: isConnected and refresh check it, the label and token are derived from it,
     * and onStorageChanged matches instances by equals on it.
     */
    private final File root;
    /** Paths of the files being copied to the phone; a stop takes the path out. */
    private final Set<String> copying = ConcurrentHashMap.newKeySet();

    public OtgCamera(File root) {
        this.root = root;
        this.label = root.getName();
        this.type = CameraType.CAMERA_OTG;
        this.state = new SessionState();
        // Wrapped in CardFile because listCardFolder casts the folder, or this status when no
        // folder is given, to CardFile.
        this.state.status = new CardFile(root);
        // The trailing slash makes the token a folder path, used as the parent of root entries in
        // listCardFolder.
        this.state.token = root.getAbsolutePath() + "/";
    }

    /** The platform announced USB storage mounted (or unmounted) at root: its camera is listed (or no longer). */
    public static void onStorageChanged(File root, boolean mounted) {
        // Every listed OtgCamera with an equal root is removed first, so a repeated mount
        // announcement does not list the card twice.
        for (CameraDevice camera : getInstances()) {
            if (camera instanceof OtgCamera && ((OtgCamera) camera).root.equals(root)) {
                removeInstance(camera, true);
            }
        }
        if (mounted) {
            addInstance(new OtgCamera(root), true);
        }
    }

    /** A file or folder of the card. */
    static class CardFile implements VirtualFile {
        final File file;

        CardFile(File file) {
            this.file = file;
        }

        @Override
        public boolean isDirectory() {
            return file.isDirectory();
        }

        @Override
        public String getName() {
            return file.getName();
        }

        @Override
        public boolean hasNoDate() {
            // File.lastModified returns 0 for a missing file or on an I/O error, so such entries
            // count as undated.
            return file.lastModified() == 0;
        }

        @Override
        public long getLastModified() {
            return file.lastModified();
        }

        @Override
        public long getLength() {
            return file.length();
        }
    }

    /** Lists a folder of the card; path is its path (the card's root when null). */
    @Override
    public CommandResult listCardFolder(String path, VirtualFile folder, boolean allFiles) {
        // The folder must be a CardFile: either the root in state.status or an entry built by an
        // earlier listing. listFiles returns null when the path is not a readable directory, which
        // gives a failed result with code -102 and no files list.
        File[] children = ((CardFile) (folder != null ? folder : state.status)).file.listFiles();
        CommandResult result = new CommandResult(children != null, children != null ? 0 : -102);
        if (children != null) {
            result.files = new ArrayList<>();
            for (File child : children) {
                // Each child is listed under the given path, or under the root token when path is
                // null; the order is whatever listFiles returns, which File does not guarantee.
                result.files.add(new FileInfo(new CardFile(child), path != null ? path : state.token));
            }
        }
        return result;
    }

    /** The file at path streams from the card itself. */
    @Override
    public CommandResult getStreamUrl(String path, String scheme) {
        // The path is taken as a local file path and only a regular file counts, so folders and
        // missing files give -102 and a null url; a found file's url is the path unchanged.
        boolean found = new File(path).isFile();
        CommandResult result = new CommandResult(found, found ? 0 : -102);
        result.url = found ? path : null;
        return result;
    }

    @Override
    public CommandResult deleteFile(FileInfo file) {
        boolean deleted = FileManager.getInstance().deleteRecursive(new File(file.path));
        // The boolean from deleteRecursive alone decides success; false maps to -102.
        return new CommandResult(deleted, deleted ? 0 : -102);
    }

    @Override
    public boolean canDelete(FileInfo file) {
        // canWrite is false for a missing file, so deletion is offered only for existing writable
        // entries.
        return new File(file.path).canWrite();
    }

    /** Copies the file from the card to its local copy (getFile), telling the screens how far it got. */
    @Override
    public void downloadFile(final FileInfo file, boolean overwrite, int maxRetry, boolean precache) {
        // Registering before the thread starts lets a cancelDownload that comes before the first
        // read still stop the copy.
        copying.add(file.path);
        new Thread(() -> {
            File target = file.getFile();
            // The mkdirs result is not checked; if the folder cannot be made, FileOutputStream
            // throws and the status becomes DOWNLOAD_FAILED.
            target.getParentFile().mkdirs();
            DownloadStatus status = DownloadStatus.DOWNLOADED;
            long done = 0;
            try (InputStream in = new FileInputStream(file.path); OutputStream out = new FileOutputStream(target)) {
                byte[] buffer = new byte[65536];
                // The set is checked before each 64 KiB read, so a cancel stops the copy within
                // one more block; read returns -1 at end of file, which ends the loop.
                for (int n; copying.contains(file.path) && (n = in.read(buffer)) > 0; ) {
                    out.write(buffer, 0, n);
                    done += n;
                    // Progress is sent after every block with the running total, e.g. a 200,000
                    // byte file reports 65,536, 131,072, 196,608 and then 200,000.
                    FragmentNavigator.onDownloadStatusChanged(file, done, file.size, DownloadStatus.DOWNLOADING);
                }
            } catch (IOException e) {
                status = DownloadStatus.DOWNLOAD_FAILED;
            }
            // remove returns false only when cancelDownload already took the path, so a cancel
            // overrides both success and failure; otherwise this removal ends the registration.
            // The final status is sent once with the bytes copied so far.
            if (!copying.remove(file.path)) {
                status = DownloadStatus.DOWNLOAD_CANCELLED;
            }
            FragmentNavigator.onDownloadStatusChanged(file, done, file.size, status);
        }).start();
    }

    /** Stops copying the file, dropping what has arrived unless keepFile is set. */
    @Override
    public void cancelDownload(FileInfo file, boolean keepFile) {
        // The local copy is deleted only when the copy was still registered and keepFile is false;
        // a finished or unknown copy is left alone.
        if (copying.remove(file.path) && !keepFile) {
            file.getFile().delete();
        }
    }

    /** The thumbnail is made from the card's file, as for the phone's own files. */
    @Override
    public void downloadThumbnail(FileInfo file, boolean overwrite, int maxRetry) {
        FileManager.getInstance().queueThumbnailCreate(null, file, overwrite, maxRetry);
    }

    @Override
    public void cancelThumbnailDownloads(FileInfo file) {
        // The file argument is not used; clearing goes by the same null key that downloadThumbnail
        // queues under.
        FileManager.getInstance().clearPendingThumbnailCreates(null);
    }

    /** Leaving the card: it is no longer listed. */
    @Override
    public CommandResult stop(boolean reset) {
        // The reset flag is ignored and the result always succeeds; the card is listed again only
        // by a later mount announcement to onStorageChanged.
        removeInstance(this, true);
        return new CommandResult(true, 0);
    }

    @Override
    public CommandResult refresh() {
        // Fails with -2, the same code none() uses, once the mount folder is gone.
        return new CommandResult(root.isDirectory(), root.isDirectory() ? 0 : -2);
    }

    @Override
    public boolean isConnected() {
        // The availability, readiness and storage checks below all delegate here, so they turn
        // false together when the card is unmounted.
        return root.isDirectory();
    }

    @Override
    public String getName() {
        return label;
    }

    // Storage without a camera: it records, shoots, streams live and sets nothing, has no modes,
    // lens or live view, and is never busy; it is there while it is mounted.
    private static CommandResult none() { return new CommandResult(false, -2); }
    /**
     * Status queries only re-check the mount folder; there is no camera state to read.
     */
    @Override public CommandResult refreshStatus() { return refresh(); }
    @Override public CommandResult getStatusInfo() { return refresh(); }
    @Override public boolean isLoaded() { return isConnected(); }
    @Override public boolean hasStorage() { return isConnected(); }
    @Override public boolean isSupportedNow() { return isConnected(); }
    @Override public CommandResult startSession() { return none(); }
    @Override public CommandResult stopSession() { return none(); }
    @Override public CommandResult pauseSession() { return none(); }
    @Override public CommandResult setMode(CameraMode mode, String value, boolean send) { return none(); }
    @Override public CommandResult readSetting(SettingItem setting) { return none(); }
    @Override public CommandResult updateSettingValue(SettingItem setting, String value, boolean send, boolean force) { return none(); }
    /**
     * Generic folder listing fails; card browsing goes through listCardFolder instead.
     */
    @Override public CommandResult listFolder(String dir, boolean allFiles) { return none(); }
    @Override public CommandResult startRecording(boolean send) { return none(); }
    @Override public CommandResult stopRecording(boolean send) { return none(); }
    @Override public CommandResult takePhoto(boolean send) { return none(); }
    @Override public CommandResult startCapture(boolean send) { return none(); }
    @Override public CommandResult takeSnapshot(boolean send) { return none(); }
    @Override public CameraView createStatusView(Context context, RecordingStatusView recordingView, LiveStreamStatusView liveView) { return null; }
    @Override public CameraView getView() { return null; }
    @Override public FileInfo getFileInfo() { return null; }
    @Override public RtspCameraInfo getCameraInfo() { return null; }
    @Override public String getLabel() { return label; }
    /**
     * serial is never assigned in this class, so this returns whatever CameraDevice leaves in it.
     */
    @Override public String getSerial() { return serial; }
    @Override public String getFisheyeMode() { return null; }
    @Override public String getVideoFisheyeMode() { return null; }
    @Override public String getPhotoFisheyeMode() { return null; }
    /**
     * Only records the flag in active; nothing in this class reads it.
     */
    @Override public void setEnabled(boolean enabled) { active = enabled; }
    @Override public void setBroadcasting(boolean broadcasting) { }
    @Override public void reset() { }
    @Override public void release() { }
    @Override public boolean isBusy() { return false; }
    @Override public boolean isAvailable() { return isConnected(); }
    @Override public boolean isCommandRunning() { return false; }
    @Override public boolean isPlaybackMode() { return false; }
    @Override public boolean isReadOnly() { return false; }
    @Override public boolean isReady() { return isConnected(); }
    @Override public boolean isRecording() { return false; }
    @Override public boolean isPlaying() { return false; }
    @Override public boolean isOpen() { return isConnected(); }
    @Override public boolean isVideoSupported() { return false; }
    @Override public boolean supportsPhoto() { return false; }
    @Override public boolean isTakingPhoto() { return false; }
    @Override public boolean isStreaming() { return false; }
    @Override public boolean isVideoMode() { return false; }
    @Override public boolean isPhotoMode() { return false; }
    @Override public boolean isVideoTimelapseMode() { return false; }
    @Override public boolean isPhotoTimelapseMode() { return false; }
    @Override public boolean isPhotoCaptureMode() { return false; }
    @Override public boolean isPhotoSelftimerMode() { return false; }
    @Override public boolean isVideoTimelapsing() { return false; }
    @Override public boolean isPhotoTimelapsing() { return false; }
    @Override public boolean isSupportedA() { return false; }
    @Override public boolean isSupportedB() { return false; }
    @Override public boolean canPlaybackWhileRecording() { return false; }
    @Override public boolean isModeLocked() { return false; }
    @Override public boolean isSupportedE() { return false; }
    @Override public boolean isSupportedF() { return false; }
    @Override public boolean isSupportedG() { return false; }
}
