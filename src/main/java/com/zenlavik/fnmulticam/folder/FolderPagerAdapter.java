/*
 * Builds one pager page per folder group, each an AbsListView backed by an inner GroupAdapter over
 * that group's items: a three-column GridView in grid mode, a ListView otherwise. The pager
 * adapter holds the state every page reads while drawing its rows: the loaded flag, the selection
 * mode and selected items, the files without a thumbnail, the files already requested, and
 * download percentages. Each setter that changes that state calls refreshPages, which notifies
 * every page adapter currently instantiated. A change of view mode or groups instead rebuilds
 * whole pages through notifyDataSetChanged. Taps and long presses are passed on to the two
 * listener interfaces with the group and row.
 */
package com.zenlavik.fnmulticam.folder;

import android.app.Activity;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;

import com.zenlavik.fnmulticam.DrawableRes;
import com.zenlavik.fnmulticam.IdRes;
import com.zenlavik.fnmulticam.LayoutRes;
import com.zenlavik.fnmulticam.StringRes;
import com.zenlavik.fnmulticam.camera.CameraDevice;
import com.zenlavik.fnmulticam.file.FileInfo;
import com.zenlavik.fnmulticam.file.FileInfo.FileType;
import com.zenlavik.fnmulticam.file.FileManager;
import com.zenlavik.fnmulticam.folder.FolderFragment.FolderSourceType;
import com.zenlavik.fnmulticam.folder.FolderFragment.FolderViewMode;
import com.zenlavik.fnmulticam.widget.FNViewPager;

import java.util.ArrayList;
import java.util.HashMap;

import app.sdk.event.DownloadStatus;

/**
 * The pages of the folder screen, one per group: a list or a grid of its rows. It keeps the
 * selection of the page shown, asks for missing thumbnails and shows download progress.
 */
public class FolderPagerAdapter extends PagerAdapter {

    /**
     * Gets every tap, in selection mode too, after the selection has been toggled; file is the
     * row's FileInfo and may be null for header or special rows.
     */
    public interface FolderPopupListener {
        void onItemClick(FolderGroup group, FolderItem item, int position, FileInfo file);
    }

    /**
     * The return value says whether the press was consumed; false is returned when no listener is
     * set.
     */
    public interface FolderLongClickListener {
        boolean onItemLongClick(FolderGroup group, int tabPosition, FileInfo file);
    }

    private final Activity activity;
    private final ArrayList<FolderGroup> groups;
    private final CameraDevice camera;
    /**
     * Read only when a page is instantiated, so a new mode shows once the pages are rebuilt.
     */
    private FolderViewMode viewMode;
    private FolderPopupListener popupListener;
    private FolderLongClickListener longClickListener;
    private FNViewPager viewPager;
    /**
     * While false, an empty group shows no rows at all instead of the no-files row.
     */
    private boolean loaded;
    private boolean selectionMode;
    /**
     * Lookups go through contains and remove, so they follow FolderItem's equals.
     */
    private final ArrayList<FolderItem> selected = new ArrayList<>();
    /**
     * Files whose thumbnail is not queued; replaced as a whole and never null.
     */
    private ArrayList<FileInfo> missingFiles = new ArrayList<>();
    /**
     * Only added to in this class, so each file triggers its loads at most once for the adapter's
     * life.
     */
    private final ArrayList<FileInfo> requested = new ArrayList<>();
    /** Download progress in percent, for the files being downloaded. */
    private final HashMap<FileInfo, Integer> progress = new HashMap<>();
    /**
     * Adapters of the pages now instantiated, added in instantiateItem and removed in destroyItem;
     * refreshPages reaches only these.
     */
    private final ArrayList<BaseAdapter> pages = new ArrayList<>();

    /**
     * groups is kept by reference, so after changing it the caller calls notifyDataChanged to
     * rebuild the pages.
     */
    public FolderPagerAdapter(Activity activity, FolderSourceType sourceType, FolderViewMode viewMode, ArrayList<FolderGroup> groups, CameraDevice camera, boolean editing) {
        this.activity = activity;
        this.viewMode = viewMode;
        this.groups = groups;
        this.camera = camera;
    }

    public void setPopupListener(FolderPopupListener listener) {
        popupListener = listener;
    }

    public void setLongClickListener(FolderLongClickListener listener) {
        longClickListener = listener;
    }

    public void setViewPager(FNViewPager viewPager) {
        this.viewPager = viewPager;
    }

    public void setViewMode(FolderViewMode mode) {
        // Only a real change rebuilds, and then every page is created again as a list or a grid.
        if (mode != viewMode) {
            viewMode = mode;
            notifyDataSetChanged();
        }
    }

    public void setLoaded(boolean loaded) {
        this.loaded = loaded;
        refreshPages();
    }

    public ArrayList<FolderItem> getSelectedItems() {
        // A copy, so later toggles do not change what the caller holds.
        return new ArrayList<>(selected);
    }

    public boolean hasSelection() {
        return !selected.isEmpty();
    }

    /**
     * Enters or leaves selection on the page shown. position (a row of that page, -1 for none) is
     * selected, and all selects every file of the page.
     */
    public void setSelectionMode(boolean enable, int position, boolean all) {
        selectionMode = enable;
        // Any earlier selection is dropped first, whether selection is entered or left.
        selected.clear();
        // Nothing is preselected when no pager is set or its current index is not below
        // groups.size().
        if (enable && viewPager != null && viewPager.getCurrentItem() < groups.size()) {
            FolderGroup group = groups.get(viewPager.getCurrentItem());
            for (int i = 0; i < group.items.size(); i++) {
                // With all false and position 2, only row 2 is added, and only if selectable;
                // position -1 matches no row.
                if ((all || i == position) && selectable(group.items.get(i))) {
                    selected.add(group.items.get(i));
                }
            }
        }
        refreshPages();
    }

    public void clearSelection() {
        selected.clear();
        refreshPages();
    }

    public void notifyDataChanged() {
        notifyDataSetChanged();
    }

    public void setMissingFiles(ArrayList<FileInfo> files) {
        // A null list becomes an empty one, so showThumbnail's contains never meets null.
        missingFiles = files != null ? files : new ArrayList<FileInfo>();
        refreshPages();
    }

    public void updateProgress(FileInfo file, long transferred, long total, DownloadStatus status) {
        if (status == DownloadStatus.DOWNLOADING) {
            // The product is formed in long before the cast, so 512 of 2048 gives 25; a total of
            // zero or less shows 0 instead of dividing by zero.
            progress.put(file, total > 0 ? (int) (transferred * 100 / total) : 0);
        } else {
            // Any other status drops the entry, so the row's info text is blank on its next
            // redraw.
            progress.remove(file);
        }
        refreshPages();
    }

    public void updateFile(FileInfo file) {
        refreshPages();
    }

    private static boolean selectable(FolderItem item) {
        // Headers, special rows, rows without a file and folders can never be selected.
        return !item.header && !item.special && item.file != null && item.file.fileType != FileType.TYPE_FOLDER;
    }

    private void refreshPages() {
        for (BaseAdapter page : pages) {
            page.notifyDataSetChanged();
        }
    }

    @Override
    public int getCount() {
        return groups.size();
    }

    /** Pages are rebuilt on every change, so a new view mode or new groups show at once. */
    @Override
    public int getItemPosition(Object object) {
        return POSITION_NONE;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // instantiateItem returns the list view itself as the page key.
        return view == object;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        final FolderGroup group = groups.get(position);
        AbsListView list;
        if (viewMode == FolderViewMode.MODE_GRID) {
            GridView grid = new GridView(activity);
            grid.setNumColumns(3);
            list = grid;
        } else {
            list = new ListView(activity);
        }
        final GroupAdapter page = new GroupAdapter(group);
        // The tag lets destroyItem find this page's adapter from the view alone.
        list.setTag(page);
        list.setAdapter(page);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int row, long id) {
                // The no-files row is disabled by isEnabled, so a tap here always has a real item
                // at row.
                FolderItem item = group.items.get(row);
                // In selection mode a tap toggles the file before the screen updates its bar.
                if (selectionMode && selectable(item)) {
                    // remove returns false when the item was not selected, which then adds it, so
                    // one tap toggles.
                    if (!selected.remove(item)) {
                        selected.add(item);
                    }
                    refreshPages();
                }
                if (popupListener != null) {
                    popupListener.onItemClick(group, item, row, item.file);
                }
            }
        });
        list.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int row, long id) {
                // The row index is passed as tabPosition.
                return longClickListener != null && longClickListener.onItemLongClick(group, row, group.items.get(row).file);
            }
        });
        pages.add(page);
        container.addView(list);
        return list;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // The adapter is found through the tag set in instantiateItem, so refreshPages stops
        // notifying it.
        pages.remove(((View) object).getTag());
        container.removeView((View) object);
    }

    private class GroupAdapter extends BaseAdapter {
        private final FolderGroup group;

        GroupAdapter(FolderGroup group) {
            this.group = group;
        }

        @Override
        public int getCount() {
            // An empty page of a finished listing shows one row that says so.
            return group.items.isEmpty() && loaded ? 1 : group.items.size();
        }

        @Override
        public Object getItem(int position) {
            // Null for the no-files row, whose position 0 has no item behind it.
            return group.items.isEmpty() ? null : group.items.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public boolean isEnabled(int position) {
            // Disables every row of an empty group, so the no-files row cannot be tapped.
            return !group.items.isEmpty();
        }

        @Override
        public View getView(int position, View view, ViewGroup parent) {
            if (view == null) {
                view = LayoutInflater.from(activity).inflate(LayoutRes.mc_adapter_folder_file, parent, false);
            }
            ImageView thumb = view.findViewById(IdRes.img_thumb);
            TextView title = view.findViewById(IdRes.txt_title);
            TextView info = view.findViewById(IdRes.txt_info);
            // Reset first because a recycled view may still carry another row's percent or
            // activated state.
            info.setText("");
            view.setActivated(false);
            if (group.items.isEmpty()) {
                thumb.setVisibility(View.GONE);
                title.setText(StringRes.fn_msg_no_files);
                return view;
            }
            FolderItem item = group.items.get(position);
            title.setText(item.title);
            // Header rows show their title only, with no image.
            thumb.setVisibility(item.header ? View.GONE : View.VISIBLE);
            if (item.special) {
                thumb.setImageResource(item.icon);
            } else if (!item.header) {
                showThumbnail(thumb, item.file);
                Integer percent = progress.get(item.file);
                if (percent != null) {
                    info.setText(percent + "%");
                }
                // The activated state marks a selected file.
                view.setActivated(selected.contains(item));
            }
            return view;
        }
    }

    /** Shows the file's thumbnail, or its type's icon; a missing thumbnail and GPS track are asked for once. */
    private void showThumbnail(ImageView thumb, FileInfo file) {
        if (file.fileType == FileType.TYPE_FOLDER) {
            thumb.setImageResource(DrawableRes.mc_file_defalut_folder);
            return;
        }
        // Rows are redrawn on every refresh, and this guard keeps those redraws from queueing the
        // same work again.
        if (!requested.contains(file)) {
            requested.add(file);
            // Asked before queueThumbnailCreate, whose worker sets pending at once and would make it false.
            boolean refresh = file.needsCacheRefresh();
            // Files listed as missing get no thumbnail request.
            if (file.needsThumbnail() && !missingFiles.contains(file)) {
                FileManager.getInstance().queueThumbnailCreate(camera, file, false, 1);
            }
            if (refresh) {
                FileManager.getInstance().queueFileInfoLoad(file, false);
            }
        }
        // Read from disk each time the row is drawn, so a thumbnail written later shows on the
        // next refresh.
        if (file.getThumbFile().exists()) {
            thumb.setImageBitmap(BitmapFactory.decodeFile(file.getThumbFile().getAbsolutePath()));
        } else {
            // Every type other than video gets the photo icon.
            thumb.setImageResource(file.fileType == FileType.TYPE_VIDEO ? DrawableRes.mc_file_default_video : DrawableRes.mc_file_default_photo);
        }
    }
}
