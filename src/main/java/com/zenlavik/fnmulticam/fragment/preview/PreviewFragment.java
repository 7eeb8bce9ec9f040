/*
 * Shows a swipeable full-size preview of a file list, paired with a date-grouped thumbnail list, a
 * GPS track map with speed dashboards, and VR view buttons. launch stores the start file, the
 * list, the camera and the callback on a new instance before showing it. onCreate builds the
 * adapters and the action-bar items, and onCreateView wires the views and fills pagerItems and
 * listItems through reloadFileList. selectPage keeps the pager, the highlighted thumbnail, the
 * title, the map and companion NMEA downloads in step on swipes, thumbnail taps and reloads.
 * Orientation, fullScreen and the map mode together decide, through updateControlsLayout, whether
 * the action bar overlays the content.
 */
package com.zenlavik.fnmulticam.fragment.preview;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Point;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.OrientationEventListener;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.viewpager.widget.ViewPager;

import com.zenlavik.fnmulticam.AppConfig;
import com.zenlavik.fnmulticam.AppContext;
import com.zenlavik.fnmulticam.ColorRes;
import com.zenlavik.fnmulticam.DrawableRes;
import com.zenlavik.fnmulticam.IdRes;
import com.zenlavik.fnmulticam.LayoutRes;
import com.zenlavik.fnmulticam.StringRes;
import com.zenlavik.fnmulticam.camera.CameraDevice;
import com.zenlavik.fnmulticam.dialog.SettingsDialog;
import com.zenlavik.fnmulticam.dialog.DialogUtils;
import com.zenlavik.fnmulticam.file.FileInfo;
import com.zenlavik.fnmulticam.file.FileManager;
import com.zenlavik.fnmulticam.fragment.live.LiveFragment;
import com.zenlavik.fnmulticam.launch.BaseFragment;
import com.zenlavik.fnmulticam.launch.FragmentNavigator;
import com.zenlavik.fnmulticam.editing.fragment.EditingFragment;
import com.zenlavik.fnmulticam.editing.fragment.EditingLaunchFragment;
import com.zenlavik.fnmulticam.folder.FolderFragment;
import com.zenlavik.fnmulticam.map.AppSettings;
import com.zenlavik.fnmulticam.map.TrackMapView;
import com.zenlavik.fnmulticam.app.AppInfo;
import com.zenlavik.fnmulticam.settings.SettingItem;
import com.zenlavik.fnmulticam.settings.SettingsStore;
import com.zenlavik.fnmulticam.widget.CustomToast;
import com.zenlavik.fnmulticam.widget.FNActionBar;
import com.zenlavik.fnmulticam.widget.FNListView;
import com.zenlavik.fnmulticam.widget.FNViewPager;
import com.zenlavik.fnmulticam.widget.MessageDialog;
import com.zenlavik.map.widget.LocationInfoView;
import com.zenlavik.map.widget.SimpleSpeedDashboard;
import com.zenlavik.map.widget.SpeedDashboard;
import com.zenlavik.map.widget.engine.MapViewListener;
import com.fusionnextinc.fnediting.EditingType;
import com.fusionnextinc.fnediting.FNEditingManager;
import com.fusionnextinc.fnediting.item.EditingItem;
import com.fusionnextinc.fnediting.item.PhotoItem;
import com.fusionnextinc.fnediting.item.VideoItem;

import app.device.Logger;
import app.device.ViewScaler;
import app.sdk.event.DownloadStatus;
import app.gps.data.GpsPoint;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;

public class PreviewFragment extends BaseFragment {
    private static final String TAG = "PreviewFragment";

    /**
     * Which speed dashboard is shown. Its ordinal is stored under "preview_speed_board_mode", so
     * reordering the constants changes what stored values mean. Dropping the full dashboard near
     * an edge switches to the simple one, and tapping the simple one switches back.
     */
    public enum SpeedBoardMode {
        SPEED_BOARD_NORMAL,
        SPEED_BOARD_SIMPLE
    }

    /**
     * Receives the files that onDeleteResult reports as deleted, so the launching screen can drop
     * them from its own state.
     */
    public interface DeleteCallback {
        void onFilesDeleted(FileInfo... files);
    }

    // ── Fields ───────────────────────────────────────────────────────────────

    private FileManager fileManager;
    /**
     * Camera the files belong to, or null. It decides whether NMEA companions are fetched and
     * whether the pair delete message and the lock action apply. It is also reset when leaving,
     * unless the preview came from the live view.
     */
    private CameraDevice camera;
    private DeleteCallback deleteCallback;
    /**
     * Read only for the speed unit passed to the simple dashboard.
     */
    private AppSettings unitSettings;
    /**
     * Non-null only while a portrait lock set by onScaleTapped waits for the device to be held
     * upright; see enableOrientationListener.
     */
    private OrientationEventListener orientationListener;
    private ViewScaler previewRenderer;

    /**
     * The list handed to launch, kept by reference rather than copied. onDeleteResult removes
     * deleted entries from it, which the caller sees too, and then rebuilds the pages from it.
     */
    private ArrayList<FileInfo> fileList;
    /**
     * File of the selected page. launch sets it, onCreateView defaults it to the first list entry,
     * and selectPage updates it. reloadFileList uses it to stay on the same page after a rebuild.
     */
    private FileInfo currentFile;
    /**
     * Files whose thumbnail file did not exist when onFileThumbnailChanged fired;
     * refreshThumbnails passes them to the thumbnail adapter on every refresh.
     */
    private ArrayList<FileInfo> pendingFiles;

    private PreviewGroupLayout groupLayout;
    private FNViewPager viewPager;
    private FNListView listView;
    private ImageView vrModeButton, camDirectButton, glassButton;
    private ImageView vrControlButton, vrLockButton, mapButton;
    private LinearLayout shortcutLayout;

    private PreviewPagerAdapter pagerAdapter;
    private ThumbnailListAdapter thumbnailAdapter;
    /**
     * pagerItems holds one entry per non-folder file. listItems holds the same files plus a date
     * header before each new day, so a file's list index is always greater than its pager index.
     */
    private ArrayList<PreviewItem> pagerItems;
    private ArrayList<ThumbnailListItem> listItems;

    /**
     * List index last scrolled to by selectPage, which is the item or its date header. Scrolling
     * is skipped while it is unchanged, and it starts at 0.
     */
    private int selectedListIndex;
    /**
     * True while hidePanels has hidden the overlays; the dashboard drop handler reads it so the
     * simple dashboard is not revealed while overlays are hidden.
     */
    private boolean infoHidden;
    /**
     * Set by updateMapVisibility from whether the current file has GPS samples; showInfoPanels
     * shows location views only when it is true.
     */
    private boolean hasGpsTrack;
    /**
     * Portrait full-screen toggle flipped by onScaleTapped; a scale tap in landscape clears it.
     */
    private boolean fullScreen = false;
    /**
     * True while onScaleTapped has forced portrait from landscape; updateControlsLayout then skips
     * the landscape cover mode.
     */
    private boolean orientationLocked;
    private View actionBarSpacer;
    /**
     * Set by launch; when false, leaving the preview resets the camera on a background thread.
     */
    private boolean fromLiveView;
    /**
     * True from the first non-idle pager scroll state until the pager is idle again, so the map is
     * refreshed once per finished swipe.
     */
    private boolean pageDragging;
    /**
     * Set in onCreate and cleared after the first reloadFileList in onCreateView. A view recreated
     * from the back stack therefore keeps the existing items instead of rebuilding them.
     */
    private boolean needsRefresh;

    private SpeedDashboard speedDashboard;
    private SimpleSpeedDashboard simpleSpeedDashboard;
    private LocationInfoView locationInfoView;
    private TrackMapView mapView;

    /**
     * Popup actions in the order delete, edit (only when editing is enabled), then lock (only for
     * paired remote cameras). With a single item, the right button deletes directly.
     */
    private ArrayList<FNActionBar.ActionBarItem> actionBarItems = new ArrayList<>();

    // ── Listeners ────────────────────────────────────────────────────────────

    private PreviewPagerAdapter.PreviewListener pagerListener = new PreviewPagerAdapter.PreviewListener() {
        @Override
        public void onPlaybackProgress(FileInfo file, long timestamp) {
            // Moves the GPS overlays to the sample that matches the playback time.
            updateGpsPosition(file, timestamp);
        }

        @Override
        public void onPlaybackPaused() {
            // Thumbnail loading resumes when playback pauses, resets or is cancelled, because
            // refreshThumbnails does nothing while a player is active.
            refreshThumbnails();
        }

        @Override
        public void onPlaybackStopped() {}

        @Override
        public void onPlaybackReset() {
            refreshThumbnails();
        }

        @Override
        public void onPlaybackCancelled() {
            refreshThumbnails();
        }

        @Override
        public void onVrStateChanged() {
            updateVrVisibility();
        }

        @Override
        public void onPlaybackResumed() {
            // Playback takes priority over list thumbnails. Pending list loads are cancelled, and
            // only the playing file's own thumbnail is queued, with the arguments shown, when it
            // still needs one.
            stopThumbnailLoading();
            if (camera != null && currentFile != null && currentFile.needsThumbnail()) {
                fileManager.queueThumbnailCreate(camera, currentFile, true, -2);
            }
        }

        @Override
        public void onShowControls() {
            // getResources throws once the fragment is detached, so a late callback is ignored.
            if (!isAdded()) return;
            boolean isLandscape = getResources().getConfiguration().orientation
                    == Configuration.ORIENTATION_LANDSCAPE;
            boolean isMapHalf = groupLayout.getMapViewMode()
                    == PreviewGroupLayout.MapViewMode.MAP_HALF;

            // The bar is shown only where it overlays the content: in landscape, or in portrait
            // full screen when the map does not take half the screen. Otherwise it stays as
            // updateControlsLayout left it.
            if (isLandscape || (fullScreen && !isMapHalf)) {
                getActionBar().show();
            }

            // The spacer reserves the bar's height under a visible, expanded bar, so the content
            // starts below it.
            int vis = getActionBar().isShown() && getActionBar().isExpanded()
                    ? View.VISIBLE : View.GONE;
            actionBarSpacer.setVisibility(vis);
            showInfoPanels();
        }

        @Override
        public void onHideControls() {
            boolean isLandscape = getResources().getConfiguration().orientation
                    == Configuration.ORIENTATION_LANDSCAPE;
            boolean isMapHalf = groupLayout.getMapViewMode()
                    == PreviewGroupLayout.MapViewMode.MAP_HALF;

            // Mirrors onShowControls: the overlaying bar is hidden together with the info
            // panels.
            if (isLandscape || (fullScreen && !isMapHalf)) {
                getActionBar().hide();
            }

            int vis = getActionBar().isShown() && getActionBar().isExpanded()
                    ? View.VISIBLE : View.GONE;
            actionBarSpacer.setVisibility(vis);
            hidePanels();
        }

        @Override
        public void onScaleTapped() {
            boolean isLandscape = getResources().getConfiguration().orientation
                    == Configuration.ORIENTATION_LANDSCAPE;

            // In landscape, the tap forces portrait and locks it until the orientation listener
            // sees the device upright. In portrait, it releases any lock and toggles full screen.
            // Both paths then push the new fullScreen value to the layout and to the pager
            // adapter.
            if (isLandscape) {
                fullScreen = false;
                getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                orientationLocked = true;
                enableOrientationListener();
            } else {
                getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
                orientationLocked = false;
                disableOrientationListener();
                fullScreen = !fullScreen;
            }

            updateControlsLayout();
            groupLayout.setFullScreen(fullScreen);
            pagerAdapter.setFullScreen(fullScreen);
        }
    };

    private PreviewGroupLayout.GroupLayoutListener groupLayoutListener =
            new PreviewGroupLayout.GroupLayoutListener() {
                @Override
                public void onMapViewModeToggle(PreviewGroupLayout layout) {
                    PreviewGroupLayout.MapViewMode newMode;
                    // Only HALF and MINI swap with each other; any other mode, hidden included,
                    // leaves the layout as it is.
                    switch (layout.getMapViewMode()) {
                        case MAP_HALF:
                            newMode = PreviewGroupLayout.MapViewMode.MAP_MINI;
                            break;
                        case MAP_MINI:
                            newMode = PreviewGroupLayout.MapViewMode.MAP_HALF;
                            break;
                        default:
                            return;
                    }
                    layout.setMapViewMode(newMode);
                    updateControlsLayout();
                }
            };

    private ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.OnPageChangeListener() {
        @Override
        public void onPageScrollStateChanged(int state) {
            // The map follows the page only after a swipe settles, not on every intermediate
            // scroll state.
            if (state == ViewPager.SCROLL_STATE_IDLE && pageDragging) {
                updateMapVisibility();
            }
            pageDragging = state != ViewPager.SCROLL_STATE_IDLE;
        }

        @Override
        public void onPageScrolled(int position, float offset, int offsetPixels) {}

        @Override
        public void onPageSelected(int position) {
            // selectPage skips setCurrentItem here, because the pager is already on this position.
            selectPage(position, true);
            pagerAdapter.onPageSelected(position);
        }
    };

    private AbsListView.OnScrollListener scrollListener = new AbsListView.OnScrollListener() {
        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {
            // Thumbnails reload when scrolling stops and are cancelled during a fling, so rows
            // that fly past queue no work. A touch scroll changes nothing.
            switch (scrollState) {
                case SCROLL_STATE_IDLE:
                    refreshThumbnails();
                    break;
                case SCROLL_STATE_TOUCH_SCROLL:
                    break;
                case SCROLL_STATE_FLING:
                    stopThumbnailLoading();
                    break;
            }
        }

        @Override
        public void onScroll(AbsListView view, int firstVisible, int visibleCount, int totalCount) {}
    };

    private AdapterView.OnItemClickListener popupItemClickListener =
            new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // position counts date headers as well; item.position is the file's pager
                    // index.
                    ThumbnailListItem item = listItems.get(position);
                    Logger.info(TAG, "onPopupItemClick: position: " + item.position
                            + ", fileInfo: " + item.fileInfo);
                    selectPage(item.position, true);
                }
            };

    private FNActionBar.ActionBarListener actionBarListener = new FNActionBar.ActionBarListener() {
        @Override
        public void onTitleClick() {}

        @Override
        public void onItemClick(FNActionBar.ActionBarItem item, int position) {
            Logger.info(TAG, "title : " + item.title + ", position :" + position);

            // Actions are matched by their localized title, so the titles built in onCreate must
            // stay equal to these strings.
            if (item.title == null) {
                return;
            }

            final String deleteTitle = getString(StringRes.fn_btn_delete);
            final String editTitle = getString(StringRes.fn_editing_entrance);
            final String lockTitle = getString(StringRes.fn_btn_lock);

            if (item.title.equals(deleteTitle)) {
                // ── Delete action ─────────────────────────────────────────
                if (!pagerAdapter.isPlayingAt(viewPager.getCurrentItem())) {
                    pagerAdapter.pauseVideosIfPlaying();
                    final FileInfo fileToDelete = pagerItems.get(viewPager.getCurrentItem()).fileInfo;
                    // Paired remote cameras get their own confirmation text.
                    int msgRes = (AppConfig.pairEnabled
                            && camera != null
                            && camera.type == CameraDevice.CameraType.CAMERA_REMOTE)
                            ? StringRes.fn_msg_pair_file_delete_single
                            : StringRes.fn_msg_file_delete_single;
                    String message = getString(msgRes);
                    DialogUtils.showDialog(
                            getActivity(), null, message,
                            Gravity.CENTER,
                            getString(StringRes.fn_btn_delete),
                            new MessageDialog.DialogButtonListener() {
                                @Override
                                public void onClick(MessageDialog dialog, int index) {
                                    FileInfo[] toDelete = {fileToDelete};
                                    // Thumbnail loads stop before the asynchronous delete; the
                                    // result arrives in onDeleteResult.
                                    stopThumbnailLoading();
                                    fileManager.deleteFilesAsync(camera, getActivity(), toDelete);
                                }
                            },
                            getString(StringRes.fn_btn_cancel), null);
                } else {
                    AppContext.showToast(
                            getString(StringRes.fn_msg_can_not_delete_while_play),
                            Toast.LENGTH_SHORT);
                }

            } else if (item.title.equals(editTitle)) {
                // ── Edit action ───────────────────────────────────────────
                if (pagerAdapter.isPlayingAt(viewPager.getCurrentItem())) {
                    AppContext.showToast(
                            getString(StringRes.fn_msg_can_not_editing_while_play),
                            Toast.LENGTH_SHORT);
                    return;
                }
                pagerAdapter.pauseVideosIfPlaying();
                final FileInfo fileToEdit = pagerItems.get(viewPager.getCurrentItem()).fileInfo;

                // Editing needs a local copy; a file that does not exist locally gets the
                // not-allowed dialog instead.
                if (fileToEdit.getFile().exists()) {
                    boolean typeSupported = false;
                    FileInfo.FileType fileType = fileToEdit.fileType;

                    if (fileType == FileInfo.FileType.TYPE_VIDEO) {
                        // The type is accepted when the lowercased absolute path ends with one of
                        // the editing manager's suffixes. For example, a path ending in ".MP4"
                        // becomes ".mp4" before the comparison.
                        for (int i = 0; i < FNEditingManager.getVideoSupportFileType().length; i++) {
                            if (fileToEdit.getFile().getAbsolutePath().toLowerCase()
                                    .endsWith(FNEditingManager.getVideoSupportFileType()[i])) {
                                typeSupported = true;
                                break;
                            }
                        }
                    } else if (fileType == FileInfo.FileType.TYPE_PHOTO) {
                        for (int i = 0; i < FNEditingManager.getImageSupportFileType().length; i++) {
                            if (fileToEdit.getFile().getAbsolutePath().toLowerCase()
                                    .endsWith(FNEditingManager.getImageSupportFileType()[i])) {
                                typeSupported = true;
                                break;
                            }
                        }
                    }

                    if (typeSupported) {
                        // A one-clip list goes to the editing launcher; video and photo use
                        // different editing types and start statuses.
                        ArrayList<EditingItem> clips = new ArrayList<>();
                        if (fileType == FileInfo.FileType.TYPE_VIDEO) {
                            VideoItem clip = new VideoItem();
                            clip.setPath(fileToEdit.getFile().getPath());
                            clips.add(clip);
                            EditingLaunchFragment.openFromClips(
                                    getContext(),
                                    clips,
                                    EditingType.VIDEO_EDITING,
                                    EditingFragment.EditingStatus.STATUS_PREVIEW,
                                    false);
                        } else if (fileType != FileInfo.FileType.TYPE_PHOTO) {
                            return;
                        } else {
                            PhotoItem clip = new PhotoItem();
                            clip.setPath(fileToEdit.getFile().getPath());
                            clips.add(clip);
                            EditingLaunchFragment.openFromClips(
                                    getContext(),
                                    clips,
                                    EditingType.PHOTO_EDITING,
                                    EditingFragment.EditingStatus.STATUS_PHOTO_EDITING,
                                    false);
                        }
                    } else {
                        MessageDialog unsupportedDialog = new MessageDialog(getActivity());
                        unsupportedDialog.setTitle(getString(StringRes.fn_dialog_editing_file_unsupported_title));
                        unsupportedDialog.setMessage(getString(StringRes.fn_dialog_editing_file_unsupported_message));
                        unsupportedDialog.setButton(
                                getString(StringRes.fn_dialog_editing_file_unsupported_btn_ok),
                                null, true);
                        unsupportedDialog.show();
                    }
                } else {
                    MessageDialog notAllowedDialog = new MessageDialog(getActivity());
                    notAllowedDialog.setTitle(getString(StringRes.fn_dialog_cloud_file_not_allow_title));
                    notAllowedDialog.setMessage(getString(StringRes.fn_dialog_cloud_file_not_allow_message));
                    notAllowedDialog.setButton(
                            getString(StringRes.fn_dialog_cloud_file_not_allow_btn_ok),
                            null, true);
                    notAllowedDialog.show();
                }

            } else if (item.title.equals(lockTitle)) {
                // ── Lock action ───────────────────────────────────────────
                if (!pagerAdapter.isPlayingAt(viewPager.getCurrentItem())) {
                    pagerAdapter.pauseVideosIfPlaying();
                    final FileInfo fileToLock = pagerItems.get(viewPager.getCurrentItem()).fileInfo;
                    // The setting update runs off the UI thread. Only on success does it post back
                    // to show a toast, mark the folder view for a sync and leave the preview.
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            if (camera.updateSettingValue(
                                    camera.state.settings.get("file_protect"),
                                    fileToLock.fileName,
                                    false, true).success) {
                                AppContext.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        CustomToast.makeText(
                                                getContext(),
                                                getString(StringRes.fn_msg_file_locked),
                                                1000)
                                                .show();
                                        // Tells the folder screen to resync, so it reflects the
                                        // new protect state.
                                        FolderFragment.syncPending = true;
                                        onBackPressedAction();
                                    }
                                });
                            }
                        }
                    }).start();
                } else {
                    AppContext.showToast(
                            getString(StringRes.fn_msg_can_not_lock_while_play),
                            Toast.LENGTH_SHORT);
                }
            }
        }
    };

    private View.OnClickListener buttonClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            int viewId = view.getId();

            // Each VR setting button opens a settings dialog for its key. A key missing from the
            // app settings makes the tap do nothing.
            if (viewId == IdRes.img_vr_mode) {
                SettingItem vrFisheyesSetting = AppInfo.getInstance().settings.get("vr_fisheyes");
                if (vrFisheyesSetting == null) return;
                new SettingsDialog(
                        (Activity) getContext(),
                        vrFisheyesSetting, null).show();

            } else if (viewId == IdRes.img_glass) {
                // Toggles the stored "vr_settings" value: the VR ordinal becomes NORMAL and any
                // other value becomes VR. The icons are then refreshed.
                int currentSettings = SettingsStore.getInt("vr_settings", 0);
                int newSettings = (currentSettings == SettingsStore.VrSettingsMode.SETTINGS_VR.ordinal())
                        ? SettingsStore.VrSettingsMode.SETTINGS_NORMAL.ordinal()
                        : SettingsStore.VrSettingsMode.SETTINGS_VR.ordinal();
                SettingsStore.putInt("vr_settings", newSettings);
                if (pagerAdapter != null) {
                    pagerAdapter.seekTo(newSettings);
                }
                updateVrIcons();

            } else if (viewId == IdRes.img_cam_direct) {
                SettingItem vrDirectionSetting = AppInfo.getInstance().settings.get("vr_direction");
                if (vrDirectionSetting == null) return;
                new SettingsDialog(
                        (Activity) getContext(),
                        vrDirectionSetting, null).show();

            } else if (viewId == IdRes.img_vr_control) {
                SettingItem vrControlSetting = AppInfo.getInstance().settings.get("vr_control");
                if (vrControlSetting == null) return;
                new SettingsDialog(
                        (Activity) getContext(),
                        vrControlSetting, null).show();

            } else if (viewId == IdRes.img_vr_lock) {
                if (pagerAdapter != null) {
                    // Flips the pager's scroll lock based on canSwipe and swaps the lock icon to
                    // match.
                    if (pagerAdapter.canSwipe()) {
                        pagerAdapter.setScrollLocked(false);
                        vrLockButton.setImageResource(DrawableRes.mc_live_btn_lock_off);
                    } else {
                        pagerAdapter.setScrollLocked(true);
                        vrLockButton.setImageResource(DrawableRes.mc_live_btn_lock_on);
                    }
                }

            } else if (viewId == IdRes.img_map) {
                PreviewGroupLayout.MapViewMode currentMode = groupLayout.getMapViewMode();
                // Toggles between hidden and the layout's last shown map mode, then recomputes the
                // bar layout.
                if (currentMode == PreviewGroupLayout.MapViewMode.MAP_HIDE) {
                    groupLayout.setMapViewMode(groupLayout.getLatestMapViewShownMode());
                } else {
                    groupLayout.setMapViewMode(PreviewGroupLayout.MapViewMode.MAP_HIDE);
                }
                updateControlsLayout();
            }
        }
    };

    private MapViewListener mapViewListener = new MapViewListener() {
        @Override
        public void onMapLoaded() {}

        @Override
        public void onMapDisabled() {
            // When the map cannot be used and auto-hide is configured, the map is hidden and the
            // bar layout recomputed.
            if (AppConfig.mapAutoHide) {
                groupLayout.setMapViewMode(PreviewGroupLayout.MapViewMode.MAP_HIDE);
                updateControlsLayout();
            }
        }
    };

    // ── Lifecycle ────────────────────────────────────────────────────────────

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // camera is already set here, because launch assigns the fields before showing the
        // fragment, so both adapters receive it.
        fileManager = FileManager.getInstance();
        previewRenderer = new ViewScaler(getActivity(), 1080, 1920, 0);

        pagerItems = new ArrayList<>();
        // Each adapter holds its item list by reference; reloadFileList refills these lists in
        // place and then notifies the adapters.
        pagerAdapter = new PreviewPagerAdapter(getActivity(), pagerItems, camera);
        pagerAdapter.setPreviewListener(pagerListener);

        listItems = new ArrayList<>();
        thumbnailAdapter = new ThumbnailListAdapter(getActivity(), listItems, camera);
        pendingFiles = new ArrayList<>();
        needsRefresh = true;

        unitSettings = AppSettings.getInstance(getActivity().getApplication());

        // The delete item is always first.
        actionBarItems.add(new FNActionBar.ActionBarItem(
                DrawableRes.mc_file_btn_delete,
                getString(StringRes.fn_btn_delete), null,
                ColorRes.mc_actionbar_pop_item_start_bg,
                ColorRes.mc_actionbar_pop_item_end_bg,
                ColorRes.mc_actionbar_popup_title,
                ColorRes.mc_actionbar_popup_msg));

        if (AppConfig.editingEnabled) {
            actionBarItems.add(new FNActionBar.ActionBarItem(
                    DrawableRes.mc_editing_btn_function_editing,
                    getString(StringRes.fn_editing_entrance), null,
                    ColorRes.mc_actionbar_pop_item_start_bg,
                    ColorRes.mc_actionbar_pop_item_end_bg,
                    ColorRes.mc_actionbar_popup_title,
                    ColorRes.mc_actionbar_popup_msg));
        }

        // The lock item is added only for a paired remote camera that exposes "file_protect", and
        // only for a file whose path contains "dcim" in any case. Without a start file, the first
        // list entry is checked, as onCreateView falls back to it. Every return here ends
        // onCreate.
        if (AppConfig.pairEnabled) {
            if (camera == null || camera.type != CameraDevice.CameraType.CAMERA_REMOTE) {
                return;
            }
            if (camera.state.settings.get("file_protect") == null) {
                return;
            }
            if (!(currentFile != null ? currentFile : fileList.get(0)).path.toLowerCase().contains("dcim")) {
                return;
            }
            actionBarItems.add(new FNActionBar.ActionBarItem(
                    DrawableRes.mc_folder_btn_lock,
                    getString(StringRes.fn_btn_lock), null,
                    ColorRes.mc_actionbar_pop_item_start_bg,
                    ColorRes.mc_actionbar_pop_item_end_bg,
                    ColorRes.mc_actionbar_popup_title,
                    ColorRes.mc_actionbar_popup_msg));
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Releases any orientation request left by an earlier screen or by a scale-tap lock.
        getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);

        if (currentFile == null) {
            currentFile = fileList.get(0);
        }

        getActionBar().setTitle(currentFile.fileName, null);
        getActionBar().setListener(null, false);
        getActionBar().setLeftButton(0, null);
        getActionBar().reset();
        // With more than one action, the right button opens the popup. With only delete, it shows
        // the delete icon and runs the same delete flow as the popup's delete item.
        getActionBar().setRightButton(
                actionBarItems.size() > 1
                        ? DrawableRes.mc_folder_btn_mode_list
                        : DrawableRes.mc_file_btn_delete,
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (actionBarItems.size() > 1) {
                            getActionBar().showPopupItems(
                                    actionBarItems.toArray(new FNActionBar.ActionBarItem[actionBarItems.size()]),
                                    false);
                            // The action listener is attached only when the popup opens;
                            // onCreateView and selectPage clear it again with null.
                            getActionBar().setListener(actionBarListener, false);
                        } else if (!pagerAdapter.isPlayingAt(viewPager.getCurrentItem())) {
                            pagerAdapter.pauseVideosIfPlaying();
                            final FileInfo fileToDelete = pagerItems.get(viewPager.getCurrentItem()).fileInfo;
                            int msgRes = (AppConfig.pairEnabled
                                    && camera != null
                                    && camera.type == CameraDevice.CameraType.CAMERA_REMOTE)
                                    ? StringRes.fn_msg_pair_file_delete_single
                                    : StringRes.fn_msg_file_delete_single;
                            String message = getString(msgRes);
                            DialogUtils.showDialog(
                                    getActivity(), null, message,
                                    Gravity.CENTER,
                                    getString(StringRes.fn_btn_delete),
                                    new MessageDialog.DialogButtonListener() {
                                        @Override
                                        public void onClick(MessageDialog dialog, int index) {
                                            FileInfo[] toDelete = {fileToDelete};
                                            stopThumbnailLoading();
                                            fileManager.deleteFilesAsync(camera, getActivity(), toDelete);
                                        }
                                    },
                                    getString(StringRes.fn_btn_cancel), null);
                        } else {
                            AppContext.showToast(
                                    getString(StringRes.fn_msg_can_not_delete_while_play),
                                    Toast.LENGTH_SHORT);
                        }
                    }
                });

        // Inflated without a parent and scaled by previewRenderer before any child lookup.
        View rootView = inflater.inflate(LayoutRes.mc_fragment_preview, null);
        previewRenderer.scaleViewTree(rootView);

        shortcutLayout = (LinearLayout) rootView.findViewById(IdRes.ll_shortcut);
        vrModeButton = (ImageView) rootView.findViewById(IdRes.img_vr_mode);
        camDirectButton = (ImageView) rootView.findViewById(IdRes.img_cam_direct);
        glassButton = (ImageView) rootView.findViewById(IdRes.img_glass);
        vrControlButton = (ImageView) rootView.findViewById(IdRes.img_vr_control);
        vrLockButton = (ImageView) rootView.findViewById(IdRes.img_vr_lock);
        mapButton = (ImageView) rootView.findViewById(IdRes.img_map);
        groupLayout = (PreviewGroupLayout) rootView.findViewById(IdRes.group_layout);
        // The pager and the thumbnail list belong to the group layout, which also arranges the
        // map.
        viewPager = groupLayout.getViewPager();
        listView = groupLayout.getListView();
        speedDashboard = (SpeedDashboard) rootView.findViewById(IdRes.speed_dashboard);
        simpleSpeedDashboard = (SimpleSpeedDashboard) rootView.findViewById(IdRes.small_speed_dashboard);
        locationInfoView = (LocationInfoView) rootView.findViewById(IdRes.loc_info);
        actionBarSpacer = rootView.findViewById(IdRes.action_bar_height);

        vrModeButton.setOnClickListener(buttonClickListener);
        camDirectButton.setOnClickListener(buttonClickListener);
        glassButton.setOnClickListener(buttonClickListener);
        vrControlButton.setOnClickListener(buttonClickListener);
        vrLockButton.setOnClickListener(buttonClickListener);
        mapButton.setOnClickListener(buttonClickListener);
        groupLayout.setOnGroupLayoutListener(groupLayoutListener);

        // No dividers, cache tint or selector highlight; the thumbnail adapter marks the selected
        // row itself through selectItem.
        listView.setDividerHeight(0);
        listView.setCacheColorHint(0);
        listView.setSelector(ColorRes.transparent);

        pagerAdapter.setViewPager(viewPager);
        thumbnailAdapter.attachListView(listView);

        viewPager.setAdapter(pagerAdapter);
        listView.setAdapter(thumbnailAdapter);

        viewPager.setOnPageChangeListener(pageChangeListener);
        listView.setOnItemClickListener(popupItemClickListener);
        listView.setOnScrollListener(scrollListener);

        // With maps enabled, a track map in the preview style is created and handed to the group
        // layout. Otherwise the map button and all GPS overlays stay gone, since every map helper
        // returns early when maps are disabled.
        if (AppConfig.mapEnabled) {
            mapView = new TrackMapView(getContext(), TrackMapView.MapStyle.STYLE_PREVIEW);
            mapView.setMyLocationType(0);
            mapView.setOnMapViewListener(mapViewListener);
            updateDashboardPosition();
            bindSpeedDashboards(speedDashboard, simpleSpeedDashboard);
            groupLayout.setMapView(mapView);
        } else {
            mapButton.setVisibility(View.GONE);
            locationInfoView.setVisibility(View.GONE);
            speedDashboard.setVisibility(View.GONE);
            simpleSpeedDashboard.setVisibility(View.GONE);
        }

        // Starts hidden; updateMapVisibility shows the map once the selected file turns out to
        // have GPS samples.
        groupLayout.applyMapViewMode(PreviewGroupLayout.MapViewMode.MAP_HIDE, false);
        groupLayout.setFullScreen(fullScreen);
        updateControlsLayout();

        if (needsRefresh) {
            reloadFileList(fileList);
            needsRefresh = false;
        }

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Restarts the thumbnail loading that onPause cancelled.
        refreshThumbnails();
    }

    @Override
    public void onPause() {
        // Stops orientation callbacks, thumbnail work and every video while the fragment is not in
        // front.
        disableOrientationListener();
        stopThumbnailLoading();
        pagerAdapter.pauseAllVideos();
        super.onPause();
    }

    @Override
    public void onDestroyView() {
        // Detaching the adapters releases the item views, while the adapters and item lists
        // survive in fields for the next onCreateView.
        viewPager.setAdapter(null);
        listView.setAdapter(null);
        super.onDestroyView();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Recomputes the cover mode and the dashboard offset for the new orientation. The adapter
        // shows its controls and is forced into full screen in landscape.
        updateControlsLayout();
        updateDashboardPosition();

        boolean isLandscape = newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE;
        pagerAdapter.setControllerShown(true);
        pagerAdapter.setFullScreen(isLandscape || fullScreen);
    }

    @Override
    public void onBackPressedAction() {
        // When pauseVideosIfPlaying returns true, the press is consumed and the preview stays
        // open.
        if (pagerAdapter.pauseVideosIfPlaying()) {
            return;
        }
        // The camera reset runs off the UI thread and is skipped when returning to the live view.
        if (!fromLiveView && camera != null) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    camera.reset();
                }
            }).start();
        }
        super.onBackPressedAction();
    }

    @Override
    public void onFileThumbnailChanged(FileInfo file) {
        // A thumbnail event whose file is still missing queues that file for the next
        // refreshThumbnails; both adapters are told either way.
        if (!file.getThumbFile().exists()) {
            pendingFiles.add(file);
        }
        pagerAdapter.refreshThumbnail(file);
        thumbnailAdapter.onThumbnailReady(file);
    }

    @Override
    public void onFileChanged(FileInfo file) {
        int currentIndex = viewPager.getCurrentItem();
        // Guards against a pager index past the end after removals; only a change to the shown
        // file refreshes the map.
        if (pagerItems.size() > currentIndex) {
            FileInfo current = pagerItems.get(currentIndex).fileInfo;
            if (current != null && file.equals(current)) {
                updateMapVisibility();
            }
        }
    }

    @Override
    public void onDownloadStatusChanged(FileInfo file, long total, long downloaded, DownloadStatus state) {
        // With pairing and NMEA enabled, a finished download pulls in related data. A video
        // triggers a download of its .NMEA companion. A TYPE_OTHER file triggers a reload of the
        // first list file whose name contains its base name.
        if (AppConfig.pairEnabled && AppConfig.nmeaEnabled
                && state == DownloadStatus.DOWNLOADED) {

            if (file.fileType == FileInfo.FileType.TYPE_VIDEO && camera != null) {
                String videoPath = file.getFile().getAbsolutePath();
                // The same base name with .NMEA is used for the local path and the camera path, so
                // for example "CLIP_0001.MP4" maps to "CLIP_0001.NMEA".
                File nmeaFile = new File(
                        videoPath.substring(0, videoPath.lastIndexOf(".")) + ".NMEA");
                FileInfo nmeaFileInfo = new FileInfo(nmeaFile);
                nmeaFileInfo.path = file.path.substring(0, file.path.lastIndexOf(".")) + ".NMEA";
                camera.downloadFile(nmeaFileInfo, false, 1, true);

            } else if (file.fileType == FileInfo.FileType.TYPE_OTHER) {
                String baseName = file.fileName.substring(0, file.fileName.lastIndexOf("."));
                for (FileInfo candidate : fileList) {
                    if (candidate.fileName.contains(baseName)) {
                        fileManager.queueFileInfoLoad(candidate, false);
                        break;
                    }
                }
            }
        }

        // Both adapters get every download update, whatever the flags above.
        pagerAdapter.onDownloadStateChanged(file, total, downloaded, state);
        thumbnailAdapter.onDownloadStateChanged(file, total, downloaded, state);
    }

    @Override
    public void onCameraListChanged(ArrayList<CameraDevice> cameras) {
        // Reacts only when the preview's camera has left the list: playback pauses and the live
        // view is flagged to refresh.
        if (camera == null) return;
        for (CameraDevice device : cameras) {
            if (device.equals(camera)) {
                return; // Camera still present, no change needed.
            }
        }
        pagerAdapter.pauseVideosIfPlaying();
        LiveFragment.setRefreshPending(true);
    }

    @Override
    public void onDeleteResult(ArrayList<FileInfo> successList, ArrayList<FileInfo> failList) {
        // Deleted files leave the shared list before the rebuild.
        fileList.removeAll(successList);

        if (AppConfig.pairEnabled
                && camera != null
                && camera.type == CameraDevice.CameraType.CAMERA_REMOTE) {
            FileManager.removeOverlaps(fileList, successList);
        }

        if (deleteCallback != null) {
            deleteCallback.onFilesDeleted(successList.toArray(new FileInfo[successList.size()]));
        }

        // Builds one toast from the success text and then, for failures, each failed name on its
        // own line followed by the failure text. For example, one success plus failures A and B
        // gives the success text, a newline, "A\n", "B\n", then the failure text.
        String resultMessage = "";
        if (successList.size() > 0) {
            Logger.info(TAG, "successList: " + successList);
            resultMessage += getString(StringRes.msg_error_delete_success);
        }
        if (failList.size() > 0) {
            if (!resultMessage.equals("")) {
                resultMessage += "\n";
            }
            Logger.info(TAG, "failList: " + failList);
            for (FileInfo file : failList) {
                resultMessage += file.fileName + "\n";
            }
            resultMessage += getString(StringRes.msg_error_delete_fail);
        }
        if (!resultMessage.equals("")) {
            AppContext.showToast(resultMessage, Toast.LENGTH_SHORT);
        }

        // Rebuilds the pages from the trimmed list. If currentFile was deleted, reloadFileList
        // falls back to page 0; if nothing is left, the preview closes.
        reloadFileList(fileList);
    }

    @Override
    public void onSettingsChanged(SettingItem... changedItems) {
        boolean shouldRefreshUI = false;

        for (SettingItem item : changedItems) {
            if (item == null) continue;

            // Leaving playback mode pauses playback, resets the camera in the background, flags
            // the live view and returns at once, ignoring the remaining items.
            if (item.key.equals("mode") && !item.value.equals("playback")) {
                pagerAdapter.pauseVideosIfPlaying();
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        camera.reset();
                    }
                }).start();
                LiveFragment.setRefreshPending(true);
                return;
            }

            // A battery-level change on its own does not redraw the VR icons or reset the image
            // views.
            if (!item.key.equals("battery_level")) {
                shouldRefreshUI = true;
            }
        }

        if (shouldRefreshUI) {
            updateVrIcons();
            if (pagerAdapter != null) {
                pagerAdapter.resetImageViews();
            }
        }
    }

    // ── Thumbnail / list management ──────────────────────────────────────────

    private void refreshThumbnails() {
        // Does nothing while a player is active, so thumbnail work does not compete with playback;
        // otherwise pendingFiles go to the adapter's update.
        if (pagerAdapter.hasActivePlayer()) {
            return;
        }
        thumbnailAdapter.update(pendingFiles);
    }

    private void stopThumbnailLoading() {
        thumbnailAdapter.cancelThumbnails();
    }

    private void selectPage(int index, boolean forceRefresh) {
        // Ignores calls before both adapters have items, as well as indexes past the last page.
        if (pagerAdapter.getCount() == 0
                || thumbnailAdapter.getCount() == 0
                || index >= pagerAdapter.getCount()) {
            return;
        }

        showInfoPanels();
        updateControlsLayout();

        currentFile = pagerItems.get(index).fileInfo;

        // For paired cameras with NMEA enabled, a file whose first sample names no GPS file gets
        // its .NMEA companion downloaded from the camera, unless that file is already on disk.
        if (AppConfig.pairEnabled && AppConfig.nmeaEnabled && camera != null) {
            String gpsFileName = null;
            if (currentFile.samples != null && currentFile.samples.size() > 0) {
                gpsFileName = currentFile.samples.get(0).getGpsFilename();
            }
            if (gpsFileName == null || gpsFileName.equals("")) {
                String videoPath = currentFile.getFile().getAbsolutePath();
                File nmeaFile = new File(
                        videoPath.substring(0, videoPath.lastIndexOf(".")) + ".NMEA");
                if (!nmeaFile.exists()) {
                    FileInfo nmeaFileInfo = new FileInfo(nmeaFile);
                    nmeaFileInfo.path = currentFile.path.substring(
                            0, currentFile.path.lastIndexOf(".")) + ".NMEA";
                    camera.downloadFile(nmeaFileInfo, false, 1, true);
                }
            }
        }

        getActionBar().setTitle(currentFile.fileName, null);
        getActionBar().setListener(null, false);

        // When the pager is already on this index, as in a call from onPageSelected, the page is
        // not set again.
        if (viewPager.getCurrentItem() != index) {
            viewPager.setCurrentItem(index, forceRefresh);
        }

        // The search starts at index, because headers only push list positions later. For example,
        // with list [header, f0, f1, header, f2] and index 2: i=2 holds f1 and is skipped, i=3 is
        // a header, and i=4 holds f2. Row 4 is highlighted, and listIndex becomes 3 so its header
        // is included.
        int listIndex = 0;
        for (int i = index; i < thumbnailAdapter.getCount(); i++) {
            ThumbnailListItem item = (ThumbnailListItem) thumbnailAdapter.getItem(i);
            if (item.header) continue;
            if (item.position == index) {
                // Include the date header right above the item, if there is one.
                listIndex = (i > 0 && ((ThumbnailListItem) thumbnailAdapter.getItem(i - 1)).header)
                        ? i - 1 : i;
                thumbnailAdapter.selectItem(i);
                break;
            }
        }

        // Scrolls only when the target changed, aiming to keep one row before and one row after
        // listIndex in view. It animates when forceRefresh is set and the jump is at most three
        // rows, and jumps otherwise.
        if (selectedListIndex != listIndex) {
            selectedListIndex = listIndex;

            int firstVisible = listView.getFirstVisiblePosition();
            int lastVisible = listView.getLastVisiblePosition();
            int tailIndex = listIndex + 1;
            int headIndex = listIndex - 1 > 0 ? listIndex - 1 : 0;
            int lastItemIndex = listItems.size() - 1;

            // Scroll backward
            if (listIndex - 1 <= firstVisible) {
                if (forceRefresh && firstVisible - (listIndex - 1) <= 3) {
                    listView.smoothScrollToPosition(headIndex);
                    return;
                }
                listView.setSelection(headIndex);
            } else if (listIndex + 1 < lastVisible) {
                return; // Already fully visible.
            } else {
                // Scroll forward
                int target = (listIndex + 1 > lastItemIndex) ? lastItemIndex : listIndex + 1;
                if (forceRefresh && tailIndex - lastVisible <= 3) {
                    listView.smoothScrollToPosition(target);
                    return;
                }
                int selection;
                // lastVisible is -1 before the list has laid out any rows, so the row above
                // listIndex is selected instead.
                if (lastVisible == -1) {
                    selection = listIndex > 0 ? listIndex - 1 : listIndex;
                } else {
                    selection = target - (lastVisible - firstVisible - 1);
                }
                listView.setSelection(selection);
            }
            refreshThumbnails();
        }
    }

    /**
     * Rebuilds both item lists in place from fileList in its order. Folders are skipped, and a
     * date header is inserted whenever the yyyy-MM-dd label differs from the previous file's; for
     * example, three files on two days give five list rows.
     */
    private void reloadFileList(ArrayList<FileInfo> fileList) {
        pagerItems.clear();
        listItems.clear();

        String previousDate = "";
        int newIndex = 0;
        int selectedItem = 0;

        for (FileInfo file : fileList) {
            if (file.fileType == FileInfo.FileType.TYPE_FOLDER) continue;

            String dateLabel = new SimpleDateFormat("yyyy-MM-dd").format(file.timestamp);
            if (!dateLabel.equals(previousDate)) {
                listItems.add(new ThumbnailListItem(dateLabel));
                previousDate = dateLabel;
            }

            pagerItems.add(new PreviewItem(file));
            listItems.add(new ThumbnailListItem(file, newIndex));

            // The page of currentFile is reselected; when no file matches, selectedItem stays 0.
            if (file.equals(currentFile)) {
                selectedItem = pagerItems.size() - 1;
            }
            newIndex++;
        }

        // No previewable file is left (only folders, or everything deleted), so the preview
        // closes.
        if (newIndex == 0) {
            onBackPressedAction();
            return;
        }

        // The adapters are notified before selectPage, which relies on their counts.
        pagerAdapter.notifyDataSetChanged();
        thumbnailAdapter.notifyDataSetChanged();
        selectPage(selectedItem, false);
        refreshThumbnails();
        updateMapVisibility();
        pagerAdapter.setControllerShown(true);
    }

    // ── Map / GPS helpers ────────────────────────────────────────────────────

    private void updateMapVisibility() {
        if (!AppConfig.mapEnabled) return;

        // Uses the pager's current page, so pagerItems must not be empty here.
        int selectedIndex = viewPager.getCurrentItem();
        FileInfo file = pagerItems.get(selectedIndex).fileInfo;

        // A file with samples restores the last map mode, draws its track, and shows the location
        // view plus the dashboard chosen by the stored board mode. Without samples, the map is
        // forced hidden and every GPS overlay is removed.
        if (file.samples != null && file.samples.size() > 0) {
            hasGpsTrack = true;
            mapButton.setVisibility(View.VISIBLE);
            groupLayout.setMapViewMode(groupLayout.getLatestMapViewMode());
            showTrack(file);

            locationInfoView.setVisibility(View.VISIBLE);
            int boardMode = SettingsStore.getInt(
                    "preview_speed_board_mode",
                    SpeedBoardMode.SPEED_BOARD_NORMAL.ordinal());
            boolean isNormalMode = (boardMode == SpeedBoardMode.SPEED_BOARD_NORMAL.ordinal());
            speedDashboard.setVisibility(isNormalMode ? View.VISIBLE : View.GONE);
            simpleSpeedDashboard.setVisibility(isNormalMode ? View.GONE : View.VISIBLE);
        } else {
            hasGpsTrack = false;
            mapButton.setVisibility(View.GONE);
            locationInfoView.setVisibility(View.GONE);
            speedDashboard.setVisibility(View.GONE);
            simpleSpeedDashboard.setVisibility(View.GONE);
            groupLayout.applyMapViewMode(PreviewGroupLayout.MapViewMode.MAP_HIDE, false);
        }

        updateControlsLayout();
    }

    private void showTrack(FileInfo file) {
        if (!AppConfig.mapEnabled) return;
        if (mapView != null) {
            // The previous file's track is cleared first, so a file without samples leaves an
            // empty map.
            mapView.clearTrack();
            if (file.samples == null || file.samples.size() <= 0) {
                return;
            }
            // Before the map is ready, drawing is deferred. The ready listener reruns
            // updateMapVisibility for whatever page is current at that time, and the GPS position
            // is not updated yet.
            if (!mapView.isMapReady()) {
                mapView.setOnMapReadyListener(new TrackMapView.OnMapReadyListener() {
                    @Override
                    public void onMapReady(TrackMapView map) {
                        updateMapVisibility();
                    }
                });
                return;
            }

            // A video draws its whole track with a start marker, moves the camera to the last
            // sample when there are at least two, and places the moving point at the start.
            if (file.fileType == FileInfo.FileType.TYPE_VIDEO) {
                mapView.drawTrack(file.samples);
                GpsPoint startPoint = file.samples.get(0);
                mapView.addMarker(startPoint.getLatitude(), startPoint.getLongitude());
                if (file.samples.size() > 1) {
                    GpsPoint lastPoint = file.samples.get(file.samples.size() - 1);
                    mapView.moveCamera(lastPoint.getLatitude(), lastPoint.getLongitude());
                }
                mapView.addPoint(startPoint.getLatitude(), startPoint.getLongitude(), false);
            } else if (file.fileType == FileInfo.FileType.TYPE_PHOTO) {
                // A photo uses only its first sample, added through both addPoint overloads.
                GpsPoint point = file.samples.get(0);
                mapView.addPoint(point.getLatitude(), point.getLongitude());
                mapView.addPoint(point.getLatitude(), point.getLongitude(), false);
            }
        }
        // Shows the first sample in the overlays, as if playback were at time zero.
        updateGpsPosition(file, 0L);
    }

    private void updateGpsPosition(FileInfo file, long timeMs) {
        if (!AppConfig.mapEnabled) return;
        if (file.samples == null || file.samples.size() <= 0) return;

        // Samples are indexed by whole seconds of playback, so 12,345 ms reads sample 12. Times
        // past the last sample leave the overlays on their previous values.
        int sampleIndex = (int) (timeMs / 1000);
        if (sampleIndex < file.samples.size()) {
            GpsPoint point = file.samples.get(sampleIndex);
            locationInfoView.setGpsData(point);
            speedDashboard.setSpeed(point.getSpeed());

            int speedUnit = unitSettings.get(
                    AppSettings.SettingKey.SPEED_UNIT,
                    Integer.valueOf(0)).intValue();
            simpleSpeedDashboard.showSpeed(point.getSpeed(), speedUnit);

            if (mapView != null) {
                mapView.addPoint(point.getLatitude(), point.getLongitude(), true);
            }
        }
    }

    // ── VR controls ──────────────────────────────────────────────────────────

    private void updateVrButtons() {
        // Every known fisheye mode shows the mode button. 360 VR also shows glass and direction,
        // and ball shows direction. For 360 VR and ball, the control button appears only if the
        // adapter supports motion for photos or videos; asteroid always shows it. An unknown mode
        // returns before the lock button is shown.
        int fisheyeType = SettingsStore.getInt(
                "vr_fisheyes_mode",
                SettingsStore.FisheyeMode.MODE_360_VR.ordinal());

        if (fisheyeType == SettingsStore.FisheyeMode.MODE_NORMAL.ordinal()) {
            vrModeButton.setVisibility(View.VISIBLE);
            glassButton.setVisibility(View.GONE);
            camDirectButton.setVisibility(View.GONE);
            vrControlButton.setVisibility(View.GONE);

        } else if (fisheyeType == SettingsStore.FisheyeMode.MODE_360_VR.ordinal()) {
            vrModeButton.setVisibility(View.VISIBLE);
            glassButton.setVisibility(View.VISIBLE);
            camDirectButton.setVisibility(View.VISIBLE);
            boolean motionSupported = pagerAdapter.isPhotoMotionSupported()
                    || pagerAdapter.isVideoMotionSupported();
            vrControlButton.setVisibility(motionSupported ? View.VISIBLE : View.GONE);

        } else if (fisheyeType == SettingsStore.FisheyeMode.MODE_BALL.ordinal()) {
            vrModeButton.setVisibility(View.VISIBLE);
            glassButton.setVisibility(View.GONE);
            camDirectButton.setVisibility(View.VISIBLE);
            boolean motionSupported = pagerAdapter.isPhotoMotionSupported()
                    || pagerAdapter.isVideoMotionSupported();
            vrControlButton.setVisibility(motionSupported ? View.VISIBLE : View.GONE);

        } else if (fisheyeType == SettingsStore.FisheyeMode.MODE_SEGMENTATION_4IN1.ordinal()) {
            vrModeButton.setVisibility(View.VISIBLE);
            glassButton.setVisibility(View.GONE);
            camDirectButton.setVisibility(View.GONE);
            vrControlButton.setVisibility(View.GONE);

        } else if (fisheyeType == SettingsStore.FisheyeMode.MODE_ASTEROID.ordinal()) {
            vrModeButton.setVisibility(View.VISIBLE);
            glassButton.setVisibility(View.GONE);
            camDirectButton.setVisibility(View.GONE);
            vrControlButton.setVisibility(View.VISIBLE);
        } else {
            return;
        }

        vrLockButton.setVisibility(View.VISIBLE);
    }

    private void updateVrIcons() {
        // Each button's icon follows its stored setting, and a value outside the listed constants
        // leaves that icon unchanged. The lock icon follows canSwipe rather than a stored setting.
        int directionSetting = SettingsStore.getInt("vr_direction", 0);
        int vrSetting = SettingsStore.getInt("vr_settings", 0);
        int fisheyeMode = SettingsStore.getInt(
                "vr_fisheyes_mode",
                SettingsStore.FisheyeMode.MODE_360_VR.ordinal());
        int controlMode = SettingsStore.getInt("vr_control", 0);

        int directionIcon;
        if (directionSetting == SettingsStore.VrDirection.SETTINGS_BOTTOM.ordinal()) {
            directionIcon = DrawableRes.mc_live_btn_cam_bottom;
            camDirectButton.setImageResource(directionIcon);
        } else if (directionSetting == SettingsStore.VrDirection.SETTINGS_UPPER.ordinal()) {
            directionIcon = DrawableRes.mc_live_btn_cam_upper;
            camDirectButton.setImageResource(directionIcon);
        } else if (directionSetting == SettingsStore.VrDirection.SETTINGS_FRONT.ordinal()) {
            directionIcon = DrawableRes.mc_live_btn_cam_front;
            camDirectButton.setImageResource(directionIcon);
        }
        if (vrSetting == SettingsStore.VrSettingsMode.SETTINGS_VR.ordinal()) {
            directionIcon = DrawableRes.mc_live_btn_glass_on;
            glassButton.setImageResource(directionIcon);
        } else if (vrSetting == SettingsStore.VrSettingsMode.SETTINGS_NORMAL.ordinal()) {
            directionIcon = DrawableRes.mc_live_btn_glass_off;
            glassButton.setImageResource(directionIcon);
        }
        if (fisheyeMode == SettingsStore.FisheyeMode.MODE_NORMAL.ordinal()) {
            directionIcon = DrawableRes.mc_live_btn_normal;
            vrModeButton.setImageResource(directionIcon);
        } else if (fisheyeMode == SettingsStore.FisheyeMode.MODE_360_VR.ordinal()) {
            directionIcon = DrawableRes.mc_live_btn_vr;
            vrModeButton.setImageResource(directionIcon);
        } else if (fisheyeMode == SettingsStore.FisheyeMode.MODE_BALL.ordinal()) {
            directionIcon = DrawableRes.mc_live_btn_ball;
            vrModeButton.setImageResource(directionIcon);
        } else if (fisheyeMode == SettingsStore.FisheyeMode.MODE_SEGMENTATION_4IN1.ordinal()) {
            directionIcon = DrawableRes.mc_live_btn_segmentation;
            vrModeButton.setImageResource(directionIcon);
        } else if (fisheyeMode == SettingsStore.FisheyeMode.MODE_ASTEROID.ordinal()) {
            directionIcon = DrawableRes.mc_live_btn_asteroid;
            vrModeButton.setImageResource(directionIcon);
        }
        if (controlMode == SettingsStore.ControlMode.CONTROL_MOTION_WITH_TOUCH.ordinal()) {
            directionIcon = DrawableRes.mc_live_btn_vr_motion_with_touch;
            vrControlButton.setImageResource(directionIcon);
        } else if (controlMode == SettingsStore.ControlMode.CONTROL_MOTION.ordinal()) {
            directionIcon = DrawableRes.mc_live_btn_vr_motion;
            vrControlButton.setImageResource(directionIcon);
        } else if (controlMode == SettingsStore.ControlMode.CONTROL_TOUCH.ordinal()) {
            directionIcon = DrawableRes.mc_live_btn_vr_touch;
            vrControlButton.setImageResource(directionIcon);
        }
        if (pagerAdapter != null) {
            directionIcon = pagerAdapter.canSwipe()
                    ? DrawableRes.mc_live_btn_lock_on
                    : DrawableRes.mc_live_btn_lock_off;
            vrLockButton.setImageResource(directionIcon);
        }
    }

    private void updateVrVisibility() {
        // VR buttons appear only when VR is enabled and the stored display mode is half dewarp,
        // single fisheye or full dewarp. Icons are refreshed in every VR-enabled case.
        int displayMode = SettingsStore.getInt("vr_display_mode", 0);
        if (AppConfig.vrEnabled) {
            boolean dewarpMode = displayMode == SettingsStore.DewarpMode.MODE_HALF_DEWARP.ordinal()
                    || displayMode == SettingsStore.DewarpMode.MODE_SINGLE_FISHEYES.ordinal()
                    || displayMode == SettingsStore.DewarpMode.MODE_FULL_DEWARP.ordinal();
            if (dewarpMode) {
                updateVrButtons();
            } else {
                vrModeButton.setVisibility(View.GONE);
                glassButton.setVisibility(View.GONE);
                camDirectButton.setVisibility(View.GONE);
                vrControlButton.setVisibility(View.GONE);
                vrLockButton.setVisibility(View.GONE);
            }
            updateVrIcons();
        } else {
            vrModeButton.setVisibility(View.GONE);
            glassButton.setVisibility(View.GONE);
            camDirectButton.setVisibility(View.GONE);
            vrControlButton.setVisibility(View.GONE);
            vrLockButton.setVisibility(View.GONE);
        }
    }

    // ── Layout helpers ───────────────────────────────────────────────────────

    private void showInfoPanels() {
        // With a GPS track, the location view is shown, and the simple dashboard only in simple
        // board mode. The full dashboard keeps the visibility that updateMapVisibility gave it,
        // and the VR buttons are recomputed rather than shown outright.
        infoHidden = false;
        shortcutLayout.setVisibility(View.VISIBLE);
        pagerAdapter.setControllerShown(true);

        if (AppConfig.mapEnabled && hasGpsTrack) {
            locationInfoView.setVisibility(View.VISIBLE);
            int boardMode = SettingsStore.getInt(
                    "preview_speed_board_mode",
                    SpeedBoardMode.SPEED_BOARD_NORMAL.ordinal());
            boolean isNormalMode = (boardMode == SpeedBoardMode.SPEED_BOARD_NORMAL.ordinal());
            simpleSpeedDashboard.setVisibility(isNormalMode ? View.GONE : View.VISIBLE);
        }

        updateVrVisibility();
    }

    private void hidePanels() {
        // Counterpart of showInfoPanels; the full speed dashboard is not hidden here.
        infoHidden = true;
        shortcutLayout.setVisibility(View.GONE);
        pagerAdapter.setControllerShown(false);

        if (AppConfig.mapEnabled) {
            locationInfoView.setVisibility(View.GONE);
            simpleSpeedDashboard.setVisibility(View.GONE);
        }

        hideVrButtons();
    }

    private void hideVrButtons() {
        vrModeButton.setVisibility(View.GONE);
        camDirectButton.setVisibility(View.GONE);
        glassButton.setVisibility(View.GONE);
        vrControlButton.setVisibility(View.GONE);
        vrLockButton.setVisibility(View.GONE);
    }

    private void updateControlsLayout() {
        boolean isLandscape = getResources().getConfiguration().orientation
                == Configuration.ORIENTATION_LANDSCAPE;

        // Landscape without the scale-tap lock always overlays the bar. Otherwise the bar is shown
        // and overlays only in full screen with the map not at half size: portrait full screen
        // with a mini map overlays, while the same with a half map does not.
        if (!orientationLocked && isLandscape) {
            getActionBar().setCoverMode(true);
        } else {
            boolean isMapHalf = groupLayout.getMapViewMode()
                    == PreviewGroupLayout.MapViewMode.MAP_HALF;
            getActionBar().setCoverMode(!isMapHalf && fullScreen);
            getActionBar().show();
        }

        int vis = getActionBar().isShown() && getActionBar().isExpanded()
                ? View.VISIBLE : View.GONE;
        actionBarSpacer.setVisibility(vis);
    }

    private void updateDashboardPosition() {
        if (!AppConfig.mapEnabled) return;
        boolean isLandscape = getResources().getConfiguration().orientation
                == Configuration.ORIENTATION_LANDSCAPE;
        // Clears any drag offset. In landscape, the dashboard is pushed down by the spacer's
        // layout height to clear the overlaid action bar.
        speedDashboard.setTranslationX(0);
        speedDashboard.setTranslationY(isLandscape ? actionBarSpacer.getLayoutParams().height : 0);
    }

    private void enableOrientationListener() {
        // Creates at most one listener at a time.
        if (orientationListener == null) {
            // Listens until the device reads within 30 degrees of upright (0–30, or 330 and up),
            // then releases the forced portrait and removes itself. The lower bound excludes the
            // -1 that OrientationEventListener reports when the device lies flat.
            orientationListener = new OrientationEventListener(getActivity()) {
                @Override
                public void onOrientationChanged(int orientation) {
                    if ((orientation >= 0 && orientation <= 30) || orientation >= 330) {
                        getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
                        orientationLocked = false;
                        disableOrientationListener();
                    }
                }
            };
            orientationListener.enable();
        }
    }

    private void disableOrientationListener() {
        if (orientationListener != null) {
            // Nulling the field lets enableOrientationListener create a fresh listener later.
            orientationListener.disable();
            orientationListener = null;
        }
    }

    /**
     * Wires up the touch-drag behavior for the full {@link SpeedDashboard} so the
     * user can reposition it, and the tap-to-restore behavior for the compact
     * {@link SimpleSpeedDashboard} view.
     */
    private void bindSpeedDashboards(final SpeedDashboard speedDashboard,
                                      final SimpleSpeedDashboard simpleSpeedDashboard) {
        if (speedDashboard == null || simpleSpeedDashboard == null) return;

        // Touch position on screen and the dashboard's translation at ACTION_DOWN; each move adds
        // the finger's displacement to the starting translation.
        final Point dragStartPosition = new Point();
        final Point dragInitialPosition = new Point();

        speedDashboard.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                int rawX = (int) event.getRawX();
                int rawY = (int) event.getRawY();

                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        dragStartPosition.set(rawX, rawY);
                        dragInitialPosition.set(
                                (int) speedDashboard.getTranslationX(),
                                (int) speedDashboard.getTranslationY());
                        // Dimmed and raised above its siblings while dragging.
                        speedDashboard.setAlpha(0.4f);
                        speedDashboard.bringToFront();
                        break;

                    case MotionEvent.ACTION_MOVE:
                        // For example, down at (500, 800) with translation (0, 0), then a move to
                        // (560, 760), gives translation (60, -40).
                        speedDashboard.setTranslationX(
                                dragInitialPosition.x + rawX - dragStartPosition.x);
                        speedDashboard.setTranslationY(
                                dragInitialPosition.y + rawY - dragStartPosition.y);
                        break;

                    case MotionEvent.ACTION_UP:
                        speedDashboard.setTranslationX(
                                dragInitialPosition.x + rawX - dragStartPosition.x);
                        speedDashboard.setTranslationY(
                                dragInitialPosition.y + rawY - dragStartPosition.y);
                        speedDashboard.setAlpha(1.0f);

                        // If dropped near or beyond the parent's edges, collapse to the simple view.
                        View parentView = (View) speedDashboard.getParent();
                        int dashboardWidth = speedDashboard.getWidth();
                        if (parentView != null) {
                            int[] parentLocation = new int[2];
                            parentView.getLocationOnScreen(parentLocation);
                            int margin = dashboardWidth / 4;
                            boolean droppedOutside = !(
                                    rawX >= parentLocation[0] + margin
                                    && rawY >= parentLocation[1] + margin
                                    && rawX <= parentLocation[0] + parentView.getWidth() - margin
                                    && rawY <= parentLocation[1] + parentView.getHeight() - margin);
                            // A drop outside swaps to the simple dashboard, which stays hidden
                            // while overlays are hidden. The full dashboard goes back to its
                            // pre-drag offset, and the simple board mode is persisted.
                            if (droppedOutside) {
                                simpleSpeedDashboard.setVisibility(
                                        infoHidden ? View.GONE : View.VISIBLE);
                                speedDashboard.setVisibility(View.GONE);
                                speedDashboard.setTranslationX(dragInitialPosition.x);
                                speedDashboard.setTranslationY(dragInitialPosition.y);
                                SettingsStore.putInt(
                                        "preview_speed_board_mode",
                                        SpeedBoardMode.SPEED_BOARD_SIMPLE.ordinal());
                            }
                        }
                        break;
                }
                // Consuming every event, ACTION_DOWN included, keeps the later MOVE and UP events
                // coming to this view.
                return true;
            }
        });

        simpleSpeedDashboard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping the simple dashboard brings back the full one and persists the normal
                // board mode.
                speedDashboard.setVisibility(View.VISIBLE);
                simpleSpeedDashboard.setVisibility(View.GONE);
                SettingsStore.putInt(
                        "preview_speed_board_mode",
                        SpeedBoardMode.SPEED_BOARD_NORMAL.ordinal());
            }
        });
    }

    // ── Factory ──────────────────────────────────────────────────────────────

    public static void launch(FileInfo fileInfo, ArrayList<FileInfo> fileList,
                              CameraDevice camera, DeleteCallback deleteCallback,
                              boolean animate) {
        // Overload for callers that do not come from the live view.
        launch(fileInfo, fileList, camera, deleteCallback, false, animate);
    }

    public static void launch(FileInfo fileInfo, ArrayList<FileInfo> fileList,
                              CameraDevice camera, DeleteCallback deleteCallback,
                              boolean fromLiveView, boolean animate) {
        // The fields are assigned before FragmentNavigator.show, so onCreate and onCreateView see
        // them; fileList and camera are kept by reference.
        PreviewFragment fragment = new PreviewFragment();
        fragment.currentFile = fileInfo;
        fragment.fileList = fileList;
        fragment.camera = camera;
        fragment.deleteCallback = deleteCallback;
        fragment.fromLiveView = fromLiveView;
        FragmentNavigator.show(fragment, true);
    }
}
