package app.sdk.download;

import app.sdk.event.DownloadStatus;

/**
 * A callback's answer for one step of a download: proceed, or stop with a status to report.
 */
public class DownloadControl {
    DownloadStatus status;

    public void proceed() {
        status = null;
    }

    public void setStatus(DownloadStatus status) {
        this.status = status;
    }
}
