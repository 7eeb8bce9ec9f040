// Stand-in for android-maps-utils' DefaultClusterRenderer (it runs on Google Maps, which cannot run under
// Robolectric). Each cluster becomes one marker, or one marker per item when it is not shown as a cluster.
package com.google.maps.android.clustering.view;

import android.content.Context;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.maps.android.clustering.Cluster;
import com.google.maps.android.clustering.ClusterItem;
import com.google.maps.android.clustering.ClusterManager;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class DefaultClusterRenderer<T extends ClusterItem> {
    private final GoogleMap map;
    private final Map<Marker, Cluster<T>> rendered = new HashMap<>();

    public DefaultClusterRenderer(Context context, GoogleMap map, ClusterManager<T> clusterManager) {
        this.map = map;
    }

    protected void onBeforeClusterItemRendered(T item, MarkerOptions markerOptions) {
    }

    /**
     * Empty here, so clusters keep the default marker, while the real renderer gives them a bubble
     * icon that shows the item count.
     */
    protected void onBeforeClusterRendered(Cluster<T> cluster, MarkerOptions markerOptions) {
    }

    protected boolean shouldRenderAsCluster(Cluster<T> cluster) {
        return cluster.getSize() > 4;
    }

    /**
     * Removes every marker and adds new ones on the calling thread, while the real renderer reuses
     * markers, works out changes in the background and animates them.
     */
    public void render(Collection<Cluster<T>> clusters) {
        for (Marker marker : new ArrayList<>(rendered.keySet())) {
            marker.remove();
        }
        rendered.clear();
        for (Cluster<T> cluster : clusters) {
            if (shouldRenderAsCluster(cluster)) {
                MarkerOptions options = new MarkerOptions().position(cluster.getPosition());
                onBeforeClusterRendered(cluster, options);
                rendered.put(map.addMarker(options), cluster);
            } else {
                for (final T item : cluster.getItems()) {
                    MarkerOptions options = new MarkerOptions().position(item.getPosition());
                    onBeforeClusterItemRendered(item, options);
                    rendered.put(map.addMarker(options), new SingleCluster<>(item));
                }
            }
        }
    }

    public Cluster<T> getCluster(Marker marker) {
        return rendered.get(marker);
    }

    public boolean isRenderedAsCluster(Cluster<T> cluster) {
        return !(cluster instanceof SingleCluster);
    }

    private static class SingleCluster<T extends ClusterItem> implements Cluster<T> {
        private final T item;

        SingleCluster(T item) {
            this.item = item;
        }

        @Override
        public com.google.android.gms.maps.model.LatLng getPosition() {
            return item.getPosition();
        }

        @Override
        public Collection<T> getItems() {
            return Collections.singletonList(item);
        }

        @Override
        public int getSize() {
            return 1;
        }
    }
}
