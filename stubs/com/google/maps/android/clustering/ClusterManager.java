// Stand-in for android-maps-utils' ClusterManager (it runs on Google Maps, which cannot run under Robolectric).
// Items closer than 100 px at the current zoom are grouped into one cluster; the renderer draws the groups.
package com.google.maps.android.clustering;

import android.content.Context;
import android.graphics.Point;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.Projection;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.maps.android.clustering.view.DefaultClusterRenderer;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class ClusterManager<T extends ClusterItem> implements GoogleMap.OnCameraIdleListener,
        GoogleMap.OnMarkerClickListener, GoogleMap.OnInfoWindowClickListener {
    public interface OnClusterClickListener<T extends ClusterItem> {
        boolean onClusterClick(Cluster<T> cluster);
    }

    public interface OnClusterItemClickListener<T extends ClusterItem> {
        boolean onClusterItemClick(T item);
    }

    private static final int DISTANCE_PX = 100;

    private final GoogleMap map;
    private final List<T> items = new ArrayList<>();
    private DefaultClusterRenderer<T> renderer;
    private OnClusterClickListener<T> clusterClickListener;
    private OnClusterItemClickListener<T> itemClickListener;

    public ClusterManager(Context context, GoogleMap map) {
        this.map = map;
        renderer = new DefaultClusterRenderer<>(context, map, this);
    }

    public void setRenderer(DefaultClusterRenderer<T> renderer) {
        this.renderer = renderer;
    }

    public void addItem(T item) {
        items.add(item);
    }

    public void clearItems() {
        items.clear();
    }

    /**
     * Groups the items and renders them on the calling thread before returning, while the real
     * manager does its clustering in the background.
     */
    public void cluster() {
        Projection projection = map.getProjection();
        List<T> left = new ArrayList<>(items);
        List<Cluster<T>> clusters = new ArrayList<>();
        while (!left.isEmpty()) {
            T first = left.remove(0);
            Point p = projection.toScreenLocation(first.getPosition());
            final List<T> group = new ArrayList<>();
            group.add(first);
            for (int i = left.size() - 1; i >= 0; i--) {
                Point q = projection.toScreenLocation(left.get(i).getPosition());
                if (Math.hypot(p.x - q.x, p.y - q.y) < DISTANCE_PX) {
                    group.add(left.remove(i));
                }
            }
            clusters.add(new StaticCluster<>(group));
        }
        renderer.render(clusters);
    }

    public void setOnClusterClickListener(OnClusterClickListener<T> listener) {
        clusterClickListener = listener;
    }

    public void setOnClusterItemClickListener(OnClusterItemClickListener<T> listener) {
        itemClickListener = listener;
    }

    @Override
    public void onCameraIdle() {
        cluster();
    }

    @Override
    public boolean onMarkerClick(Marker marker) {
        Cluster<T> cluster = renderer.getCluster(marker);
        if (cluster == null) {
            return false;
        }
        if (renderer.isRenderedAsCluster(cluster)) {
            return clusterClickListener != null && clusterClickListener.onClusterClick(cluster);
        }
        return itemClickListener != null && itemClickListener.onClusterItemClick(cluster.getItems().iterator().next());
    }

    @Override
    public void onInfoWindowClick(Marker marker) {
    }

    private static class StaticCluster<T extends ClusterItem> implements Cluster<T> {
        private final List<T> items;

        StaticCluster(List<T> items) {
            this.items = items;
        }

        @Override
        public LatLng getPosition() {
            double lat = 0, lng = 0;
            for (T item : items) {
                lat += item.getPosition().latitude;
                lng += item.getPosition().longitude;
            }
            return new LatLng(lat / items.size(), lng / items.size());
        }

        @Override
        public Collection<T> getItems() {
            return items;
        }

        @Override
        public int getSize() {
            return items.size();
        }
    }
}
