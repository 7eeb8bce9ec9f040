package app.sdk.download.callback;

import app.sdk.download.DownloadControl;
import app.sdk.download.DownloadItem;

/**
 * Asked before a download starts and when a cancel that is not forced reaches it. Each step goes
 * on after control.proceed(); control.setStatus(status) stops the step and reports that status.
 */
public abstract class DownloadCallback {

    public boolean onStart(DownloadItem item, DownloadControl control) {
        control.proceed();
        return true;
    }

    public void onCancel(DownloadItem item, DownloadControl control) {
        control.proceed();
    }
}
