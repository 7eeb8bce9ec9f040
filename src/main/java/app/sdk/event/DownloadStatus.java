package app.sdk.event;

/**
 * The state of a file or thumbnail download as the camera drivers report it.
 */
public enum DownloadStatus {
    DOWNLOADING,
    DOWNLOADED,
    DOWNLOAD_FAILED,
    DOWNLOAD_CANCELLED,
    DOWNLOAD_NOT_SUPPORT,
    DOWNLOAD_CANNOT_STOP,
    DOWNLOAD_FILE_CREATE_FAIL,
    DOWNLOAD_SOURCE_NOT_FOUND
}
