/*
 * Lays out camera tiles and an optional map view in one area, giving each child an exact size
 * computed by bounds(). Camera tiles share the area equally: side by side when it is wider than
 * tall, otherwise stacked. In half mode they fill only the upper half. cameraViews keeps the tile
 * order, and clicks on a tile report its index at the time of the click. Clicks on the map report
 * the map mode in force at that moment.
 */
package com.zenlavik.fnmulticam.fragment.live;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import com.zenlavik.fnmulticam.camera.CameraView;
import com.zenlavik.fnmulticam.map.TrackMapView;

import java.util.ArrayList;

/**
 * The live screen's picture area: the camera tiles side by side (stacked in portrait) and the map,
 * which covers a corner (mini), the lower half (half), everything (full) or nothing (hide).
 */
public class LiveGroupLayout extends ViewGroup {
    public enum MapViewMode {
        MAP_HIDE, MAP_MINI, MAP_HALF, MAP_FULL
    }

    public interface OnMapModeClickListener {
        void onMapModeClick(MapViewMode oldMode);
    }

    public interface OnCameraViewClickListener {
        void onCameraViewClick(View v, int position);
    }

    private final ArrayList<CameraView> cameraViews = new ArrayList<>();
    private TrackMapView mapView;
    private MapViewMode mapViewMode = MapViewMode.MAP_HIDE;
    private OnMapModeClickListener mapModeClickListener;
    private OnCameraViewClickListener cameraViewClickListener;

    public LiveGroupLayout(Context context) {
        super(context);
    }

    public LiveGroupLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnMapModeClickListener(OnMapModeClickListener listener) {
        mapModeClickListener = listener;
    }

    public void setOnCameraViewClickListener(OnCameraViewClickListener listener) {
        cameraViewClickListener = listener;
    }

    /**
     * Replaces any earlier map. The click listener reads mapViewMode when the click happens, so it
     * always reports the current mode.
     */
    public void setMapView(TrackMapView map, MapViewMode mode) {
        if (mapView != null) {
            removeView(mapView);
        }
        mapView = map;
        addView(map);
        map.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mapModeClickListener != null) {
                    mapModeClickListener.onMapModeClick(mapViewMode);
                }
            }
        });
        setMapViewMode(mode);
    }

    public void setMapViewMode(MapViewMode mode) {
        mapViewMode = mode;
        if (mapView != null) {
            // A hidden map is set to GONE, and requestLayout recomputes the tiles, which take the
            // full height again outside half mode.
            mapView.setVisibility(mode == MapViewMode.MAP_HIDE ? GONE : VISIBLE);
        }
        requestLayout();
    }

    public MapViewMode getMapViewMode() {
        return mapViewMode;
    }

    /** A copy, so callers may remove views while they walk it. */
    public ArrayList<CameraView> getCameraViewList() {
        return new ArrayList<>(cameraViews);
    }

    public void addCameraView(final CameraView v) {
        cameraViews.add(v);
        // Inserting cameras at index 0 keeps them drawn beneath the map, even when they are added
        // after the map.
        addView(v, 0);
        v.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                if (cameraViewClickListener != null) {
                    // The index is looked up at click time, so it stays correct after other tiles
                    // are removed.
                    cameraViewClickListener.onCameraViewClick(view, cameraViews.indexOf(v));
                }
            }
        });
    }

    public void removeCameraView(CameraView v) {
        cameraViews.remove(v);
        removeView(v);
    }

    @Override
    public void removeAllViews() {
        // The camera list and the map reference are cleared along with the children, so bounds()
        // keeps no tiles or map from before.
        cameraViews.clear();
        mapView = null;
        super.removeAllViews();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        // The layout takes whatever size the parent offers, and each child is then measured
        // exactly to its rectangle.
        setMeasuredDimension(width, height);
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            int[] r = bounds(child, width, height);
            child.measure(MeasureSpec.makeMeasureSpec(r[2] - r[0], MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(r[3] - r[1], MeasureSpec.EXACTLY));
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            // Sizes are passed as r−l and b−t because child coordinates are relative to this view.
            int[] rect = bounds(child, r - l, b - t);
            child.layout(rect[0], rect[1], rect[2], rect[3]);
        }
    }

    /** left, top, right, bottom of a child in a width × height area. */
    private int[] bounds(View child, int width, int height) {
        // Half mode only takes effect once a map is set.
        boolean half = mapView != null && mapViewMode == MapViewMode.MAP_HALF;
        if (child == mapView) {
            switch (mapViewMode) {
                case MAP_MINI:
                    // The mini map covers the lower-right third: in 1920×1080 that is {1280, 720,
                    // 1920, 1080}. Full and hide modes use the whole area.
                    return new int[]{width * 2 / 3, height * 2 / 3, width, height};
                case MAP_HALF:
                    return new int[]{0, height / 2, width, height};
                default:
                    return new int[]{0, 0, width, height};
            }
        }
        int area = half ? height / 2 : height;
        // n is at least 1, so there is no division by zero with no cameras. A child missing from
        // the list gets slot 0.
        int n = Math.max(1, cameraViews.size());
        int i = Math.max(0, cameraViews.indexOf(child));
        if (width > area) {
            // In 1920×1080 half mode, area is 540, so two cameras get {0,0,960,540} and
            // {960,0,1920,540}.
            return new int[]{width * i / n, 0, width * (i + 1) / n, area};
        }
        return new int[]{0, area * i / n, width, area * (i + 1) / n};
    }
}
