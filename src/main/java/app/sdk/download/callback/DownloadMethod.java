package app.sdk.download.callback;

/**
 * How a download is fetched; a null method in a filter matches every download.
 */
public enum DownloadMethod {
    HTTP_DOWNLOAD
}
