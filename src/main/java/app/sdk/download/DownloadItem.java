package app.sdk.download;

import java.io.File;
import java.util.HashMap;

/**
 * One download: the camera path, the local file, the caller's tag, and the media details (info)
 * that a driver may add before it starts.
 */
public class DownloadItem {

    public enum MediaType {
        MEDIA_TYPE_FILE,
        MEDIA_TYPE_THUMB
    }

    public MediaType mediaType;
    public Object tag;
    public File file;
    public String path;
    public HashMap<String, String> info = new HashMap<>();
    public Object thumbnail;

    public DownloadItem(MediaType mediaType, Object tag, File file, String path) {
        this.mediaType = mediaType;
        this.tag = tag;
        this.file = file;
        this.path = path;
    }
}
