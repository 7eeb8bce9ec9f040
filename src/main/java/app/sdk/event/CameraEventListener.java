package app.sdk.event;

import java.io.File;
import java.util.HashMap;

/**
 * Receives what a camera driver reports on its own: camera events (the id with "param" holding
 * the camera's raw message when there is one), download progress, and the end or return of the
 * connection.
 */
public interface CameraEventListener {

    void onEvent(int event, HashMap<String, Object> info);

    void onFileDownload(Object tag, File file, String path, long downloaded, long total, HashMap<String, String> info, DownloadStatus status);

    void onThumbnailDownload(Object tag, File file, String path, long downloaded, long total, HashMap<String, String> info, Object thumbnail, DownloadStatus status);

    void onReconnected();

    void onDisconnected();
}
