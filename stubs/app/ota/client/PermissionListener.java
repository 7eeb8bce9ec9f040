// Stand-in for the maker's OTA client (not served): the callback of an update check, written from its callers.
package app.ota.client;

import app.ota.client.info.FwInfo;
import app.ota.client.info.SwInfo;

/** The answers of one update check (PermissionRequest.start), called on the check's own thread. */
public interface PermissionListener {
    void onStart();

    void onFinish();

    void onFail();

    void onCancel();

    void onProgress(long which);

    void onNewFwInfo(boolean isEmpty, FwInfo fwInfo);

    void onNewSwInfo(boolean isEmpty, SwInfo swInfo);
}
