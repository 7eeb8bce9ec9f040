/*
 * Bridges map code to a bound LocationTrackService that records positions, and answers
 * recorded-track queries from GpsDatabase. startTracking registers a receiver for the stop
 * broadcast and binds the service. Once bound, the connection installs a callback that reposts
 * each location event on the main looper to the current listener, and shows a notification from
 * the builder set beforehand. stopTracking runs when called directly or when that broadcast
 * arrives; it cancels the notification and undoes the registration and binding. The single
 * instance holds the service, listener and tracking flag that all callers share.
 */
package com.zenlavik.fnmulticam.map;

import android.annotation.TargetApi;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.location.Location;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;

import app.gps.core.LocationCallback;
import app.gps.data.GpsDatabase;
import app.gps.data.GpsPoint;

import com.zenlavik.map.service.LocationTrackService;
import com.google.android.gms.maps.MapsInitializer;

import java.util.ArrayList;
import java.util.List;

public class LocationProxy implements LocationSource {
    private GpsDatabase trackDatabase;
    private TrackServiceConnection serviceConnection;
    private Context context;
    private StopReceiver stopReceiver = new StopReceiver();
    private Handler handler;
    private Notification.Builder notificationBuilder;
    private LocationCallback listener;
    private LocationTrackService service;
    private boolean tracking;

    private static LocationProxy instance;

    private LocationProxy(Application application) {
        // The maps library is initialized with the application as part of building the single
        // instance.
        MapsInitializer.initialize(application);

        handler = new Handler(Looper.getMainLooper());
        context = application;
        trackDatabase = GpsDatabase.getInstance(application);
        serviceConnection = new TrackServiceConnection();
    }

    public static LocationProxy getInstance(Application application) {
        if (instance == null) {
            instance = new LocationProxy(application);
        }

        return instance;
    }

    private class TrackServiceConnection implements ServiceConnection {
        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Detaches the callback so the service stops delivering events to this proxy after a
            // disconnect.
            if (service != null) service.setLocationCallback(null);
            service = null;
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            service = ((LocationTrackService.TrackBinder) binder).getService();
            service.setLocationCallback(new LocationCallback() {
                @Override
                public void onLocationChanged(final double latitude, final double longitude, final GpsPoint point) {
                    // Posting through the main-looper handler delivers service events on the UI
                    // thread. listener is read when the runnable runs, so a listener swapped in
                    // the meantime gets the event.
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (listener != null) {
                                listener.onLocationChanged(latitude, longitude, point);
                            }
                        }
                    });
                }

                @Override
                public void onLocationStopped() {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (listener != null) {
                                listener.onLocationStopped();
                            }
                        }
                    });
                }
            });

            // The notification appears only after binding completes, and only if
            // setNotificationBuilder was called first; otherwise showNotification logs an error.
            showNotification();
        }
    }

    private void cancelNotification() {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Uses the same id, 1, as showNotification, so this removes the notification shown there.
        manager.cancel(1);
    }

    @TargetApi(16)
    private void showNotification() {
        if (notificationBuilder != null) {
            NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            manager.notify(1, notificationBuilder.build());
        } else {
            Log.e("MapClientProxyImpl", "notification builder is null, couldn't create notification");
        }
    }

    public void setNotificationBuilder(Notification.Builder notificationBuilder) {
        this.notificationBuilder = notificationBuilder;
    }

    @Override
    public ArrayList<GpsPoint> queryLocations(String videoFile, long from, long to, boolean disableStillPoints) {
        return trackDatabase.queryByFile(videoFile, from, to, disableStillPoints);
    }

    @Override
    public void startTracking() {
        // service stays null until onServiceConnected runs, so this check detects only a completed
        // binding.
        if (service == null) {
            IntentFilter filter = new IntentFilter();
            filter.addAction("com.zenlavik.gps.stop");
            context.registerReceiver(stopReceiver, filter);

            Intent intent = new Intent(context, LocationTrackService.class);
            context.bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
            // Marks that the receiver and the binding were registered, so stopTracking knows it
            // has them to undo.
            tracking = true;
        } else {
            Log.w("MapClientProxyImpl", "service is started");
        }
    }

    @Override
    public void setLocationListener(LocationCallback listener) {
        this.listener = listener;
    }

    @Override
    public List<Location> getTrackPoints() {
        // Returns a fresh list each time, empty while no service is bound.
        return service == null ? new ArrayList<Location>() :
                new ArrayList<>(service.getTrackPoints());
    }

    @Override
    public Location getLastLocation() {
        return service != null ? service.getLastLocation() : null;
    }

    public class StopReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            switch (action) {
                case "com.zenlavik.gps.stop":
                    stopTracking();
                    break;
                default:
                    break;
            }
        }
    }

    public void stopTracking() {
        // The notification is cancelled even when tracking was never started.
        cancelNotification();
        if (tracking) {
            tracking = false;
            // Clearing service here lets a later startTracking pass its null check and bind again.
            service = null;
            try {
                context.unregisterReceiver(stopReceiver);
                context.unbindService(serviceConnection);
            } catch (IllegalArgumentException e) {
                Log.w("MapClientProxyImpl", "receiver or service is not registered");
            }
        }
    }
}
