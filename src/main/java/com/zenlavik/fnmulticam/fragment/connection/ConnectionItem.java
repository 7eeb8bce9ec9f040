package com.zenlavik.fnmulticam.fragment.connection;

import com.zenlavik.fnmulticam.camera.CameraDevice;

/**
 * One row of the camera list: a section header, or a camera of a section with its background.
 */
public class ConnectionItem {
    public enum ItemType {TYPE_CONNECTED, TYPE_SWITCHABLE, TYPE_NOT_FOUND}

    /** The header text; null for a camera row. */
    public final String header;
    public final ItemType type;
    public final CameraDevice camera;
    public final int background;

    public ConnectionItem(String header) {
        this(header, null, null, 0);
    }

    public ConnectionItem(ItemType type, CameraDevice camera, int background) {
        this(null, type, camera, background);
    }

    private ConnectionItem(String header, ItemType type, CameraDevice camera, int background) {
        this.header = header;
        this.type = type;
        this.camera = camera;
        this.background = background;
    }
}
