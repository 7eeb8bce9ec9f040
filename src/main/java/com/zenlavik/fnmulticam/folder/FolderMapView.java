package com.zenlavik.fnmulticam.folder;

import android.app.Activity;
import android.content.Context;
import android.location.Location;

import androidx.fragment.app.FragmentActivity;

import com.zenlavik.fnmulticam.camera.CameraDevice;
import com.zenlavik.fnmulticam.file.FileInfo;
import com.zenlavik.fnmulticam.folder.FolderFragment.FolderSourceType;
import com.zenlavik.fnmulticam.fragment.preview.ThumbnailListAdapter;
import com.zenlavik.fnmulticam.fragment.preview.ThumbnailListItem;
import com.zenlavik.map.widget.listener.MapReadyListener;
import com.zenlavik.map.widget.mapview.MapController;
import com.zenlavik.map.widget.mapview.MediaMapView;

import java.util.ArrayList;

import app.gps.data.GpsPoint;
import app.sdk.event.DownloadStatus;

/**
 * The map mode of the folder screen (and the tracking map): one marker per file at the start of
 * its GPS track, and a track line when one is given.
 */
public class FolderMapView extends MediaMapView<FileInfo> {

    public interface FolderMapReadyListener {
        void onMapReady(FolderMapView mapView);
    }

    private static final float ZOOM = 15f;
    private boolean mapReady;
    private FolderMapReadyListener readyListener;
    private ArrayList<FileInfo> files = new ArrayList<>();
    /** The files of the marker or cluster tapped last, in the order of the list under the map. */
    public ArrayList<FileInfo> pickedFiles = new ArrayList<>();

    public FolderMapView(Context context) {
        super(context);
        bindController(new Builder(context, context instanceof FragmentActivity ? ((FragmentActivity) context).getSupportFragmentManager() : null),
                new MapReadyListener() {
                    @Override
                    public void onMapReady() {
                        mapReady = true;
                        if (readyListener != null) {
                            readyListener.onMapReady(FolderMapView.this);
                        }
                    }
                });
    }

    /**
     * A tapped marker or cluster lists its files under the map; the host opens a tapped row
     * (setOnItemClickListener). Files of every source are marked alike, from their GPS samples.
     */
    public void setup(CameraDevice camera, FolderSourceType type) {
        if (controller == null) {
            return;
        }
        controller.setSelectionListener(new MapController.SelectionListener<FileInfo>() {
            @Override
            public boolean onItemsSelected(ArrayList<FileInfo> items) {
                pickedFiles = items;
                ArrayList<ThumbnailListItem> rows = new ArrayList<>();
                for (FileInfo file : items) {
                    rows.add(new ThumbnailListItem(file, rows.size()));
                }
                videoList.setAdapter(new ThumbnailListAdapter((Activity) getContext(), rows, camera));
                listContainer.setVisibility(VISIBLE);
                return true;
            }
        });
    }

    public boolean isMapReady() {
        return mapReady;
    }

    public void setOnMapReadyListener(FolderMapReadyListener listener) {
        readyListener = listener;
    }

    /** Marks each file that has GPS samples and moves the map to the first of them. */
    public void showFiles(ArrayList<FileInfo> files) {
        this.files = files != null ? new ArrayList<>(files) : new ArrayList<FileInfo>();
        if (!mapReady) {
            return;
        }
        reset();
        GpsPoint first = null;
        for (FileInfo file : this.files) {
            if (file.samples != null && !file.samples.isEmpty()) {
                GpsPoint start = file.samples.get(0);
                selectItem(start.getLatitude(), start.getLongitude(), file);
                if (first == null) {
                    first = start;
                }
            }
        }
        if (first != null) {
            moveCamera(first.getLatitude(), first.getLongitude(), ZOOM);
        }
    }

    /** A file's GPS samples arrived. */
    public void updateFile(FileInfo file) {
        if (files.contains(file)) {
            refresh();
        }
    }

    /** A finished download may bring the file's track with it. */
    public void updateProgress(FileInfo file, long transferred, long total, DownloadStatus status) {
        if (status == DownloadStatus.DOWNLOADED) {
            updateFile(file);
        }
    }

    public void refresh() {
        showFiles(files);
    }

    public void setTrack(ArrayList<Location> points) {
        showTrack(points);
    }

    public void centerOn(double latitude, double longitude) {
        moveCamera(latitude, longitude, ZOOM);
    }

    /** Marks the files of the track's day, in place of the markers of the day shown before; the track line stays. */
    public void setMarkers(ArrayList<FileInfo> files, ArrayList<Location> track) {
        if (!mapReady) {
            return;
        }
        reset();
        if (track != null) {
            showTrack(track);
        }
        if (files != null) {
            for (FileInfo file : files) {
                if (file.samples != null && !file.samples.isEmpty()) {
                    selectItem(file.samples.get(0).getLatitude(), file.samples.get(0).getLongitude(), file);
                }
            }
        }
        // redraws the markers: files may come after the map is ready and the camera has settled
        isActive();
    }
}
