/*
 * Binds a caller-owned list of header and file rows to a list view. Headers show a date; file rows
 * show the name plus the thumbnail, or a default video or photo icon. The row at selectedIndex
 * gets a highlight background. update uses the list view from attachListView to queue thumbnail
 * creation on FileManager only for rows now in view. The thumbnail-ready and download callbacks
 * rebind every row so new thumbnails appear.
 */
package com.zenlavik.fnmulticam.fragment.preview;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.zenlavik.fnmulticam.ColorRes;
import com.zenlavik.fnmulticam.DrawableRes;
import com.zenlavik.fnmulticam.IdRes;
import com.zenlavik.fnmulticam.LayoutRes;
import com.zenlavik.fnmulticam.camera.CameraDevice;
import com.zenlavik.fnmulticam.file.FileInfo;
import com.zenlavik.fnmulticam.file.FileManager;
import com.zenlavik.fnmulticam.util.ImageUtils;
import com.zenlavik.fnmulticam.widget.FNListView;

import app.sdk.event.DownloadStatus;

import java.util.ArrayList;

/**
 * The preview's thumbnail list: date headers and file rows, the row of the shown page highlighted. Thumbnails that
 * are not on disk yet are requested for the rows in view.
 */
public class ThumbnailListAdapter extends BaseAdapter {
    private final Activity activity;
    private final ArrayList<ThumbnailListItem> items;
    private final CameraDevice camera;
    private FNListView listView;
    /**
     * A value of -1 highlights no row. selectItem takes a list position, which is compared with
     * the row position in getView.
     */
    private int selectedIndex = -1;

    public ThumbnailListAdapter(Activity activity, ArrayList<ThumbnailListItem> items, CameraDevice camera) {
        this.activity = activity;
        this.items = items;
        this.camera = camera;
    }

    public void attachListView(FNListView listView) {
        this.listView = listView;
    }

    /** A file's thumbnail is ready. */
    public void onThumbnailReady(FileInfo file) {
        notifyDataSetChanged();
    }

    public void onDownloadStateChanged(FileInfo file, long total, long downloaded, DownloadStatus status) {
        // Only a finished download triggers a rebind; progress updates are ignored.
        if (status == DownloadStatus.DOWNLOADED) notifyDataSetChanged();
    }

    /** Requests the thumbnails still missing among the pending files in the rows shown. */
    public void update(ArrayList<FileInfo> pending) {
        // Does nothing until a list view is attached, because the visible range comes from it.
        if (listView == null) return;
        // Clamps the visible range to the item count; for example, a first position of -1 and a
        // last of 12 with 10 items scans 0..9.
        int last = Math.min(listView.getLastVisiblePosition(), items.size() - 1);
        for (int i = Math.max(listView.getFirstVisiblePosition(), 0); i <= last; i++) {
            FileInfo file = items.get(i).fileInfo;
            // Header rows have no file and are skipped. Removing the file from pending means each
            // file is queued at most once per pending list, and only when its thumbnail file does
            // not exist yet.
            if (file != null && pending.remove(file) && !file.getThumbFile().exists()) {
                FileManager.getInstance().queueThumbnailCreate(camera, file, false, -2);
            }
        }
    }

    public void cancelThumbnails() {
        FileManager.getInstance().clearPendingThumbnailCreates(camera);
    }

    public void selectItem(int index) {
        selectedIndex = index;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        // Views are recycled, so every property set below must be set for both header and file
        // rows.
        if (view == null) view = LayoutInflater.from(activity).inflate(LayoutRes.mc_adapter_preview_thumb, parent, false);
        ThumbnailListItem item = items.get(position);
        TextView text = (TextView) view.findViewById(IdRes.txt);
        ImageView thumb = (ImageView) view.findViewById(IdRes.img_thumb);
        thumb.setVisibility(item.header ? View.GONE : View.VISIBLE);
        if (item.header) {
            text.setText(item.date);
        } else {
            text.setText(item.fileInfo.fileName);
            if (item.fileInfo.getThumbFile().exists()) {
                thumb.setImageBitmap(ImageUtils.decodeBitmap(item.fileInfo.getThumbFile().getAbsolutePath()));
            } else {
                thumb.setImageResource(item.fileInfo.fileType == FileInfo.FileType.TYPE_VIDEO
                        ? DrawableRes.mc_file_default_video : DrawableRes.mc_file_default_photo);
            }
        }
        // Set on every bind, so a recycled view does not keep the highlight of the row it showed
        // before.
        view.setBackgroundResource(position == selectedIndex ? ColorRes.mc_preview_selected_bg : ColorRes.transparent);
        return view;
    }
}
