/*
 * Shows a street address for the latest position passed to setLocation or setGpsData, both of
 * which feed updateAddress. Each lookup runs AddressResolver on a background thread and writes the
 * text back on the UI thread. The updating flag and the single nextPosition slot allow at most one
 * lookup running and one waiting. Lookups start only while the view is attached to a window, which
 * the attach callbacks track.
 */
package com.zenlavik.map.widget;

import android.content.Context;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.map.common.Layouts;
import app.map.common.ViewIds;
import app.map.common.geo.AddressResolver;
import app.gps.data.GpsPoint;

public class LocationInfoView extends LinearLayout {


    private TextView locationText;
    private ImageView gpsIcon;

    private boolean updating = false;
    private boolean attached = false;
    private double[] nextPosition;

    public LocationInfoView(Context context) {
        super(context);
        init(context);
    }

    public LocationInfoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        LayoutInflater inflater = LayoutInflater.from(context);
        // Inflated with attachToRoot true, so the returned view is this layout and both children
        // are looked up inside it.
        View view = inflater.inflate(Layouts.mc_gps_position_info, this, true);
        gpsIcon = (ImageView) view.findViewById(ViewIds.gps_position);
        locationText = (TextView) view.findViewById(ViewIds.gps_location);
        updating = false;
    }

    // Resolves the address in the background; only one lookup runs at a time.
    private void updateAddress(double lat, double lon) {
        // Calls made while detached are dropped; of those made while a lookup is pending, the
        // newest is resolved when it ends, so the line ends on the latest position.
        if (!attached) return;
        if (updating) {
            nextPosition = new double[]{lat, lon};
            return;
        }
        updating = true;
        final Context context = getContext();
        new AsyncTask<Void, Void, Void>() {

            String address = null;

            @Override
            protected Void doInBackground(Void... voids) {
                // Runs off the UI thread; the field written here is read in onPostExecute, which
                // runs on the UI thread after this returns.
                address = AddressResolver.resolve(context, lat, lon);
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);
                // A null result, as from a failed lookup, leaves the previous address on screen.
                if (address != null) {
                    locationText.setText(address);
                }
                // Cleared before the follow-up call, so that call starts a lookup instead of
                // parking the position again.
                updating = false;
                if (nextPosition != null) {
                    double[] next = nextPosition;
                    nextPosition = null;
                    updateAddress(next[0], next[1]);
                }
            }
        }.execute();
    }

    public void setLocation(double lat, double lng) {
        if (locationText != null) {
            updateAddress(lat, lng);
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        attached = true;
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        attached = false;
    }

    public void setGpsData(GpsPoint gpsPoint) {
        if (locationText != null) {
            updateAddress(gpsPoint.getLatitude(), gpsPoint.getLongitude());
        }
    }

    public void setLocationVisibility(boolean visible) {
        if (locationText != null && gpsIcon != null) {
            // GONE also frees the layout space of both children.
            int visibility = visible ? VISIBLE : GONE;
            locationText.setVisibility(visibility);
            gpsIcon.setVisibility(visibility);
        }
    }

    public void setVisibility(Configuration configuration) {
        // Overload of View.setVisibility: landscape shows the whole view, and any other
        // orientation hides it with INVISIBLE, which keeps its layout space.
        setVisibility(configuration.orientation == Configuration.ORIENTATION_LANDSCAPE ? VISIBLE : INVISIBLE);
    }
}
