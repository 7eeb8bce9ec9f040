/*
 * Positions three children by hand: the pager on top, the thumbnail strip along the bottom and,
 * once set, a map view whose frame depends on the map mode. frames computes all three rectangles
 * from the size, and onMeasure, onLayout and the tap check all use it, so they agree. Mode and
 * full-screen changes only store state, set visibility and request a new layout. Touches are
 * watched but never taken over: a short tap that starts inside the map frame reports a toggle to
 * the listener.
 */
package com.zenlavik.fnmulticam.fragment.preview;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

import com.zenlavik.fnmulticam.widget.FNListView;
import com.zenlavik.fnmulticam.widget.FNViewPager;

/**
 * Lays out the preview pager, the thumbnail strip below it and the track map: in the lower half of the pager's space
 * (MAP_HALF), in its lower right corner (MAP_MINI), or hidden. Full screen drops the strip. A tap on the map asks the
 * listener to toggle its mode.
 */
public class PreviewGroupLayout extends ViewGroup {
    public enum MapViewMode {
        MAP_HIDE,
        MAP_MINI,
        MAP_HALF
    }

    public interface GroupLayoutListener {
        void onMapViewModeToggle(PreviewGroupLayout layout);
    }

    private final FNViewPager viewPager;
    private final FNListView listView;
    private View mapView;
    private GroupLayoutListener listener;
    /**
     * The mode that is currently laid out. It starts hidden until a mode is applied.
     */
    private MapViewMode mapViewMode = MapViewMode.MAP_HIDE;
    /** The last mode the user chose (setMapViewMode), and the last of those that shows the map. */
    private MapViewMode latestMapViewMode = MapViewMode.MAP_MINI;
    private MapViewMode latestMapViewShownMode = MapViewMode.MAP_MINI;
    private boolean fullScreen;
    /**
     * Where the last touch went down, saved at ACTION_DOWN and compared at ACTION_UP.
     */
    private float downX, downY;

    public PreviewGroupLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        viewPager = new FNViewPager(context);
        viewPager.setId(View.generateViewId());
        listView = new FNListView(context);
        addView(viewPager);
        addView(listView);
    }

    public FNViewPager getViewPager() {
        return viewPager;
    }

    public FNListView getListView() {
        return listView;
    }

    public void setOnGroupLayoutListener(GroupLayoutListener listener) {
        this.listener = listener;
    }

    /**
     * Replaces any earlier map view and gives the new one the visibility of the current mode.
     */
    public void setMapView(View mapView) {
        if (this.mapView != null) removeView(this.mapView);
        this.mapView = mapView;
        addView(mapView);
        applyMapViewMode(mapViewMode, false);
    }

    /** Shows the mode without taking it as the user's choice. */
    public void applyMapViewMode(MapViewMode mode, boolean animate) {
        mapViewMode = mode;
        // Hide mode uses GONE, so the map is neither drawn nor touched; its frame changes at the
        // next layout.
        if (mapView != null) mapView.setVisibility(mode == MapViewMode.MAP_HIDE ? GONE : VISIBLE);
        requestLayout();
    }

    public void setMapViewMode(MapViewMode mode) {
        latestMapViewMode = mode;
        // A hide leaves latestMapViewShownMode unchanged, so showing the map again can restore the
        // last visible mode.
        if (mode != MapViewMode.MAP_HIDE) latestMapViewShownMode = mode;
        applyMapViewMode(mode, true);
    }

    public MapViewMode getMapViewMode() {
        return mapViewMode;
    }

    public MapViewMode getLatestMapViewMode() {
        return latestMapViewMode;
    }

    public MapViewMode getLatestMapViewShownMode() {
        return latestMapViewShownMode;
    }

    public void setFullScreen(boolean fullScreen) {
        this.fullScreen = fullScreen;
        listView.setVisibility(fullScreen ? GONE : VISIBLE);
        requestLayout();
    }

    /** The frames of the pager, the strip and the map for a size. */
    private Rect[] frames(int width, int height) {
        // Example at 1080x1600, not full screen: the strip is 200 px tall at the bottom and the
        // pager gets 1400 px. In full screen the strip frame is empty at the bottom edge.
        int stripHeight = fullScreen ? 0 : height / 8;
        int pagerHeight = height - stripHeight;
        Rect map = new Rect();
        if (mapViewMode == MapViewMode.MAP_HALF) {
            // Half mode splits the pager's space; in the example the pager spans 0..700 and the
            // map 700..1400.
            pagerHeight /= 2;
            map.set(0, pagerHeight, width, height - stripHeight);
        } else if (mapViewMode == MapViewMode.MAP_MINI) {
            // Mini mode places the map over the lower right of the pager, at
            // (720,1050)-(1080,1400) in the example. In hide mode the map frame stays empty.
            map.set(width * 2 / 3, pagerHeight * 3 / 4, width, pagerHeight);
        }
        // The order matches the children arrays in onMeasure and onLayout: pager, strip, map.
        return new Rect[]{new Rect(0, 0, width, pagerHeight), new Rect(0, height - stripHeight, width, height), map};
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Takes the offered sizes as they are, whatever the spec mode, and then measures each
        // child to exactly its frame.
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        setMeasuredDimension(width, height);
        Rect[] frames = frames(width, height);
        View[] children = {viewPager, listView, mapView};
        for (int i = 0; i < children.length; i++) {
            // The map view is null until setMapView is called.
            if (children[i] == null) continue;
            children[i].measure(MeasureSpec.makeMeasureSpec(frames[i].width(), MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(frames[i].height(), MeasureSpec.EXACTLY));
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        Rect[] frames = frames(r - l, b - t);
        View[] children = {viewPager, listView, mapView};
        for (int i = 0; i < children.length; i++) {
            if (children[i] != null) children[i].layout(frames[i].left, frames[i].top, frames[i].right, frames[i].bottom);
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        // A toggle needs a listener, a shown map, a down point inside the map frame, and a finger
        // that moved less than the touch slop before lifting.
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            downX = event.getX();
            downY = event.getY();
        } else if (event.getActionMasked() == MotionEvent.ACTION_UP && listener != null
                && mapViewMode != MapViewMode.MAP_HIDE
                && frames(getWidth(), getHeight())[2].contains((int) downX, (int) downY)
                && Math.hypot(event.getX() - downX, event.getY() - downY) < ViewConfiguration.get(getContext()).getScaledTouchSlop()) {
            listener.onMapViewModeToggle(this);
        }
        // Always returns false, so scrolls and clicks still reach the pager, the strip and the
        // map.
        return false;
    }
}
