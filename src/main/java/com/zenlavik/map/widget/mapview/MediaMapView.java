/*
 * Hosts a map controller inside an inflated layout with a media list panel, and forwards camera,
 * mode, track, point and selection calls to it. bindController builds the controller from a
 * Builder, hands it the ready listener and registers this view as its popup listener. Popup point
 * selections then pass through this view to the listener set by setPopwindowDisplayListener.
 * Detaching from the window drops the controller and that listener, after which forwarded calls do
 * nothing until bindController runs again.
 */
package com.zenlavik.map.widget.mapview;

import android.app.FragmentManager;
import android.content.Context;
import android.location.Location;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.RelativeLayout;

import com.zenlavik.map.R;
import app.gps.data.VideoData;
import com.zenlavik.map.widget.FNHorizontalListView;
import com.zenlavik.map.widget.listener.MapReadyListener;
import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.List;

public class MediaMapView<E> extends RelativeLayout implements PopupListener {

    /**
     * External listener that receives coordinates forwarded from controller popups.
     */
    public PopupListener popupListener;
    public RelativeLayout listContainer;
    public FNHorizontalListView videoList;
    public List<VideoData> selectedFiles;
    public List<VideoData> selectedPhotos;
    public List<VideoData> selectedVideos;
    public MapController<E> controller;

    public MediaMapView(Context context) {
        super(context);
        // Attaching the layout to this view lets initViews find its children, so inflation must
        // come first.
        LayoutInflater.from(context).inflate(R.layout.mc_file_map, this, true);
        initViews();
    }

    private void initViews() {
        listContainer = (RelativeLayout) findViewById(R.id.list_container);
        ImageButton closeBtn = listContainer.findViewById(R.id.close);
        // The close button hides the list panel only when it is showing.
        closeBtn.setOnClickListener(
                new OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (listContainer.getVisibility() == View.VISIBLE) {
                            listContainer.setVisibility(View.GONE);
                        }
                    }
                });
        videoList = listContainer.findViewById(R.id.video_list);
    }

    private void setOnMapClickListener(MapController.MapClickListener listener) {
        if (controller != null) {
            controller.setMapClickListener(listener);
        }
    }

    public void reset() {
        if (controller != null) {
            controller.reset();
        }
    }

    @Override
    public void onPointSelected(double lat, double lng) {

    }

    public void moveCamera(double lat, double lng, float zoom) {
        if (controller != null) {
            controller.moveCamera(lat, lng, zoom);
        }
    }

    public void bindController(Builder builder, MapReadyListener listener) {
        // If the builder yields null, the listeners are skipped and every forwarding method stays
        // a no-op.
        controller = builder.createController(this);
        if (controller != null) {
            controller.setReadyListener(listener);
            controller.setPopupListener(this);
            boolean isGoogleMap = controller instanceof GoogleMapProvider;
        }
    }

    @Override
    public void onPopupPointSelected(MediaPopupWindow window, double lat, double lng) {
        if (popupListener != null) {
            popupListener.onPointSelected(lat, lng);
        }
    }

    public void showTrack(ArrayList<Location> points) {
        if (controller != null) {
            controller.showTrack(points);
        }
    }

    public boolean selectItem(double lat, double lng, E obj) {
        if (controller != null) {
            return controller.selectItem(lat, lng, obj);
        }
        return false;
    }

    /**
     * Unlike the other forwarders it has no null check, so it may only be called after
     * bindController and before detach.
     */
    public ArrayList<Pair<Double, Double>> queryPoints(double lat, double lng) {
        return controller.findPoints(lat, lng);
    }

    public boolean isActive() {
        if (controller != null) {
            return controller.isActive();
        }
        return false;
    }

    public void addPoint(double lat, double lng) {
        if (controller != null) {
            controller.addPoint(lat, lng);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (controller != null) {
            controller.setPopupListener((PopupListener) null);
            popupListener = null;
            controller = null;
        }
    }

    public void setInfoWindowAdapter(MapController.InfoWindowAdapter adapter) {
        if (controller != null) {
            controller.setInfoWindowAdapter(adapter);
        }
    }

    public void setMode(int mode) {
        if (controller != null) {
            controller.setMode(mode);
        }
    }


    /**
     * Collects what createController needs. Mode 0 selects a Google map provider; any other value
     * selects the null provider.
     */
    public static class Builder {
        private Context context;
        private Object fragment;
        private boolean supportFragment;
        private int mode = 0;
        /**
         * Fixed starting camera position handed to whichever provider is created.
         */
        private LatLng position = new LatLng(25.030, 121.300);

        public Builder(Context context, androidx.fragment.app.FragmentManager fragment) {
            this.context = context;
            // This constructor takes a support fragment manager, so createController casts
            // fragment back to that type.
            supportFragment = true;
            this.fragment = fragment;
        }

        public Builder setMode2(int mode) {
            this.mode = mode;
            return this;
        }

        MapController createController(ViewGroup container) {
            if (mode == 0) {
                if (supportFragment)
                    return GoogleMapProvider.create(context, (androidx.fragment.app.FragmentManager) fragment, container, position);
                else
                    return GoogleMapProvider.create(context, (FragmentManager) fragment, container, position);
            } else {
                if (supportFragment)
                    return NullMapProvider.create(context, (androidx.fragment.app.FragmentManager) fragment, container, position);
                else
                    return NullMapProvider.create(context, (FragmentManager) fragment, container, position);
            }
        }
    }

    public void setOnItemClickListener(AdapterView.OnItemClickListener listener) {
        if (videoList != null)
            videoList.setOnItemClickListener(listener);
    }

    public void setPopwindowDisplayListener(PopupListener listener) {
        popupListener = listener;
    }

    /**
     * A null list is replaced by an empty one, so the field is non-null once the setter has run. A
     * non-null list is kept as passed.
     */
    public void setSelectedFileData(List<VideoData> selectedFiles) {
        this.selectedFiles = selectedFiles == null ? new ArrayList<VideoData>() : selectedFiles;
    }

    public void setSelectedPhotoData(List<VideoData> selectedPhotos) {
        this.selectedPhotos = selectedPhotos == null ? new ArrayList<VideoData>() : selectedPhotos;
    }

    public void setSelectedVideoData(List<VideoData> selectedVideos) {
        this.selectedVideos = selectedVideos == null ? new ArrayList<VideoData>() : selectedVideos;
    }
}
