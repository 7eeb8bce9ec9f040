/*
 * Shows the media of one source (a local folder, a remote camera or an OTG device) as swipeable
 * tab pages (all, video, photo, plus a fourth group for backups or music), in list, grid or map
 * views, and lets the user download, share, delete or pick files for the editor. newInstance or
 * openWithItems sets the source fields on a new instance before it is shown; onCreate builds the
 * groups and the pager adapter once, and onCreateView binds views and either requests a listing
 * from FileManager or rebuilds the pages from the cached listing. Listings return through
 * onFileListLoaded, which may chain another listing (to fetch pair folders first or to step into a
 * lone folder) before populateTabs or populateByName refill folderGroups for the adapter.
 * Selection state lives in the adapter, while applySelectionMode and applyViewMode switch the
 * action bar buttons, tab row and selection bar between browsing and selecting.
 */
package com.zenlavik.fnmulticam.folder;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.viewpager.widget.ViewPager;

import com.zenlavik.fnmulticam.AppConfig;
import com.zenlavik.fnmulticam.AppContext;
import com.zenlavik.fnmulticam.ColorRes;
import com.zenlavik.fnmulticam.DrawableRes;
import com.zenlavik.fnmulticam.IdRes;
import com.zenlavik.fnmulticam.LayoutRes;
import com.zenlavik.fnmulticam.StringRes;
import com.zenlavik.fnmulticam.camera.CameraDevice;
import com.zenlavik.fnmulticam.dialog.DialogUtils;
import com.zenlavik.fnmulticam.dialog.ProgressDialogHelper;
import com.zenlavik.fnmulticam.file.FileInfo;
import com.zenlavik.fnmulticam.file.FileInfo.FileType;
import com.zenlavik.fnmulticam.file.FileManager;
import com.zenlavik.fnmulticam.fragment.preview.PreviewFragment;
import com.zenlavik.fnmulticam.settings.SettingItem;
import com.zenlavik.fnmulticam.settings.SettingsStore;
import com.zenlavik.fnmulticam.launch.BaseFragment;
import com.zenlavik.fnmulticam.launch.FragmentNavigator;
import com.zenlavik.fnmulticam.editing.fragment.EditingFragment;
import com.zenlavik.fnmulticam.editing.fragment.EditingFragment.EditingStatus;
import com.zenlavik.fnmulticam.editing.fragment.RecorderFragment;
import com.zenlavik.fnmulticam.folder.FolderMapView.FolderMapReadyListener;
import com.zenlavik.fnmulticam.folder.FolderPagerAdapter.FolderLongClickListener;
import com.zenlavik.fnmulticam.folder.FolderPagerAdapter.FolderPopupListener;
import com.zenlavik.fnmulticam.widget.FNActionBar;
import com.zenlavik.fnmulticam.widget.FNActionBar.ActionBarItem;
import com.zenlavik.fnmulticam.widget.FNActionBar.ActionBarListener;
import com.zenlavik.fnmulticam.widget.FNViewPager;
import com.zenlavik.fnmulticam.widget.MessageDialog;
import com.zenlavik.fnmulticam.widget.MessageDialog.DialogButtonListener;
import com.fusionnextinc.fnediting.EditingType;
import com.fusionnextinc.fnediting.FNEditingManager;
import com.fusionnextinc.fnediting.item.MusicItem;
import com.fusionnextinc.fnediting.item.EditingItem;
import com.fusionnextinc.fnediting.item.ImageItem;
import com.fusionnextinc.fnediting.item.PhotoItem;
import com.fusionnextinc.fnediting.item.VideoItem;

import app.device.ViewScaler;
import app.sdk.event.DownloadStatus;
import app.device.Logger;
import lib.camera.protocol.model.file.VirtualFile;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;

public class FolderFragment extends BaseFragment implements PreviewFragment.DeleteCallback {
    private static final String TAG = "FolderFragment";
    /**
     * Static, so it is shared by every instance: whichever FolderFragment next creates its view
     * while this is true requests a fresh listing and then clears it.
     */
    public static boolean syncPending;
    /**
     * Starting value that populateTabs and populateByName give singleTypeMode before scanning the
     * files; it is read from AppConfig once, when the class is loaded.
     */
    private final static boolean singleTypeDefault = AppConfig.singleTypeDefault;
    /**
     * Static, so the chosen tab outlives this instance and carries over to the new fragments that
     * openWithItems creates for subfolders or other sources; it is forced back to 0 on each new
     * listing when lockFolders is on.
     */
    private static int currentTab;
    /**
     * Built in onCreate and used only in onCreateView, where scaleViewTree is applied to the
     * freshly inflated layout.
     */
    private ViewScaler thumbnailLoader;
    private FNViewPager viewPager;
    private LinearLayout tabLayout;
    private RelativeLayout selectionBar;
    private ImageView allTabIcon;
    private ImageView videoTabIcon;
    private ImageView photoTabIcon;
    private ImageView backupTabIcon;
    private ImageView shareButton;
    private ImageView selectToggleButton;
    private ImageView deleteButton;
    /**
     * One group per pager page: index 0 is the all (or lock) page, 1 video (or DCIM), 2 photo, and
     * 3 either backup or music. The same list object goes to the adapter in onCreate, and
     * resetTabs only clears and refills it, so the field itself is never reassigned.
     */
    private ArrayList<FolderGroup> folderGroups = new ArrayList<>();
    /**
     * True while every non-folder file in the listing has the same type; then the tab row stays
     * hidden and onPageSelected stops recording the page into currentTab.
     */
    private boolean singleTypeMode = singleTypeDefault;
    /**
     * Set in onCreate, so only the first view of an instance starts a listing.
     */
    private boolean needsInitialLoad;
    /**
     * Restored from the "folder_mode" setting in onCreateView and onBackPressedAction; map mode is
     * never written to that setting, so it never survives a reopen.
     */
    private FolderViewMode viewMode;
    /**
     * Source popup entries. Each source entry carries four data slots: the FolderSourceType, the
     * path to open, a value passed on as the OTG VirtualFile (null for other sources) and the
     * CameraDevice (null for local folders). onItemClick and onCameraListChanged depend on that
     * layout.
     */
    private ActionBarItem[] actionBarItems;
    /**
     * Index into actionBarItems of the source being shown; its title and subtitle become the
     * action bar title, so it must stay in range whenever actionBarItems changes.
     */
    private int selectedFolderIndex;
    /**
     * View mode popup entries, each carrying a single FolderViewMode as its data, which is how
     * onItemClick tells them apart from source entries.
     */
    private FNActionBar.ActionBarItem[] menuItems;
    private FolderSourceType folderType;
    private String currentPath;
    private CameraDevice deviceSource;
    /**
     * True for fragments opened from newInstance or from the source popup, false for subfolders
     * opened by tapping a folder. While true, a listing that holds exactly one folder is stepped
     * into automatically, and the back press resets the device.
     */
    private boolean folderNavEnabled;
    /**
     * Passed to listFilesAsync when the source is an OTG device, for the first listing of this
     * fragment.
     */
    private VirtualFile otgDevice;
    private FileManager mediaManager;
    /**
     * Last full listing returned for this source, kept so that onCreateView can rebuild pages
     * without listing again and so the map and the delete callbacks can work on it.
     */
    private ArrayList<FileInfo> allFiles;
    /**
     * Mirrors whether the adapter is in selection mode; set only through applySelectionMode and
     * read by item clicks and the back press.
     */
    private boolean inSelectionMode;
    /**
     * Created once in onCreate and re-attached to each new pager in onCreateView, so selection and
     * loaded state live beyond a single view.
     */
    private FolderPagerAdapter pageAdapter;
    /**
     * Created only when AppConfig.mapSupported is set, anew with each view; every use checks it
     * for null.
     */
    private FolderMapView mapView;
    /**
     * True whenever an editingType was given, which turns this fragment into a clip picker for the
     * editor instead of a browser.
     */
    private boolean editingMode;
    private EditingType editingType;
    private EditingStatus editingStatus;
    /**
     * Files whose thumbnail file was absent when a thumbnail change was reported; the whole list
     * is handed to the adapter on each page change, resume and repopulation.
     */
    private ArrayList<FileInfo> missingFiles;
    /**
     * Pair folders returned by the first lock-folder listing. While null, populateByName only
     * dismisses the progress dialog.
     */
    private ArrayList<FileInfo> pairSelection;
    /**
     * Handles taps on the action bar title and on entries of both popups (view modes and sources),
     * telling the entries apart by their data.
     */
    private final ActionBarListener actionBarListener = new ActionBarListener() {
        @Override
        public void onTitleClick() {
            // With a single source there is nothing to switch to, so the title tap does nothing.
            if (actionBarItems.length > 1) {
                getActionBar().showPopupItems(actionBarItems, true);
            }
        }

        @Override
        public void onItemClick(ActionBarItem item, int index) {
            Object[] data = item.data;
            Logger.debug(TAG, String.valueOf(data.length));
            // A view mode entry has exactly one FolderViewMode in its data; source entries have
            // four slots, so length alone separates the two kinds.
            if (data.length == 1 && data[0] instanceof FolderViewMode) {
                // view mode
                FolderViewMode newMode = (FolderViewMode) data[0];
                // Map mode is applied but not saved, so the next open and the back press from the
                // map fall back to the saved list or grid mode.
                if (newMode != FolderViewMode.MODE_MAP) {
                    SettingsStore.putInt("folder_mode", newMode.ordinal());
                }
                applyViewMode(newMode);
            } else if (data.length > 3) {
                // folder source
                CameraDevice cameraDevice = (CameraDevice) data[3];
                // A local source always opens; a camera source opens only if it can enter playback
                // mode, otherwise the tap is ignored.
                if (cameraDevice == null || cameraDevice.canEnterMode(true, CameraDevice.CameraMode.MODE_PLAYBACK)) {
                    // Only OTG entries pass their third slot on as the VirtualFile. Both calls use
                    // paired true, so a lone folder in the new listing is stepped into, and the
                    // last argument true makes openWithItems use FragmentNavigator.show instead of
                    // replace.
                    if (cameraDevice != null && cameraDevice.type == CameraDevice.CameraType.CAMERA_OTG) {
                        openWithItems(actionBarItems, index, (FolderSourceType) data[0], (String) data[1], (VirtualFile) data[2], cameraDevice, true, editingType, editingStatus, true);
                    } else {
                        openWithItems(actionBarItems, index, (FolderSourceType) data[0], (String) data[1], null, cameraDevice, true, editingType, editingStatus, true);
                    }
                }
            }
        }
    };
    /**
     * Right action bar button; opens the view mode popup whose choices come back through
     * actionBarListener.onItemClick.
     */
    private final View.OnClickListener onSelectClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            getActionBar().showPopupItems(menuItems, true);
        }
    };
    /**
     * Select-all button. It scans the current page and enters selection mode only if the page has
     * at least one file; with only folders it shows the cannot-select toast, and with nothing at
     * all the no-files toast.
     */
    private final View.OnClickListener selectAllListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // haveFolders matters only when no file is found, since the loop stops at the first
            // file.
            boolean haveFiles = false, haveFolders = false;
            for (FolderItem item : folderGroups.get(viewPager.getCurrentItem()).items) {
                // Date header rows and rows with no file, such as the music record entry, are not
                // counted.
                if (!item.header && item.file != null) {
                    if (item.file.fileType == FileType.TYPE_FOLDER) {
                        haveFolders = true;
                    } else {
                        haveFiles = true;
                        break;
                    }
                }
            }
            // Selection mode is entered with no item preselected (-1) and allChecked false.
            if (haveFiles) {
                applySelectionMode(true, -1, false);
            } else {
                AppContext.showToast(haveFolders ? StringRes.fn_msg_folder_can_not_selected : StringRes.fn_msg_no_files, 0);
            }
        }
    };
    /**
     * Single listener for the four tab icons and the three selection bar buttons, dispatched by
     * view id.
     */
    private final View.OnClickListener tabClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            int id = v.getId();
            // Page indexes 0 to 3 match the group order in folderGroups; moving the pager also
            // fires onPageSelected once the listener is attached, which records currentTab.
            if (id == IdRes.img_all) {
                viewPager.setCurrentItem(0);
                // In lock-folder camera mode each tab stands for one camera folder, so the folder
                // path from tabPath is shown under the title.
                if (AppConfig.lockFolders && folderType == FolderSourceType.TYPE_CAMERA) {
                    currentPath = tabPath(0);
                    getActionBar().setMsg(currentPath);
                }
            } else if (id == IdRes.img_video) {
                viewPager.setCurrentItem(1);
                if (AppConfig.lockFolders && folderType == FolderSourceType.TYPE_CAMERA) {
                    currentPath = tabPath(1);
                    getActionBar().setMsg(currentPath);
                }
            } else if (id == IdRes.img_photo) {
                viewPager.setCurrentItem(2);
                if (AppConfig.lockFolders && folderType == FolderSourceType.TYPE_CAMERA) {
                    currentPath = tabPath(2);
                    getActionBar().setMsg(currentPath);
                }
            } else if (id == IdRes.img_backup) {
                // The backup icon works only once there are at least four groups; otherwise the
                // tap is ignored.
                if (folderGroups.size() < 4) {
                    return;
                }
                viewPager.setCurrentItem(3);
                if (AppConfig.lockFolders && folderType == FolderSourceType.TYPE_CAMERA) {
                    currentPath = tabPath(3);
                    getActionBar().setMsg(currentPath);
                }
            } else if (id == IdRes.img_left) {
                // share or download
                final ArrayList<FolderItem> selected = pageAdapter.getSelectedItems();
                // Camera and OTG sources download the selection to the phone, local sources share
                // it; applySelectionMode sets the matching icon on this button.
                if (folderType == FolderSourceType.TYPE_CAMERA || folderType == FolderSourceType.TYPE_OTG) {
                    // download
                    String msg = getString(selected.size() > 1 ? StringRes.fn_msg_file_download : StringRes.fn_msg_file_download_single);
                    // Nothing happens until the user confirms; cancelling leaves the selection as
                    // it was.
                    DialogUtils.showDialog(getActivity(), null, msg, Gravity.CENTER, getString(StringRes.fn_btn_download), new DialogButtonListener() {
                        @Override
                        public void onClick(MessageDialog dialog, int which) {
                            for (FolderItem folderItem : selected) {
                                FileInfo file = folderItem.file;
                                // Skips files that already exist locally or whose position is not
                                // -1. For the rest, position is set from the length of the cache
                                // file and offset from the file size before the download is
                                // queued, so pressing download again on the same files queues
                                // nothing new.
                                if (!file.getFile().exists() && file.position == -1) {
                                    file.position = file.getFileCacheDir().length();
                                    file.offset = file.size;
                                    deviceSource.downloadFile(file, false, 1, true);
                                }
                            }
                            // The adapter is refreshed so the queued files can show their download
                            // state, then selection mode ends.
                            pageAdapter.notifyDataChanged();
                            applySelectionMode(false, -1, false);
                        }
                    }, getString(StringRes.fn_btn_cancel), null);
                } else {
                    // share
                    FileInfo[] files = new FileInfo[selected.size()];
                    // Files are passed to shareFiles in the order the adapter returns the
                    // selection.
                    for (int i = 0; i < selected.size(); i++) {
                        files[i] = selected.get(i).file;
                    }
                    mediaManager.shareFiles(getActivity(), files);
                }
            } else if (id == IdRes.img_center) {
                // Passes allChecked true only when nothing is selected yet; with an existing
                // selection it re-enters selection mode with allChecked false.
                if (pageAdapter.hasSelection()) {
                    applySelectionMode(true, -1, false);
                } else {
                    applySelectionMode(true, -1, true);
                }
            } else if (id == IdRes.img_right) {
                // delete
                final ArrayList<FolderItem> selected = pageAdapter.getSelectedItems();
                // The confirmation wording depends on the source and on whether one or several
                // items are selected.
                String msg;
                // Lock-folder camera sources use the pair-file wording.
                if (AppConfig.lockFolders && folderType == FolderSourceType.TYPE_CAMERA) {
                    msg = getString(selected.size() > 1 ? StringRes.fn_msg_pair_file_delete : StringRes.fn_msg_pair_file_delete_single);
                } else {
                    msg = getString(selected.size() > 1 ? StringRes.fn_msg_file_delete : StringRes.fn_msg_file_delete_single);
                }
                DialogUtils.showDialog(getActivity(), null, msg, Gravity.CENTER, getString(StringRes.fn_btn_delete), new DialogButtonListener() {
                    @Override
                    public void onClick(MessageDialog dialog, int which) {
                        // The files are gathered from selected before the adapter's selection is
                        // cleared.
                        FileInfo[] files = new FileInfo[selected.size()];
                        for (int i = 0; i < selected.size(); i++) {
                            files[i] = selected.get(i).file;
                        }
                        clearAdapterSelection();
                        // The delete runs asynchronously, and selection mode is left right after
                        // it starts, not when it finishes.
                        mediaManager.deleteFilesAsync(deviceSource, getActivity(), files);
                        applySelectionMode(false, -1, false);
                    }
                }, getString(StringRes.fn_btn_cancel), null);
            }
        }
    };
    /**
     * Attached to the pager only in onResume, so page changes made before that are not reported
     * unless onPageSelected is called directly, as applyViewMode does.
     */
    private final ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.OnPageChangeListener() {
        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        }

        @Override
        public void onPageSelected(int position) {
            // In single-type mode the pager's page is not remembered, so currentTab keeps the tab
            // chosen while several types were shown.
            if (!singleTypeMode) {
                currentTab = position;
            }
            // Uses currentTab rather than position, so in single-type mode the shown path stays on
            // the remembered tab.
            if (AppConfig.lockFolders && folderType == FolderSourceType.TYPE_CAMERA) {
                currentPath = tabPath(currentTab);
                getActionBar().setMsg(currentPath);
            }
            // Icons and missing thumbnails are refreshed for the new page each time.
            updateTabIcons();
            refreshMissingFiles();
        }

        @Override
        public void onPageScrollStateChanged(int state) {
        }
    };
    /**
     * Tap handler for page items. It checks in order: the record entry, rows with no file,
     * selection mode, folders, and finally files.
     */
    private FolderPopupListener itemClickListener = new FolderPopupListener() {
        @Override
        public void onItemClick(FolderGroup group, FolderItem folderItem, int position, FileInfo file) {
            Logger.info(TAG, "position: " + position + ", onPopupItemClick: " + file);
            // The record entry exists only on the music page in audio editing; it opens the
            // recorder, except in selection mode where it does nothing.
            if (folderItem.special && folderItem.specialType == SpecialItemType.EXTENSION_RECORD) {
                // open music record
                if (!inSelectionMode) {
                    RecorderFragment.open(editingType, editingStatus, false);
                }
                return;
            }
            // Header rows have no file, so taps on them are ignored.
            if (file == null) {
                return;
            }
            // In selection mode only the title count is refreshed here; folders get a toast
            // instead, as they cannot be selected.
            if (inSelectionMode) {
                if (file.fileType == FileType.TYPE_FOLDER) {
                    AppContext.showToast(StringRes.fn_msg_folder_can_not_selected, 0);
                } else {
                    updateSelectionBar();
                }
            } else if (file.fileType == FileType.TYPE_FOLDER) {
                // A folder opens as a new fragment that replaces this one, keeping the current
                // source entry, with paired false so it is not stepped through automatically; OTG
                // sources also pass the folder's own sourceFile.
                if (deviceSource != null && deviceSource.type == CameraDevice.CameraType.CAMERA_OTG) {
                    openWithItems(actionBarItems, selectedFolderIndex, folderType, file.path, file.sourceFile, deviceSource, false, editingType, editingStatus, false);
                } else {
                    openWithItems(actionBarItems, selectedFolderIndex, folderType, file.path, null, deviceSource, false, editingType, editingStatus, false);
                }
            } else {
                // When picking clips for the editor a tap starts selection at that item rather
                // than opening a preview.
                if (editingMode) {
                    applySelectionMode(true, position, false);
                } else {
                    // The preview gets the current page's file list (files only, no headers or
                    // folders), so it can move between the files of that page.
                    int tab = viewPager.getCurrentItem();
                    FolderGroup group1 = folderGroups.get(tab);
                    PreviewFragment.launch(file, group1.files, deviceSource, FolderFragment.this, true, false);
                }
            }
        }
    };
    /**
     * Long press enters selection mode at the pressed item; it always returns true, so the press
     * is consumed even when nothing happens.
     */
    private final FolderLongClickListener itemLongClickListener = new FolderLongClickListener() {
        @Override
        public boolean onItemLongClick(FolderGroup group, int tabPosition, FileInfo file) {
            Logger.info(TAG, "position: " + tabPosition + ", onItemLongClick: " + file);
            // Header rows carry no file and are ignored.
            if (file == null) {
                return true;
            }
            if (file.fileType == FileType.TYPE_FOLDER) {
                AppContext.showToast(StringRes.fn_msg_folder_can_not_selected, 0);
            } else {
                applySelectionMode(true, tabPosition, false);
            }
            return true;
        }
    };

    /**
     * Builds the list of sources for the action bar popup and shows a new fragment for the given
     * source on the back stack. When remote or OTG cameras are enabled in AppConfig, cameras are
     * listed first, then the app folder, the phone folder and the SD card; otherwise the local
     * folders come first and cameras last. Cameras are left out in editing mode.
     * selectedFolderIndex is set to items.size() just before the matching entry is added, so it
     * equals that entry's final index; with no match it stays 0.
     */
    public static void newInstance(Context context, FolderSourceType type, String path,
                                   VirtualFile otgDevice, CameraDevice cameraDevice, EditingType editingType, EditingStatus editingStatus, boolean allowBack) {
        FolderFragment f = new FolderFragment();
        f.folderType = type;
        f.otgDevice = otgDevice;
        f.deviceSource = cameraDevice;
        f.currentPath = path;
        f.folderNavEnabled = true;
        f.selectedFolderIndex = 0;
        f.editingType = editingType;
        f.editingStatus = editingStatus;
        f.editingMode = editingType != null;

        // Example: with a remote camera A, an OTG camera B and the app folder, and cameraDevice B,
        // the list is A, B, app folder and selectedFolderIndex is 1.
        ArrayList<ActionBarItem> items = new ArrayList<>();
        ArrayList<CameraDevice> cameras = CameraDevice.getInstances();
        // This loop and the one below run under opposite conditions, so each camera is added at
        // most once.
        if (AppConfig.remoteCameras || AppConfig.otgCameras) {
            for (CameraDevice c : cameras) {
                // The flag is checked per camera, so in editing mode no camera entry is made and
                // only local folders remain.
                if (c.type == CameraDevice.CameraType.CAMERA_REMOTE && !f.editingMode) {
                    if (cameraDevice != null && cameraDevice.equals(c)) {
                        f.selectedFolderIndex = items.size();
                    }
                    items.add(new ActionBarItem(DrawableRes.mc_actionbar_folder_camera, c.label, c.state.token,
                            ColorRes.mc_actionbar_pop_item_start_bg, ColorRes.mc_actionbar_pop_item_end_bg,
                            ColorRes.mc_actionbar_popup_title, ColorRes.mc_actionbar_popup_msg, FolderSourceType.TYPE_CAMERA, c.state.token, null, c));
                } else if (c.type == CameraDevice.CameraType.CAMERA_OTG && !f.editingMode) {
                    if (cameraDevice != null && cameraDevice.equals(c)) {
                        f.selectedFolderIndex = items.size();
                    }
                    // OTG entries are tagged TYPE_OTG and carry c.state.status in the third slot.
                    ActionBarItem temp = new ActionBarItem(DrawableRes.mc_actionbar_folder_camera, c.label, c.state.token,
                            ColorRes.mc_actionbar_pop_item_start_bg, ColorRes.mc_actionbar_pop_item_end_bg,
                            ColorRes.mc_actionbar_popup_title, ColorRes.mc_actionbar_popup_msg, FolderSourceType.TYPE_OTG, c.state.token, c.state.status, c);
                    items.add(temp);
                }
            }
        }
        // The app folder entry; its title depends on whether the app folder is the phone folder
        // itself.
        if (AppContext.folderPath != null) {
            // path is compared only when no camera is given, so a local source must be opened with
            // a non-null path.
            if (cameraDevice == null && path.equals(AppContext.folderPath)) {
                f.selectedFolderIndex = items.size();
            }
            items.add(new ActionBarItem(DrawableRes.mc_actionbar_folder_local, context.getString(AppConfig.appFolderIsPhone ? StringRes.fn_title_phone_folder : StringRes.fn_title_phone_app_folder), AppContext.folderPath,
                    ColorRes.mc_actionbar_pop_item_start_bg, ColorRes.mc_actionbar_pop_item_end_bg,
                    ColorRes.mc_actionbar_popup_title, ColorRes.mc_actionbar_popup_msg, FolderSourceType.TYPE_LOCAL, AppContext.folderPath, null, null));
        }
        // The phone folder is listed separately only when it differs from the app folder.
        if (AppContext.phoneFolder != null && !AppConfig.appFolderIsPhone) {
            if (cameraDevice == null && path.equals(AppContext.phoneFolder)) {
                f.selectedFolderIndex = items.size();
            }
            items.add(new ActionBarItem(DrawableRes.mc_actionbar_folder_local, context.getString(StringRes.fn_title_phone_folder), AppContext.phoneFolder,
                    ColorRes.mc_actionbar_pop_item_start_bg, ColorRes.mc_actionbar_pop_item_end_bg,
                    ColorRes.mc_actionbar_popup_title, ColorRes.mc_actionbar_popup_msg, FolderSourceType.TYPE_LOCAL, AppContext.phoneFolder, null, null));
        }
        // The SD card entry is offered only when no camera kind is enabled and lock folders are
        // off.
        if (AppContext.sdPath != null && !AppConfig.remoteCameras && !AppConfig.otgCameras && !AppConfig.lockFolders) {
            if (cameraDevice == null && path.equals(AppContext.sdPath)) {
                f.selectedFolderIndex = items.size();
            }
            items.add(new ActionBarItem(DrawableRes.mc_actionbar_folder_local_sd, context.getString(StringRes.fn_title_phone_sd_folder), AppContext.sdPath,
                    ColorRes.mc_actionbar_pop_item_start_bg, ColorRes.mc_actionbar_pop_item_end_bg,
                    ColorRes.mc_actionbar_popup_title, ColorRes.mc_actionbar_popup_msg, FolderSourceType.TYPE_LOCAL, AppContext.sdPath, null, null));
        }
        // Cameras go at the end of the list when neither camera kind is enabled in AppConfig.
        if (!AppConfig.remoteCameras && !AppConfig.otgCameras) {
            for (CameraDevice c : cameras) {
                if (c.type == CameraDevice.CameraType.CAMERA_REMOTE && !f.editingMode) {
                    if (cameraDevice != null && cameraDevice.equals(c)) {
                        f.selectedFolderIndex = items.size();
                    }
                    items.add(new ActionBarItem(DrawableRes.mc_actionbar_folder_camera, c.label, c.state.token,
                            ColorRes.mc_actionbar_pop_item_start_bg, ColorRes.mc_actionbar_pop_item_end_bg,
                            ColorRes.mc_actionbar_popup_title, ColorRes.mc_actionbar_popup_msg, FolderSourceType.TYPE_CAMERA, c.state.token, null, c));
                } else if (c.type == CameraDevice.CameraType.CAMERA_OTG && !f.editingMode) {
                    if (cameraDevice != null && cameraDevice.equals(c)) {
                        f.selectedFolderIndex = items.size();
                    }
                    ActionBarItem temp = new ActionBarItem(DrawableRes.mc_actionbar_folder_camera, c.label, c.state.token,
                            ColorRes.mc_actionbar_pop_item_start_bg, ColorRes.mc_actionbar_pop_item_end_bg,
                            ColorRes.mc_actionbar_popup_title, ColorRes.mc_actionbar_popup_msg, FolderSourceType.TYPE_OTG, c.state.token, c.state.status, c);
                    items.add(temp);
                }
            }
        }
        // From here the array is fixed; only onCameraListChanged replaces it with a shorter one.
        f.actionBarItems = items.toArray(new ActionBarItem[items.size()]);
        // Shown with back stack, unlike subfolders, which replace the current fragment.
        FragmentNavigator.show(f, true);
    }


    /**
     * Applies a view mode: sets the action bar buttons, shows the pager and tab row or the map,
     * and in editing mode moves to the page for the clip type being picked. It runs after every
     * population and whenever selection mode ends, because those change which buttons apply.
     */
    private void applyViewMode(FolderViewMode newMode) {
        viewMode = newMode;
        View.OnClickListener listener;
        // The list icon is the default for the right button, replaced per mode below.
        int iconRes = DrawableRes.mc_folder_btn_mode_list;
        switch (viewMode) {
            case MODE_LIST:
                iconRes = DrawableRes.mc_folder_btn_mode_list;
                listener = selectAllListener;
                // With selectAllCheck on, the select-all button is hidden when the current page
                // has no files, so the button state follows the page shown when this runs.
                if (AppConfig.selectAllCheck && !currentTabHasFiles()) {
                    getActionBar().setLeftButton(0, null);
                } else {
                    getActionBar().setLeftButton(DrawableRes.mc_file_btn_select_all, listener);
                }
                viewPager.setVisibility(View.VISIBLE);
                viewPager.setCanSelect(!singleTypeMode);
                tabLayout.setVisibility(singleTypeMode ? View.GONE : View.VISIBLE);
                pageAdapter.setViewMode(viewMode);
                break;
            case MODE_GRID:
                iconRes = DrawableRes.mc_folder_btn_mode_grid;
                listener = selectAllListener;
                if (AppConfig.selectAllCheck && !currentTabHasFiles()) {
                    getActionBar().setLeftButton(0, null);
                } else {
                    getActionBar().setLeftButton(DrawableRes.mc_file_btn_select_all, listener);
                }
                viewPager.setVisibility(View.VISIBLE);
                viewPager.setCanSelect(!singleTypeMode);
                tabLayout.setVisibility(singleTypeMode ? View.GONE : View.VISIBLE);
                pageAdapter.setViewMode(viewMode);
                break;
            // Map mode leaves the adapter's mode unchanged, so returning to list or grid shows the
            // pages as they were.
            case MODE_MAP:
                iconRes = DrawableRes.mc_folder_btn_mode_map;
                getActionBar().setLeftButton(0, null);
                viewPager.setVisibility(View.GONE);
                tabLayout.setVisibility(View.GONE);
                break;
        }
        // When the map is not ready yet, the files are shown from a ready listener, which reads
        // allFiles when it runs and so shows the listing current at that moment.
        if (mapView != null) {
            if (viewMode == FolderViewMode.MODE_MAP) {
                mapView.setVisibility(View.VISIBLE);
                if (mapView.isMapReady()) {
                    mapView.showFiles(allFiles);
                } else {
                    mapView.setOnMapReadyListener(new FolderMapReadyListener() {
                        @Override
                        public void onMapReady(FolderMapView mapView) {
                            mapView.showFiles(allFiles);
                        }
                    });
                }
            } else {
                mapView.setVisibility(View.GONE);
            }
        }
        // The view mode button follows the same rule as select-all, checked against the pager's
        // current page even in map mode.
        if (AppConfig.selectAllCheck && !currentTabHasFiles()) {
            getActionBar().setRightButton(0, null);
        } else {
            getActionBar().setRightButton(iconRes, onSelectClickListener);
        }
        // Editing mode forces the page for the clip being picked: video preview or editing goes to
        // 1, image to 2, audio to the extra music group at 3, and photo editing to 2.
        // onPageSelected is called directly because the pager's listener is attached only in onResume,
        // and setCurrentItem on the current page does not notify.
        if (editingMode && editingType == EditingType.VIDEO_EDITING &&
                (editingStatus == EditingStatus.STATUS_PREVIEW ||
                        editingStatus == EditingFragment.EditingStatus.STATUS_VIDEO_EDITING)) {
            viewPager.setCurrentItem(1);
            pageChangeListener.onPageSelected(1);
        } else if (editingMode && editingType == EditingType.VIDEO_EDITING &&
                editingStatus == EditingFragment.EditingStatus.STATUS_IMAGE) {
            viewPager.setCurrentItem(2);
            pageChangeListener.onPageSelected(2);
        } else if (editingMode && editingType == EditingType.VIDEO_EDITING &&
                editingStatus == EditingFragment.EditingStatus.STATUS_AUDIO) {
            viewPager.setCurrentItem(3);
            pageChangeListener.onPageSelected(3);
        } else if (editingMode && editingType == EditingType.PHOTO_EDITING) {
            viewPager.setCurrentItem(2);
            pageChangeListener.onPageSelected(2);
        }
        // After the forced page is chosen the tab row is hidden, so the picker stays on that page.
        if (editingMode) {
            viewPager.setCanSelect(false);
            tabLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Switches between browsing and selecting. tabPosition is the item to start from, or -1 when
     * started from a button; allChecked is passed to the adapter unchanged. Leaving restores the
     * source title and popup and then reapplies the view mode, which in editing mode also moves
     * back to the forced page.
     */
    private void applySelectionMode(boolean enable, int tabPosition, boolean allChecked) {
        inSelectionMode = enable;
        pageAdapter.setSelectionMode(enable, tabPosition, allChecked);
        // Entering hides the tab row, shows the selection bar and turns the title into the
        // selection count.
        if (enable) {
            shareButton.setImageResource(folderType == FolderSourceType.TYPE_CAMERA || folderType == FolderSourceType.TYPE_OTG ? DrawableRes.mc_file_btn_download : DrawableRes.mc_file_btn_share);
            tabLayout.setVisibility(View.GONE);
            selectionBar.setVisibility(View.VISIBLE);
            updateSelectionBar();
            // In editing mode the buttons are left to updateSelectionBar, which sets the confirm
            // button there.
            if (!editingMode) {
                getActionBar().clearButtons();
            }
        } else {
            // The tab row comes back only when the listing has more than one file type.
            selectionBar.setVisibility(View.GONE);
            tabLayout.setVisibility(singleTypeMode ? View.GONE : View.VISIBLE);
            // selectedFolderIndex must be a valid index into actionBarItems here.
            getActionBar().setTitle(actionBarItems[selectedFolderIndex].title, actionBarItems[selectedFolderIndex].subtitle);
            getActionBar().setListener(actionBarListener, actionBarItems.length > 1);
            applyViewMode(viewMode);
        }
    }

    /**
     * Opens a new fragment for the given source that shares the same source entries and selected
     * index; paired becomes folderNavEnabled.
     */
    public static void openWithItems(ActionBarItem[] items, int index, FolderSourceType type, String path, VirtualFile otgDevice, CameraDevice cameraDevice, boolean paired, EditingType editingType, EditingStatus editingStatus, boolean addToBackStack) {
        FolderFragment f = new FolderFragment();
        f.actionBarItems = items;
        f.selectedFolderIndex = index;
        f.folderType = type;
        f.currentPath = path;
        f.otgDevice = otgDevice;
        f.deviceSource = cameraDevice;
        f.folderNavEnabled = paired;
        f.editingType = editingType;
        f.editingStatus = editingStatus;
        f.editingMode = editingType != null;
        // show adds the fragment to the back stack, replace swaps this one out.
        if (addToBackStack) {
            FragmentNavigator.show(f, true);
        } else {
            FragmentNavigator.replace(f);
        }
    }

    public enum FolderViewMode {
        MODE_LIST, MODE_GRID, MODE_MAP
    }

    /**
     * Where the listing comes from; TYPE_CAMERA and TYPE_OTG switch the selection bar to download
     * instead of share.
     */
    public enum FolderSourceType {
        TYPE_LOCAL, TYPE_CAMERA, TYPE_TRACKING, TYPE_OTG
    }

    /**
     * Marks special rows; EXTENSION_RECORD is the recorder entry put at the top of the music page.
     */
    public enum SpecialItemType {
        EXTENSION_RECORD
    }

    /**
     * Rebuilds all pages from a listing. Folders go to the top of the all, video and photo pages
     * (and music), in listing order; each file goes under a date header on the all page and on the
     * page of its type. The all page gets a header whenever the day changes, a type page only at
     * the first file of its type after a change. Headers compare only with the previous file's
     * day, so files must arrive grouped by day or a day's header repeats.
     */
    private void populateTabs(ArrayList<FileInfo> files) {  // this to collect all the files
        // A null listing, for example on a view rebuild before any load finished, leaves the pages
        // as they are.
        if (files == null) {
            return;
        }

        // Lock-folder camera listings are sorted by folder name instead.
        boolean lockFolderEnabled = AppConfig.lockFolders && folderType == FolderSourceType.TYPE_CAMERA;
        if (lockFolderEnabled) {
            populateByName(files);
            return;
        }

        // The field keeps the whole listing; below, allFiles is a local list for page 0 and
        // shadows the field.
        allFiles = files; // data resource

        // tab0
        ArrayList<FolderItem> all = folderGroups.get(0).items;          // for list type (tab0)
        ArrayList<FileInfo> allFiles = folderGroups.get(0).files;
        // tab1
        ArrayList<FolderItem> videos = folderGroups.get(1).items;       // for list type (tab1)
        ArrayList<FileInfo> videoFiles = folderGroups.get(1).files;
        // tab2
        ArrayList<FolderItem> photos = folderGroups.get(2).items;       // for list type (tab2)
        ArrayList<FileInfo> photoFiles = folderGroups.get(2).files;
        // tab3
        ArrayList<FolderItem> musics = null;
        // The music group exists only in audio editing (resetTabs adds it), so these stay null
        // otherwise and each use below is guarded by the same condition.
        ArrayList<FileInfo> musicFiles = null;
        if (editingMode && editingType == EditingType.VIDEO_EDITING && editingStatus == EditingStatus.STATUS_AUDIO) {
            musics = folderGroups.get(3).items;
            musicFiles = folderGroups.get(3).files;
            musics.clear();
            musicFiles.clear();
        }

        // Lists are cleared in place because the adapter works on these same group objects.
        all.clear();
        allFiles.clear();
        videos.clear();
        videoFiles.clear();
        photos.clear();
        photoFiles.clear();
        // Single-type mode is worked out afresh for every listing.
        singleTypeMode = singleTypeDefault;
        FileType lastType = null;
        // Folders are inserted at targetsIdx so they stay in listing order ahead of every header
        // and file row. Example: input file f1 (day A), folder X, file f2 (day A) gives the all
        // page X, header A, f1, f2.
        int targetsIdx = 0;
        boolean newVideoEntry = false;
        boolean newPhotoEntry = false;
        boolean newMusicEntry = false;
        String ts = "";
        SimpleDateFormat day = new SimpleDateFormat("yyyy-MM-dd");
        for (FileInfo file : files) {
            // Folders go to the item lists only, never to the file lists, so previews and the map
            // never receive folders.
            boolean folder = file.fileType == FileType.TYPE_FOLDER;
            if (folder) {
                all.add(targetsIdx, new FolderItem(file));
                videos.add(targetsIdx, new FolderItem(file));
                photos.add(targetsIdx, new FolderItem(file));
                if (editingMode && editingType == EditingType.VIDEO_EDITING && editingStatus == EditingStatus.STATUS_AUDIO) {
                    musics.add(targetsIdx, new FolderItem(file));
                }
                targetsIdx++;
            } else {
                // Files are grouped by calendar day, formatted with the default locale and time
                // zone.
                String updatedTs = day.format(file.timestamp);
                // A new day sets a pending header for every type page; each page adds it only when
                // a file of its type comes. Example: video V1 (day A), photo P1 (day A), video V2
                // (day B) give the all page A, V1, P1, B, V2, videos A, V1, B, V2 and photos A,
                // P1.
                if (!updatedTs.equals(ts)) {
                    all.add(new FolderItem(updatedTs));
                    newPhotoEntry = true;
                    newVideoEntry = true;
                    newMusicEntry = true;
                    ts = updatedTs;
                }
                all.add(new FolderItem(file));
                allFiles.add(file);
                // Files of other types appear only on the all page, apart from music in audio
                // editing.
                if (file.fileType == FileType.TYPE_VIDEO) {
                    if (newVideoEntry) {
                        videos.add(new FolderItem(ts));
                        newVideoEntry = false;
                    }
                    videos.add(new FolderItem(file));
                    videoFiles.add(file);
                }
                if (file.fileType == FileType.TYPE_PHOTO) {
                    if (newPhotoEntry) {
                        photos.add(new FolderItem(ts));
                        newPhotoEntry = false;
                    }
                    photos.add(new FolderItem(file));
                    photoFiles.add(file);
                }
                // Music files are collected only while picking audio for the editor.
                if (editingMode && editingType == EditingType.VIDEO_EDITING &&
                        editingStatus == EditingFragment.EditingStatus.STATUS_AUDIO && file.fileType == FileType.TYPE_MUSIC) {
                    if (newMusicEntry) {
                        musics.add(new FolderItem(ts));
                        newMusicEntry = false;
                    }
                    musics.add(new FolderItem(file));
                    musicFiles.add(file);
                }
                // Single-type mode ends as soon as two files in a row differ in type; folders are
                // not counted, and a default of false is never switched on.
                if (singleTypeMode && lastType != null && lastType != file.fileType) {
                    singleTypeMode = false;
                }
                lastType = file.fileType;
            }
        }
        // The record entry goes in at index 0, above the folders.
        if (editingMode && editingType == EditingType.VIDEO_EDITING && editingStatus == EditingFragment.EditingStatus.STATUS_AUDIO) {
            musics.add(0, new FolderItem(SpecialItemType.EXTENSION_RECORD, getString(StringRes.fn_function_bar_music_record_record_title), DrawableRes.mc_editing_function_record));
        }
        // With several types, the remembered tab is restored; in single-type mode the pager stays
        // where it is.
        if (!singleTypeMode && viewPager.getCurrentItem() != currentTab) {
            viewPager.setCurrentItem(currentTab);
        }
        // The adapter is refreshed before applyViewMode, which checks the current page for files.
        pageAdapter.notifyDataChanged();
        applyViewMode(viewMode);
        refreshMissingFiles();
        // Dismisses the progress dialog shown when the listing was requested.
        ProgressDialogHelper.dismiss();
    }

    /**
     * Builds pages for lock-folder camera listings by folder name in each path: lock goes to page
     * 0, dcim to 1, photo to 2 and backup to 3 when there are four pair folders. The checks run in
     * that order, so a path containing both lock and dcim goes to page 0. Folders and files
     * matching no name are not shown, though they stay in the allFiles field. Each page tracks its
     * own last day, so headers appear per page.
     */
    private void populateByName(ArrayList<FileInfo> files) {
        // Until the pair folders have been listed there is nothing to sort by, so only the
        // progress dialog is closed.
        if (pairSelection == null) {
            ProgressDialogHelper.dismiss();
            return;
        }
        // More than three pair folders means an extra page: the groups are rebuilt to that count
        // and the backup icon appears.
        if (pairSelection.size() > 3) {
            resetTabs(pairSelection.size());
            pageAdapter.notifyDataChanged();
            backupTabIcon.setVisibility(View.VISIBLE);
        }
        // The field keeps the whole listing, while allFiles below is a local list for page 0.
        allFiles = files; // data resource
        // Only groups that have a matching pair folder are cleared.
        for (int i = 0; i < folderGroups.size() && i < pairSelection.size(); i++) {
            folderGroups.get(i).items.clear();
            folderGroups.get(i).files.clear();
        }
        // tab0
        ArrayList<FolderItem> all = folderGroups.get(0).items;          // for list type (tab0)
        // tab1
        ArrayList<FolderItem> videos = folderGroups.get(1).items;       // for list type (tab1)
        // tab2
        ArrayList<FolderItem> photos = folderGroups.get(2).items;       // for list type (tab2)
        // tab3
        ArrayList<FolderItem> backups = null;       // for list type (tab3)
        // The backup page is filled only when there are exactly four pair folders.
        if (pairSelection != null && pairSelection.size() == 4 && folderGroups.size() >= 4) {
            backups = folderGroups.get(3).items;
        }

        // The file lists are what previews of each page receive.
        ArrayList<FileInfo> allFiles = folderGroups.get(0).files;
        ArrayList<FileInfo> videoFiles = folderGroups.get(1).files;
        ArrayList<FileInfo> photoFiles = folderGroups.get(2).files;
        ArrayList<FileInfo> backupFiles = null;
        if (pairSelection != null && pairSelection.size() == 4 && folderGroups.size() >= 4) {
            backupFiles = folderGroups.get(3).files;
        }

        // Single-type mode is recomputed here too, from file types.
        singleTypeMode = singleTypeDefault;
        FileType lastType = null;

        String lockTs = "";
        String videoTs = "";
        String photoTs = "";
        String backupTs = "";

        SimpleDateFormat day = new SimpleDateFormat("yyyy-MM-dd");
        // Files are matched in lowercase, so folder names match whatever their case.
        for (FileInfo file : files) {
            if (file.fileType != FileType.TYPE_FOLDER) {
                String filePath = file.path.toLowerCase();
                if (filePath.contains("lock")) {
                    String updatedTs = day.format(file.timestamp);
                    if (!updatedTs.equals(lockTs)) {
                        all.add(new FolderItem(updatedTs));
                        lockTs = updatedTs;
                    }
                    all.add(new FolderItem(file));
                    allFiles.add(file);
                } else if (filePath.contains("dcim")) {
                    String updatedTs = day.format(file.timestamp);
                    if (!updatedTs.equals(videoTs)) {
                        videos.add(new FolderItem(updatedTs));
                        videoTs = updatedTs;
                    }
                    videos.add(new FolderItem(file));
                    videoFiles.add(file);
                } else if (filePath.contains("photo")) {
                    String updatedTs = day.format(file.timestamp);
                    if (!updatedTs.equals(photoTs)) {
                        photos.add(new FolderItem(updatedTs));
                        photoTs = updatedTs;
                    }
                    photos.add(new FolderItem(file));
                    photoFiles.add(file);
                } else if (filePath.contains("backup") && backups != null && backupFiles != null) {
                    // Backup files are dropped when no backup group exists.
                    String updatedTs = day.format(file.timestamp);
                    if (!updatedTs.equals(backupTs)) {
                        backups.add(new FolderItem(updatedTs));
                        backupTs = updatedTs;
                    }
                    backups.add(new FolderItem(file));
                    backupFiles.add(file);
                }
                // Single-type detection as in populateTabs; files not placed on any page still
                // count.
                if (singleTypeMode && lastType != null && lastType != file.fileType) {
                    singleTypeMode = false;
                }
                lastType = file.fileType;
            }
        }
        // The remembered tab is restored only when several types were seen.
        if (!singleTypeMode && viewPager.getCurrentItem() != currentTab) {
            viewPager.setCurrentItem(currentTab);
        }
        // The shown path follows the remembered tab's folder, even if the pager stayed where it
        // was.
        currentPath = tabPath(currentTab);
        getActionBar().setMsg(currentPath);

        // Same ending order as populateTabs: adapter, view mode, missing thumbnails, then the
        // progress dialog.
        pageAdapter.notifyDataChanged();
        applyViewMode(viewMode);
        refreshMissingFiles();
        ProgressDialogHelper.dismiss();
    }

    /**
     * Replaces all groups with size empty ones, plus one for music in audio editing. onCreate
     * calls it with 3, so audio editing starts with four groups and index 3 is music.
     */
    private void resetTabs(int size) {
        // Cleared in place, so the list object the adapter received stays the same.
        folderGroups.clear();
        for (int i = 0; i < size; i++) {
            folderGroups.add(new FolderGroup(new ArrayList<FolderItem>(), new ArrayList<FileInfo>()));
        }
        // extra tab for music files
        if (editingMode && editingType == EditingType.VIDEO_EDITING && editingStatus == EditingFragment.EditingStatus.STATUS_AUDIO) {
            folderGroups.add(new FolderGroup(new ArrayList<FolderItem>(), new ArrayList<FileInfo>()));
        }
    }

    /**
     * Maps a page index to its camera folder in lock-folder mode: 0 Lock, 1 DCIM, 2 Photo, 3
     * Backup; any other index gives the root "/".
     */
    private String tabPath(int pos) {
        String folder = "/";
        switch (pos) {
            case 0: {
                folder = "/Lock/";
                break;
            }
            case 1: {
                folder = "/DCIM/";
                break;
            }
            case 2: {
                folder = "/Photo/";
                break;
            }
            case 3: {
                folder = "/Backup/";
                break;
            }
            default: {
                break;
            }
        }
        return folder;
    }

    /**
     * Hands the whole missing list to the adapter each time, not only new entries.
     */
    private void refreshMissingFiles() {
        pageAdapter.setMissingFiles(missingFiles);
    }

    /**
     * True if the pager's current page has at least one real file; header rows, folders and the
     * record entry do not count, and an empty page gives false.
     */
    private boolean currentTabHasFiles() {
        // Uses the pager's current page, so the adapter must already hold at least that many
        // groups.
        FolderGroup group = folderGroups.get(viewPager.getCurrentItem());
        for (FolderItem item : group.items) {
            if (!item.header && item.file != null && item.file.fileType != FileType.TYPE_FOLDER) {
                return true;
            }
        }
        return false;
    }

    /**
     * Shows the selection count as the title and sets the buttons for the current selection. In
     * editing mode a confirm button appears that checks the selection and opens the editor with
     * the chosen clips.
     */
    private void updateSelectionBar() {
        int selectedFolders = 0;
        int selectedFiles = 0;
        // Every selected item is expected to have a file.
        for (FolderItem item : pageAdapter.getSelectedItems()) {
            if (item.file.fileType == FileType.TYPE_FOLDER) {
                selectedFolders++;
            } else {
                selectedFiles++;
            }
        }
        // Example: no folders and three files give "<selected>: <files>(3)"; the folders part is
        // added only when at least one folder is selected.
        getActionBar().setTitle(getString(StringRes.fn_msg_selected) + ": " + (selectedFolders > 0 ? getString(StringRes.fn_msg_folders) + "(" + selectedFolders + "), " : "") + getString(StringRes.fn_msg_files) + "(" + selectedFiles + ")", null);
        // Source switching is off while selecting; applySelectionMode(false) turns it back on.
        getActionBar().setListener(null, false); // disable popup items
        if (selectedFolders + selectedFiles > 0) {
            // The confirm button is rebuilt on every selection change in editing mode.
            if (editingMode) {
                getActionBar().clearButtons();
                getActionBar().setLeftButton(DrawableRes.mc_editing_btn_actionbar_determine, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Video editing accepts video, image or music clips depending on
                        // editingStatus; photo editing is handled further down.
                        if (editingType == EditingType.VIDEO_EDITING) {
                            ArrayList<EditingItem> temp = new ArrayList<>();
                            boolean haveUnSupportFile = false;
                            boolean haveNullPath = false;
                            int videoCount = 0;
                            int musicCount = 0;
                            // The selection is read again from the adapter on each pass.
                            for (int i = 0; i < pageAdapter.getSelectedItems().size(); i++) {
                                FolderItem item = pageAdapter.getSelectedItems().get(i);
                                if (item == null) {
                                    continue;
                                }
                                // A selected file not on the phone stops the scan; that dialog
                                // then takes precedence over the unsupported-type one.
                                if (!item.file.getFile().exists()) {
                                    haveNullPath = true;
                                    break;
                                } else {
                                    // A file counts as supported when its lowercased absolute path
                                    // ends with one of the editing manager's suffixes for its
                                    // type; other file types are never supported.
                                    boolean isSupportFileType = false;
                                    if (item.file.fileType == FileType.TYPE_VIDEO) {
                                        for (int j = 0; j < FNEditingManager.getVideoSupportFileType().length; j++) {
                                            if (item.file.getFile().getAbsolutePath().toLowerCase().endsWith(FNEditingManager.getVideoSupportFileType()[j])) {
                                                isSupportFileType = true;
                                                break;
                                            }
                                        }
                                    } else if (item.file.fileType == FileType.TYPE_PHOTO) {
                                        for (int j = 0; j < FNEditingManager.getImageSupportFileType().length; j++) {
                                            if (item.file.getFile().getAbsolutePath().toLowerCase().endsWith(FNEditingManager.getImageSupportFileType()[j])) {
                                                isSupportFileType = true;
                                                break;
                                            }
                                        }
                                    } else if (item.file.fileType == FileType.TYPE_MUSIC) {
                                        for (int j = 0; j < FNEditingManager.getMusicSupportFileType().length; j++) {
                                            if (item.file.getFile().getAbsolutePath().toLowerCase().endsWith(FNEditingManager.getMusicSupportFileType()[j])) {
                                                isSupportFileType = true;
                                                break;
                                            }
                                        }
                                    }

                                    // One unsupported file is enough for the dialog, but the scan
                                    // continues to check later files exist.
                                    if (!isSupportFileType) {
                                        haveUnSupportFile = true;
                                    } else {
                                        // Supported files that do not fit the current
                                        // editingStatus are left out without a message, such as a
                                        // photo picked while choosing video.
                                        if (item.file.fileType == FileType.TYPE_VIDEO && (editingStatus == EditingStatus.STATUS_PREVIEW || editingStatus == EditingStatus.STATUS_VIDEO_EDITING)) {
                                            VideoItem clip = new VideoItem();
                                            clip.setPath(item.file.getFile().getPath());
                                            temp.add(clip);
                                            videoCount++;
                                        } else if (item.file.fileType == FileType.TYPE_PHOTO && editingStatus == EditingStatus.STATUS_IMAGE) {
                                            // The image item gets 0 and the summed duration of
                                            // EditingFragment.videoClips; for example clips
                                            // lasting 3000 and 2000 give 5000.
                                            int videoDuration = 0;
                                            for (int j = 0; j < EditingFragment.videoClips.size(); j++) {
                                                videoDuration += EditingFragment.videoClips.get(j).getDuration();
                                            }

                                            ImageItem clip = new ImageItem(item.file.getFile().getPath(), 0, videoDuration, 200, 200);
                                            temp.add(clip);
                                        } else if (item.file.fileType == FileType.TYPE_MUSIC && editingStatus == EditingFragment.EditingStatus.STATUS_AUDIO) {
                                            MusicItem clip = new MusicItem();
                                            clip.setPath(item.file.getFile().getPath());
                                            temp.add(clip);
                                            musicCount++;
                                        }
                                    }
                                }
                            }
                            if (haveNullPath) {
                                MessageDialog dialog = new MessageDialog(getActivity());
                                dialog.setTitle(getString(StringRes.fn_dialog_cloud_file_not_allow_title));
                                dialog.setMessage(getString(StringRes.fn_dialog_cloud_file_not_allow_message));
                                dialog.setPositiveButton(getString(StringRes.fn_dialog_cloud_file_not_allow_btn_ok), null, true);
                                dialog.show();
                            } else if (haveUnSupportFile) {
                                MessageDialog dialog = new MessageDialog(getActivity());
                                dialog.setTitle(getString(StringRes.fn_dialog_editing_file_unsupported_title));
                                dialog.setMessage(getString(StringRes.fn_dialog_editing_file_unsupported_message));
                                dialog.setPositiveButton(getString(StringRes.fn_dialog_editing_file_unsupported_btn_ok), null, true);
                                dialog.show();
                            } else {
                                // skipEditingCheck opens the editor with whatever was collected.
                                if (!AppConfig.skipEditingCheck) {
                                    // Video picking needs no clips in the editor yet and exactly
                                    // one video chosen; otherwise the one-video dialog is shown.
                                    if (editingStatus == EditingStatus.STATUS_PREVIEW || editingStatus == EditingFragment.EditingStatus.STATUS_VIDEO_EDITING) {
                                        if (EditingFragment.videoClips.size() == 0 && videoCount == 1) {
                                            EditingFragment.open(temp, editingType, editingStatus, false);
                                        } else {
                                            MessageDialog dialog = new MessageDialog(getActivity());
                                            dialog.setTitle(getString(StringRes.fn_dialog_only_select_one_video_title));
                                            dialog.setMessage(getString(StringRes.fn_dialog_only_select_one_video_message));
                                            dialog.setPositiveButton(getString(StringRes.fn_dialog_only_select_one_video_btn_ok), null, true);
                                            dialog.show();
                                        }
                                    } else if (editingStatus == EditingFragment.EditingStatus.STATUS_IMAGE) {
                                        EditingFragment.open(temp, editingType, editingStatus, false);
                                    } else if (editingStatus == EditingFragment.EditingStatus.STATUS_AUDIO) {
                                        // Audio picking needs no music in the editor yet and
                                        // exactly one music file chosen.
                                        if (EditingFragment.musicItems.size() == 0 && musicCount == 1) {
                                            EditingFragment.open(temp, editingType, editingStatus, false);
                                        } else {
                                            MessageDialog dialog = new MessageDialog(getActivity());
                                            dialog.setTitle(getString(StringRes.fn_dialog_only_select_one_audio_title));
                                            dialog.setMessage(getString(StringRes.fn_dialog_only_select_one_audio_message));
                                            dialog.setPositiveButton(getString(StringRes.fn_dialog_only_select_one_audio_btn_ok), null, true);
                                            dialog.show();
                                        }
                                    }
                                } else {
                                    EditingFragment.open(temp, editingType, editingStatus, false);
                                }
                            }
                        } else if (editingType == EditingType.PHOTO_EDITING) {
                            // Photo editing accepts photos only, as photo items or image items
                            // depending on editingStatus.
                            ArrayList<EditingItem> temp = new ArrayList<>();
                            boolean haveUnSupportFile = false;
                            boolean haveNullPath = false;
                            int photoCount = 0;
                            // The same existence and suffix checks as for video editing, but only
                            // photos can pass.
                            for (int i = 0; i < pageAdapter.getSelectedItems().size(); i++) {
                                FolderItem item = pageAdapter.getSelectedItems().get(i);
                                if (item == null) {
                                    continue;
                                }
                                if (!item.file.getFile().exists()) {
                                    haveNullPath = true;
                                    break;
                                } else {
                                    boolean isSupportFileType = false;
                                    if (item.file.fileType == FileType.TYPE_PHOTO) {
                                        for (int j = 0; j < FNEditingManager.getImageSupportFileType().length; j++) {
                                            if (item.file.getFile().getAbsolutePath().toLowerCase().endsWith(FNEditingManager.getImageSupportFileType()[j])) {
                                                isSupportFileType = true;
                                                break;
                                            }
                                        }
                                    }

                                    if (!isSupportFileType) {
                                        haveUnSupportFile = true;
                                    } else {
                                        // A photo is collected only for the two photo statuses;
                                        // for others nothing is added.
                                        if (item.file.fileType == FileType.TYPE_PHOTO) {
                                            if (editingStatus == EditingStatus.STATUS_PHOTO_EDITING) {
                                                PhotoItem clip = new PhotoItem();
                                                clip.setPath(item.file.getFile().getPath());
                                                temp.add(clip);
                                                photoCount++;
                                            } else if (editingStatus == EditingStatus.STATUS_IMAGE) {
                                                ImageItem clip = new ImageItem(item.file.getFile().getPath(), 0, 0, 200, 200);
                                                temp.add(clip);
                                            }
                                        }
                                    }
                                }
                            }
                            if (haveNullPath) {
                                MessageDialog dialog = new MessageDialog(getActivity());
                                dialog.setTitle(getString(StringRes.fn_dialog_cloud_file_not_allow_title));
                                dialog.setMessage(getString(StringRes.fn_dialog_cloud_file_not_allow_message));
                                dialog.setPositiveButton(getString(StringRes.fn_dialog_cloud_file_not_allow_btn_ok), null, true);
                                dialog.show();
                            } else if (haveUnSupportFile) {
                                MessageDialog dialog = new MessageDialog(getActivity());
                                dialog.setTitle(getString(StringRes.fn_dialog_editing_file_unsupported_title));
                                dialog.setMessage(getString(StringRes.fn_dialog_editing_file_unsupported_message));
                                dialog.setPositiveButton(getString(StringRes.fn_dialog_editing_file_unsupported_btn_ok), null, true);
                                dialog.show();
                            } else {
                                if (AppConfig.skipEditingCheck) {
                                    EditingFragment.open(temp, editingType, editingStatus, false);
                                } else if (editingStatus == EditingStatus.STATUS_PHOTO_EDITING) {
                                    // The photo is accepted only when
                                    // EditingFragment.audioClipList is empty and exactly one photo
                                    // is chosen.
                                    if (EditingFragment.audioClipList.size() == 0 && photoCount == 1) {
                                        EditingFragment.open(temp, editingType, editingStatus, false);
                                    } else {
                                        MessageDialog dialog = new MessageDialog(getActivity());
                                        dialog.setTitle(getString(StringRes.fn_dialog_only_select_one_photo_title));
                                        dialog.setMessage(getString(StringRes.fn_dialog_only_select_one_photo_message));
                                        dialog.setPositiveButton(getString(StringRes.fn_dialog_only_select_one_photo_btn_ok), null, true);
                                        dialog.show();
                                    }
                                } else if (editingStatus == EditingFragment.EditingStatus.STATUS_IMAGE) {
                                    EditingFragment.open(temp, editingType, editingStatus, false);
                                }
                            }
                        }
                    }
                });
            }
            // Share or download and delete stay hidden while picking clips.
            shareButton.setVisibility(editingMode ? View.GONE : View.VISIBLE);
            deleteButton.setVisibility(editingMode ? View.GONE : View.VISIBLE);
        } else {
            // With nothing selected the confirm button goes away in editing mode, along with share
            // and delete.
            if (editingMode) {
                getActionBar().clearButtons();
            }
            shareButton.setVisibility(View.GONE);
            deleteButton.setVisibility(View.GONE);
        }
    }

    /**
     * Highlights the icon of currentTab. For 0 to 2 the backup icon is turned off after the
     * switch; for 3 the other three are turned off; other values change nothing.
     */
    private void updateTabIcons() {
        switch (currentTab) {
            case 0: {
                allTabIcon.setSelected(true);
                videoTabIcon.setSelected(false);
                photoTabIcon.setSelected(false);
                break;
            }
            case 1: {
                allTabIcon.setSelected(false);
                videoTabIcon.setSelected(true);
                photoTabIcon.setSelected(false);
                break;
            }
            case 2: {
                allTabIcon.setSelected(false);
                videoTabIcon.setSelected(false);
                photoTabIcon.setSelected(true);
                break;
            }
            case 3: {
                allTabIcon.setSelected(false);
                videoTabIcon.setSelected(false);
                photoTabIcon.setSelected(false);
                backupTabIcon.setSelected(true);
                return;
            }
            default: {
                return;
            }
        }
        backupTabIcon.setSelected(false);
    }

    /**
     * Used on pause and before a delete is started.
     */
    private void clearAdapterSelection() {
        pageAdapter.clearSelection();
    }

    @Override
    public void onDestroyView() {
        // The adapter is created once in onCreate and reattached to each new pager, so it is detached
        // here before super.onDestroyView().
        viewPager.setAdapter(null);
        super.onDestroyView();
    }

    @Override
    public void onPause() {
        // The selection is cleared when leaving the screen.
        clearAdapterSelection();
        super.onPause();
    }

    /**
     * Locks portrait, resets the action bar to the source entry, inflates and scales the layout,
     * adds the map view over it, attaches the shared adapter, restores the view mode and then
     * lists or rebuilds the pages. actionBarItems must have been set by newInstance or
     * openWithItems before this runs.
     */
    @Override
    public android.view.View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Portrait is requested every time the view is created.
        getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        getActionBar().setCoverMode(false);
        getActionBar().reset();
        // selectedFolderIndex picks the title of the current source entry.
        getActionBar().setTitle(actionBarItems[selectedFolderIndex].title, actionBarItems[selectedFolderIndex].subtitle);
        getActionBar().setListener(actionBarListener, actionBarItems.length > 1);
        getActionBar().setMsg(currentPath);
        getActionBar().setCenterButton(0, null);
        getActionBar().hideProgress();

        // Inflated with no parent; the fragment machinery attaches the returned view.
        View rtn = inflater.inflate(LayoutRes.mc_fragment_folder, null);
        // The whole inflated tree is scaled before any child view is looked up.
        thumbnailLoader.scaleViewTree(rtn);
        viewPager = rtn.findViewById(IdRes.vp);
        tabLayout = rtn.findViewById(IdRes.ll_tab);
        selectionBar = rtn.findViewById(IdRes.ll_ctrl);
        allTabIcon = rtn.findViewById(IdRes.img_all);
        videoTabIcon = rtn.findViewById(IdRes.img_video);
        photoTabIcon = rtn.findViewById(IdRes.img_photo);
        backupTabIcon = rtn.findViewById(IdRes.img_backup);
        shareButton = rtn.findViewById(IdRes.img_left);
        selectToggleButton = rtn.findViewById(IdRes.img_center);
        deleteButton = rtn.findViewById(IdRes.img_right);

        // The map view is added last, so it covers the pages when visible.
        if (AppConfig.mapSupported) {
            mapView = new FolderMapView(getContext());
            mapView.setVisibility(View.GONE);
            mapView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            ((ViewGroup) rtn).addView(mapView);
            // The map is given the same source as the pages.
            mapView.setup(deviceSource, folderType);
            // A row under the map opens a preview among the files picked on the map.
            mapView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // a row under the map opens as a row of the list does, among the tapped marker's files
                    PreviewFragment.launch(mapView.pickedFiles.get(position), mapView.pickedFiles, deviceSource, FolderFragment.this, true, false);
                }
            });
        }
        // In lock-folder camera mode the first tab shows the lock icon.
        if (AppConfig.lockFolders && folderType == FolderSourceType.TYPE_CAMERA) {
            allTabIcon.setImageResource(DrawableRes.mc_folder_btn_lock);
        }
        // The same listener serves the tab icons and the selection bar buttons.
        allTabIcon.setOnClickListener(tabClickListener);
        videoTabIcon.setOnClickListener(tabClickListener);
        photoTabIcon.setOnClickListener(tabClickListener);
        backupTabIcon.setOnClickListener(tabClickListener);
        shareButton.setOnClickListener(tabClickListener);
        selectToggleButton.setOnClickListener(tabClickListener);
        deleteButton.setOnClickListener(tabClickListener);

        // The adapter is given the new pager before being attached to it.
        pageAdapter.setViewPager(viewPager);
        viewPager.setAdapter(pageAdapter);
        // The saved ordinal picks the mode; list is the default.
        viewMode = FolderViewMode.values()[SettingsStore.getInt("folder_mode", FolderViewMode.MODE_LIST.ordinal())];
        applyViewMode(viewMode);   // sets grid/list icon

        // Loading is triggered by the first view creation after onCreate, or by the static syncPending
        // set elsewhere. Both flags are cleared as soon as the request is issued, not when the
        // result arrives.
        if (needsInitialLoad || syncPending) {
            // A new lock-folder listing always starts on the first tab.
            if (AppConfig.lockFolders) {
                currentTab = 0;
            }
            // The dialog stays up until a populate method dismisses it.
            ProgressDialogHelper.show(getActivity(), getString(StringRes.fn_title_progressdialog), getString(StringRes.fn_message_progressdialog));
            // The lock-folder listing starts at the device token, and onFileListLoaded expects the
            // pair folders back first.
            if (AppConfig.lockFolders && folderType == FolderSourceType.TYPE_CAMERA) {
                currentPath = deviceSource.state.token;
                mediaManager.listFilesAsync(deviceSource, currentPath, null, false, false, true);
            } else if (deviceSource != null && deviceSource.type == CameraDevice.CameraType.CAMERA_OTG) {
                // OTG listings pass the VirtualFile and true as the fourth argument.
                mediaManager.listFilesAsync(deviceSource, currentPath, otgDevice, true, false, true);
            } else {
                mediaManager.listFilesAsync(deviceSource, currentPath, null, false, false, true);
            }
            // Cleared right after the request, so a failed listing is not retried on the next view
            // creation.
            syncPending = false;
            needsInitialLoad = false;
        } else {
            // Without a new listing the path under the title is set from the remembered tab.
            if (AppConfig.lockFolders && folderType == FolderSourceType.TYPE_CAMERA) {
                currentPath = tabPath(currentTab);
                getActionBar().setMsg(currentPath);
            }
            // Rebuilds pages from the cached listing; before any listing arrived allFiles is null
            // and nothing changes.
            populateTabs(allFiles);
        }

        return rtn;
    }

    /**
     * Updates a changed file on the map, only when it belongs to the current listing.
     */
    @Override
    public void onFileChanged(FileInfo file) {
        if (mapView != null) {
            if (allFiles.contains(file)) {
                mapView.updateFile(file);
            }
        }
    }

    /**
     * Passes download progress to the visible view. In lock-folder mode with NMEA on, a finished
     * video download also queues the sibling file with the .NMEA extension, and a finished file of
     * another type triggers an info reload of the listed file it belongs to.
     */
    @Override
    public void onDownloadStatusChanged(FileInfo tmp, long fileTransfered, long cameraTransfered, DownloadStatus status) {
        if (AppConfig.lockFolders && AppConfig.nmeaEnabled && status == DownloadStatus.DOWNLOADED) {
            if (tmp.fileType == FileType.TYPE_VIDEO && deviceSource != null) {
                // The local and remote paths both swap their extension. Example: CLIP01.MP4 gives
                // CLIP01.NMEA.
                String nmeaPath = tmp.getFile().getAbsolutePath();
                nmeaPath = nmeaPath.substring(0, nmeaPath.lastIndexOf(".")) + ".NMEA";
                File temp = new File(nmeaPath);
                FileInfo download = new FileInfo(temp);
                download.path = tmp.path;
                download.path = download.path.substring(0, download.path.lastIndexOf(".")) + ".NMEA";

                // Queued like other downloads, through deviceSource.
                deviceSource.downloadFile(download, false, 1, true);
            } else if (tmp.fileType == FileType.TYPE_OTHER) {
                // The name without extension is matched against listed names. Example: CLIP01.NMEA
                // gives CLIP01, which matches CLIP01.MP4; only the first match is reloaded.
                String nameCheck = tmp.fileName;
                nameCheck = nameCheck.substring(0, nameCheck.lastIndexOf("."));
                for (FileInfo file : allFiles) {
                    if (file.fileName.contains(nameCheck)) {
                        mediaManager.queueFileInfoLoad(file, false);
                        break;
                    }
                }
            }
        }
        // In map mode only the map gets progress, otherwise only the adapter.
        if (viewMode != FolderViewMode.MODE_MAP) {
            pageAdapter.updateProgress(tmp, fileTransfered, cameraTransfered, status);
        } else if (mapView != null) {
            mapView.updateProgress(tmp, fileTransfered, cameraTransfered, status);
        }
    }

    /**
     * Called with the current camera list. If the shown source is still there (or is local),
     * entries for vanished cameras are dropped from the source list; otherwise the launch screen
     * is opened.
     */
    @Override
    public void onCameraListChanged(ArrayList<CameraDevice> cameras) {
        // Popup items are cleared first so no stale entry remains.
        getActionBar().clearPopupItems();
        if (deviceSource == null || cameras.contains(deviceSource)) {
            ArrayList<ActionBarItem> items = new ArrayList<ActionBarItem>();
            // selectedFolderIndex moves down once for each dropped entry before it. Example:
            // entries A, B, local with index 2, and B gone, give A, local with index 1.
            for (int i = 0; i < actionBarItems.length; i++) {
                ActionBarItem item = actionBarItems[i];
                // Only entries with a device in the fourth slot can be dropped; local folders
                // always stay.
                if (item.data.length > 3 && item.data[3] instanceof CameraDevice) {
                    CameraDevice checkDevice = (CameraDevice) item.data[3];
                    if (!cameras.contains(checkDevice)) {
                        if (i < selectedFolderIndex) {
                            selectedFolderIndex--;
                        }
                        continue;
                    }
                }
                items.add(item);
            }
            // The current source's entry is never dropped, since its device is in the list.
            actionBarItems = items.toArray(new ActionBarItem[items.size()]);
        } else {
            // close if current device is closed
            FolderLaunchFragment.open(getContext(), true, true);
        }
    }

    /**
     * Removes deleted files from the listing, rebuilds the pages and shows one toast for the
     * result.
     */
    @Override
    public void onDeleteResult(ArrayList<FileInfo> successList, ArrayList<FileInfo> failList) {
        allFiles.removeAll(successList);
        // In lock-folder camera mode removeOverlaps is also applied to the listing with the
        // deleted files.
        if (AppConfig.lockFolders && folderType == FolderSourceType.TYPE_CAMERA) {
            FileManager.removeOverlaps(allFiles, successList);
        }
        // Pages are rebuilt from the whole remaining listing.
        populateTabs(allFiles);
        // Example: two deleted and a.mp4 failing give "<success>\na.mp4\n<fail>"; with no files in
        // either list no toast is shown.
        String msg = "";
        if (successList.size() > 0) {
            Logger.info(TAG, "successList: " + successList);
            msg += getString(StringRes.msg_error_delete_success);
        }
        if (failList.size() > 0) {
            if (!msg.equals("")) {
                msg += "\n";
            }
            Logger.info(TAG, "failList: " + failList);
            for (FileInfo temp : failList) {
                msg += temp.fileName + "\n";
            }
            msg += getString(StringRes.msg_error_delete_fail);
        }
        if (!msg.equals("")) {
            AppContext.showToast(msg, 0);
        }
    }

    /**
     * Handles a listing result. false for addToFront means the listing failed, which shows an
     * empty page and a toast. On success the listing may trigger one more listing before any page
     * is built: pair folders in lock-folder mode, or stepping into a lone folder.
     */
    @Override
    public void onFileListLoaded(boolean addToFront, ArrayList<FileInfo> files) {
        // Marked loaded even when the listing failed.
        pageAdapter.setLoaded(true);
        if (addToFront) {
            // add files to list
            if (AppConfig.lockFolders && files.size() >= 3) {
                // With lockFolders on (the source type is not checked here), a listing of at least
                // three entries that are all folders is kept as the pair folders and the same path
                // is listed again with true as the fifth argument.
                boolean allFolder = true;
                for (FileInfo file : files) {
                    if (file.fileType != FileType.TYPE_FOLDER) {
                        allFolder = false;
                    }
                }
                if (allFolder) { // get pair first
                    // Kept for populateByName, which sorts the second listing by these.
                    pairSelection = files;
                    mediaManager.listFilesAsync(deviceSource, currentPath, null, false, true, true);
                    return;
                }
            } else if (folderNavEnabled && files.size() == 1) {
                // Example: a listing that holds only folder X opens X's path in this fragment and
                // updates the shown path, instead of showing a page with one folder.
                FileInfo file = files.get(0);
                if (file.fileType == FileType.TYPE_FOLDER) {
                    currentPath = file.path;
                    getActionBar().setMsg(currentPath);
                    if (deviceSource != null && deviceSource.type == CameraDevice.CameraType.CAMERA_OTG) {
                        mediaManager.listFilesAsync(deviceSource, currentPath, file.sourceFile, true, false, true);
                    } else {
                        mediaManager.listFilesAsync(deviceSource, currentPath, null, false, false, true);
                    }
                    return;
                }
            }
            // Other listings fill the pages directly.
            populateTabs(files);
        } else {
            // failed to get list (failed to download etc.)
            populateTabs(new ArrayList<FileInfo>());
            // The toast follows the empty population, so pages are cleared before the message.
            AppContext.showToast(StringRes.fn_msg_no_files, 0);
        }

    }

    /**
     * Removes deleted files from the cached listing without rebuilding pages.
     */
    @Override
    public void onFilesDeleted(FileInfo... files) {
        for (FileInfo file : files) {
            allFiles.remove(file);
        }
        // Lock-folder camera mode also applies removeOverlaps, as in onDeleteResult.
        if (AppConfig.lockFolders && folderType == FolderSourceType.TYPE_CAMERA) {
            FileManager.removeOverlaps(allFiles, files);
        }
    }

    /**
     * Leaves this screen when the camera switches out of playback: the first "mode" setting with
     * another value resets the device on a background thread and opens the launch screen.
     */
    @Override
    public void onSettingsChanged(SettingItem... items) {
        for (SettingItem item : items) {
            if (item != null && item.key.equals("mode") && !item.value.equals("playback")) {
                // The reset runs on its own thread, so the launch screen opens without waiting for
                // it.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        deviceSource.reset();
                    }
                }).start();
                FolderLaunchFragment.open(getContext(), true, true);
                return;
            }
        }
    }

    /**
     * Attaches the page listener and moves to the remembered page without animation, or to 0 in
     * single-type mode.
     */
    @Override
    public void onResume() {
        super.onResume();
        // Attached only here, so changes from the earlier view setup are not reported through it.
        viewPager.setOnPageChangeListener(pageChangeListener);
        viewPager.setCurrentItem(singleTypeMode ? 0 : currentTab, false);
        updateTabIcons();
        refreshMissingFiles();
    }

    /**
     * Records files whose thumbnail file does not exist, updates the file in the adapter and
     * refreshes the map if it is shown; a file reported twice is recorded twice.
     */
    @Override
    public void onFileThumbnailChanged(FileInfo file) {
        if (!file.getThumbFile().exists()) {
            missingFiles.add(file);
        }
        pageAdapter.updateFile(file);
        // The map is refreshed only while it is visible.
        if (AppConfig.mapSupported) {
            if (mapView != null && viewMode == FolderViewMode.MODE_MAP) {
                mapView.refresh();
            }
        }
    }

    /**
     * Builds state that outlives views, once per instance: scaler, file manager, three groups
     * (four in audio editing), the adapter with its click listeners and the view mode popup
     * entries.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The scaler is created from the activity, so the fragment must be attached.
        thumbnailLoader = new ViewScaler(getActivity(), 1080, 1920, 0);  // thumbnail size

        mediaManager = FileManager.getInstance(); // for file management

        // Must come before the adapter is created, which receives folderGroups.
        resetTabs(3);
        // viewMode is not yet set at this point; applyViewMode passes the real mode to the adapter
        // once the view is created.
        pageAdapter = new FolderPagerAdapter(getActivity(), folderType, viewMode, folderGroups, deviceSource, editingMode);
        pageAdapter.setPopupListener(itemClickListener);
        pageAdapter.setLongClickListener(itemLongClickListener);

        // Starts empty for each instance.
        missingFiles = new ArrayList<>();

        // create the options for the view mode popup menu
        if (!AppConfig.mapSupported || editingMode) {
            // Without map support, or while picking clips, only list and grid are offered.
            menuItems = new FNActionBar.ActionBarItem[]{
                    new FNActionBar.ActionBarItem(DrawableRes.mc_folder_mode_list, getString(StringRes.fn_title_list_mode), null,
                            ColorRes.mc_actionbar_pop_item_start_bg, ColorRes.mc_actionbar_pop_item_end_bg,
                            ColorRes.mc_actionbar_popup_title, ColorRes.mc_actionbar_popup_msg, FolderViewMode.MODE_LIST),
                    new FNActionBar.ActionBarItem(DrawableRes.mc_folder_mode_grid, getString(StringRes.fn_title_grid_mode), null,
                            ColorRes.mc_actionbar_pop_item_start_bg, ColorRes.mc_actionbar_pop_item_end_bg,
                            ColorRes.mc_actionbar_popup_title, ColorRes.mc_actionbar_popup_msg, FolderViewMode.MODE_GRID)
            };
        } else {
            // With map support, map is offered as a third mode.
            menuItems = new FNActionBar.ActionBarItem[]{
                    new FNActionBar.ActionBarItem(DrawableRes.mc_folder_mode_list, getString(StringRes.fn_title_list_mode), null,
                            ColorRes.mc_actionbar_pop_item_start_bg, ColorRes.mc_actionbar_pop_item_end_bg,
                            ColorRes.mc_actionbar_popup_title, ColorRes.mc_actionbar_popup_msg, FolderViewMode.MODE_LIST),
                    new FNActionBar.ActionBarItem(DrawableRes.mc_folder_mode_grid, getString(StringRes.fn_title_grid_mode), null,
                            ColorRes.mc_actionbar_pop_item_start_bg, ColorRes.mc_actionbar_pop_item_end_bg,
                            ColorRes.mc_actionbar_popup_title, ColorRes.mc_actionbar_popup_msg, FolderViewMode.MODE_GRID),
                    new FNActionBar.ActionBarItem(DrawableRes.mc_folder_mode_map, getString(StringRes.fn_title_map_mode), null,
                            ColorRes.mc_actionbar_pop_item_start_bg, ColorRes.mc_actionbar_pop_item_end_bg,
                            ColorRes.mc_actionbar_popup_title, ColorRes.mc_actionbar_popup_msg, FolderViewMode.MODE_MAP)
            };
        }

        needsInitialLoad = true;
        inSelectionMode = false;
    }

    /**
     * Back first leaves selection mode, then leaves the map for the saved mode, and only then
     * leaves the screen.
     */
    @Override
    public void onBackPressedAction() {
        // Leaving selection also restores the title and buttons.
        if (inSelectionMode) {
            applySelectionMode(false, -1, false);
        } else if (viewMode == FolderViewMode.MODE_MAP) {
            // The saved mode is never map, since map is not stored.
            viewMode = FolderViewMode.values()[SettingsStore.getInt("folder_mode", FolderViewMode.MODE_LIST.ordinal())];
            applyViewMode(viewMode);
        } else {
            // A paired device source is reset on a background thread before leaving; subfolders
            // opened by tapping a folder skip the reset.
            if (folderNavEnabled && deviceSource != null) {
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        deviceSource.reset();
                    }
                }).start();
            }
            // The default back action runs right away, without waiting for the reset.
            super.onBackPressedAction();
        }
    }
}
