package com.zenlavik.fnmulticam.camera;

import java.util.ArrayList;

/**
 * Told by CameraManager after each scan: the cameras found on the network and the saved ones
 * that were not found.
 */
public interface CameraListListener {
    void onCameraListUpdated(ArrayList<CameraDevice> foundCameras, ArrayList<CameraDevice> savedCameras);
}
