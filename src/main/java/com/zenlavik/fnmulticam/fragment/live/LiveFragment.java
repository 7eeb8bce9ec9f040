/*
 * Runs the live preview screen. It builds one status view per active camera, up to four, inside
 * LiveGroupLayout, and keeps a draggable control panel and the status icons in step with each
 * camera's settings. It can also show a GPS track map with a draggable speed board and manage an
 * RTMP live-stream session. onCreate loads the sounds and the view scaler. onCreateView binds the
 * views and sets up location, map and live stream. onResume and onCameraListChanged call
 * refreshCameras, which rebuilds the camera views and ends in updateCameraMode and
 * syncCameraModes. updateCameraMode derives currentMode from the cameras and redraws almost every
 * control, so several callbacks finish by calling it again. Camera commands and preview stops run
 * on short-lived background threads, view changes go through the UI thread, and choices such as
 * default mode, map mode and speed-board mode persist in SettingsStore under string keys.
 */
package com.zenlavik.fnmulticam.fragment.live;

import android.app.Activity;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.drawable.AnimationDrawable;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.gps.core.LocationCallback;
import app.gps.data.GpsPoint;
import fnlib.core.permission.request.PermissionCallback;
import fnlib.core.permission.request.PermissionHelper;
import app.ota.client.PermissionListener;
import app.ota.client.PermissionRequest;
import app.device.Logger;
import app.device.ViewScaler;
import app.device.WifiHelper;

import com.zenlavik.fnmulticam.AppConfig;
import com.zenlavik.fnmulticam.AppContext;
import com.zenlavik.fnmulticam.DrawableRes;
import com.zenlavik.fnmulticam.IdRes;
import com.zenlavik.fnmulticam.LayoutRes;
import com.zenlavik.fnmulticam.LiveSounds;
import com.zenlavik.fnmulticam.StringRes;
import com.zenlavik.fnmulticam.app.AppInfo;
import com.zenlavik.fnmulticam.camera.CameraDevice;
import com.zenlavik.fnmulticam.camera.CameraView;
import com.zenlavik.fnmulticam.camera.CommandResult;
import com.zenlavik.fnmulticam.camera.info.RtspCameraInfo;
import com.zenlavik.fnmulticam.dialog.CheckBoxDialog;
import com.zenlavik.fnmulticam.dialog.ConnectionDialog;
import com.zenlavik.fnmulticam.dialog.SettingsDialog;
import com.zenlavik.fnmulticam.dialog.DialogUtils;
import com.zenlavik.fnmulticam.dialog.ProgressDialogHelper;
import com.zenlavik.fnmulticam.file.FileInfo;
import com.zenlavik.fnmulticam.file.FileManager;
import com.zenlavik.fnmulticam.fragment.livestream.view.LiveStreamStatusView;
import com.zenlavik.fnmulticam.launch.BaseFragment;
import com.zenlavik.fnmulticam.launch.FragmentNavigator;
import com.zenlavik.fnmulticam.launch.setting.SettingApplier;
import com.zenlavik.fnmulticam.livestream.LiveStreamLaunchFragment;
import com.zenlavik.fnmulticam.map.AppSettings;
import com.zenlavik.fnmulticam.map.LocationProxy;
import com.zenlavik.fnmulticam.map.TrackMapView;
import com.zenlavik.fnmulticam.settings.SettingItem;
import com.zenlavik.fnmulticam.settings.SettingsStore;
import com.zenlavik.fnmulticam.livestream.LiveStreamManager;
import com.zenlavik.fnmulticam.livestream.LiveStreamSession;
import com.zenlavik.fnmulticam.util.GestureDetector;
import com.zenlavik.fnmulticam.util.ImageUtils;
import com.zenlavik.fnmulticam.util.TimeFormat;
import com.zenlavik.fnmulticam.util.Version;
import com.zenlavik.fnmulticam.widget.FNCaptureAni;
import com.zenlavik.fnmulticam.widget.MessageDialog;
import com.zenlavik.map.widget.LocationInfoView;
import com.zenlavik.map.widget.SimpleSpeedDashboard;
import com.zenlavik.map.widget.SpeedDashboard;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Serves as its own map-mode, camera-view-click and location listener. The map-mode listener is
 * registered in onCreateView only when maps are enabled. setControlPanelState installs the
 * camera-view-click listener while the control panel is hidden and removes it while the panel is
 * shown.
 */
public class LiveFragment extends BaseFragment implements
        LiveGroupLayout.OnMapModeClickListener,
        LiveGroupLayout.OnCameraViewClickListener,
        LocationCallback {

    /**
     * Read and cleared in onResume(), so the startup dialog shows once each time this is set.
     */
    public static boolean sShowStartupDialog;
    /**
     * Static, so it outlives this fragment instance. refreshCameras sets it just before showing
     * the SD format reminder, which limits that reminder to once per process however often the
     * camera list is rebuilt.
     */
    private static boolean sFormatDialogShown;
    /**
     * Static so another screen can set it while this fragment is in the background. onResume
     * clears it and then reloads the session from LiveStreamManager.
     */
    private static boolean sLiveStreamReady;
    /**
     * Static like the flag above. onResume consumes it by refreshing every camera's status on a
     * background thread and rebuilding the views once that finishes.
     */
    private static boolean sRefreshPending;
    private ImageView snapshotButton;
    private ImageView backlightButton;
    private ImageView phoneRotateButton;
    private ImageView cameraRotateButton;
    private ImageView mMicOnOffBtn;
    private ImageView mHdrOnOffBtn;
    private ImageView mSosOnOffBtn;
    private ImageView mVideoCycleBtn;
    private ImageView mSensitivityBtn;
    private ImageView mLockBtn;
    private ImageView mThumbView;
    private ImageView vrModeButton;
    private ImageView webcamDirectionButton;
    private ImageView glassButton;
    private ImageView vrControlButton;
    private ImageView mSdCardIcon;
    private ImageView mBatteryImageView;
    private ImageView mRemainingImageView;
    private ImageView mBurstImageView;
    private TextView mRemainingText;
    private TextView mBurstText;
    private TextView mResolutionText;
    private TextView mLiveStreamOffLineText;
    private FNCaptureAni takePhotoAni;
    private RecordingStatusView recordingStatusView;
    private LiveStreamStatusView liveStreamStatusView;
    /**
     * Set true by setControlPanelState whenever cameras exist. The non-fixed, no-camera branch
     * sets it false. While false, the touch listener returns at once and the panel cannot be
     * dragged.
     */
    private boolean mCameraReady;
    /**
     * Distance between the finger and the panel's translation at ACTION_DOWN. For example, with
     * the finger at x=500 and translationX=100 the delta is 400. Moving to x=650 sets translationX
     * to 250, so the panel keeps its grab point under the finger.
     */
    private float mDragDeltaX;
    FileManager mediaManager;
    private float mDragDeltaY;
    private ViewScaler previewHolder;
    private GestureDetector mDragDetector;
    /**
     * Maps the keys "rec_start", "rec_stop" and "shutter" to sample ids returned by soundPool.load
     * in onCreate. The ids are only meaningful until onDestroy releases the pool.
     */
    HashMap<String, Integer> soundIds;
    SoundPool soundPool;
    /**
     * Mode derived by updateCameraMode from the cameras, or MODE_UNKNOWN when no camera is in
     * video or photo mode. Many status helpers and syncCameraModes' worker threads read it, so it
     * should be current before they run.
     */
    CameraDevice.CameraMode currentMode;
    LiveGroupLayout groupLayout;
    /**
     * Camera whose latest file feeds the thumbnail. updateCameraMode sets it to the first camera
     * with a recent file; onFileThumbnailChanged sets it to the camera whose file just changed.
     */
    CameraDevice primaryCamera;
    QuickSettingLayout quickSettingLayout;
    private TrackMapView mapView;
    private RelativeLayout mOnlineLayout;
    private LocationInfoView locationInfoView;
    private RelativeLayout mOfflineLayoutView;
    private LocationProxy locationService;
    private RelativeLayout mControlPanel;
    private RelativeLayout mControlPanelBg;
    private SpeedDashboard speedDashboard;
    private LinearLayout mReconnectLayout;
    private SimpleSpeedDashboard simpleSpeedDashboard;
    private LinearLayout mShortcutLayout;
    /**
     * Finger position minus the speed board's left and top margins at ACTION_DOWN (this field and
     * mDragOffsetY). Subtracting them during ACTION_MOVE moves the board by the finger's
     * displacement, not to the finger.
     */
    private int mDragOffsetX;
    private LinearLayout mHideLayout;
    private int mDragOffsetY;
    private ImageView mBacklightBgButton;
    /**
     * Screen y of the speed board minus its top margin, so the parent's top on screen. The drag
     * clamp and isDashboardOutOfBounds use it to turn margins into screen positions.
     */
    private int mDragOffsetTop;
    private ImageView mWifiButton;
    private AppSettings settingsStore;
    private ImageView mTeachButton;
    private int speedUnit;
    private ImageView websiteButton;
    private LiveStreamManager liveStreamManager;
    private ImageView liveStreamOffLineButton;
    LiveStreamSession liveStreamSession;
    private ImageView mActionButton;
    private ImageView mFolderButton;
    private ImageView mModeButton;
    private ImageView mAddButton;
    private ImageView mMapButton;
    private ImageView liveStreamOnLineButton;
    /**
     * mMapLandscape, mMapPortrait and mMapMoved are read by the speed board's layout listener in
     * setupMapView. Together they make placeSpeedBoard run once per switch into each orientation,
     * and only after the user has dragged the board.
     */
    private boolean mMapLandscape = true;
    private boolean mMapPortrait = true;
    private boolean mMapMoved = false;
    /**
     * Cameras with a status view, rebuilt by refreshCameras and capped at four. Background threads
     * never iterate it directly; liveStreamCallback copies it first, because refreshCameras can
     * clear and refill it on the UI thread meanwhile.
     */
    ArrayList<CameraDevice> cameras = new ArrayList<>();
    boolean mWifiHandshake = false;
    /**
     * True between a confirmed stop in showStopBroadcastDialog and the end of that stop. Every
     * liveStreamCallback completion (onSuccess, onError, onDeleted) clears it, so a second confirm
     * while it is true does nothing.
     */
    boolean broadcastStopping = false;
    /**
     * Set once a snapshot's shutter sound has played, so several cameras play it once per press.
     */
    boolean shutterPlayed = false;
    /**
     * Mirrors the format reminder's checkbox until OK is pressed. Only a checked box at that
     * moment restarts the thirty-day wait.
     */
    private boolean formatReminderChecked = false;
    /**
     * Handles clicks for most views bound in onCreateView, and receives this fragment so it can
     * call back into it.
     */
    private View.OnClickListener clickListener = new LiveClickListener(this);

    /**
     * The control panel and its main buttons share this listener, so the panel can be dragged from
     * any of them. A gesture only counts as a drag once GestureDetector says so; until then, button
     * clicks still go through.
     */
    private View.OnTouchListener touchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View sender, MotionEvent event) {
            // Returning false before any camera is ready leaves every touch to the views' normal
            // click handling.
            if (!mCameraReady) {
                return false;
            }

            // Raw screen coordinates are used because the panel moves under the finger;
            // coordinates relative to the view would shift as it moves.
            float x = event.getRawX();
            float y = event.getRawY();

            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    // A fresh detector on each press measures movement from this gesture only, so
                    // an earlier drag never makes a new tap count as moved.
                    mDragDetector = new GestureDetector(sender.getContext());
                    mDragDetector.track(event);
                    mDragDeltaX = x - mControlPanel.getTranslationX();
                    mDragDeltaY = y - mControlPanel.getTranslationY();
                    break;

                case MotionEvent.ACTION_UP:
                    // Only a completed drag can retract the panel. A plain tap's ACTION_UP falls
                    // through untouched.
                    if (mDragDetector.isMoved()) {
                        View rootView = sender.getRootView();
                        // Border width is the shorter screen side over 15. On a 1080×1920 root
                        // view it is 1080/15 = 72 px, so a drag released within 72 px of any edge
                        // hides the panel.
                        int rootScaleMarginToCancel = (rootView.getHeight() > rootView.getWidth()
                                ? rootView.getWidth() : rootView.getHeight()) / 15;

                        // If it is in the border area, automatically retract
                        if (x < rootScaleMarginToCancel
                                || x > rootView.getWidth() - rootScaleMarginToCancel
                                || y < rootScaleMarginToCancel
                                || y > rootView.getHeight() - rootScaleMarginToCancel) {
                            setControlPanelState(false, false);
                        }
                    }
                    break;

                case MotionEvent.ACTION_MOVE:
                    mDragDetector.track(event);
                    if (mDragDetector.isMoved()) {
                        mControlPanel.setTranslationX(x - mDragDeltaX);
                        mControlPanel.setTranslationY(y - mDragDeltaY);

                        // Once a button's gesture turns into a drag, clearing its pressed state
                        // removes the pressed look. Its click is skipped anyway, because this
                        // listener now returns true and consumes the ACTION_UP.
                        if (sender != mControlPanel && sender.isPressed()) {
                            sender.setPressed(false);
                        }
                    }
                    break;
            }

            // Consumes the event once it is a drag, or always for the panel itself so the panel
            // keeps receiving the gesture's later events. For a button that has not moved it
            // returns false and the click still goes through.
            return mDragDetector.isMoved() || sender == mControlPanel;
        }
    };

    final PermissionCallback permCallback = new PermissionCallback() {
        @Override
        public void onResult(boolean allGranted, PermissionHelper.Result grant) {
            // allGranted and grant are ignored, so the update request starts whether or not the
            // permissions were granted.
            new PermissionRequest(getActivity(), otaDeviceListener).start();
        }
    };

    /**
     * Once the permissions are answered, the update check reports a newer app version through it.
     */
    final PermissionListener otaDeviceListener = new OtaUpdateListener(this);

    private LiveStreamSession.SessionListener mLiveStreamStatusListener = new LiveStreamSession.SessionListener() {
        @Override
        public void onStateChanged(LiveStreamSession session) {
            // Only the single-camera case updates a camera's broadcasting flag; with two or more
            // cameras state changes are ignored here.
            if (cameras.size() == 1) {
                CameraDevice camera = cameras.get(0);
                if (camera != null) {
                    // LIVE_STREAM_APP builds follow the stored live-stream state ("on" or not).
                    // Other builds follow the session state, and only STREAMING counts as
                    // broadcasting.
                    if (AppConfig.LIVE_STREAM_APP) {
                        if (SettingsStore.getLiveStreamState().equals("on")) {
                            camera.setBroadcasting(true);
                        } else {
                            camera.setBroadcasting(false);
                        }
                    } else {
                        switch (session.getState()) {
                            case STREAMING:
                                camera.setBroadcasting(true);
                                break;
                            default:
                                camera.setBroadcasting(false);
                                break;
                        }
                    }
                }
            }
        }

        @Override
        public void onInfo(LiveStreamSession session, String message) {
        }

        @Override
        public void onWarning(LiveStreamSession session, String message) {
        }

        @Override
        public void onError(LiveStreamSession session, String message) {
        }
    };

    LiveStreamSession.ActionCallback liveStreamCallback = new LiveStreamSession.ActionCallback() {
        @Override
        public void onSuccess(final LiveStreamSession session) {
            // The copy is taken on the calling thread because refreshCameras may clear and refill
            // cameras on the UI thread while the worker iterates.
            final ArrayList<CameraDevice> cameraList = new ArrayList<>(cameras);
            new Thread(new Runnable() {
                @Override
                public void run() {
                    for (CameraDevice camera : cameraList) {
                        if (camera != null) {
                            // Only cameras whose "rtmp_enable" setting exists and reads "on" are
                            // sent the "off" command; the others are left alone.
                            if (camera.state.settings.get("rtmp_enable") != null
                                    && camera.state.settings.get("rtmp_enable").value.equals("on")) {
                                camera.updateSettingValue(camera.state.settings.get("rtmp_enable"),
                                        "off", false, true);
                            }
                        }
                    }

                    // The stored broadcast values, the session list and the dialogs are all
                    // changed back on the UI thread, after every camera command has returned.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Clears the stored broadcast id, RTMP link, platform choice and
                            // degrees flag, so the next live-stream setup starts with none of the
                            // ended broadcast's values.
                            SettingsStore.putString("broadcast_id", null);
                            SettingsStore.putString("rtmp_link", null);
                            SettingsStore.putBoolean("live_stream_type_youtube", false);
                            SettingsStore.putBoolean("live_stream_type_facebook", false);
                            SettingsStore.putBoolean("live_stream_degrees", false);
                            liveStreamManager.removeSession(session);
                            // Clearing the flag here, once the stop is done, allows a later stop
                            // from showStopBroadcastDialog.
                            broadcastStopping = false;

                            ProgressDialogHelper.dismiss();
                            MessageDialog dialog = new MessageDialog(getActivity());
                            dialog.setTitle(getString(StringRes.fn_live_stream_dialog_title));
                            dialog.setMessage(getString(StringRes.fn_live_stream_dialog_message_stop_broadcast_success));
                            dialog.setCancelable(false);
                            dialog.setButton(getString(StringRes.fn_live_stream_dialog_ok), null, true);
                            dialog.show();
                        }
                    });
                }
            }).start();
        }

        public void onStartPublishSuccess(LiveStreamSession session, String message) {
        }

        @Override
        public void onStart(LiveStreamSession session) {
            // Shows a progress dialog that onSuccess, onError and onDeleted each dismiss.
            ProgressDialogHelper.show(getActivity(), getString(StringRes.fn_live_stream_dialog_title),
                    getString(StringRes.fn_live_stream_dialog_message_process));
        }

        @Override
        public void onError(LiveStreamSession session, String message) {
            // On error the session and the stored broadcast values stay as they were; only the
            // stop flag is cleared so the user can try again.
            broadcastStopping = false;
            ProgressDialogHelper.dismiss();
            MessageDialog dialog = new MessageDialog(getActivity());
            dialog.setTitle(getString(StringRes.fn_live_stream_dialog_title));
            dialog.setMessage(message);
            dialog.setCancelable(false);
            dialog.setButton(getString(StringRes.fn_live_stream_dialog_ok), null, true);
            dialog.show();
        }

        public void onStartPublishProcessing(LiveStreamSession session) {
        }

        @Override
        public void onDeleted(final LiveStreamSession session, String message) {
            // Same cleanup as onSuccess, with a copy for the same reason. Only the final message
            // differs, telling the user the broadcast was deleted.
            final ArrayList<CameraDevice> cameraList = new ArrayList<>(cameras);
            new Thread(new Runnable() {
                @Override
                public void run() {
                    for (CameraDevice camera : cameraList) {
                        if (camera != null) {
                            if (camera.state.settings.get("rtmp_enable") != null
                                    && camera.state.settings.get("rtmp_enable").value.equals("on")) {
                                camera.updateSettingValue(camera.state.settings.get("rtmp_enable"),
                                        "off", false, true);
                            }
                        }
                    }

                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            SettingsStore.putString("broadcast_id", null);
                            SettingsStore.putString("rtmp_link", null);
                            SettingsStore.putBoolean("live_stream_type_youtube", false);
                            SettingsStore.putBoolean("live_stream_type_facebook", false);
                            SettingsStore.putBoolean("live_stream_degrees", false);
                            liveStreamManager.removeSession(session);
                            broadcastStopping = false;
                            ProgressDialogHelper.dismiss();

                            MessageDialog dialog = new MessageDialog(getActivity());
                            dialog.setTitle(getString(StringRes.fn_live_stream_dialog_title));
                            dialog.setMessage(getString(StringRes.fn_live_stream_dialog_message_deleted_live_broadcast));
                            dialog.setCancelable(false);
                            dialog.setButton(getString(StringRes.fn_live_stream_dialog_ok), null, true);
                            dialog.show();
                        }
                    });
                }
            }).start();
        }

        public void onStartPublishFailure(LiveStreamSession session, String message) {
        }
    };

    private void setupMapView() {
        boolean visible;
        // With maps disabled no TrackMapView is created, and setLocationVisible(false) hides the
        // speed boards, location info and map button.
        if (AppConfig.mapEnabled) {
            visible = true;
            boolean mapShow = SettingsStore.getBoolean("live_map_show", true);
            // The map mode is stored as an ordinal, defaulting to MAP_HALF in photo-camera builds
            // and MAP_MINI otherwise. values()[mapViewMode] depends on MapViewMode's declaration
            // order staying the same.
            int mapViewMode = SettingsStore.getInt("live_map_mode", (AppConfig.PHOTO_CAMERA ?
                    LiveGroupLayout.MapViewMode.MAP_HALF : LiveGroupLayout.MapViewMode.MAP_MINI).ordinal());
            mapView = new TrackMapView(getContext(), TrackMapView.MapStyle.STYLE_LIVE);

            // reloadCachedTrack has to wait until the map reports ready.
            if (mapView.isMapReady()) {
                mapView.reloadCachedTrack();
            } else {
                mapView.setOnMapReadyListener(new TrackMapView.OnMapReadyListener() {
                    @Override
                    public void onMapReady(TrackMapView map) {
                        map.reloadCachedTrack();
                    }
                });
            }

            // When "live_map_show" is false the map is still attached, but in MAP_HIDE mode.
            if (mapShow) {
                groupLayout.setMapView(mapView, LiveGroupLayout.MapViewMode.values()[mapViewMode]);
            } else {
                groupLayout.setMapView(mapView, LiveGroupLayout.MapViewMode.MAP_HIDE);
            }

            // Re-place a moved speed board after an orientation change
            speedDashboard.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
                @Override
                public void onLayoutChange(View view, int left, int top,
                                           int right, int bottom, int oldLeft, int oldTop,
                                           int oldRight, int oldBottom) {
                    // After a drag (mMapMoved), the first layout pass in landscape re-places the
                    // board and clears mMapLandscape, while setting mMapPortrait ready for the
                    // next portrait pass. Example: drag in portrait, rotate to landscape, and the
                    // board moves once; later landscape layouts leave it where it is until the
                    // next rotation.
                    if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                        mMapPortrait = true;

                        if (mMapLandscape && mMapMoved) {
                            placeSpeedBoard();
                            mMapLandscape = false;
                        }
                    } else {
                        mMapLandscape = true;
                        if (mMapPortrait && mMapMoved) {
                            placeSpeedBoard();
                            mMapPortrait = false;
                        }
                    }
                }
            });

            // Installs the drag and tap handling that switches between the full and the simple
            // speed board.
            bindSpeedDashboards(speedDashboard, simpleSpeedDashboard);
        } else {
            visible = false;
        }
        // Applies the visibility after the map is attached, so the map view exists when
        // setLocationVisible updates it.
        setLocationVisible(visible);
    }

    /**
     * Starts the shared location service and routes its updates to onLocationChanged. onDestroyView() removes
     * the listener again.
     */
    private void setupLocationService() {
        if (AppConfig.mapEnabled) {
            // The tracking service is shared through the application, so it can keep running
            // across fragment instances.
            locationService = LocationProxy.getInstance(getActivity().getApplication());
            locationService.startTracking();
            Intent intent = new Intent("com.zenlavik.gps.stop");
            PendingIntent.getBroadcast(getActivity(), 0, intent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            // Tapping the tracking notification reopens this activity with the intent that
            // launched it. FLAG_CANCEL_CURRENT replaces any pending intent already registered with
            // request code 1.
            PendingIntent activity = PendingIntent.getActivity(getActivity().getApplicationContext(), 1, getActivity().getIntent(),
                    PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            locationService.setNotificationBuilder(new Notification.Builder(getActivity().getApplicationContext())
                    .setContentIntent(activity)
                    .setSmallIcon(DrawableRes.ic_launcher)
                    .setLargeIcon(ImageUtils.decodeBitmap(getContext(), DrawableRes.ic_launcher))
                    .setContentTitle(getString(StringRes.app_name))
                    .setContentText(getString(StringRes.default_notification_content)));
            // Location updates arrive through onLocationChanged, which ignores them once the
            // fragment is no longer added.
            locationService.setLocationListener(this);
        }
    }

    /**
     * True only while no brightness override is set. dimScreen sets BRIGHTNESS_OVERRIDE_OFF and
     * restoreBrightness sets BRIGHTNESS_OVERRIDE_NONE back.
     */
    final boolean isAutoBrightness() {
        return getActivity().getWindow().getAttributes().screenBrightness
                == WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE;
    }

    private void updateBatteryIcon() {
        // Reads the first camera, so it expects a non-empty list; updateCameraMode calls it only
        // in the single-camera branch.
        CameraDevice camera = cameras.get(0);
        if (camera == null) {
            return;
        }
        SettingItem batteryItem = camera.state.settings.get("battery_level");
        // Photo-camera builds and cameras without a "battery_level" setting hide the icon
        // entirely.
        if (!AppConfig.PHOTO_CAMERA && batteryItem != null) {
            mBatteryImageView.setVisibility(View.VISIBLE);
            updateBatteryLevel(batteryItem.value);
        } else {
            mBatteryImageView.setVisibility(View.GONE);
        }
    }

    private void updateSdCardIcon() {
        CameraDevice camera = cameras.get(0);
        if (camera == null) {
            return;
        }

        SettingItem sdCardItem = camera.state.settings.get("card_status");
        // Shown only outside photo-camera and RECORD_LOCK builds, and only when "card_status"
        // exists and is not "removed".
        if (!AppConfig.PHOTO_CAMERA && !AppConfig.RECORD_LOCK &&
                sdCardItem != null && !sdCardItem.value.equals("removed")) {
            mSdCardIcon.setVisibility(View.VISIBLE);
        } else {
            mSdCardIcon.setVisibility(View.GONE);
        }
    }

    final void updateMapLayout() {
        // Example: in landscape with MAP_HALF the add button is hidden; the same mode in portrait
        // shows it. MAP_FULL hides it in either orientation, and WIFI_ENTRY builds never show it.
        boolean showAddButton =
                groupLayout.getMapViewMode() != LiveGroupLayout.MapViewMode.MAP_FULL
                        && (getResources().getConfiguration().orientation != Configuration.ORIENTATION_LANDSCAPE
                        || groupLayout.getMapViewMode() != LiveGroupLayout.MapViewMode.MAP_HALF);

        // The shortcut row hides only in MAP_FULL.
        boolean showShortcutLayout = groupLayout.getMapViewMode() != LiveGroupLayout.MapViewMode.MAP_FULL;

        mAddButton.setVisibility(showAddButton && !AppConfig.WIFI_ENTRY && !AppConfig.WIFI_ENTRY_SIMPLE
                ? View.VISIBLE : View.GONE);
        mShortcutLayout.setVisibility(showShortcutLayout ? View.VISIBLE : View.GONE);
    }

    private void updateBurstText() {
        // MODE_VIDEO, MODE_VIDEO_TIMELAPSE and MODE_UNKNOWN never show the burst count.
        boolean isPhotoMode = (currentMode == CameraDevice.CameraMode.MODE_PHOTO ||
                currentMode == CameraDevice.CameraMode.MODE_PHOTO_SELFTIMER ||
                currentMode == CameraDevice.CameraMode.MODE_PHOTO_TIMELAPSE ||
                currentMode == CameraDevice.CameraMode.MODE_PHOTO_CAPTURE);
        boolean showBurst = false;
        // Burst is shown only for exactly one camera, outside photo-camera builds, in a photo
        // mode.
        if (cameras.size() == 1 && !AppConfig.PHOTO_CAMERA && isPhotoMode) {
            SettingItem burstSetting = cameras.get(0).state.settings.get("photo_burst");
            if (burstSetting != null) {
                String value = burstSetting.value;
                // A null value or "off" hides the burst count; any other value is shown as text,
                // for example "5".
                if (value != null && !value.equals("off")) {
                    mBurstText.setText(burstSetting.value);
                    showBurst = true;
                }
            }
        }
        mBurstText.setVisibility(showBurst ? View.VISIBLE : View.GONE);
        mBurstImageView.setVisibility(showBurst ? View.VISIBLE : View.GONE);
    }

    private void updateRemainingInfo() {
        // Reads the first camera, so it expects a non-empty list; updateCameraMode and the
        // event-21 handler reach it.
        CameraDevice camera = cameras.get(0);
        if (camera == null) {
            return;
        }

        boolean showFreeSpace = true;
        SettingItem freeSpaceSetting;

        // Photo-camera builds never show remaining space.
        if (AppConfig.PHOTO_CAMERA) {
            showFreeSpace = false;
        } else if (currentMode.equals(CameraDevice.CameraMode.MODE_VIDEO) ||
                currentMode.equals(CameraDevice.CameraMode.MODE_VIDEO_TIMELAPSE)) {
            // Video modes prefer "video_free", shown by updateStatusText as a duration. Without
            // it, "camera_free" is shown by updateStorageText as a size. If neither exists the row
            // is hidden below.
            freeSpaceSetting = camera.state.settings.get("video_free");
            if (freeSpaceSetting == null) {
                freeSpaceSetting = camera.state.settings.get("camera_free");

                if (freeSpaceSetting != null) {
                    updateStorageText(freeSpaceSetting.value);
                } else {
                    showFreeSpace = false;
                }
            } else {
                updateStatusText(camera, freeSpaceSetting.value);
            }
        } else if (currentMode.equals(CameraDevice.CameraMode.MODE_PHOTO) ||
                currentMode.equals(CameraDevice.CameraMode.MODE_PHOTO_SELFTIMER) ||
                currentMode.equals(CameraDevice.CameraMode.MODE_PHOTO_TIMELAPSE) ||
                currentMode.equals(CameraDevice.CameraMode.MODE_PHOTO_CAPTURE)) {
            // Photo modes prefer "photo_free", shown as raw text by updateStatusText, with the
            // same "camera_free" fallback.
            freeSpaceSetting = camera.state.settings.get("photo_free");
            if (freeSpaceSetting == null) {
                freeSpaceSetting = camera.state.settings.get("camera_free");

                if (freeSpaceSetting != null) {
                    updateStorageText(freeSpaceSetting.value);
                } else {
                    showFreeSpace = false;
                }
            } else {
                updateStatusText(camera, freeSpaceSetting.value);
            }
        } else {
            showFreeSpace = false;
        }

        // Paths that reached a helper leave visibility to that helper; only the paths that cleared
        // showFreeSpace are hidden here.
        if (!showFreeSpace) {
            mRemainingText.setVisibility(View.GONE);
            mRemainingImageView.setVisibility(View.GONE);
        }
    }

    /**
     * Redraws the control panel from the cameras' state. With cameras it unlocks orientation,
     * derives currentMode and picks the action-button icon from any live-stream status or the
     * mode. For a single camera it also shows each settings toggle. Without cameras it locks
     * portrait and shows the offline layout. It always finishes by reapplying the panel state and
     * map layout, so it needs every view field bound first.
     */
    private void updateCameraMode() {
        if (cameras.size() > 0) {
            getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);

            // Starts from the stored default so that a camera supporting both video and photo
            // keeps the user's last choice.
            currentMode = CameraDevice.CameraMode.values()[SettingsStore.getInt("default_mode",
                    (AppConfig.PHOTO_CAMERA ? CameraDevice.CameraMode.MODE_PHOTO
                            : CameraDevice.CameraMode.MODE_VIDEO).ordinal())];

            boolean singleCamera = (cameras.size() == 1);
            SettingItem screenEffectBase = null;
            CameraDevice thirdCamera = null;
            boolean noCameraReady = true;
            // currentMode carries over between cameras. Example: default MODE_PHOTO, camera A
            // video-only and idle sets MODE_VIDEO; camera B supports both and is idle, and since
            // currentMode is already video it stays MODE_VIDEO.
            for (CameraDevice camera : cameras) {
                boolean isVideoMode = camera.isVideoMode();
                boolean isPhotoMode = camera.isPhotoMode();
                boolean isRecording = camera.isRecording();
                boolean isTakingPhoto = camera.isTakingPhoto();
                // A camera in neither mode is skipped and does not count as ready.
                if (!isVideoMode && !isPhotoMode) {
                    continue;
                }

                // A recording camera forces a video mode. The timelapse variant is chosen only
                // when it is the single camera.
                if (isRecording) {
                    currentMode = singleCamera && camera.isVideoTimelapseMode()
                            ? CameraDevice.CameraMode.MODE_VIDEO_TIMELAPSE : CameraDevice.CameraMode.MODE_VIDEO;
                } else if (!isTakingPhoto && isVideoMode && (!isPhotoMode
                        || currentMode == CameraDevice.CameraMode.MODE_VIDEO
                        || currentMode == CameraDevice.CameraMode.MODE_VIDEO_TIMELAPSE)) {
                    // Reached for an idle video camera that has no photo mode, or whose
                    // currentMode is already a video mode.
                    currentMode = singleCamera && camera.isVideoTimelapseMode()
                            ? CameraDevice.CameraMode.MODE_VIDEO_TIMELAPSE : CameraDevice.CameraMode.MODE_VIDEO;
                } else if (isTakingPhoto || (isPhotoMode && (!isVideoMode
                        || currentMode == CameraDevice.CameraMode.MODE_PHOTO
                        || currentMode == CameraDevice.CameraMode.MODE_PHOTO_CAPTURE
                        || currentMode == CameraDevice.CameraMode.MODE_PHOTO_SELFTIMER
                        || currentMode == CameraDevice.CameraMode.MODE_PHOTO_TIMELAPSE))) {
                    // Reached when taking a photo, or for a photo camera without video, or one
                    // already in a photo mode. With a single camera it tries timelapse, then
                    // capture, then self-timer; otherwise it settles on MODE_PHOTO.
                    currentMode = singleCamera && camera.isPhotoTimelapseMode() ? CameraDevice.CameraMode.MODE_PHOTO_TIMELAPSE
                            : singleCamera && camera.isPhotoCaptureMode() ? CameraDevice.CameraMode.MODE_PHOTO_CAPTURE
                            : singleCamera && camera.isPhotoSelftimerMode() ? CameraDevice.CameraMode.MODE_PHOTO_SELFTIMER
                            : CameraDevice.CameraMode.MODE_PHOTO;
                }
                // After the loop this holds the last camera that reached here, or the recording or
                // capturing camera, since that one stops the loop.
                thirdCamera = camera;
                noCameraReady = false;
                // A recording or capturing camera decides the mode
                if (isRecording || isTakingPhoto) {
                    break;
                }
            }
            // With no camera in video or photo mode the mode becomes MODE_UNKNOWN and the stored
            // default is kept. setControlPanelState then disables the action button.
            if (noCameraReady) {
                currentMode = CameraDevice.CameraMode.MODE_UNKNOWN;
            } else {
                SettingsStore.putInt("default_mode", currentMode.ordinal());
            }

            FileInfo recentFile = null;
            String liveStreamStatus = null;
            SettingItem fisheyeDirection = null;
            boolean isInitStatus = true;
            // A second pass gathers the newest file, the phone camera's "camera_type" item, the
            // lock item and the combined live-stream status.
            for (CameraDevice camera : cameras) {
                if (recentFile == null) {
                    recentFile = camera.getFileInfo();
                    if (recentFile != null) {
                        primaryCamera = camera;
                    }
                }

                // Only the first phone camera's "camera_type" item counts; the phone-rotate button
                // appears when it offers more than one value.
                if (screenEffectBase == null && camera.type == CameraDevice.CameraType.CAMERA_PHONE) {
                    screenEffectBase = camera.state.settings.get("camera_type");
                }

                // Under RECORD_LOCK the first non-phone camera's "file_protect" item decides
                // whether the lock button appears while recording.
                if (AppConfig.RECORD_LOCK && fisheyeDirection == null
                        && camera.type != CameraDevice.CameraType.CAMERA_PHONE) {
                    fisheyeDirection = camera.state.settings.get("file_protect");
                }

                // Expects the form "ssid|status". Statuses other than "disconnect" are merged with
                // priority connected, then connecting, then reconnecting; the first
                // non-disconnected value seeds the result.
                if (camera.state.settings.get("rtmp_status") != null) {
                    String[] arr = camera.state.settings.get("rtmp_status").value.split("\\|");
                    String wirelessSsid = arr[0];
                    String liveStreamStatusTemp = arr[1];

                    if (liveStreamStatusTemp != null && !liveStreamStatusTemp.equals("disconnect")) {
                        if (isInitStatus) {
                            liveStreamStatus = liveStreamStatusTemp;
                            isInitStatus = false;
                        }
                        // Example: cameras report "reconnecting", "connecting", "connected" in
                        // that order. The seed is reconnecting, connecting replaces it, then
                        // connected replaces that. In the reverse order "connected" is seeded and
                        // kept.
                        if (liveStreamStatusTemp.equals("connected")
                                || liveStreamStatus != null && !liveStreamStatus.equals("connected")
                                && liveStreamStatusTemp.equals("connecting")
                                || liveStreamStatus != null && !liveStreamStatus.equals("connected")
                                && !liveStreamStatus.equals("connecting") && liveStreamStatusTemp.equals("reconnecting")) {
                            liveStreamStatus = liveStreamStatusTemp;
                        }
                    }
                }
            }

            phoneRotateButton.setVisibility(screenEffectBase != null && screenEffectBase.values.size() > 1
                    ? View.VISIBLE : View.GONE);
            // A null status means no camera reports an active stream, so the icon follows the
            // mode.
            if (liveStreamStatus == null) {
                if (currentMode == CameraDevice.CameraMode.MODE_VIDEO) {
                    // Photo-camera builds show the capture icon even in video mode, unless the
                    // only camera is the phone.
                    boolean isPhone = singleCamera && cameras.get(0).type == CameraDevice.CameraType.CAMERA_PHONE;
                    if (!AppConfig.PHOTO_CAMERA || isPhone) {
                        // thirdCamera is set here, because any mode other than MODE_UNKNOWN means
                        // the first loop found a camera.
                        if (thirdCamera.isRecording()) {
                            // While recording under RECORD_LOCK on a real camera, the mic toggle
                            // is hidden and the lock toggle takes its place.
                            if (AppConfig.RECORD_LOCK && !isPhone) {
                                mMicOnOffBtn.setVisibility(View.GONE);

                                if (fisheyeDirection != null) {
                                    mSensitivityBtn.setVisibility(View.VISIBLE);
                                }
                            }
                            mActionButton.setImageResource(DrawableRes.mc_live_btn_video_recording);

                            // The recording icons are AnimationDrawables. They are started only
                            // when not already running, so repeated redraws do not restart the
                            // animation.
                            AnimationDrawable record = (AnimationDrawable) mActionButton.getDrawable();
                            if (!record.isRunning()) {
                                record.start();
                            }
                        } else {
                            mActionButton.setImageResource(DrawableRes.mc_live_btn_video_record);
                        }
                    } else {
                        mActionButton.setImageResource(DrawableRes.mc_live_btn_photo_capture);
                    }
                } else if (currentMode == CameraDevice.CameraMode.MODE_VIDEO_TIMELAPSE) {
                    if (thirdCamera.isVideoTimelapsing()) {
                        mActionButton.setImageResource(DrawableRes.mc_live_btn_video_timelapsing);

                        AnimationDrawable timeLapse = (AnimationDrawable) mActionButton.getDrawable();
                        if (!timeLapse.isRunning()) {
                            timeLapse.start();
                        }
                    } else {
                        mActionButton.setImageResource(DrawableRes.mc_live_btn_video_timelapse);
                    }
                } else if (currentMode == CameraDevice.CameraMode.MODE_PHOTO) {
                    mActionButton.setImageResource(DrawableRes.mc_live_btn_photo_capture);
                } else if (currentMode == CameraDevice.CameraMode.MODE_PHOTO_TIMELAPSE) {
                    if (thirdCamera.isPhotoTimelapsing()) {
                        mActionButton.setImageResource(DrawableRes.mc_live_btn_photo_timelapsing);

                        AnimationDrawable timeLapse = (AnimationDrawable) mActionButton.getDrawable();
                        if (!timeLapse.isRunning()) {
                            timeLapse.start();
                        }
                    } else {
                        mActionButton.setImageResource(DrawableRes.mc_live_btn_photo_timelapse);
                    }
                } else if (currentMode == CameraDevice.CameraMode.MODE_PHOTO_SELFTIMER) {
                    mActionButton.setImageResource(DrawableRes.mc_live_btn_photo_timer);
                }
            } else {
                // Uses the merged status from above. Any status other than connected, connecting
                // or reconnecting leaves the icon as it was.
                if (liveStreamStatus.equals("connected")) {
                    mActionButton.setImageResource(DrawableRes.mc_live_btn_live_streaming);

                    AnimationDrawable broadcast = (AnimationDrawable) mActionButton.getDrawable();
                    if (!broadcast.isRunning()) {
                        broadcast.start();
                    }
                } else if (liveStreamStatus.equals("connecting") || liveStreamStatus.equals("reconnecting")) {
                    mActionButton.setImageResource(DrawableRes.mc_live_btn_live_stream);
                }
            }

            // The thumbnail comes from the first camera with a recent file, and is shown only if
            // that file still exists on disk.
            if (recentFile != null && recentFile.getFile().exists()) {
                mThumbView.setImageBitmap(ImageUtils.decodeBitmap(recentFile.getFile().getAbsolutePath()));
                mThumbView.setVisibility(View.VISIBLE);
            } else {
                mThumbView.setVisibility(View.GONE);
            }

            if (!AppConfig.BACKLIGHT_BUTTON) {
                backlightButton.setVisibility(View.GONE);
            }

            if (singleCamera) {
                CameraDevice camera = cameras.get(0);

                // Only the single-camera layout can show the snapshot button.
                snapshotButton.setVisibility(AppConfig.SNAPSHOT_BUTTON ? View.VISIBLE : View.GONE);

                // && binds tighter than ||, so the online stream button shows in LIVE_STREAM
                // builds when the camera has "rtmp_enable", and always in LIVE_STREAM_APP builds.
                if (AppConfig.LIVE_STREAM && camera.state.settings.get("rtmp_enable") != null
                        || AppConfig.LIVE_STREAM_APP) {
                    if (liveStreamSession != null) {
                        String serverUrl = liveStreamSession.getBroadcast().getServerUrl();
                        String streamKey = liveStreamSession.getBroadcast().getStreamKey();
                        // The "exist" icon marks a session whose broadcast already has both a
                        // server URL and a stream key.
                        if (serverUrl != null && streamKey != null) {
                            liveStreamOnLineButton.setImageResource(DrawableRes.mc_live_btn_live_stream_on_line_exist);
                        } else {
                            liveStreamOnLineButton.setImageResource(DrawableRes.mc_live_btn_live_stream_on_line);
                        }
                    } else {
                        liveStreamOnLineButton.setImageResource(DrawableRes.mc_live_btn_live_stream_on_line);
                    }
                    liveStreamOnLineButton.setVisibility(View.VISIBLE);
                } else {
                    liveStreamOnLineButton.setVisibility(View.GONE);
                }

                SettingItem micSetting = camera.state.settings.get("video_audio");

                boolean isPhone = singleCamera && cameras.get(0).type == CameraDevice.CameraType.CAMERA_PHONE;

                // Hidden while recording in RECORD_LOCK builds on a real camera, or when there is
                // no "video_audio" setting, or outside video mode.
                if (AppConfig.RECORD_LOCK && thirdCamera != null && thirdCamera.isRecording() && !isPhone
                        || micSetting == null || !camera.isVideoMode()) {
                    mMicOnOffBtn.setVisibility(View.GONE);
                } else {
                    // Every value other than "off" shows the mic as on.
                    mMicOnOffBtn.setImageResource(micSetting.value.equals("off")
                            ? DrawableRes.mc_live_btn_mic_off : DrawableRes.mc_live_btn_mic_on);
                    mMicOnOffBtn.setVisibility(View.VISIBLE);
                }

                SettingItem hdrSetting = camera.state.settings.get("video_hdr");
                if (AppConfig.DASHCAM_BUTTONS && hdrSetting != null && camera.isVideoMode()) {
                    mHdrOnOffBtn.setImageResource(hdrSetting.value.equals("on")
                            ? DrawableRes.mc_live_hdr_pressed : DrawableRes.mc_live_hdr);
                    mHdrOnOffBtn.setVisibility(View.VISIBLE);
                } else {
                    mHdrOnOffBtn.setVisibility(View.GONE);
                }

                SettingItem sosSetting = camera.state.settings.get("sos");
                if (AppConfig.DASHCAM_BUTTONS && sosSetting != null && camera.isVideoMode()) {
                    mSosOnOffBtn.setImageResource(sosSetting.value.equals("on")
                            ? DrawableRes.mc_live_sos_pressed : DrawableRes.mc_live_sos);
                    mSosOnOffBtn.setVisibility(View.VISIBLE);
                } else {
                    mSosOnOffBtn.setVisibility(View.GONE);
                }

                SettingItem videoCyclic = camera.state.settings.get("video_cyclic");
                if (AppConfig.DASHCAM_BUTTONS && videoCyclic != null && camera.isVideoMode()) {
                    // Values not listed keep whatever icon was there, but the button is still
                    // shown.
                    switch (videoCyclic.value) {
                        case "off":
                            mVideoCycleBtn.setImageResource(DrawableRes.mc_live_video_cycle_off);
                            break;
                        case "1 min":
                            mVideoCycleBtn.setImageResource(DrawableRes.mc_live_video_cycle_one_minute);
                            break;
                        case "3 min":
                            mVideoCycleBtn.setImageResource(DrawableRes.mc_live_video_cycle_three_minute);
                            break;
                        case "5 min":
                            mVideoCycleBtn.setImageResource(DrawableRes.mc_live_video_cycle_five_minute);
                            break;
                        case "10 min":
                            mVideoCycleBtn.setImageResource(DrawableRes.mc_live_video_cycle_ten_minute);
                            break;
                    }
                    mVideoCycleBtn.setVisibility(View.VISIBLE);
                } else {
                    mVideoCycleBtn.setVisibility(View.GONE);
                }

                SettingItem sensorSensitivitySetting = camera.state.settings.get("sensor_sensitivity");

                // Under RECORD_LOCK this button is the lock toggle, whose visibility follows
                // recording state and is not changed here.
                if (!AppConfig.RECORD_LOCK) {
                    if (AppConfig.DASHCAM_BUTTONS && sensorSensitivitySetting != null && camera.isVideoMode()) {
                        mSensitivityBtn.setImageResource(sensorSensitivitySetting.value.equals("off")
                                ? DrawableRes.mc_live_sensor_sensitivity
                                : DrawableRes.mc_live_sensor_sensitivity_pressed);
                        mSensitivityBtn.setVisibility(View.VISIBLE);
                    } else {
                        mSensitivityBtn.setVisibility(View.GONE);
                    }
                }

                SettingItem fileProtectSetting = camera.state.settings.get("file_protect");
                // The lock status icon is a plain status indicator, shown only outside RECORD_LOCK
                // builds.
                if (!AppConfig.RECORD_LOCK && fileProtectSetting != null) {
                    mLockBtn.setImageResource(fileProtectSetting.value.equals("on")
                            ? DrawableRes.mc_status_lock_on : DrawableRes.mc_status_lock_off);
                    mLockBtn.setVisibility(View.VISIBLE);
                } else {
                    mLockBtn.setVisibility(View.GONE);
                }

                SettingItem pipSetting = camera.state.settings.get("pip_style");
                // The camera-rotate button appears whenever the camera has a "pip_style" setting.
                cameraRotateButton.setVisibility(pipSetting != null ? View.VISIBLE : View.GONE);

                // Photo-camera builds show the video resolution whatever the mode.
                if (AppConfig.RESOLUTION_TEXT && (currentMode == CameraDevice.CameraMode.MODE_VIDEO
                        || currentMode == CameraDevice.CameraMode.MODE_VIDEO_TIMELAPSE || AppConfig.PHOTO_CAMERA)) {
                    SettingItem resolution = camera.state.settings.get("video_resolution");
                    if (resolution != null) {
                        mResolutionText.setText(resolution.value);
                        mResolutionText.setVisibility(View.VISIBLE);
                    } else {
                        mResolutionText.setVisibility(View.GONE);
                    }
                } else if (AppConfig.RESOLUTION_TEXT && (currentMode == CameraDevice.CameraMode.MODE_PHOTO
                        || currentMode == CameraDevice.CameraMode.MODE_PHOTO_SELFTIMER
                        || currentMode == CameraDevice.CameraMode.MODE_PHOTO_TIMELAPSE
                        || currentMode == CameraDevice.CameraMode.MODE_PHOTO_CAPTURE)) {
                    SettingItem resolution = camera.state.settings.get("photo_resolution");
                    if (resolution != null) {
                        mResolutionText.setText(resolution.value);
                        mResolutionText.setVisibility(View.VISIBLE);
                    } else {
                        mResolutionText.setVisibility(View.GONE);
                    }
                } else {
                    mResolutionText.setVisibility(View.GONE);
                }

                // These helpers read cameras.get(0), which is safe only in this single-camera
                // branch.
                updateSdCardIcon();
                updateRemainingInfo();
                updateBatteryIcon();
                updateBurstText();
                updateFisheyeControls(camera);
            } else {
                liveStreamOnLineButton.setVisibility(View.GONE);
                mMicOnOffBtn.setVisibility(View.GONE);
                mHdrOnOffBtn.setVisibility(View.GONE);
                mSosOnOffBtn.setVisibility(View.GONE);
                mVideoCycleBtn.setVisibility(View.GONE);

                // Under RECORD_LOCK the lock toggle keeps its own visibility even with several
                // cameras.
                if (!AppConfig.RECORD_LOCK) {
                    mSensitivityBtn.setVisibility(View.GONE);
                }

                mLockBtn.setVisibility(View.GONE);
                mResolutionText.setVisibility(View.GONE);
                mSdCardIcon.setVisibility(View.GONE);
                mRemainingText.setVisibility(View.GONE);
                mRemainingImageView.setVisibility(View.GONE);
                mBurstText.setVisibility(View.GONE);
                mBurstImageView.setVisibility(View.GONE);
                cameraRotateButton.setVisibility(View.GONE);
            }

            // With cameras connected the online layout replaces the offline one.
            mOfflineLayoutView.setVisibility(View.GONE);
            mOnlineLayout.setVisibility(View.VISIBLE);

            // The screen stays on only while cameras are connected; the offline branch clears the
            // flag again.
            getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } else {
            // Offline, the screen is locked to portrait and the action button shows the build's
            // default icon.
            getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            currentMode = AppConfig.PHOTO_CAMERA ? CameraDevice.CameraMode.MODE_PHOTO
                    : CameraDevice.CameraMode.MODE_VIDEO;
            mActionButton.setImageResource(AppConfig.PHOTO_CAMERA ?
                    DrawableRes.mc_live_btn_photo_capture :
                    DrawableRes.mc_live_btn_video_record);
            groupLayout.setMapViewMode(LiveGroupLayout.MapViewMode.MAP_HIDE);
            mOnlineLayout.setVisibility(View.GONE);
            mOfflineLayoutView.setVisibility(View.VISIBLE);
            // Builds with neither live-stream flavour hide the offline stream controls.
            if (!AppConfig.LIVE_STREAM && !AppConfig.LIVE_STREAM_APP) {
                liveStreamOffLineButton.setVisibility(View.GONE);
                mLiveStreamOffLineText.setVisibility(View.GONE);
            } else if (liveStreamSession != null) {
                String serverUrl = liveStreamSession.getBroadcast().getServerUrl();
                String streamKey = liveStreamSession.getBroadcast().getStreamKey();
                boolean sessionExists = serverUrl != null && streamKey != null;
                if (sessionExists) {
                    // The "!" text is shown only when a broadcast with both a server URL and a key
                    // is configured; otherwise it is hidden.
                    mLiveStreamOffLineText.setText("!");
                }
                liveStreamOffLineButton.setImageResource(DrawableRes.mc_live_btn_live_stream_off_line);
                liveStreamOffLineButton.setVisibility(View.VISIBLE);
                mLiveStreamOffLineText.setVisibility(sessionExists ? View.VISIBLE : View.GONE);
            } else {
                liveStreamOffLineButton.setVisibility(View.VISIBLE);
                mLiveStreamOffLineText.setVisibility(View.GONE);
            }
            // The website shortcut exists only in the offline layout, and only when the build
            // enables it.
            if (AppConfig.WEBSITE_BUTTON) {
                websiteButton.setImageResource(DrawableRes.mc_live_btn_website);
                websiteButton.setVisibility(View.VISIBLE);
            } else {
                websiteButton.setVisibility(View.GONE);
            }
            getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }

        // keep control panel state
        setControlPanelState(mControlPanel.getVisibility() == View.VISIBLE, true);
        updateMapLayout();
    }

    /**
     * Maps the stored VR ordinals to button icons. A value matching no branch leaves that button's
     * icon unchanged, and the comparisons depend on the enum order staying the same.
     */
    final void updateVrIcons() {
        int vrDirId = SettingsStore.getInt("vr_direction", 0);
        int vrSettingsId = SettingsStore.getInt("vr_settings", 0);
        int vrModeId = SettingsStore.getInt("vr_fisheyes_mode", SettingsStore.FisheyeMode.MODE_360_VR.ordinal());
        int vrControlId = SettingsStore.getInt("vr_control", 0);

        if (vrDirId == SettingsStore.VrDirection.SETTINGS_BOTTOM.ordinal()) {
            webcamDirectionButton.setImageResource(DrawableRes.mc_live_btn_cam_bottom);
        } else if (vrDirId == SettingsStore.VrDirection.SETTINGS_UPPER.ordinal()) {
            webcamDirectionButton.setImageResource(DrawableRes.mc_live_btn_cam_upper);
        } else if (vrDirId == SettingsStore.VrDirection.SETTINGS_FRONT.ordinal()) {
            webcamDirectionButton.setImageResource(DrawableRes.mc_live_btn_cam_front);
        }

        if (vrSettingsId == SettingsStore.VrSettingsMode.SETTINGS_VR.ordinal()) {
            glassButton.setImageResource(DrawableRes.mc_live_btn_glass_on);
        } else if (vrSettingsId == SettingsStore.VrSettingsMode.SETTINGS_NORMAL.ordinal()) {
            glassButton.setImageResource(DrawableRes.mc_live_btn_glass_off);
        }

        if (vrModeId == SettingsStore.FisheyeMode.MODE_NORMAL.ordinal()) {
            vrModeButton.setImageResource(DrawableRes.mc_live_btn_normal);
        } else if (vrModeId == SettingsStore.FisheyeMode.MODE_360_VR.ordinal()) {
            vrModeButton.setImageResource(DrawableRes.mc_live_btn_vr);
        } else if (vrModeId == SettingsStore.FisheyeMode.MODE_BALL.ordinal()) {
            vrModeButton.setImageResource(DrawableRes.mc_live_btn_ball);
        } else if (vrModeId == SettingsStore.FisheyeMode.MODE_SEGMENTATION_4IN1.ordinal()) {
            vrModeButton.setImageResource(DrawableRes.mc_live_btn_segmentation);
        } else if (vrModeId == SettingsStore.FisheyeMode.MODE_ASTEROID.ordinal()) {
            vrModeButton.setImageResource(DrawableRes.mc_live_btn_asteroid);
        }

        if (vrControlId == SettingsStore.ControlMode.CONTROL_MOTION_WITH_TOUCH.ordinal()) {
            vrControlButton.setImageResource(DrawableRes.mc_live_btn_vr_motion_with_touch);
        } else if (vrControlId == SettingsStore.ControlMode.CONTROL_MOTION.ordinal()) {
            vrControlButton.setImageResource(DrawableRes.mc_live_btn_vr_motion);
        } else if (vrControlId == SettingsStore.ControlMode.CONTROL_TOUCH.ordinal()) {
            vrControlButton.setImageResource(DrawableRes.mc_live_btn_vr_touch);
        }
    }

    final void dimScreen() {
        WindowManager.LayoutParams layoutParams = getActivity().getWindow().getAttributes();

        // dim the screen
        layoutParams.screenBrightness = WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_OFF;
        // The backlight background view is shown while dimmed; restoreBrightness hides it again.
        mBacklightBgButton.setVisibility(View.VISIBLE);
        getActivity().getWindow().setAttributes(layoutParams);
    }

    final void restoreBrightness() {
        WindowManager.LayoutParams layoutParams = getActivity().getWindow().getAttributes();

        // restore the brightness
        layoutParams.screenBrightness = WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE;
        // Also hides the backlight background view. onPause and onCameraListChanged call this so a
        // dimmed screen does not outlast the screen or a camera change.
        mBacklightBgButton.setVisibility(View.GONE);
        getActivity().getWindow().setAttributes(layoutParams);
    }

    private void placeSpeedBoard() {
        ViewGroup.MarginLayoutParams params =
                (ViewGroup.MarginLayoutParams) speedDashboard.getLayoutParams();

        // Resets the board to fixed layout margins of 6 px left and 168 px top, then raises it
        // above its siblings.
        params.leftMargin = 6;
        params.topMargin = 168;

        speedDashboard.setLayoutParams(params);
        speedDashboard.bringToFront();
    }

    private void showFirmwareUpdateDialog() {
        // Once "do not show" is ticked this is skipped for good, along with the format reminder
        // that its OK button leads to.
        if (!SettingsStore.getBoolean("firmware_update_remind", true)) {
            return;
        }

        CheckBoxDialog.create(getActivity(),
                getString(StringRes.fn_title_camera_firmware_update),
                getString(StringRes.fn_msg_camera_firmware_update),
                getString(StringRes.fn_msg_do_not_show_dialog),
                getString(StringRes.fn_btn_ok), new MessageDialog.DialogButtonListener() {
                    @Override
                    public void onClick(MessageDialog dialog, int buttonId) {
                        // The OK button leads straight into the format-reminder check, so the two
                        // dialogs come one after the other.
                        showFormatSdDialog();
                    }
                }, new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton button, boolean isChecked) {
                        SettingsStore.putBoolean("firmware_update_remind", !isChecked);
                    }
                });
    }

    private void showFormatSdDialog() {
        // On the very first check isFormatReminderDue stores the current time and returns false.
        // The first reminder therefore appears thirty days later.
        if (isFormatReminderDue(SettingsStore.getLong("format_sd_date", -1))) {
            CheckBoxDialog.create(getActivity(),
                    getString(StringRes.fn_title_camera_remind_format_sd),
                    getString(StringRes.fn_msg_camera_remind_format_sd),
                    getString(StringRes.fn_msg_remind_me_after_thirty_days),
                    getString(StringRes.fn_btn_ok), new MessageDialog.DialogButtonListener() {
                        @Override
                        public void onClick(MessageDialog dialog, int buttonId) {
                            // With the box unticked the stored date is unchanged and the reminder
                            // comes back on the next check. With it ticked, the thirty-day wait
                            // restarts now.
                            if (formatReminderChecked) {
                                SettingsStore.putLong("format_sd_date", System.currentTimeMillis());
                            }
                        }
                    }, new CompoundButton.OnCheckedChangeListener() {
                        @Override
                        public void onCheckedChanged(CompoundButton button, boolean isChecked) {
                            formatReminderChecked = isChecked;
                        }
                    });
        }
    }

    final void showStopBroadcastDialog() {
        final String title = getString(StringRes.fn_live_stream_preview_stop_broadcast);

        // Posted to the UI thread so callers on any thread can request the dialog.
        AppContext.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                DialogUtils.showDialog(getActivity(),
                        getString(StringRes.fn_live_stream_preview_stop_broadcast),
                        title,
                        Gravity.CENTER,
                        getString(StringRes.fn_btn_ok),
                        new MessageDialog.DialogButtonListener() {
                            @Override
                            public void onClick(MessageDialog dialog, int buttonId) {
                                // broadcastStopping blocks a second stop while one is in progress.
                                // liveStreamCallback clears it once the stop finishes or fails.
                                if (!broadcastStopping) {
                                    if (liveStreamSession != null) {
                                        broadcastStopping = true;
                                        AppContext.runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                // The stored state is cleared before endBroadcast,
                                                // so any refresh in between already shows the stream
                                                // as off.
                                                SettingsStore.setLiveStreamState("off");
                                                SettingsStore.setStreamKey("");
                                                liveStreamSession.endBroadcast(liveStreamCallback);
                                            }
                                        });
                                    }
                                }
                            }
                        },
                        getString(StringRes.fn_btn_cancel), null);
            }
        });
    }

    private void syncCameraModes() {
        // The stored default decides which cameras need switching; values()[...] depends on
        // CameraMode's order staying the same.
        final CameraDevice.CameraMode defaultMode = CameraDevice.CameraMode.values()[
                SettingsStore.getInt("default_mode",
                        (AppConfig.PHOTO_CAMERA ?
                                CameraDevice.CameraMode.MODE_PHOTO
                                : CameraDevice.CameraMode.MODE_VIDEO
                        ).ordinal())];

        // Example: default MODE_VIDEO with a camera in photo mode. The video half fails, so the
        // camera is not skipped and its mode is changed on a worker thread.
        for (final CameraDevice camera : cameras) {
            // Only cameras that do not match the default mode are switched
            if ((defaultMode != CameraDevice.CameraMode.MODE_VIDEO
                    && defaultMode != CameraDevice.CameraMode.MODE_VIDEO_TIMELAPSE
                    || camera.isVideoMode())
                    && (defaultMode != CameraDevice.CameraMode.MODE_PHOTO
                    && defaultMode != CameraDevice.CameraMode.MODE_PHOTO_TIMELAPSE
                    && defaultMode != CameraDevice.CameraMode.MODE_PHOTO_SELFTIMER
                    || camera.isPhotoMode())) {
                continue;
            }

            final SettingItem modeItem = camera.state.settings.get("mode");
            // Cameras without a "mode" setting cannot be switched and are left alone.
            if (modeItem != null) {
                (new Thread(new Runnable() {
                    @Override
                    public void run() {
                        // Stays null when no command is sent, which also skips the notification
                        // below.
                        CommandResult result = null;

                        // currentMode is read when the thread runs, not when it starts. With
                        // MODE_UNKNOWN, a camera with video goes to video if it has no photo
                        // support or the default is a video mode.
                        if (currentMode == CameraDevice.CameraMode.MODE_VIDEO
                                || currentMode == CameraDevice.CameraMode.MODE_VIDEO_TIMELAPSE
                                || (currentMode == CameraDevice.CameraMode.MODE_UNKNOWN
                                && camera.isVideoSupported()
                                && (!camera.supportsPhoto()
                                || defaultMode == CameraDevice.CameraMode.MODE_VIDEO
                                || defaultMode == CameraDevice.CameraMode.MODE_VIDEO_TIMELAPSE))) {
                            // A command is sent only when the camera's value differs from the
                            // target.
                            if (!modeItem.value.equals("video")) {
                                result = camera.updateSettingValue(modeItem, "video", false, true);
                            }
                        } else if (currentMode == CameraDevice.CameraMode.MODE_PHOTO
                                || currentMode == CameraDevice.CameraMode.MODE_PHOTO_TIMELAPSE
                                || currentMode == CameraDevice.CameraMode.MODE_PHOTO_SELFTIMER
                                || (currentMode == CameraDevice.CameraMode.MODE_UNKNOWN
                                && camera.supportsPhoto()
                                && (!camera.isVideoSupported()
                                || defaultMode == CameraDevice.CameraMode.MODE_PHOTO
                                || defaultMode == CameraDevice.CameraMode.MODE_PHOTO_TIMELAPSE
                                || defaultMode == CameraDevice.CameraMode.MODE_PHOTO_SELFTIMER))) {
                            // With MODE_UNKNOWN, a photo-capable camera goes to photo if it has no
                            // video or the default is a photo mode.
                            if (!modeItem.value.equals("photo")) {
                                result = camera.updateSettingValue(modeItem, "photo", false, true);
                            }
                        }

                        // Other screens learn of the change only when the camera reports success.
                        if (result != null && result.success) {
                            FragmentNavigator.notifySettingChanged(modeItem);
                        }
                    }
                })).start();
            }
        }
    }

    private void addPhotoToMap(final Bitmap bitmap) {
        // Does nothing without a map. The add is posted so the caller may be on any thread.
        if (AppConfig.mapEnabled && mapView != null) {
            AppContext.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mapView.addBitmap(bitmap);
                }
            });
        }
    }

    private void updateLocationViews(GpsPoint p) {
        // Each view is updated only if it exists. A point is added to the track only once the map
        // is ready, so earlier fixes are not drawn.
        if (p != null) {
            if (speedDashboard != null) {
                speedDashboard.setSpeed(p.getSpeed());
            }
            if (simpleSpeedDashboard != null) {
                simpleSpeedDashboard.showSpeed(p.getSpeed(), speedUnit);
            }
            if (mapView != null && mapView.isMapReady()) {
                mapView.addPoint(p.getLatitude(), p.getLongitude(), true);
            }
            if (locationInfoView != null) {
                locationInfoView.setLocation(p.getLatitude(), p.getLongitude());
            }
        }
    }

    private void saveStationWifi(CameraDevice camera) {
        // Needs both a session and a camera. Only a camera in station Wi-Fi mode copies the
        // session's stream key into storage and marks the stream on.
        if (liveStreamSession == null) {
            return;
        }

        if (camera == null) {
            return;
        }

        SettingItem wifiItem = camera.state.settings.get("wifi_mode");

        if (wifiItem != null) {
            String wifiMode = wifiItem.value;
            if (wifiMode != null && wifiMode.equals("station")) {
                SettingsStore.setStreamKey(liveStreamSession.getBroadcast().getStreamKey());
                SettingsStore.setLiveStreamState("on");
            }
        }
    }

    private void updateStatusText(CameraDevice camera, String freeSpace) {
        // Video modes show "video_free" as a duration from TimeFormat.formatDuration. With
        // RECORDING_TEXT they show a "recording" label while recording instead.
        if (!AppConfig.PHOTO_CAMERA && (currentMode == CameraDevice.CameraMode.MODE_VIDEO
                || currentMode == CameraDevice.CameraMode.MODE_VIDEO_TIMELAPSE)) {
            if (freeSpace != null) {
                try {
                    if (AppConfig.RECORDING_TEXT && camera.isRecording()) {
                        mRemainingText.setText(StringRes.fn_title_camera_recording);
                    } else {
                        // A value that is not a whole number throws here, skips the early return
                        // and hides the row below.
                        long recordTime = Long.valueOf(Long.parseLong(freeSpace)).longValue();
                        String time = TimeFormat.formatDuration(recordTime);
                        mRemainingText.setText(time);
                    }
                    mRemainingText.setVisibility(View.VISIBLE);
                    mRemainingImageView.setImageResource(DrawableRes.mc_status_video);
                    mRemainingImageView.setVisibility(View.VISIBLE);
                    return;
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                }
            }
            mRemainingText.setVisibility(View.GONE);
            mRemainingImageView.setVisibility(View.GONE);
        } else if (!AppConfig.PHOTO_CAMERA && (currentMode == CameraDevice.CameraMode.MODE_PHOTO ||
                currentMode == CameraDevice.CameraMode.MODE_PHOTO_SELFTIMER ||
                currentMode == CameraDevice.CameraMode.MODE_PHOTO_TIMELAPSE ||
                currentMode == CameraDevice.CameraMode.MODE_PHOTO_CAPTURE)) {
            if (freeSpace != null) {
                mRemainingText.setText(freeSpace);
                mRemainingText.setVisibility(View.VISIBLE);
                mRemainingImageView.setImageResource(DrawableRes.mc_status_photo);
                mRemainingImageView.setVisibility(View.VISIBLE);
            } else {
                mRemainingText.setVisibility(View.GONE);
                mRemainingImageView.setVisibility(View.GONE);
            }
        }
    }

    private void bindSpeedDashboards(final SpeedDashboard speedDashboard, final SimpleSpeedDashboard simpleSpeedDashboard) {
        // Both boards must exist; otherwise neither drag nor tap handling is installed.
        if (speedDashboard != null && simpleSpeedDashboard != null) {
            speedDashboard.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent event) {
                    int action = event.getAction();
                    int x = (int) event.getRawX();
                    int y = (int) event.getRawY();

                    switch (action) {
                        case MotionEvent.ACTION_DOWN: {
                            ViewGroup.MarginLayoutParams layoutParams =
                                    (ViewGroup.MarginLayoutParams) speedDashboard.getLayoutParams();
                            // Records the grab offsets and the parent's screen top for the
                            // clamping in ACTION_MOVE, and dims the board while it is held.
                            mDragOffsetX = x - layoutParams.leftMargin;
                            mDragOffsetY = y - layoutParams.topMargin;
                            mDragOffsetTop = getScreenLocation(speedDashboard)[1] - layoutParams.topMargin;
                            speedDashboard.setAlpha(0.4f);
                            // Returning true on ACTION_DOWN is what makes the board receive the
                            // ACTION_MOVE and ACTION_UP events that follow.
                            return true;
                        }
                        case MotionEvent.ACTION_MOVE: {
                            // The clamp reads the layout params' width and height as pixel sizes.
                            int[] screen = getScreenSize(getActivity().getWindowManager());
                            int screenWidth = screen[0];
                            int screenHeight = screen[1];
                            ViewGroup.MarginLayoutParams dlp =
                                    (ViewGroup.MarginLayoutParams) speedDashboard.getLayoutParams();
                            int xTemp = x - mDragOffsetX;
                            int yTemp = y - mDragOffsetY;

                            // Example: screen 1080 wide, board 300 wide; a drag to xTemp=900 is
                            // clamped to 780, and one to -50 is clamped to 0.
                            if (xTemp < 0) {
                                xTemp = 0;
                            } else if (xTemp > screenWidth - dlp.width) {
                                xTemp = screenWidth - dlp.width;
                            }

                            // Keeps the board's top at or below the screen top (margin
                            // -mDragOffsetTop) and its bottom at or above the screen bottom.
                            if (yTemp <= -mDragOffsetTop) {
                                yTemp = -mDragOffsetTop;
                            } else if (yTemp > screenHeight - dlp.height - mDragOffsetTop) {
                                yTemp = screenHeight - dlp.height - mDragOffsetTop;
                            }

                            dlp.leftMargin = xTemp;
                            dlp.topMargin = yTemp;

                            speedDashboard.setLayoutParams(dlp);
                            speedDashboard.bringToFront();
                            return true;
                        }
                        case MotionEvent.ACTION_UP:
                            // Restores full opacity and sets mMapMoved, so the layout listener in
                            // setupMapView re-places the board after the next rotation.
                            speedDashboard.setAlpha(1f);
                            mMapMoved = true;
                            // Dropped at the screen edge: switch to the simple board
                            if (isDashboardOutOfBounds(getScreenSize(getActivity().getWindowManager()),
                                    (ViewGroup.MarginLayoutParams) speedDashboard.getLayoutParams())) {
                                simpleSpeedDashboard.setVisibility(View.VISIBLE);
                                speedDashboard.setVisibility(View.INVISIBLE);
                                SettingsStore.putInt("preview_live_board_mode", SpeedBoardMode.SPEED_BOARD_SIMPLE.ordinal());
                            }
                            return true;
                        // Any other action, such as a cancel, restores the board's opacity and is
                        // left unhandled.
                        default:
                            speedDashboard.setAlpha(1f);
                            return false;
                    }
                }
            });

            // Tapping the simple board brings back the full one and stores the normal mode.
            simpleSpeedDashboard.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (speedDashboard != null) {
                        speedDashboard.setVisibility(View.VISIBLE);
                    }
                    simpleSpeedDashboard.setVisibility(View.INVISIBLE);
                    SettingsStore.putInt("preview_live_board_mode", SpeedBoardMode.SPEED_BOARD_NORMAL.ordinal());
                }
            });
        }
    }

    /**
     * Shows or hides the control panel and sets its buttons' enabled state and icons, depending on
     * whether cameras exist. resetPosition moves the panel back to its default translation.
     * updateCameraMode and onConfigurationChanged pass the current visibility, so they only reset
     * the layout.
     */
    void setControlPanelState(boolean visible, boolean resetPosition) {
        if (cameras.size() > 0) {
            mCameraReady = true;
            mHideLayout.setEnabled(true);
            if (AppConfig.FIXED_CONTROL_PANEL) {
                mControlPanel.setEnabled(true);
                mControlPanelBg.setBackgroundResource(DrawableRes.mc_ctrl_group);
                mHideLayout.setVisibility(View.VISIBLE);
                mActionButton.setVisibility(View.VISIBLE);
                mModeButton.setVisibility(View.VISIBLE);
                mFolderButton.setVisibility(View.VISIBLE);
                mFolderButton.setImageResource(DrawableRes.mc_live_btn_folder);
            }

            // The action button is usable only once a real mode has been found.
            if (currentMode != CameraDevice.CameraMode.MODE_UNKNOWN) {
                mActionButton.setEnabled(true);
                mActionButton.setAlpha(1f);
            } else {
                mActionButton.setEnabled(false);
                mActionButton.setAlpha(0.5f);
            }

            boolean isPhone = cameras.size() == 1 && cameras.get(0).type == CameraDevice.CameraType.CAMERA_PHONE;

            // The mode-picker icon is used only without a Wi-Fi entry or settings button, and
            // outside photo-camera builds unless the only camera is the phone; everything else
            // shows the settings icon.
            if (!AppConfig.WIFI_ENTRY && !AppConfig.WIFI_ENTRY_SIMPLE && !AppConfig.SETTING_BUTTON
                    && (!AppConfig.PHOTO_CAMERA || isPhone)) {
                mModeButton.setImageResource(DrawableRes.mc_live_btn_mode);
            } else {
                mModeButton.setImageResource(DrawableRes.mc_live_btn_setting);
            }

            // A floating panel resets to a vertical offset of one fifth of its layout width, using
            // integer division; a width of 300 gives 60. A fixed panel resets to 0.
            if (resetPosition) {
                mControlPanel.setTranslationX(0f);
                if (!AppConfig.FIXED_CONTROL_PANEL) {
                    mControlPanel.setTranslationX(0f);
                    mControlPanel.setTranslationY(mControlPanel.getLayoutParams().width / 5);
                } else {
                    mControlPanel.setTranslationY(0f);
                }
            }

            // While the panel is hidden this fragment listens for camera view taps, and
            // onCameraViewClick brings the panel back.
            if (!visible) {
                mControlPanel.setVisibility(View.GONE);
                groupLayout.setOnCameraViewClickListener(this);
                return;
            }
        } else {
            // A fixed panel without cameras keeps only the settings and folder buttons and returns
            // early, so its visibility and the camera-view listener are not touched.
            if (AppConfig.FIXED_CONTROL_PANEL) {
                mControlPanel.setEnabled(false);
                mControlPanelBg.setBackgroundResource(0);
                mHideLayout.setVisibility(View.GONE);
                mActionButton.setVisibility(View.GONE);
                mModeButton.setVisibility(View.VISIBLE);
                mModeButton.setImageResource(DrawableRes.mc_live_btn_setting);
                mFolderButton.setVisibility(View.VISIBLE);
                mFolderButton.setImageResource(DrawableRes.mc_live_btn_hl360folder);
                return;
            }
            // A floating panel without cameras stays visible but cannot be dragged and its action
            // button is disabled.
            mCameraReady = false;
            mHideLayout.setEnabled(false);
            mActionButton.setEnabled(false);
            mActionButton.setAlpha(0.5f);
            mModeButton.setImageResource(DrawableRes.mc_live_btn_setting);
            if (resetPosition) {
                mControlPanel.setTranslationX(0f);
                mControlPanel.setTranslationY(0f);
            }
        }

        mControlPanel.setVisibility(View.VISIBLE);
        // With the panel visible, camera view taps are no longer needed to reopen it.
        groupLayout.setOnCameraViewClickListener(null);
    }

    /**
     * Whether the format reminder is due again, 30 days after the given time.
     *
     * @param timeReference the time the reminder was last confirmed, or -1 if never
     */
    private boolean isFormatReminderDue(long timeReference) {
        if (timeReference == -1L) {
            timeReference = System.currentTimeMillis();
            SettingsStore.putLong("format_sd_date", timeReference);
        }
        // 2592000000 ms is 30 × 24 × 60 × 60 × 1000, or thirty days. Example: a reference 31 days
        // old is due; one stored just now by the -1 branch is not.
        return System.currentTimeMillis() - timeReference >= 2592000000L;
    }

    private boolean isDashboardOutOfBounds(int[] screenSize, ViewGroup.MarginLayoutParams dlp) {
        // The bounds are one pixel inside the drag clamp. A board dropped exactly at a clamped
        // edge, such as leftMargin 0, counts as out of bounds.
        if (dlp.leftMargin >= 1 && dlp.leftMargin <= screenSize[0] - dlp.width - 1) {
            if (dlp.topMargin <= screenSize[1] - dlp.height - mDragOffsetTop - 1
                    && dlp.topMargin > -mDragOffsetTop + 1) {
                return false;
            }
        }
        return true;
    }

    private int[] getScreenSize(WindowManager wm) {
        int[] screenSize = new int[2];

        DisplayMetrics metrics = new DisplayMetrics();
        // Reads the size of the default display from its DisplayMetrics.
        wm.getDefaultDisplay().getMetrics(metrics);

        screenSize[0] = metrics.widthPixels;
        screenSize[1] = metrics.heightPixels;

        return screenSize;
    }

    void openLiveStream(CameraDevice camera) {
        SettingItem wifiSettings = camera.state.settings.get("wifi_mode");
        // The session saved in LiveStreamManager under "liveStreamTag" is fetched again,
        // separately from liveStreamSession.
        LiveStreamSession savedSession = LiveStreamManager.getInstance(getContext()).getSession("liveStreamTag");

        // With a session known both here and in the manager, an "on" stream offers only the stop
        // dialog. A camera outside station mode is sent to the app's RTMP settings dialog first.
        if (liveStreamSession != null && savedSession != null) {
            if (SettingsStore.getLiveStreamState().equals("on")) {
                showStopBroadcastDialog();
                return;
            }

            // Expects the camera to have a "wifi_mode" setting; its value is read without a null
            // check on the item.
            String wifiValue = wifiSettings.value;

            if (wifiValue == null || !wifiValue.equals("station")) {
                new SettingsDialog((Activity) getContext(), AppInfo.getInstance().settings.get("app_live_rtmp"), camera).show();
                return;
            }
        } else {
            String wifiValue = wifiSettings.value;

            // Without a session, a camera outside station mode gets a two-second toast asking to
            // complete the live-stream setup.
            if (wifiValue == null || !wifiValue.equals("station")) {
                AppContext.showToast(getString(StringRes.fn_live_stream_toast_message_uncompleted_live_stream_setting), 2000);
                return;
            }
        }

        // Reached only by a camera in station Wi-Fi mode that is not already streaming.
        LiveStreamLaunchFragment.openLiveStreamLaunch(camera, false);
    }

    public static boolean isFirmwareOutdated(String firmwareVersion) {
        Version minVersion = new Version("1.9.3");

        // Only firmware strings containing one of the two prefixes are checked; every other string
        // counts as current.
        if (firmwareVersion.contains("GX1_V") || firmwareVersion.contains("GX1_PX_V")) {
            try {
                int n = 8;
                if (firmwareVersion.contains("GX1_V")) {
                    n = 5;
                }
                // The version is the text after the first 5 characters ("GX1_V") or the first 8
                // ("GX1_PX_V"). Example: "GX1_V1.9.2" gives "1.9.2", which is below 1.9.3, so the
                // result is true.
                Version currentVersion = new Version(firmwareVersion.substring(n));
                if (currentVersion.compareTo(minVersion) < 0) {
                    return true;
                }
            } catch (Exception e) {
                // A version that cannot be parsed is logged, and the method returns false.
                e.printStackTrace();
            }
        }
        return false;
    }

    private int[] getScreenLocation(View view) {
        int[] location = new int[2];

        // A null view yields {0, 0}.
        if (view != null) {
            view.getLocationOnScreen(location);
        }

        return location;
    }

    void updateCaptureAnimation(CameraDevice camera) {
        if (camera == null) {
            return;
        }

        // A missing self-timer or burst setting counts as "off".
        SettingItem selftimer = camera.state.settings.get("photo_selftimer");
        SettingItem burst = camera.state.settings.get("photo_burst");
        boolean selftimerOff = true;
        boolean burstOff = true;
        if (selftimer != null) {
            selftimerOff = selftimer.value.equals("off");
        }

        if (burst != null) {
            burstOff = burst.value.equals("off");
        }

        // The capture animation plays here only when neither self-timer nor burst is active.
        if (selftimerOff && burstOff) {
            takePhotoAni.playCapture();
        }
    }

    private void updateBatteryLevel(String level) {
        if (level != null) {
            // Example: "-1" shows charging, "20" empty, "60" level 2 and "90" full. An unparseable
            // value stays 100 and shows full, while values above 100 or below -1 hide the icon.
            int percent = 100;
            try {
                percent = Integer.parseInt(level);
            } catch (NumberFormatException ex) {
            }
            if (percent == -1) { // charging
                mBatteryImageView.setImageResource(DrawableRes.mc_status_battery_charge);
            } else if (percent >= 0 && percent <= 25) {
                mBatteryImageView.setImageResource(DrawableRes.mc_status_battery_empty);
            } else if (percent > 25 && percent <= 50) {
                mBatteryImageView.setImageResource(DrawableRes.mc_status_battery_level1);
            } else if (percent > 50 && percent <= 75) {
                mBatteryImageView.setImageResource(DrawableRes.mc_status_battery_level2);
            } else if (percent > 75 && percent <= 100) {
                mBatteryImageView.setImageResource(DrawableRes.mc_status_battery_full);
            } else {
                mBatteryImageView.setVisibility(View.GONE);
            }
        }
    }

    private void updateFisheyeControls(CameraDevice camera) {
        // Only remote cameras in builds with VR controls get these buttons; all others have all
        // four hidden.
        if (AppConfig.VR_CONTROLS && camera.type == CameraDevice.CameraType.CAMERA_REMOTE) {
            HashMap<String, SettingItem> settings = camera.state.settings;
            // The stored VR ordinals fall back to 0 for the display mode and MODE_360_VR for the
            // fisheye mode.
            int panFisheye = SettingsStore.getInt("vr_display_mode", 0);
            int vrMode = SettingsStore.getInt("vr_fisheyes_mode", SettingsStore.FisheyeMode.MODE_360_VR.ordinal());

            if (settings != null && camera != null) {
                boolean isVideo = camera.isVideoMode();
                boolean isPhoto = camera.isPhotoMode();
                boolean isControllerSupport = false;

                // The camera info is cast to RtspCameraInfo, which remote cameras are expected to
                // provide. Without info, motion control counts as unsupported.
                if (camera.getCameraInfo() != null) {
                    isControllerSupport = ((RtspCameraInfo) camera.getCameraInfo()).getMotionSupport();
                }

                // Checked in order: video with "video_fisheye_mode", photo with
                // "photo_fisheye_mode", a generic "fisheye_mode", and finally the stored display
                // mode.
                if (isVideo && settings.get("video_fisheye_mode") != null) {
                    // half_dewarp shows the glasses and direction buttons but hides the mode
                    // picker.
                    if (camera.getVideoFisheyeMode().equals("half_dewarp")) {
                        vrModeButton.setVisibility(View.GONE);
                        glassButton.setVisibility(View.VISIBLE);
                        webcamDirectionButton.setVisibility(View.VISIBLE);
                        setVrControlVisible(isControllerSupport);
                    } else if (camera.getVideoFisheyeMode().equals("full_dewarp")) {
                        vrModeButton.setVisibility(View.VISIBLE);

                        if (vrMode == SettingsStore.FisheyeMode.MODE_360_VR.ordinal()) {
                            glassButton.setVisibility(View.VISIBLE);
                        } else {
                            glassButton.setVisibility(View.GONE);
                        }

                        if (vrMode != SettingsStore.FisheyeMode.MODE_NORMAL.ordinal()
                                && vrMode != SettingsStore.FisheyeMode.MODE_SEGMENTATION_4IN1.ordinal()
                                && vrMode != SettingsStore.FisheyeMode.MODE_ASTEROID.ordinal()) {
                            webcamDirectionButton.setVisibility(View.VISIBLE);
                        } else {
                            webcamDirectionButton.setVisibility(View.GONE);
                        }

                        if (vrMode == SettingsStore.FisheyeMode.MODE_NORMAL.ordinal()
                                || vrMode == SettingsStore.FisheyeMode.MODE_SEGMENTATION_4IN1.ordinal()) {
                            vrControlButton.setVisibility(View.GONE);
                        } else {
                            setVrControlVisible(isControllerSupport);
                        }
                    } else if (camera.getVideoFisheyeMode().equals("single_fisheye")) {
                        vrModeButton.setVisibility(View.GONE);
                        glassButton.setVisibility(View.GONE);
                        webcamDirectionButton.setVisibility(View.GONE);
                        vrControlButton.setVisibility(View.GONE);
                    } else if (camera.getVideoFisheyeMode().equals("fisheye_ball")) {
                        vrModeButton.setVisibility(View.GONE);
                        glassButton.setVisibility(View.GONE);
                        webcamDirectionButton.setVisibility(View.VISIBLE);
                        setVrControlVisible(isControllerSupport);
                    } else {
                        vrModeButton.setVisibility(View.GONE);
                        glassButton.setVisibility(View.GONE);
                        webcamDirectionButton.setVisibility(View.GONE);
                        vrControlButton.setVisibility(View.GONE);
                    }
                } else if (isPhoto && settings.get("photo_fisheye_mode") != null) {
                    if (camera.getPhotoFisheyeMode().equals("half_dewarp")) {
                        vrModeButton.setVisibility(View.GONE);
                        glassButton.setVisibility(View.VISIBLE);
                        webcamDirectionButton.setVisibility(View.VISIBLE);
                        setVrControlVisible(isControllerSupport);
                    } else if (camera.getPhotoFisheyeMode().equals("full_dewarp")) {
                        vrModeButton.setVisibility(View.VISIBLE);

                        if (vrMode == SettingsStore.FisheyeMode.MODE_360_VR.ordinal()) {
                            glassButton.setVisibility(View.VISIBLE);
                        } else {
                            glassButton.setVisibility(View.GONE);
                        }

                        if (vrMode != SettingsStore.FisheyeMode.MODE_NORMAL.ordinal()
                                && vrMode != SettingsStore.FisheyeMode.MODE_SEGMENTATION_4IN1.ordinal()
                                && vrMode != SettingsStore.FisheyeMode.MODE_ASTEROID.ordinal()) {
                            webcamDirectionButton.setVisibility(View.VISIBLE);
                        } else {
                            webcamDirectionButton.setVisibility(View.GONE);
                        }

                        if (vrMode == SettingsStore.FisheyeMode.MODE_NORMAL.ordinal()
                                || vrMode == SettingsStore.FisheyeMode.MODE_SEGMENTATION_4IN1.ordinal()) {
                            vrControlButton.setVisibility(View.GONE);
                        } else {
                            setVrControlVisible(isControllerSupport);
                        }
                    } else if (camera.getPhotoFisheyeMode().equals("single_fisheye")) {
                        vrModeButton.setVisibility(View.GONE);
                        glassButton.setVisibility(View.GONE);
                        webcamDirectionButton.setVisibility(View.GONE);
                        vrControlButton.setVisibility(View.GONE);
                    } else if (camera.getPhotoFisheyeMode().equals("fisheye_ball")) {
                        vrModeButton.setVisibility(View.GONE);
                        glassButton.setVisibility(View.GONE);
                        webcamDirectionButton.setVisibility(View.VISIBLE);
                        setVrControlVisible(isControllerSupport);
                    } else {
                        vrModeButton.setVisibility(View.GONE);
                        glassButton.setVisibility(View.GONE);
                        webcamDirectionButton.setVisibility(View.GONE);
                        vrControlButton.setVisibility(View.GONE);
                    }
                } else if (settings.get("fisheye_mode") != null) {
                    // A generic mode of "normal" hides every VR button; any other value takes the
                    // stored VR mode through updateVrModeButtons.
                    if (camera.getFisheyeMode().equals("normal")) {
                        vrModeButton.setVisibility(View.GONE);
                        glassButton.setVisibility(View.GONE);
                        webcamDirectionButton.setVisibility(View.GONE);
                        vrControlButton.setVisibility(View.GONE);
                    } else {
                        updateVrModeButtons(isControllerSupport);
                    }
                } else {
                    // Without any fisheye setting, the stored display mode decides in the same
                    // way.
                    if (panFisheye == SettingsStore.DewarpMode.MODE_NORMAL.ordinal()) {
                        vrModeButton.setVisibility(View.GONE);
                        glassButton.setVisibility(View.GONE);
                        webcamDirectionButton.setVisibility(View.GONE);
                        vrControlButton.setVisibility(View.GONE);
                    } else {
                        updateVrModeButtons(isControllerSupport);
                    }
                }
            }

            // Icons are refreshed after visibility so the shown buttons match the stored choices.
            updateVrIcons();
        } else {
            vrModeButton.setVisibility(View.GONE);
            glassButton.setVisibility(View.GONE);
            webcamDirectionButton.setVisibility(View.GONE);
            vrControlButton.setVisibility(View.GONE);
        }
    }

    private void updateStorageText(String freeSpaceStr) {
        if (!AppConfig.PHOTO_CAMERA) {
            if (freeSpaceStr != null) {
                try {
                    String displayMsg;
                    // The input is treated as bytes. Example: "5368709120" / 1024 = 5242880 KB, /
                    // 1024 = 5120 MB, / 1024 = "5.0 GB". A value below 1024 KB stays in KB.
                    double extFreeSpace = Double.parseDouble(freeSpaceStr) / 1024.0;

                    if (extFreeSpace < 1024.0) { // KB
                        displayMsg = String.format("%.1f KB", extFreeSpace);
                    } else {
                        extFreeSpace = extFreeSpace / 1024.0;
                        if (extFreeSpace < 1024.0) { // MB
                            displayMsg = String.format("%.1f MB", extFreeSpace);
                        } else { // GB
                            displayMsg = String.format("%.1f GB", extFreeSpace / 1024.0);
                        }
                    }

                    mRemainingText.setText(displayMsg);
                    mRemainingText.setVisibility(View.VISIBLE);
                    mRemainingImageView.setImageResource(DrawableRes.mc_status_video);
                    mRemainingImageView.setVisibility(View.VISIBLE);
                    return;
                } catch (NumberFormatException e) {
                    // A non-numeric value is logged and the row is hidden below; photo-camera
                    // builds leave the row untouched.
                    e.printStackTrace();
                }
            }
            mRemainingText.setVisibility(View.GONE);
            mRemainingImageView.setVisibility(View.GONE);
        }
    }

    /**
     * Remote mode: the settings screen of the one remote camera.
     */
    void openRemoteMode() {
        // With no camera, or more than one, SettingApplier receives null.
        SettingApplier.apply(cameras.size() == 1 ? cameras.get(0) : null, false);
    }

    /**
     * The live stream settings set up a broadcast: the next resume takes up its session.
     */
    public static void setLiveStreamReady(boolean ready) {
        sLiveStreamReady = ready;
    }

    /**
     * Another screen changed a camera (its mode, or the camera list): the next resume reads the
     * cameras' state again before the views are rebuilt.
     */
    public static void setRefreshPending(boolean pending) {
        sRefreshPending = pending;
    }

    public static void launch(boolean shouldBackToLiveFragment) {
        // the one live screen, the first: the screens shown before it are dropped
        FragmentNavigator.show(new LiveFragment(), false);
    }

    private void updateVrModeButtons(boolean isControllerSupport) {
        // Reads the stored VR mode, defaulting to MODE_360_VR.
        int vrMode = SettingsStore.getInt("vr_fisheyes_mode", SettingsStore.FisheyeMode.MODE_360_VR.ordinal());
        if (AppConfig.VR_MODE_BUTTON) {
            // With the mode button enabled, normal and 4-in-1 show only the mode picker and fall
            // through to hide the rest. 360 VR shows all three, ball drops the glasses, and
            // asteroid drops glasses and direction.
            if (vrMode == SettingsStore.FisheyeMode.MODE_NORMAL.ordinal()) {
                vrModeButton.setVisibility(View.VISIBLE);
            } else if (vrMode == SettingsStore.FisheyeMode.MODE_360_VR.ordinal()) {
                vrModeButton.setVisibility(View.VISIBLE);
                glassButton.setVisibility(View.VISIBLE);
                webcamDirectionButton.setVisibility(View.VISIBLE);
                setVrControlVisible(isControllerSupport);
                return;
            } else if (vrMode == SettingsStore.FisheyeMode.MODE_BALL.ordinal()) {
                vrModeButton.setVisibility(View.VISIBLE);
                glassButton.setVisibility(View.GONE);
                webcamDirectionButton.setVisibility(View.VISIBLE);
                setVrControlVisible(isControllerSupport);
                return;
            } else if (vrMode == SettingsStore.FisheyeMode.MODE_SEGMENTATION_4IN1.ordinal()) {
                vrModeButton.setVisibility(View.VISIBLE);
            } else if (vrMode == SettingsStore.FisheyeMode.MODE_ASTEROID.ordinal()) {
                vrModeButton.setVisibility(View.VISIBLE);
                glassButton.setVisibility(View.GONE);
                webcamDirectionButton.setVisibility(View.GONE);
                setVrControlVisible(isControllerSupport);
                return;
            } else {
                // An unknown stored mode returns without touching any button.
                return;
            }
        } else {
            // Without the mode button, only ball and 360 VR show anything. Every other mode hides
            // all four buttons.
            if (vrMode == SettingsStore.FisheyeMode.MODE_BALL.ordinal()) {
                vrModeButton.setVisibility(View.GONE);
                glassButton.setVisibility(View.GONE);
                webcamDirectionButton.setVisibility(View.VISIBLE);
                setVrControlVisible(isControllerSupport);
                return;
            } else if (vrMode == SettingsStore.FisheyeMode.MODE_360_VR.ordinal()) {
                vrModeButton.setVisibility(View.GONE);
                glassButton.setVisibility(View.VISIBLE);
                webcamDirectionButton.setVisibility(View.VISIBLE);
                setVrControlVisible(isControllerSupport);
                return;
            }

            vrModeButton.setVisibility(View.GONE);
        }

        // Shared tail for the modes that show at most the mode picker.
        glassButton.setVisibility(View.GONE);
        webcamDirectionButton.setVisibility(View.GONE);
        vrControlButton.setVisibility(View.GONE);
    }

    private void setLocationVisible(boolean visible) {
        updateSpeedDashboards(visible);

        locationInfoView.setVisibility(visible ? View.VISIBLE : View.GONE);
        mMapButton.setVisibility(visible ? View.VISIBLE : View.GONE);
        if (mapView != null) {
            // INVISIBLE, not GONE, keeps the map view's place in the layout.
            mapView.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
        }
    }

    private void updateSpeedDashboards(boolean visible) {
        // The stored board mode defaults to the normal board.
        int mode = SettingsStore.getInt("preview_live_board_mode", SpeedBoardMode.SPEED_BOARD_NORMAL.ordinal());

        if (visible) {
            if (mode == SpeedBoardMode.SPEED_BOARD_NORMAL.ordinal()) {
                speedDashboard.setVisibility(View.VISIBLE);
            } else {
                // The simple board replaces the full one, which goes INVISIBLE so it keeps its
                // position. An unknown stored value returns without changes.
                if (mode == SpeedBoardMode.SPEED_BOARD_SIMPLE.ordinal()) {
                    speedDashboard.setVisibility(View.INVISIBLE);
                    simpleSpeedDashboard.setVisibility(View.VISIBLE);
                }
                return;
            }
        } else {
            // Hidden location leaves the full board INVISIBLE and the simple one GONE.
            speedDashboard.setVisibility(View.INVISIBLE);
        }
        simpleSpeedDashboard.setVisibility(View.GONE);
    }

    private void setVrControlVisible(boolean visible) {
        vrControlButton.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    final void onRecordingStop() {
        // After recording stops the map centres on the current location; this is posted because
        // the caller may be on any thread.
        if (AppConfig.mapEnabled && mapView != null) {
            AppContext.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mapView.centerOnLocation();
                }
            });
        }

        // Under RECORD_LOCK the mic returns and the lock toggle is hidden again, but only if a
        // non-phone camera has "file_protect".
        if (AppConfig.RECORD_LOCK) {
            AppContext.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mMicOnOffBtn.setVisibility(View.VISIBLE);

                    for (CameraDevice camera : cameras) {
                        if (camera.type != CameraDevice.CameraType.CAMERA_PHONE
                                && camera.state.settings.get("file_protect") != null) {
                            mSensitivityBtn.setVisibility(View.GONE);
                        }
                    }
                }
            });
        }
    }

    final void onRecordingStart() {
        // Each recording starts a new map segment, so separate recordings are not joined into one
        // track.
        if (AppConfig.mapEnabled && mapView != null) {
            AppContext.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mapView.beginSegment();
                }
            });
        }

        // Mirrors onRecordingStop: the mic is hidden and the lock toggle shown while recording.
        if (AppConfig.RECORD_LOCK) {
            AppContext.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mMicOnOffBtn.setVisibility(View.GONE);

                    for (CameraDevice camera : cameras) {
                        if (camera.type != CameraDevice.CameraType.CAMERA_PHONE
                                && camera.state.settings.get("file_protect") != null) {
                            mSensitivityBtn.setVisibility(View.VISIBLE);
                        }
                    }
                }
            });
        }
    }

    /**
     * Posted to the UI thread; the isAdded() check is evaluated when the post runs, not when it is
     * queued.
     */
    final void disableActionButton() {
        AppContext.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (isAdded()) {
                    mActionButton.setEnabled(false);
                    mActionButton.setAlpha(0.5f);
                }
            }
        });
    }

    /**
     * Posted and checked with isAdded() in the same way as disableActionButton.
     */
    final void enableActionButton() {
        AppContext.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (isAdded()) {
                    mActionButton.setEnabled(true);
                    mActionButton.setAlpha(1f);
                }
            }
        });
    }

    /**
     * After a shutter command: the action button and the controls follow the cameras' state again
     * (updateCameraMode, which also enables the button for a known mode).
     */
    final void updateButtons() {
        AppContext.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (isAdded()) {
                    updateCameraMode();
                }
            }
        });
    }

    private void initLiveStreamSession() {
        liveStreamManager = LiveStreamManager.getInstance(getContext());
        // The session is stored in LiveStreamManager under the fixed tag "liveStreamTag";
        // openLiveStream looks it up by the same tag.
        liveStreamSession = liveStreamManager.getSession("liveStreamTag");

        if (liveStreamSession != null) {
            liveStreamSession.setSessionListener(mLiveStreamStatusListener);
        } else if (AppConfig.LIVE_STREAM_APP && SettingsStore.getLiveStreamState().equals("on")) {
            SettingsStore.setLiveStreamState("off");
            SettingsStore.setStreamKey("");
        }
    }

    /**
     * Clears the views and the location listener before handing on to super.onDestroyView().
     */
    @Override
    public void onDestroyView() {
        groupLayout.removeAllViews();
        if (null != locationService) {
            locationService.setLocationListener(null);
        }
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        // Releases the sound pool loaded in onCreate, which also invalidates the ids in soundIds.
        if (soundPool != null) {
            soundPool.release();
        }
        super.onDestroy();
    }

    @Override
    public void onPause() {
        // Restores brightness so that a dimmed screen does not carry over to other screens.
        restoreBrightness();

        // Each view is removed on the UI thread, while its preview is stopped on a separate thread
        // per view.
        for (final CameraView v : groupLayout.getCameraViewList()) {
            groupLayout.removeCameraView(v);
            (new Thread(new Runnable() {
                @Override
                public void run() {
                    v.stopPreview();
                }
            })).start();
        }

        // Photo-camera builds also release every camera when the screen pauses.
        if (AppConfig.PHOTO_CAMERA) {
            for (CameraDevice camera : cameras) {
                camera.release();
            }
        }

        super.onPause();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Clears the action bar's left button, then shows and resets the bar.
        getActionBar().setLeftButton(0, null);
        getActionBar().show();
        getActionBar().reset();

        // previewHolder is created in onCreate(), which must run first. Scaling uses a 1080×1920
        // reference size.
        View root = inflater.inflate(LayoutRes.mc_fragment_live, null);

        previewHolder.scaleViewTree(root);

        groupLayout = root.findViewById(IdRes.group_layout);
        quickSettingLayout = root.findViewById(IdRes.quick_setting);
        mOnlineLayout = root.findViewById(IdRes.rl_online);
        mOfflineLayoutView = root.findViewById(IdRes.rl_offline);
        mControlPanel = root.findViewById(IdRes.rl_ctrl);
        mControlPanelBg = root.findViewById(IdRes.rl_ctrl_bg);
        mReconnectLayout = root.findViewById(IdRes.ll_reconnect);
        mShortcutLayout = root.findViewById(IdRes.ll_shortcut);
        mHideLayout = root.findViewById(IdRes.ll_hide);
        LinearLayout statusLayout = root.findViewById(IdRes.ll_status);
        // The Wi-Fi button is looked up, listened to and shown only in builds with a Wi-Fi entry;
        // in other builds mWifiButton stays null.
        if (AppConfig.WIFI_ENTRY || AppConfig.WIFI_ENTRY_SIMPLE) {
            mWifiButton = root.findViewById(IdRes.img_wifi);
        }
        mTeachButton = root.findViewById(IdRes.img_teach);
        websiteButton = root.findViewById(IdRes.img_website);
        liveStreamOffLineButton = root.findViewById(IdRes.img_live_stream_off_line);
        mLiveStreamOffLineText = root.findViewById(IdRes.txt_live_stream_off_line);
        mActionButton = root.findViewById(IdRes.img_action);
        mFolderButton = root.findViewById(IdRes.img_folder);
        mModeButton = root.findViewById(IdRes.img_mode);
        mAddButton = root.findViewById(IdRes.img_add);
        mMapButton = root.findViewById(IdRes.img_map);
        liveStreamOnLineButton = root.findViewById(IdRes.img_live_stream_on_line);
        snapshotButton = root.findViewById(IdRes.img_snapshot);
        backlightButton = root.findViewById(IdRes.img_backlight);
        phoneRotateButton = root.findViewById(IdRes.img_phone_rotate);
        cameraRotateButton = root.findViewById(IdRes.img_camera_rotate);
        mMicOnOffBtn = root.findViewById(IdRes.img_mic);
        mHdrOnOffBtn = root.findViewById(IdRes.img_hdr);
        mSosOnOffBtn = root.findViewById(IdRes.img_sos);
        mVideoCycleBtn = root.findViewById(IdRes.img_video_cycle);
        mSensitivityBtn = root.findViewById(IdRes.img_sensor_sensitivity);
        mLockBtn = root.findViewById(IdRes.img_lock);
        mThumbView = root.findViewById(IdRes.img_thumb);
        vrModeButton = root.findViewById(IdRes.img_vr_mode);
        webcamDirectionButton = root.findViewById(IdRes.img_cam_direct);
        glassButton = root.findViewById(IdRes.img_glass);
        vrControlButton = root.findViewById(IdRes.img_vr_control);
        mResolutionText = root.findViewById(IdRes.txt_resolution);
        recordingStatusView = root.findViewById(IdRes.ui_record_status);
        liveStreamStatusView = root.findViewById(IdRes.ui_live_stream_status);
        mSdCardIcon = root.findViewById(IdRes.img_sdcard);
        ImageView mGpsImageView = root.findViewById(IdRes.img_gps);
        mBatteryImageView = root.findViewById(IdRes.img_battery);
        mRemainingImageView = root.findViewById(IdRes.img_remaingMode);
        mRemainingText = root.findViewById(IdRes.txt_remainingcount);
        mBurstImageView = root.findViewById(IdRes.img_burst);
        mBurstText = root.findViewById(IdRes.txt_burst);
        locationInfoView = root.findViewById(IdRes.loc_info);
        mBacklightBgButton = root.findViewById(IdRes.img_back_light_bg);
        speedDashboard = root.findViewById(IdRes.speed_dashboard);
        simpleSpeedDashboard = root.findViewById(IdRes.small_speed_dashboard);
        takePhotoAni = root.findViewById(IdRes.ani_take_photo);

        // Map-mode clicks reach onMapModeClick only when maps are enabled.
        if (AppConfig.mapEnabled) {
            groupLayout.setOnMapModeClickListener(this);
        }

        // The panel and its three main buttons share the drag listener, so a drag can start on any
        // of them.
        mControlPanel.setOnTouchListener(touchListener);
        mHideLayout.setOnTouchListener(touchListener);
        mActionButton.setOnTouchListener(touchListener);
        mFolderButton.setOnTouchListener(touchListener);
        mModeButton.setOnTouchListener(touchListener);

        // All these views send their clicks to the same clickListener, which tells them apart by
        // view.
        mReconnectLayout.setOnClickListener(clickListener);
        mHideLayout.setOnClickListener(clickListener);
        if (AppConfig.WIFI_ENTRY || AppConfig.WIFI_ENTRY_SIMPLE) {
            mWifiButton.setOnClickListener(clickListener);
        }
        mTeachButton.setOnClickListener(clickListener);
        websiteButton.setOnClickListener(clickListener);
        liveStreamOffLineButton.setOnClickListener(clickListener);
        mActionButton.setOnClickListener(clickListener);
        mFolderButton.setOnClickListener(clickListener);
        mModeButton.setOnClickListener(clickListener);
        mAddButton.setOnClickListener(clickListener);
        mMapButton.setOnClickListener(clickListener);
        mThumbView.setOnClickListener(clickListener);
        liveStreamOnLineButton.setOnClickListener(clickListener);
        snapshotButton.setOnClickListener(clickListener);
        backlightButton.setOnClickListener(clickListener);
        mMicOnOffBtn.setOnClickListener(clickListener);
        mHdrOnOffBtn.setOnClickListener(clickListener);
        mSosOnOffBtn.setOnClickListener(clickListener);
        mVideoCycleBtn.setOnClickListener(clickListener);
        mSensitivityBtn.setOnClickListener(clickListener);
        phoneRotateButton.setOnClickListener(clickListener);
        cameraRotateButton.setOnClickListener(clickListener);

        // The resolution text is clickable except in WIFI_ENTRY_SIMPLE builds.
        if (!AppConfig.WIFI_ENTRY_SIMPLE) {
            mResolutionText.setOnClickListener(clickListener);
        }

        vrModeButton.setOnClickListener(clickListener);
        webcamDirectionButton.setOnClickListener(clickListener);
        glassButton.setOnClickListener(clickListener);
        vrControlButton.setOnClickListener(clickListener);
        mBacklightBgButton.setOnClickListener(clickListener);

        // The speed unit is read from AppSettings (default 0) and the simple board starts at 0
        // before any fix arrives.
        settingsStore = AppSettings.getInstance(getActivity().getApplication());
        speedUnit = settingsStore.get(AppSettings.SettingKey.SPEED_UNIT, Integer.valueOf(0)).intValue();
        simpleSpeedDashboard.showSpeed(0.0F, speedUnit);

        // Location must start before the map is set up, and both before the live-stream session is
        // loaded. setupMapView needs groupLayout and both speed boards, which are already bound.
        setupLocationService();
        setupMapView();
        if (AppConfig.LIVE_STREAM || AppConfig.LIVE_STREAM_APP) {
            initLiveStreamSession();
        }

        // The permission result triggers the update check through permCallback.
        if (AppConfig.PERMISSION_CHECK) {
            new PermissionHelper(getActivity()).request(getActivity(), permCallback);
        }

        if (AppConfig.WIFI_ENTRY || AppConfig.WIFI_ENTRY_SIMPLE) {
            mWifiButton.setVisibility(View.VISIBLE);
        }

        // Under RECORD_LOCK the sensitivity button serves as the lock toggle and takes the lock
        // icon.
        if (AppConfig.RECORD_LOCK) {
            mSensitivityBtn.setImageResource(DrawableRes.mc_live_lock_on);
        }

        return root;
    }

    @Override
    public void onLocationChanged(double latitude, double longitude, GpsPoint p) {
        // Updates that arrive after the fragment is removed are dropped.
        if (AppConfig.mapEnabled && isAdded()) {
            updateLocationViews(p);
        }
    }

    @Override
    public void onCameraEvent(int e, final Object data) {
        Runnable runnable = null;
        switch (e) {
            // Event 21 plays the capture animation and refreshes the remaining space or count.
            case 21:
                runnable = new Runnable() {
                    @Override
                    public void run() {
                        takePhotoAni.playCapture();
                        updateRemainingInfo();
                    }
                };
                break;

            // Countdown update while taking a photo
            case 56:
                runnable = new Runnable() {
                    @Override
                    public void run() {
                        if (data != null) {
                            // An unparseable value falls back to 0, so the countdown shows 0.
                            // Negative values are skipped.
                            int progress = 0;
                            try {
                                progress = Integer.parseInt(data.toString());
                            } catch (NumberFormatException ex) {
                            }

                            if (progress >= 0) {
                                takePhotoAni.showCountdown(progress);
                            }
                        }
                    }
                };
                break;
        }

        // Other event codes build no runnable and are ignored. The chosen one runs on the UI
        // thread.
        if (null != runnable) {
            AppContext.runOnUiThread(runnable);
        }
    }

    @Override
    public void onCameraViewClick(View v, int position) {
        Logger.debug("LiveFragment", "onCameraViewClick: " + v + ", position: " + position);

        // Only taps that arrive while the panel is hidden bring it back, with its position reset.
        if (mControlPanel.getVisibility() != View.VISIBLE) {
            setControlPanelState(true, true);
        }
    }

    @Override
    public void onMapModeClick(LiveGroupLayout.MapViewMode oldMode) {
        // Cycles MAP_HALF to MAP_FULL, MAP_FULL to MAP_MINI (or MAP_HALF in photo-camera builds),
        // and MAP_MINI to MAP_HALF. Any other mode stays the same. The result is stored for
        // setupMapView.
        LiveGroupLayout.MapViewMode newMode = oldMode;

        if (oldMode == LiveGroupLayout.MapViewMode.MAP_HALF) {
            newMode = LiveGroupLayout.MapViewMode.MAP_FULL;
        } else if (oldMode == LiveGroupLayout.MapViewMode.MAP_FULL) {
            newMode = !AppConfig.PHOTO_CAMERA ? LiveGroupLayout.MapViewMode.MAP_MINI : LiveGroupLayout.MapViewMode.MAP_HALF;
        } else if (oldMode == LiveGroupLayout.MapViewMode.MAP_MINI) {
            newMode = LiveGroupLayout.MapViewMode.MAP_HALF;
        }
        SettingsStore.putInt("live_map_mode", newMode.ordinal());

        groupLayout.setMapViewMode(newMode);
        updateMapLayout();
    }

    @Override
    public void onModeSelected(final CameraDevice.CameraMode selectedMode, final String oldMode) {
        // If any camera refuses the mode, nothing changes: no default is stored and no command is
        // sent.
        for (CameraDevice camera : cameras) {
            if (!camera.canEnterMode(true, selectedMode)) {
                return;
            }
        }

        if (quickSettingLayout.isShown()) {
            quickSettingLayout.hide();
        }

        // The default is stored before the camera commands, so a refresh during the switch already
        // derives the new mode.
        SettingsStore.putInt("default_mode", selectedMode.ordinal());

        for (final CameraDevice camera : cameras) {
            // Cameras with a "mode" setting switch on their own thread and notify only on success.
            // Cameras without one just send a general change notification.
            final SettingItem cameraModeSetting = camera.state.settings.get("mode");
            (null != cameraModeSetting ? (new Thread(new Runnable() {
                @Override
                public void run() {
                    if (camera.setMode(selectedMode, oldMode, true).success) {
                        FragmentNavigator.notifySettingChanged(cameraModeSetting);
                    }
                }
            })) : (new Thread(new Runnable() {
                @Override
                public void run() {
                    FragmentNavigator.notifySettingChanged();
                }
            }))).start();
        }
    }

    @Override
    public void onCameraListChanged(ArrayList<CameraDevice> newList) {
        // Restores brightness first, so a dimmed screen does not outlast a change in the camera
        // list.
        restoreBrightness();
        refreshCameras();
    }

    /**
     * Updates the location info, and the speed boards when both exist.
     */
    public void onLocationVisibilityChanged(boolean isVisible) {
        if (locationInfoView != null) {
            locationInfoView.setLocationVisibility(isVisible);
        }

        if (speedDashboard != null && simpleSpeedDashboard != null) {
            updateSpeedDashboards(isVisible);
        }
    }

    @Override
    public void onSettingsChanged(SettingItem... items) {
        // Rebuilds the map at most once, however many "map_setting" items arrive.
        for (SettingItem i : items) {
            if (null != i && i.key.equals("map_setting")) {
                setupMapView();
                break;
            }
        }
        // The speed unit is re-read on every settings change, whatever the keys.
        speedUnit = settingsStore.get(AppSettings.SettingKey.SPEED_UNIT, Integer.valueOf(0)).intValue();

        if (quickSettingLayout.isShown()) {
            quickSettingLayout.hide();
        }
        // Redraws the controls for the changed settings, after closing any open quick settings.
        updateCameraMode();
    }

    @Override
    public void onResume() {
        super.onResume();

        // The startup dialog runs at most once per request, because the flag is cleared first.
        if (sShowStartupDialog) {
            sShowStartupDialog = false;
            // Connects directly in builds without a Wi-Fi entry, or when Wi-Fi has an address.
            // Otherwise it connects if Wi-Fi is at least enabled, or opens the system Wi-Fi
            // settings.
            if (!AppConfig.WIFI_ENTRY && !AppConfig.WIFI_ENTRY_SIMPLE || WifiHelper.getInstance(getActivity()).getIpAddress() != null) {
                ConnectionDialog.prepareAndConnect(getActivity());
            } else if (WifiHelper.getInstance(getActivity()).isWifiEnabled()) {
                ConnectionDialog.prepareAndConnect(getActivity());
            } else {
                startActivity(new Intent("android.settings.WIFI_SETTINGS"));
            }
        }

        // Reloads the session set up elsewhere before refreshCameras reads it.
        if (sLiveStreamReady) {
            sLiveStreamReady = false;
            initLiveStreamSession();
        }
        if (sRefreshPending) {
            sRefreshPending = false;
            new Thread(new Runnable() {
                @Override
                public void run() {
                    // Every camera's status is refreshed off the UI thread. refreshCameras then
                    // runs again, if the fragment is still added, so the views show the fresh
                    // state.
                    for (CameraDevice camera : CameraDevice.getInstances()) {
                        camera.refreshStatus();
                    }
                    AppContext.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (isAdded()) {
                                refreshCameras();
                            }
                        }
                    });
                }
            }).start();
        }
        // Runs on every resume with the state already known; when a refresh is pending, a second
        // rebuild follows once it completes.
        refreshCameras();
    }

    @Override
    public void onFileThumbnailChanged(FileInfo file) {
        for (CameraDevice camera : cameras) {
            FileInfo latestFile = camera.getFileInfo();
            // Only the camera whose latest file equals the changed one is used, and the loop stops
            // after it.
            if (latestFile == null || !latestFile.equals(file)) {
                continue;
            }
            primaryCamera = camera;
            mThumbView.setImageBitmap(ImageUtils.decodeBitmap(latestFile.getFile().getAbsolutePath()));
            Bitmap bitmap = ImageUtils.decodeBitmap(latestFile.getFile().getAbsolutePath());
            if (AppConfig.mapEnabled && bitmap != null) {
                int width = bitmap.getWidth();
                int height = bitmap.getHeight();
                // Images under 200 px on both sides are scaled to half, larger ones to a fifth.
                // Example: 4000×3000 becomes 800×600, and 160×120 becomes 80×60.
                double scale = (width < 200 && height < 200) ? 0.5 : 0.2;
                int scaledWidth = (int) (width * scale);
                int scaledHeight = (int) (height * scale);
                // Only photos get a scaled copy on the map.
                if (latestFile.fileType == FileInfo.FileType.TYPE_PHOTO) {
                    ImageUtils.ThumbnailResult image = ImageUtils.decodeScaled(latestFile.getFile()
                            .getAbsolutePath(), scaledWidth, scaledHeight);
                    if (image != null) {
                        addPhotoToMap(image.bitmap);
                    }
                }
            }
            mThumbView.setVisibility(View.VISIBLE);
            break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mediaManager = FileManager.getInstance();
        // ViewScaler uses a 1080×1920 reference size to scale the inflated layout and each camera
        // status view.
        previewHolder = new ViewScaler(getActivity(), 1080, 1920, 0);
        soundIds = new HashMap<>();
        // Up to 10 sounds can play at once on the music stream; the last argument is the source
        // quality.
        soundPool = new SoundPool(10, AudioManager.STREAM_MUSIC, 5);
        // Each sample loads with priority 1, and its sound id is stored under a fixed key for
        // later playback.
        soundIds.put("rec_start", soundPool.load(getActivity(), LiveSounds.mc_rec_start, 1));
        soundIds.put("rec_stop", soundPool.load(getActivity(), LiveSounds.mc_rec_stop, 1));
        soundIds.put("shutter", soundPool.load(getActivity(), LiveSounds.mc_shutter, 1));
    }

    @Override
    public void onLocationStopped() {
        // Clears the drawn track when location tracking stops.
        mapView.clearTrack();
    }

    @Override
    public void onConfigurationChanged(Configuration config) {
        super.onConfigurationChanged(config);
        // Keeps the panel's visibility but resets its position, and recomputes the map layout,
        // which depends on orientation.
        setControlPanelState(mControlPanel.getVisibility() == View.VISIBLE, true);
        updateMapLayout();
    }

    @Override
    public void onBackPressedAction() {
        // In LIVE_STREAM_APP builds a running stream must be stopped first. Next, back closes the
        // quick settings; only then does it leave the screen.
        if (AppConfig.LIVE_STREAM_APP && SettingsStore.getLiveStreamState().equals("on")) {
            showStopBroadcastDialog();
        } else if (quickSettingLayout.isShown()) {
            quickSettingLayout.hide();
        } else {
            super.onBackPressedAction();
        }
    }

    /**
     * Rebuilds the views from CameraDevice.getInstances(). Active cameras are counted first because
     * the status views are only attached when exactly one camera is active.
     */
    public void refreshCameras() {
        // The list is rebuilt from scratch, so cameras that went inactive disappear from it.
        cameras.clear();

        // Every old view is removed first, so no camera is shown twice.
        for (CameraView v : groupLayout.getCameraViewList()) {
            groupLayout.removeCameraView(v);
        }

        ArrayList<CameraDevice> allCameras = CameraDevice.getInstances();
        int activeCameraCount = 0;
        // The active count is needed before any view is built, so that only a lone camera gets the
        // shared recording and live-stream status views.
        for (CameraDevice c : allCameras) {
            if (c.active) {
                activeCameraCount++;
            }
        }

        for (CameraDevice camera : allCameras) {
            // Stops once four cameras have been added.
            if (cameras.size() > 3) {
                break;
            }

            if (camera.active) {
                if (AppConfig.LIVE_STREAM_APP) {
                    // In LIVE_STREAM_APP builds a camera in station Wi-Fi mode stores the
                    // session's stream key and marks the stream on.
                    saveStationWifi(camera);
                }

                Context context = getContext();
                LiveStreamStatusView liveStatusView = null;
                RecordingStatusView recordStatusView = activeCameraCount == 1 ? recordingStatusView : null;

                if (activeCameraCount == 1) {
                    liveStatusView = liveStreamStatusView;
                }

                CameraView v = camera.createStatusView(context, recordStatusView, liveStatusView);

                if (v != null) {
                    // The status view may still belong to an earlier parent; it is detached before
                    // it is scaled and added again.
                    View parent = (View) v.getParent();

                    if (parent != null && parent instanceof ViewGroup) {
                        ((ViewGroup) parent).removeView(v);
                    }

                    previewHolder.scaleViewTree(v);
                    groupLayout.addCameraView(v);
                    cameras.add(camera);

                    // The view's streaming flag follows the stored state in LIVE_STREAM_APP
                    // builds, and the session's STREAMING state in other builds.
                    if (liveStreamSession != null) {
                        if (AppConfig.LIVE_STREAM_APP) {
                            if (SettingsStore.getLiveStreamState().equals("on")) {
                                v.setLiveStreaming(true);
                            } else {
                                v.setLiveStreaming(false);
                            }
                        } else {
                            switch (liveStreamSession.getState()) {
                                case STREAMING:
                                    v.setLiveStreaming(true);
                                    break;
                                default:
                                    v.setLiveStreaming(false);
                                    break;
                            }
                        }
                    }

                    // A camera in neither mode keeps its view but gets no preview and no dialogs.
                    if (!camera.isVideoMode() && !camera.isPhotoMode()) {
                        continue;
                    }

                    v.startPreview();

                    String firmwareVersion = camera.state.firmware;
                    // Under RECORD_LOCK an outdated firmware shows the update dialog, whose OK
                    // leads to the format reminder. The direct format reminder is then skipped for
                    // this camera.
                    if (AppConfig.RECORD_LOCK && firmwareVersion != null && isFirmwareOutdated(firmwareVersion)) {
                        showFirmwareUpdateDialog();
                        continue;
                    }
                    // The static flag lets at most one format reminder start per process.
                    if (AppConfig.FORMAT_SD_REMINDER && !sFormatDialogShown) {
                        sFormatDialogShown = true;
                        showFormatSdDialog();
                    }
                }
            }
        }

        // Modes are derived from the new list first. Cameras that differ from the stored default
        // are then switched in the background.
        updateCameraMode();
        syncCameraModes();

        if (quickSettingLayout.isShown()) {
            quickSettingLayout.hide();
        }
    }

    /**
     * Handles four view ids: hiding the panel, undoing and applying the dim, and opening the live
     * stream with the first camera when one exists.
     */
    private class ClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            int id = v.getId();
            if (id == IdRes.ll_hide) {
                setControlPanelState(false, false);
            } else if (id == IdRes.img_back_light_bg) {
                restoreBrightness();
            } else if (id == IdRes.img_backlight) {
                dimScreen();
            } else if (id == IdRes.img_live_stream_on_line) {
                if (cameras.size() > 0) {
                    openLiveStream(cameras.get(0));
                }
            }
        }
    }

    /**
     * Stored by ordinal under "preview_live_board_mode", so the order of these constants must stay
     * the same.
     */
    public enum SpeedBoardMode {
        SPEED_BOARD_NORMAL,
        SPEED_BOARD_SIMPLE
    }

    public enum FisheyeMode {
        MODE_360_VR,
        MODE_SEGMENTATION_4IN1,
        MODE_SEGMENTATION_3IN1,
        MODE_SEGMENTATION_2IN1,
        MODE_NORMAL_180,
        MODE_NORMAL_360,
        MODE_FISHEYES,
        MODE_FISHEYES_BALL,
        MODE_360_VR_DUAL_CAM,
        MODE_180_FRONT,
        MODE_180_BACK,
        MODE_CAR
    }
}
