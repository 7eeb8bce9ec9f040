/*
 * Describes one file entry built from one of three sources: a camera listing entry, a local file,
 * or a path/time/size record. Each entry gets a type taken from its name. Each entry also owns a
 * cache folder under dataRoot + "cache/", named from its path (with '/' and '.' turned into '_')
 * plus its timestamp. That folder holds an info_ marker, a replaceTime_ redirect, thumbnails and a
 * file cache. GPS samples are stored separately in SettingsStore under the key path + "_" +
 * timestamp. The local-file and string constructors read the cache folder before loading samples,
 * because a replaceTime_ marker can change the timestamp that the sample key depends on.
 */
package com.zenlavik.fnmulticam.file;

import android.app.Application;
import android.media.MediaMetadataRetriever;

import app.gps.data.GpsPoint;
import app.device.Logger;
import lib.camera.protocol.model.file.VirtualFile;
import app.track.gps.model.GpsLocation;
import app.gps.track.GpsLogLoader;

import com.coremedia.iso.IsoFile;
import com.coremedia.iso.boxes.UnknownBox;
import com.googlecode.mp4parser.AbstractBox;
import com.googlecode.mp4parser.util.Path;

import com.zenlavik.fnmulticam.AppConfig;
import com.zenlavik.fnmulticam.AppContext;
import com.zenlavik.fnmulticam.map.AppSettings;
import com.zenlavik.fnmulticam.map.LocationProxy;
import com.zenlavik.fnmulticam.map.LocationSource;
import com.zenlavik.fnmulticam.settings.SettingsStore;
import com.zenlavik.fnmulticam.util.TimeFormat;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;

public class FileInfo {
    private static final String[] videoExtensions = {".mp4", ".mov", ".avi", ".ts"};
    private static final String[] photoExtensions = {".jpg", ".jpeg"};
    private static final String[] musicExtensions = {".mp3"};
    /**
     * Matched against the lowercased file name, not the full path. Names carry no '/' except the
     * one added to directories, so the two entries ending in '/' only hide folders with those
     * names.
     */
    private static final String[] hiddenPrefixes = {".", "misc/", "system volume information/"};
    /**
     * Matched as substrings of the lowercased full path by isEventFile.
     */
    private static final String[] eventFolders = {"event/", "emergency/"};

    /**
     * Local copy of the entry. The camera and string constructors place it directly under
     * storageRoot using the bare name (the string constructor uses storageRoot + "EMERGENCY" for
     * event files), while the File constructor uses the file itself.
     */
    private File file;
    public String fileName;
    public String path;
    public VirtualFile sourceFile;
    public long timestamp;
    public long size;
    public boolean locked;
    public FileType fileType;
    public CamType camType = CamType.TYPE_NOT_DEFINE;
    /**
     * The -1 values mark unknown. duration counts seconds: loadSamples multiplies it by 1000 and
     * loadSamplesFromGps divides milliseconds by 1000 to get it.
     */
    public long position = -1;
    public long offset = -1;
    public int duration = -1;
    public int recordedSeconds = -1;
    public String resolution;
    public FileInfo parent;
    public FileInfo previousFile;
    public FileInfo nextFile;
    /**
     * Read by isPlayable, where "0" means playable. It is written into the info_ marker name as
     * the literal "null" when unset.
     */
    public String downloadPlay;
    public ArrayList<GpsPoint> samples;
    public boolean selected;
    /** The preview screen has asked the camera for this file. */
    public boolean previewRequested;
    public boolean valid;
    public boolean dirty;
    public boolean pending;
    public boolean hasCache;
    public boolean cacheLoaded;
    public boolean cacheLoading;

    /**
     * relativePath is joined to the name with no separator, so it is expected to end with '/' or
     * be empty. Directory names get a trailing '/', which is what makes classify return
     * TYPE_FOLDER.
     */
    public FileInfo(VirtualFile virtualFile, String relativePath) {
        boolean isDirectory = virtualFile.isDirectory();
        this.fileName = isDirectory ? virtualFile.getName() + '/' : virtualFile.getName();
        this.path = isDirectory
                ? relativePath + virtualFile.getName() + '/'
                : relativePath + virtualFile.getName();

        sourceFile = virtualFile;
        // Entries without a date get 0, and that 0 then becomes part of every cache folder name
        // and sample key.
        timestamp = virtualFile.hasNoDate() ? 0L : virtualFile.getLastModified();
        size = virtualFile.isDirectory() ? 0L : virtualFile.getLength();
        locked = false;
        fileType = classify(fileName);
        file = new File(AppContext.storageRoot, fileName);

        // No cache folder is read here, so resolution, duration and the other info fields keep
        // their defaults, and samples are looked up with the listed timestamp.
        dirty = true;
        cacheLoaded = loadCachedSamples();
        Logger.debug("FileInfo", "create FileInfo : " + this.toString());
    }

    public FileInfo(File file) {
        boolean isDirectory = file.isDirectory();
        this.fileName = isDirectory ? file.getName() + '/' : file.getName();
        this.path = isDirectory ? file.getAbsolutePath() + '/' : file.getAbsolutePath();
        sourceFile = null;

        timestamp = file.lastModified();
        size = file.length();
        locked = false;
        fileType = classify(fileName);
        this.file = file;

        // Must run before loadCachedSamples, because a replaceTime_ marker replaces timestamp and
        // therefore changes the sample key.
        hasCache = loadCacheInfo();
        if (hasCache)
            dirty = true;
        cacheLoaded = loadCachedSamples();

        // Only existing video files are opened, to read camType from their otus box.
        loadMetadata(file, fileType);
    }

    public FileInfo(String path, String time, long size, boolean isLocked) {
        boolean isDirectory = path.endsWith("/");
        this.fileName = isDirectory ? new File(path).getName() + '/' : new File(path).getName();
        this.path = path;
        sourceFile = null;

        // The time text must match yyyy-MM-dd HH:mm:ss, e.g. "2020-01-31 08:15:00".
        timestamp = TimeFormat.parse(time, "yyyy-MM-dd HH:mm:ss");
        this.size = size;
        locked = isLocked;
        fileType = classify(fileName);
        // isEventFile reads both path and fileType, so both must be assigned before this line.
        file = isEventFile() ?
                new File(AppContext.storageRoot + "EMERGENCY", fileName) :
                new File(AppContext.storageRoot, fileName);

        hasCache = loadCacheInfo();
        if (hasCache)
            dirty = true;
        cacheLoaded = loadCachedSamples();
    }

    /**
     * The checks run in order and the first match wins, all on the lowercased name. Hidden
     * prefixes come first, so ".clip.mp4" and ".cache/" give TYPE_HIDE. Next a trailing '/' gives
     * a folder, then the extensions apply: "Clip.MP4" becomes "clip.mp4" and gives TYPE_VIDEO.
     */
    public static FileType classify(String fileName) {
        String lowerName = fileName.toLowerCase();
        for (String prefix : hiddenPrefixes) {
            if (lowerName.startsWith(prefix)) {
                return FileType.TYPE_HIDE;
            }
        }
        if (lowerName.endsWith("/")) {
            return FileType.TYPE_FOLDER;
        }
        for (String ext : videoExtensions) {
            if (lowerName.endsWith(ext)) {
                return FileType.TYPE_VIDEO;
            }
        }
        for (String ext : photoExtensions) {
            if (lowerName.endsWith(ext)) {
                return FileType.TYPE_PHOTO;
            }
        }
        for (String ext : musicExtensions) {
            if (lowerName.endsWith(ext)) {
                return FileType.TYPE_MUSIC;
            }
        }
        return FileType.TYPE_OTHER;
    }

    /**
     * Maps a raw byte by enum ordinal, using declaration order: 1 gives top, 2 gives bottom, 3
     * gives dual. Any other value, including 0 or a negative byte, gives TYPE_NOT_DEFINE, so
     * reordering CamType changes how files are read.
     */
    private CamType camTypeFromOrdinal(int ordinal) {
        if (ordinal == CamType.TYPE_SINGLE_TOP.ordinal()) {
            return CamType.TYPE_SINGLE_TOP;
        }
        if (ordinal == CamType.TYPE_SINGLE_BOTTOM.ordinal()) {
            return CamType.TYPE_SINGLE_BOTTOM;
        }
        if (ordinal == CamType.TYPE_DUAL_CAM.ordinal()) {
            return CamType.TYPE_DUAL_CAM;
        }
        return CamType.TYPE_NOT_DEFINE;
    }

    /**
     * To check camera type from the video's otus box
     */
    private void loadMetadata(File sourceFile, FileType fileType) {
        if (sourceFile == null || !sourceFile.exists() || !fileType.equals(FileType.TYPE_VIDEO)) {
            return;
        }

        IsoFile reader = null;
        try {
            reader = new IsoFile(sourceFile.getAbsolutePath());
            // The cast throws if the parser returns some other box type. That exception, like any
            // read failure, is only logged, and camType stays TYPE_NOT_DEFINE.
            AbstractBox box = (UnknownBox) Path.getPath(reader, "/moov/trak/otus");
            if (box == null) {
                Logger.error("FileInfo", sourceFile.getAbsolutePath() + " has no /moov/trak/otus box");
            } else {
                // Copies the whole box, from its offset for its size, and takes its last byte as
                // the camera type ordinal.
                camType = camTypeFromOrdinal(reader.getByteBuffer(box.getOffset(), box.getSize()).get((int) box.getSize() - 1));
            }
        } catch (Exception ex) {
            Logger.error("FileInfo", sourceFile.getAbsolutePath() + ", " + ex.getMessage());
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                    Logger.error("FileInfo", sourceFile.getAbsolutePath() + ", " + e.getMessage());
                }
            }
        }
    }

    /**
     * Scans the cache folder and returns true once an info_ marker is parsed. It may also recurse
     * once per replaceTime_ marker to follow a redirect.
     */
    private boolean parseCacheInfo(File infoDir) {
        if (!infoDir.exists()) {
            return false;
        }
        boolean ret = false;
        File[] files = infoDir.listFiles();
        if (files == null) {
            return false;
        }
        for (File file : files) {
            String fileName = file.getName();
            if (fileName.startsWith("info_")) {
                String[] info = fileName.split("_");
                // Names must split into exactly six parts on '_', so no stored value may contain
                // '_'. For example, "info_1920x1080_60_58_0_false" gives resolution 1920x1080,
                // duration 60, recordedSeconds 58, downloadPlay "0" and locked false.
                if (info.length != 6) {
                    file.delete();
                } else {
                    resolution = info[1].equals("null") ? null : info[1];
                    try {
                        // A non-numeric part leaves the field at its previous value.
                        duration = Integer.parseInt(info[2]);
                    } catch (NumberFormatException e) {
                    }
                    try {
                        recordedSeconds = Integer.parseInt(info[3]);
                    } catch (NumberFormatException e) {
                    }
                    downloadPlay = info[4].equals("null") ? null : info[4];
                    locked = Boolean.parseBoolean(info[5]);

                    ret = true;
                }
            } else if (fileName.startsWith("replaceTime_")) {
                try {
                    // The new timestamp is kept even if the redirected folder yields nothing, and
                    // the scan of the current folder then continues.
                    timestamp = Long.parseLong(fileName.replace("replaceTime_", ""));
                    File cacheDir = new File(AppContext.dataRoot + "cache/" + path.replace("/", "_").replace(".", "_")
                            + "_" + timestamp);
                    ret = parseCacheInfo(cacheDir);
                    if (ret) {
                        return ret;
                    }
                } catch (NumberFormatException e) {
                }
            }
        }
        return ret;
    }

    /**
     * With null, it creates an empty marker whose name encodes the current info fields. Otherwise
     * it creates a replaceTime_ marker in the current folder and adopts the source's timestamp and
     * info fields.
     */
    private boolean writeInfoFile(FileInfo srcInfo) {
        boolean ret;
        try {
            File sourceFile;
            if (srcInfo == null) {
                sourceFile = new File(AppContext.dataRoot + "cache/" + path.replace("/", "_").replace(".", "_")
                        + "_" + timestamp + "/info_" + resolution + "_" + duration + "_" + recordedSeconds + "_" + downloadPlay + "_" + locked);
            } else {
                // The marker path is built from the old timestamp before the next line overwrites
                // it; reversing them would put the marker in the source's folder.
                sourceFile = new File(AppContext.dataRoot + "cache/" + path.replace("/", "_").replace(".", "_")
                        + "_" + timestamp + "/replaceTime_" + srcInfo.timestamp);
                timestamp = srcInfo.timestamp;
                resolution = srcInfo.resolution;
                duration = srcInfo.duration;
                recordedSeconds = srcInfo.recordedSeconds;
                downloadPlay = srcInfo.downloadPlay;
                locked = srcInfo.locked;
            }

            File parentFile = sourceFile.getParentFile();
            if (!parentFile.exists()) {
                if (!parentFile.mkdirs())
                    return false;
            }

            // createNewFile returns false when the marker already exists, so hasCache becomes
            // false in that case too. A mkdirs failure returns early and leaves hasCache
            // untouched.
            ret = sourceFile.createNewFile();
            if (ret)
                dirty = true;
            hasCache = ret;
        } catch (IOException e) {
            e.printStackTrace();
            ret = false;
        }
        return ret;
    }

    private boolean hasCachedSamples() {
        String key = path + "_" + timestamp;
        return SettingsStore.contains(key);
    }

    /**
     * Returns true when the stored entry was turned into samples. When NMEA support is on, it may
     * instead rebuild the samples from the GPS log.
     */
    private boolean loadCachedSamples() {
        if (!AppConfig.cacheEnabled) {
            return false;
        }

        String key = path + "_" + timestamp;
        String cachedContent = SettingsStore.get(key, null);
        if (cachedContent != null) {
            // The split drops trailing empty strings, so the '|' that saveCachedSamples leaves at
            // the end adds no empty item. Only a value made of nothing but '|' gives zero items.
            String[] items = cachedContent.split("\\|");
            if (items.length < 1) {
                return false;
            }

            samples = new ArrayList<>();
            if (AppConfig.nmeaEnabled) {
                GpsPoint point = GpsPoint.parse(items[0]);
                String gpsFilename = point.getGpsFilename();
                File file = this.file;
                String nmeaPath = file.getAbsolutePath();
                int index = nmeaPath.lastIndexOf(".");
                // Swaps the extension, e.g. /x/REC001.MP4 becomes /x/REC001.NMEA, next to the
                // local copy.
                nmeaPath = nmeaPath.substring(0, index) + ".NMEA";
                File nmeaFile = new File(nmeaPath);
                // Only cached points that carry no GPS file name are rebuilt. If the rebuild
                // fails, the cached items below are used instead.
                if ((gpsFilename == null || gpsFilename.equals("")) && nmeaFile.exists()) {
                    boolean result = loadSamplesFromGps();
                    if (result) {
                        return true;
                    }
                }
            }

            for (String item : items) {
                samples.add(GpsPoint.parse(item));
            }
            return true;
        }
        return false;
    }

    private boolean saveCachedSamples() {
        if (!AppConfig.cacheEnabled) {
            return false;
        }

        if (samples != null) {
            // Every point is followed by '|'. An empty list produces an empty string, and nothing
            // is stored.
            String content = "";
            for (GpsPoint sample : samples) {
                content += GpsPoint.serialize(sample) + "|";
            }
            if (!content.equals("")) {
                String key = path + "_" + timestamp;
                return SettingsStore.put(key, content);
            }
        }
        return false;
    }

    /**
     * downloadPlay decides alone when set. Otherwise, camera-side videos are not playable, and
     * local videos need a shorter side below 1080 or under 60 recorded seconds. For example,
     * "1920x1080" gives 1080, so the video is playable only if recordedSeconds is below 60. The
     * default of -1 qualifies.
     */
    public boolean isPlayable() {
        if (downloadPlay != null)
            return downloadPlay.equals("0");
        if (fileType == FileType.TYPE_VIDEO && sourceFile != null) {
            return false;
        }
        if (fileType == FileType.TYPE_VIDEO) {
            int length = 0;
            if (resolution != null) {
                String[] resolutions = resolution.split("x");
                if (resolutions.length == 2) {
                    try {
                        // An unparseable or missing resolution leaves length at 0, which makes the
                        // video playable.
                        length = Math.min(Integer.parseInt(resolutions[0]), Integer.parseInt(resolutions[1]));
                    } catch (NumberFormatException e) {
                        e.printStackTrace();
                    }
                }
            }
            return length < 1080 || recordedSeconds < 60;
        }
        return true;
    }

    public boolean replaceWith(FileInfo info) {
        return writeInfoFile(info);
    }

    public boolean needsCacheRefresh() {
        // A refresh is needed only when caching is on, no work is pending, and no load is running
        // or has finished.
        return AppConfig.cacheEnabled && !pending && !cacheLoaded && !cacheLoading;
    }

    public boolean needsThumbnail() {
        return !getThumbFile().exists() && !pending;
    }

    public boolean deleteCacheFolder() {
        File cacheFolder = new File(AppContext.dataRoot + "cache/" + path.replace("/", "_").replace(".", "_")
                + "_" + timestamp);
        // True only when the folder is absent or fully deleted and a sample entry still exists in
        // SettingsStore. That entry is not removed here.
        return (!cacheFolder.exists() || FileManager.getInstance().deleteRecursive(cacheFolder)) && hasCachedSamples();
    }

    public File getFile() {
        return file;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof FileInfo))
            return false;
        FileInfo info = (FileInfo) o;
        // Two entries match on path and timestamp alone, whatever their source.
        return info.timestamp == timestamp && info.path != null && info.path.equals(path);
    }

    public File getFileCacheDir() {
        // Shares the cache folder naming; for example, path "DCIM/a.mp4" with timestamp 1000 gives
        // dataRoot + "cache/DCIM_a_mp4_1000/fileCache".
        return new File(AppContext.dataRoot + "cache/" + path.replace("/", "_").replace(".", "_")
                + "_" + timestamp + "/fileCache");
    }

    public File getThumbFile() {
        return new File(AppContext.dataRoot + "cache/" + path.replace("/", "_").replace(".", "_")
                + "_" + timestamp + "/thumb");
    }

    public File getThumbCacheFile() {
        return new File(AppContext.dataRoot + "cache/" + path.replace("/", "_").replace(".", "_")
                + "_" + timestamp + "/thumbCache");
    }

    /**
     * To check if event file
     *
     * @return true if is emergency file
     */
    public boolean isEventFile() {
        // Folders are never event files. For other entries, any path containing "event/" or
        // "emergency/" in any case counts, e.g. "Normal/Event/x.mp4".
        if (fileType == FileType.TYPE_FOLDER) {
            return false;
        }
        String lowerName = path.toLowerCase();
        for (String eventFolder : eventFolders) {
            if (lowerName.contains(eventFolder)) {
                return true;
            }
        }
        return false;
    }

    public boolean isCachedInPlace() {
        return new File(path).getAbsoluteFile().equals(file.getAbsoluteFile());
    }

    /**
     * timestamp is treated as the end of the clip, so the query window ends there. Other file
     * types leave samples as they were, so an earlier list is saved again and reported as success.
     */
    public boolean loadSamples() {
        if (!AppConfig.cacheEnabled) {
            return false;
        }
        boolean shift = AppSettings.getInstance(AppContext.get())
                .get(AppSettings.SettingKey.POSITION_SHIFT, false);
        LocationSource source = LocationProxy.getInstance((Application) AppContext.get());
        if (fileType.equals(FileType.TYPE_VIDEO)) {
            if (duration >= 5) {
                samples = source.queryLocations(path, timestamp - duration * 1000, timestamp, shift);
            } else {
                // Short or unknown durations use a fixed 4 s window, then keep the last duration +
                // 1 points, or one point when duration is 0 or less. For example, duration 3 keeps
                // the last 4.
                samples = source.queryLocations(path, timestamp - 4000, timestamp, shift);
                if (samples != null) {
                    int count = duration <= 0 ? 1 : duration + 1;
                    while (samples.size() > count) {
                        samples.remove(0);
                    }
                }
            }
        } else if (fileType.equals(FileType.TYPE_PHOTO)) {
            // Photos take a 5 s window and keep only the final point.
            samples = source.queryLocations(path, timestamp - 5000, timestamp, shift);
            if (samples != null) {
                while (samples.size() > 1) {
                    samples.remove(0);
                }
            }
        }
        if (samples != null && samples.size() > 0) {
            saveCachedSamples();
            return true;
        }
        return false;
    }

    /**
     * Builds exactly one sample per second of video from the log, then saves it to SettingsStore.
     */
    public boolean loadSamplesFromGps() {
        if (AppConfig.gpsTrackEnabled && fileType.equals(FileType.TYPE_VIDEO)) {
            GpsLogLoader loader = new GpsLogLoader();
            ArrayList<GpsLocation> locations;
            if (AppConfig.nmeaEnabled) {
                File file = this.file;
                String path = file.getAbsolutePath();
                int index = path.lastIndexOf(".");
                path = path.substring(0, index) + ".NMEA";
                File nmeaFile = new File(path);
                if (nmeaFile.exists()) {
                    locations = loader.readFileAny(this.file, nmeaFile);
                    // When only the log is left and the video itself is gone, the NMEA file is
                    // deleted after reading.
                    if (!file.exists()) {
                        nmeaFile.delete();
                    }
                } else {
                    locations = loader.readFile(file);
                }
            } else {
                locations = loader.readFile(file);
            }

            if (locations != null && locations.size() != 0) {
                try {
                    int videoDuration = duration;
                    // An unknown duration is read from the video's metadata in milliseconds and
                    // truncated to seconds. A parse failure falls to the catch below and returns
                    // false.
                    if (videoDuration < 0) {
                        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
                        try {
                            retriever.setDataSource(file.getAbsolutePath());
                            long duration = Long.parseLong(
                                    retriever.extractMetadata(
                                            MediaMetadataRetriever.METADATA_KEY_DURATION));
                            videoDuration = (int) (duration / 1000);
                        } finally {
                            retriever.release();
                        }
                    }
                    samples = new ArrayList<>();
                    long t = locations.get(0).getTime();
                    // j never moves backwards, and once the last location is reached it repeats.
                    // For example, with locations at 10000, 10400, 11600 and 13000 ms and 4
                    // seconds of video, the samples come from 10000, 11600, 13000 and 13000.
                    for (int i = 0, j = 0; i < videoDuration; i++) {
                        if (t - locations.get(j).getTime() <= 0) {
                            samples.add(new GpsPoint(0L,
                                    locations.get(j).getLongitude(),
                                    locations.get(j).getLatitude(),
                                    locations.get(j).getTime(),
                                    locations.get(j).getBearing(),
                                    locations.get(j).getSpeed(),
                                    path));
                            // Rounds t up to the next whole second, e.g. 12300 becomes 13000. A t
                            // already on a whole second moves a full 1000.
                            t += 1000 - t % 1000;
                        } else {
                            // advance to the first location at or after t, stopping at the last one
                            while (locations.get(j).getTime() - t < 0 && j != locations.size() - 1) {
                                j++;
                            }
                            samples.add(new GpsPoint(0L,
                                    locations.get(j).getLongitude(),
                                    locations.get(j).getLatitude(),
                                    locations.get(j).getTime(),
                                    locations.get(j).getBearing(),
                                    locations.get(j).getSpeed(),
                                    path));
                            t += 1000;
                        }
                    }
                    if (samples != null && samples.size() > 0) {
                        saveCachedSamples();
                        return true;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        return false;
    }

    public boolean loadCacheInfo() {
        File infoFile = new File(AppContext.dataRoot + "cache/" + path.replace("/", "_").replace(".", "_") + "_" + timestamp);
        boolean result = parseCacheInfo(infoFile);
        return result;
    }

    public boolean createInfoFile() {
        // Records the current resolution, duration, recordedSeconds, downloadPlay and locked
        // values in a new info_ marker.
        return writeInfoFile(null);
    }

    @Override
    public String toString() {
        // Fields still at their unset value are left out, and the timestamp prints in local time.
        return "path: " + path +
                ", name: " + fileName +
                ", date: " + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(timestamp) +
                ", size: " + size +
                (resolution != null ? ", resolution: " + resolution : "") +
                (duration > -1 ? ", duration: " + duration : "") +
                (downloadPlay != null ? ", downloadPlay: " + downloadPlay : "");
    }

    public enum FileType {
        TYPE_FOLDER,
        TYPE_VIDEO,
        TYPE_PHOTO,
        TYPE_MUSIC,
        TYPE_OTHER,
        TYPE_HIDE
    }

    /**
     * Declaration order fixes the ordinals that camTypeFromOrdinal matches against the otus byte.
     */
    public enum CamType {
        TYPE_NOT_DEFINE,
        TYPE_SINGLE_TOP,
        TYPE_SINGLE_BOTTOM,
        TYPE_DUAL_CAM
    }
}
