/*
 * Keeps one process-wide list of network cameras. The list starts from the "saved_cameras"
 * setting, and getCurrent adds to it when the joined Wi-Fi shows a camera not yet in it.
 * addListener starts a single scan thread that reports the current and saved cameras to the
 * listeners each second. The thread ends once no listeners remain. The instance lock guards the
 * list, and the listeners lock guards the listeners and scanThread.
 */
package com.zenlavik.fnmulticam.camera;

import com.zenlavik.fnmulticam.AppContext;
import com.zenlavik.fnmulticam.camera.network.NetworkCamera;
import com.zenlavik.fnmulticam.settings.SettingsStore;

import java.util.ArrayList;

import app.camera.ait.CameraSettings;
import app.device.WifiHelper;

/**
 * Knows the cameras: the one on the joined Wi-Fi (its address is the Wi-Fi gateway, or the
 * "camera_host" setting when that is set) and the saved ones. While listeners are registered it
 * rescans every second and tells them what it found.
 */
public class CameraManager {
    private static CameraManager instance;
    private final ArrayList<CameraListListener> listeners = new ArrayList<>();
    private final ArrayList<NetworkCamera> cameras = new ArrayList<>();
    private Thread scanThread;

    public static synchronized CameraManager getInstance() {
        if (instance == null) {
            instance = new CameraManager();
        }
        return instance;
    }

    private CameraManager() {
        // Saved cameras are kept as "name|mac" lines.
        for (String line : SettingsStore.getString("saved_cameras", "").split("\n")) {
            // The -1 limit keeps a trailing empty field, so "cam|" gives a camera with an empty
            // mac. A blank line, including the one an empty setting yields, or a line with two
            // bars is skipped.
            String[] fields = line.split("\\|", -1);
            if (fields.length == 2) {
                NetworkCamera camera = new NetworkCamera(fields[0], fields[1], null);
                camera.saved = true;
                cameras.add(camera);
            }
        }
    }

    /**
     * The camera on the network the phone is joined to, or null when there is no camera address.
     */
    public synchronized CameraDevice getCurrent() {
        CameraSettings settings = new CameraSettings(AppContext.get());
        settings.host = SettingsStore.getString("camera_host", null);
        settings.httpPort = SettingsStore.getInt("camera_http_port", settings.httpPort);
        String host = settings.getHost();
        if (host == null) {
            return null;
        }
        WifiHelper wifi = WifiHelper.getInstance(AppContext.get());
        String ssid = wifi.getSsid();
        // without a Wi-Fi name a camera is known by where it answers: host, or host:port off port 80
        String id = ssid != null ? ssid : settings.httpHost(host);
        NetworkCamera current = null;
        // A matching camera is reused and keeps its saved flag. Otherwise a new, unsaved one is
        // appended: getAll lists it, but store never writes it.
        for (NetworkCamera camera : cameras) {
            if (camera.matchesId(id)) {
                current = camera;
                break;
            }
        }
        if (current == null) {
            current = new NetworkCamera(id, wifi.getBssid(), null);
            cameras.add(current);
        }
        // Address and ports are rewritten on every call, so a changed setting reaches the camera
        // on the next scan.
        current.address = host;
        current.state.port = String.valueOf(settings.httpPort);
        current.eventPort = SettingsStore.getInt("camera_event_port", 0);
        return current;
    }

    /**
     * A copy, so callers can iterate while a scan appends to the list.
     */
    public synchronized Iterable<CameraDevice> getAll() {
        return new ArrayList<CameraDevice>(cameras);
    }

    public void addListener(CameraListListener listener) {
        synchronized (listeners) {
            if (!listeners.contains(listener)) {
                listeners.add(listener);
            }
            // scanThread is read and set only under this lock, here and in scan, so at most one
            // scan thread runs at a time.
            if (scanThread == null) {
                scanThread = new Thread(this::scan);
                scanThread.start();
            }
        }
    }

    /**
     * The thread does not stop at once; it ends at the start of its next pass, up to a second
     * later.
     */
    public void removeListener(CameraListListener listener) {
        synchronized (listeners) {
            listeners.remove(listener);
        }
    }

    private void scan() {
        while (true) {
            ArrayList<CameraListListener> targets;
            synchronized (listeners) {
                if (listeners.isEmpty()) {
                    scanThread = null;
                    return;
                }
                targets = new ArrayList<>(listeners);
            }
            ArrayList<CameraDevice> found = new ArrayList<>();
            ArrayList<CameraDevice> saved = new ArrayList<>();
            CameraDevice current = getCurrent();
            if (current != null) {
                found.add(current);
            }
            synchronized (this) {
                for (NetworkCamera camera : cameras) {
                    // A saved camera that is in reach appears only among the found cameras, not
                    // the saved ones.
                    if (camera.saved && camera != current) {
                        saved.add(camera);
                    }
                }
            }
            for (CameraListListener listener : targets) {
                listener.onCameraListUpdated(found, saved);
            }
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    /** Stores the saved cameras (NetworkCamera.save and delete). */
    public synchronized void store(NetworkCamera camera, boolean keep) {
        // keep false removes the camera from the list, not just its flag. The setting is then
        // rebuilt from every saved camera; for example, "A" with mac "m" and "B" without a mac
        // give "A|m\nB|\n", which the constructor reads back as two cameras.
        camera.saved = keep;
        if (keep && !cameras.contains(camera)) {
            cameras.add(camera);
        } else if (!keep) {
            cameras.remove(camera);
        }
        StringBuilder lines = new StringBuilder();
        for (NetworkCamera c : cameras) {
            if (c.saved) {
                lines.append(c.id).append('|').append(c.mac == null ? "" : c.mac).append('\n');
            }
        }
        SettingsStore.putString("saved_cameras", lines.toString());
    }
}
