package app.camera.ait;

import app.sdk.event.CameraEventListener;

import java.io.File;
import java.util.HashMap;

/**
 * A camera driver. Every call returns a map with "errorCode" (0 = success) and its results,
 * mostly under "param"; events and download progress go to the event listener. Calls that only
 * some cameras offer answer -2 unless the driver overrides them.
 */
public abstract class BaseCamera {

    /**
     * {"errorCode": code} plus the given key/value pairs.
     */
    protected HashMap<String, Object> buildResult(int code, Object... keyValues) {
        HashMap<String, Object> result = new HashMap<>();
        result.put("errorCode", code);
        for (int i = 0; i + 1 < keyValues.length; i += 2) {
            result.put(keyValues[i].toString(), keyValues[i + 1]);
        }
        return result;
    }

    public abstract HashMap<String, Object> connect(String ip, byte[] option, boolean encodeRequire, int timeout);

    public abstract HashMap<String, Object> stop(int timeout);

    public abstract void setEventListener(CameraEventListener listener);

    public abstract HashMap<String, Object> getSettingInfo(String type, int timeout);

    public abstract HashMap<String, Object> getParameter(String type, int timeout);

    public abstract HashMap<String, Object> setParameter(String type, String value, int timeout);

    public abstract HashMap<String, Object> getLiveViewUrls(int timeout);

    public abstract HashMap<String, Object> getFileList(String dir, int timeout);

    public abstract HashMap<String, Object> getStreamUrl(String path, String option, int timeout);

    public abstract HashMap<String, Object> deleteFile(String path, int timeout);

    public abstract HashMap<String, Object> takePhoto(int timeout);

    public abstract HashMap<String, Object> startRecord(int timeout);

    public abstract HashMap<String, Object> stopRecord(int timeout);

    public abstract HashMap<String, Object> getStorageInfo(int timeout);

    public abstract void downloadThumbnail(Object tag, File file, String path, boolean overwrite, int maxRetry, int timeout);

    public abstract void downloadFile(Object tag, File file, String path, boolean overwrite, int maxRetry, boolean precache, int timeout);

    public abstract void cancelThumbnailDownload(String path, int timeout);

    public abstract void cancelFileDownload(String path, boolean keepFile, int timeout);

    public abstract boolean isThumbnailDownloading(String path);

    /**
     * Seconds recorded so far.
     */
    public HashMap<String, Object> getRecordTime(int timeout) {
        return buildResult(-2);
    }

    /**
     * The camera's raw recording state.
     */
    public HashMap<String, Object> getRecordState(int timeout) {
        return buildResult(-2);
    }

    public HashMap<String, Object> getTemperature(int timeout) {
        return buildResult(-2);
    }

    public HashMap<String, Object> getMicStatus(int timeout) {
        return buildResult(-2);
    }

    public HashMap<String, Object> getGpsInfo(int timeout) {
        return buildResult(-2);
    }

    public HashMap<String, Object> getBatteryLevel(int timeout) {
        return buildResult(-2);
    }

    public HashMap<String, Object> captureSnapshot(int timeout) {
        return buildResult(-2);
    }

    public HashMap<String, Object> getFreeSpace(int timeout) {
        return buildResult(-2);
    }

    public HashMap<String, Object> pauseSession(int timeout) {
        return buildResult(-2);
    }

    public HashMap<String, Object> stopLiveStream(int timeout) {
        return buildResult(-2);
    }

    /**
     * Tells the driver that the app has handled the given event, e.g. 59 before a mode change.
     */
    public void cancelModeWait(int event) {
    }

    public void resetSession(int timeout) {
    }
}
