/*
 * Abstract base for one camera connection. It declares what each subclass must provide: sessions,
 * mode changes, settings, folder listing, downloads, recording and status queries. It also holds a
 * static registry of devices guarded by the class lock. getInstances returns a copy, so callers
 * iterate without holding the lock, and add and remove can notify FragmentNavigator with a fresh
 * copy. registerCurrent adds the current device from a background thread, but only after both its
 * refresh calls succeed. checkNotBusy and canEnterMode return whether an action is allowed and,
 * when reset is true, show the reason as an error code.
 */
package com.zenlavik.fnmulticam.camera;

import android.content.Context;

import com.zenlavik.fnmulticam.AppConfig;
import com.zenlavik.fnmulticam.AppContext;
import com.zenlavik.fnmulticam.MainActivity;
import com.zenlavik.fnmulticam.StringRes;
import com.zenlavik.fnmulticam.app.ErrorMessages;
import com.zenlavik.fnmulticam.camera.info.RtspCameraInfo;
import com.zenlavik.fnmulticam.camera.network.NetworkCamera;
import com.zenlavik.fnmulticam.dialog.ConnectionDialog;
import com.zenlavik.fnmulticam.dialog.ConnectionState;
import com.zenlavik.fnmulticam.file.FileInfo;
import com.zenlavik.fnmulticam.fragment.live.RecordingStatusView;
import com.zenlavik.fnmulticam.fragment.livestream.view.LiveStreamStatusView;
import com.zenlavik.fnmulticam.launch.FragmentNavigator;
import com.zenlavik.fnmulticam.settings.SettingItem;

import java.util.ArrayList;

import lib.camera.protocol.model.file.VirtualFile;

public abstract class CameraDevice {
   /**
    * Every access goes through the CameraDevice.class lock, either via synchronized static methods
    * or explicit blocks.
    */
   private static ArrayList<CameraDevice> registry = new ArrayList<>();
   public String address;
   public String serial;
   public String label;
   public CameraType type;
   public int index = -1;
   public SessionState state;
   public boolean active = false;
   public boolean retrying = false;

   public abstract boolean isSupportedA();

   public abstract boolean isSupportedB();

   public abstract boolean canPlaybackWhileRecording();

   public abstract boolean isModeLocked();

   public abstract boolean isSupportedE();

   public abstract boolean isSupportedF();

   public abstract boolean isSupportedG();

   public abstract CommandResult startSession();

   public abstract CommandResult stopSession();

   public abstract CommandResult pauseSession();

   public abstract CommandResult setMode(CameraMode mode, String value, boolean send);

   public abstract CommandResult deleteFile(FileInfo file);

   public abstract CommandResult readSetting(SettingItem setting);

   public abstract CommandResult updateSettingValue(SettingItem setting, String value, boolean send, boolean force);

   public abstract CommandResult listCardFolder(String path, VirtualFile folder, boolean allFiles);

   public abstract CommandResult getStreamUrl(String path, String scheme);

   public abstract CommandResult listFolder(String dir, boolean allFiles);

   // The interruption notice is shown unless the state flag suppresses it; the flag is cleared otherwise
   public CommandResult switchState(boolean reset, boolean interrupted) {
      CommandResult result;
      // On a new interruption the device is stopped before the reconnect dialog starts, so
      // reconnecting begins from a stopped session.
      if(!ConnectionState.interrupted && interrupted) {
         AppContext.showToast(StringRes.fn_msg_error_connection_interrupt, 1);
         result = this.stop(reset);
         ConnectionDialog.prepareAndConnect(MainActivity.instance);
      } else {
         ConnectionState.interrupted = false;
         result = this.stop(reset);
      }
      return result;
   }

   public abstract CameraView createStatusView(Context context, RecordingStatusView recordingView, LiveStreamStatusView liveView);

   public abstract void cancelDownload(FileInfo file, boolean keepFile);

   public abstract void downloadThumbnail(FileInfo file, boolean overwrite, int maxRetry);

   public abstract void downloadFile(FileInfo file, boolean overwrite, int maxRetry, boolean precache);

   /**
    * Only NetworkCamera instances can match. Any other device type, or a null id, gives false.
    */
   public boolean matchesId(String id) {
      if(id != null && this instanceof NetworkCamera) {
         String cameraId = ((NetworkCamera)this).id;
         return cameraId != null && cameraId.equals(id);
      } else {
         return false;
      }
   }

   /**
    * reset only decides whether error -13 is shown; the return value is the same either way.
    */
   public boolean checkNotBusy(boolean reset) {
      if(this.isCommandRunning()) {
         if(reset) {
            ErrorMessages.show(-13, 0);
         }

         return false;
      } else {
         return true;
      }
   }

   /**
    * The busy check runs first, so a busy device always reports -13 and never the mode-specific
    * codes.
    */
   public boolean canEnterMode(boolean reset, CameraDevice.CameraMode mode) {
      if(!this.checkNotBusy(reset)) {
         return false;
      } else if(mode == CameraDevice.CameraMode.MODE_PLAYBACK && this.isPlaybackMode() && !this.isLoaded()) {
         if(reset) {
            ErrorMessages.show(-106, 0);
         }

         return false;
      } else if(this.isModeLocked() && (this.type == CameraType.CAMERA_PHONE || mode != CameraDevice.CameraMode.MODE_PLAYBACK || !this.canPlaybackWhileRecording())) {
         if(reset) {
            ErrorMessages.show(-30, 0);
         }

         return false;
      } else {
         return true;
      }
   }

   public abstract CommandResult stop(boolean reset);

   public abstract boolean canDelete(FileInfo file);

   public static synchronized ArrayList<CameraDevice> getInstances() {
      // Returns a snapshot, so later registry changes do not affect the caller's list.
      return new ArrayList<>(registry);
   }

   private static synchronized boolean isRegistered(CameraDevice device) {
      return registry.contains(device);
   }

   public static void registerCurrent() {
      final CameraDevice current = CameraManager.getInstance().getCurrent();
      // retrying is cleared even when the device is not then registered.
      current.retrying = false;
      if(AppConfig.ratingEnabled && !AppConfig.debugMode && current.isConnected() && !isRegistered(current)) {
            // refresh and refreshStatus run off the caller's thread. The device is added only if both
            // report success.
            Thread r = new Thread(() -> {
                    // The list is checked again under the lock because another thread may have
                    // added the device after the earlier isRegistered check.
                    if(current.refresh().success && current.refreshStatus().success) {
                        synchronized (CameraDevice.class) {
                            if(!registry.contains(current)) {
                                registry.add(current);
                            }
                        }
                    }
                });

            r.start();
      } 
   }

    // Refreshes every camera that is not both connected and registered
    public static void releaseUnregistered() {
        // Runs on its own thread, so this method returns before any refresh finishes.
        new Thread(() -> {
            for (CameraDevice device : CameraManager.getInstance().getAll()) {
                if (!device.isConnected() || !isRegistered(device)) {
                    device.refresh();
                }
            }
        }).start();
    }

   /**
    * onRegister runs before the add and outside the lock. Unlike registerCurrent, this add does
    * not check for duplicates.
    */
   public static void addInstance(CameraDevice device, boolean call) {
      if(device instanceof NetworkCamera) {
         ((NetworkCamera)device).onRegister();
      }

      synchronized (CameraDevice.class) {
         registry.add(device);
      }
      if(call) {
         FragmentNavigator.notifyCamerasChanged(getInstances());
      }

   }

   public static synchronized void setInstances(ArrayList<CameraDevice> target) {
      // The given list itself becomes the registry, so later changes through this class act on the
      // caller's list.
      registry = target;
   }

   public static void removeInstance(CameraDevice device, boolean call) {
      boolean removed;
      synchronized (CameraDevice.class) {
         removed = registry.remove(device);
      }
      // Listeners are notified only when the device was actually in the registry.
      if(removed && call) {
         FragmentNavigator.notifyCamerasChanged(getInstances());
      }

   }

   public abstract void setEnabled(boolean enabled);

   public abstract CommandResult refresh();

   public abstract String getLabel();

   public abstract void cancelThumbnailDownloads(FileInfo file);

   public abstract CommandResult startRecording(boolean send);

   public abstract CommandResult stopRecording(boolean send);

   public abstract void reset();

   public abstract FileInfo getFileInfo();

   public abstract CameraView getView();

   public abstract CommandResult takePhoto(boolean send);

   public abstract String getName();

   public abstract CommandResult startCapture(boolean send);

   public abstract CommandResult takeSnapshot(boolean send);

   public abstract String getSerial();

   public abstract CommandResult getStatusInfo();

   public abstract boolean isConnected();

   public abstract boolean isBusy();

   public abstract boolean isAvailable();

   public abstract boolean isCommandRunning();

   public abstract boolean isLoaded();

   public abstract boolean isPlaybackMode();

   public abstract boolean isReadOnly();

   public abstract boolean hasStorage();

   public abstract boolean isReady();

   public abstract boolean isRecording();

   public abstract boolean isPlaying();

   public abstract boolean isOpen();

   public abstract boolean isStreaming();

   public abstract boolean isSupportedNow();

   public abstract void release();

   public abstract CommandResult refreshStatus();

   public abstract boolean isVideoMode();

   public abstract boolean isPhotoMode();

   public abstract boolean isVideoTimelapseMode();

   public abstract boolean isPhotoTimelapseMode();

   public abstract boolean isPhotoCaptureMode();

   public abstract boolean isPhotoSelftimerMode();

   public abstract boolean isVideoTimelapsing();

   public abstract boolean isPhotoTimelapsing();

   public abstract void setBroadcasting(boolean broadcasting);

   public abstract String getFisheyeMode();

   public abstract String getVideoFisheyeMode();

   public abstract String getPhotoFisheyeMode();

   public abstract boolean isVideoSupported();

   public abstract boolean supportsPhoto();

   public abstract boolean isTakingPhoto();

   public abstract RtspCameraInfo getCameraInfo();

   public static enum CameraType {
      CAMERA_PHONE,
      CAMERA_REMOTE,
      CAMERA_OTG;
   }

   public static enum CameraMode {
      MODE_VIDEO,
      MODE_VIDEO_TIMELAPSE,
      MODE_PHOTO,
      MODE_PHOTO_TIMELAPSE,
      MODE_PHOTO_CAPTURE,
      MODE_PHOTO_SELFTIMER,
      MODE_PLAYBACK,
      MODE_UNKNOWN;
   }
}
