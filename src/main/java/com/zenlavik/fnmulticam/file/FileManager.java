/*
 * Lists, sorts, deletes and shares media files, either in local folders or on a connected camera,
 * and builds thumbnails and GPS sample data for them. A single instance is created by init and
 * fetched with getInstance. Passing a CameraDevice sends listing, deletion and thumbnail downloads
 * to the camera, while null works on the local file system. Two synchronized queues feed
 * background workers: each runs one entry at a time on a new thread, reports through
 * FragmentNavigator, removes the entry and then claims the next. The async list and delete methods
 * also report their results through FragmentNavigator callbacks.
 */
package com.zenlavik.fnmulticam.file;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import app.device.Logger;

import lib.camera.protocol.model.file.VirtualFile;

import com.zenlavik.fnmulticam.AppConfig;
import com.zenlavik.fnmulticam.AppContext;
import com.zenlavik.fnmulticam.AppException;
import com.zenlavik.fnmulticam.IdRes;
import com.zenlavik.fnmulticam.LayoutRes;
import com.zenlavik.fnmulticam.StringRes;
import com.zenlavik.fnmulticam.camera.CameraDevice;
import com.zenlavik.fnmulticam.launch.FragmentNavigator;
import com.zenlavik.fnmulticam.settings.SettingItem;
import com.zenlavik.fnmulticam.settings.SettingsStore;
import com.zenlavik.fnmulticam.util.ImageUtils;
import com.zenlavik.fnmulticam.widget.MessageDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class FileManager {
    /**
     * Set only by init; each init call replaces the instance, so anything queued in the earlier
     * instance is left behind.
     */
    private static FileManager instance;
    /**
     * Pending file info loads, processed from index 0. An entry stays in the list while it is
     * being processed, and high-priority requests are inserted at the head.
     */
    private final List<FileInfo> fileInfoQueue = Collections.synchronizedList(new ArrayList<FileInfo>());
    /**
     * Pending local thumbnail creations, processed from index 0 in the order they were added.
     */
    private final List<FileInfo> thumbnailCreateQueue = Collections.synchronizedList(new ArrayList<FileInfo>());
    /**
     * The entry being loaded, or null when idle. While it is non-null, processNextFileInfoLoad
     * returns without starting another thread.
     */
    private FileInfo currentFileInfoLoad;
    /**
     * The entry whose thumbnail is being built, or null when idle. It guards
     * processNextThumbnailCreate the same way currentFileInfoLoad guards loading.
     */
    private FileInfo currentThumbnailCreate;

    /**
     * The sort direction is stored by ordinal under "file_sort", so reordering these constants
     * would change what stored values mean.
     */
    public enum SortType {
        TYPE_NEW_TO_OLD,
        TYPE_OLD_TO_NEW
    }

    // Cuts off the extension together with the character right before the dot.
    private static String getBaseName(String fileName) {
        // Example: in "IMG_0001A.MP4" the dot is at index 9, so substring(0, 8) gives "IMG_0001".
        // A null name, a name with no dot, or a dot at index 0 or 1 all give "".
        if (fileName == null) return "";
        int lastIndexOf = fileName.lastIndexOf(".");
        if (lastIndexOf > 1) return fileName.substring(0, lastIndexOf - 1);
        return "";
    }

    public static void init(Context context) {
        instance = new FileManager(context);
    }

    /**
     * Sorts the list in place with the comparator below.
     */
    private void sortList(ArrayList<FileInfo> list, SortType type) {
        final boolean newToOld = (type == SortType.TYPE_NEW_TO_OLD);
        Collections.sort(list, new Comparator<FileInfo>() {
            @Override
            public int compare(FileInfo o1, FileInfo o2) {
                // When either flag is set, locked files come before unlocked ones. Among files
                // with the same lock state, a lowercased name containing "_sos." comes first.
                boolean lockedFirst = AppConfig.lockedFirst || AppConfig.sosFirst;
                if (lockedFirst) {
                    if (o1.locked && !o2.locked) return -1;
                    if (!o1.locked && o2.locked) return 1;
                    
                    if (o1.fileName.toLowerCase().contains("_sos.") && !o2.fileName.toLowerCase().contains("_sos.")) return -1;
                    if (!o1.fileName.toLowerCase().contains("_sos.") && o2.fileName.toLowerCase().contains("_sos.")) return 1;
                }
                // Timestamps come next. Example: with timestamps 200 and 100 and TYPE_NEW_TO_OLD,
                // compare returns -1, so 200 is placed first.
                if (o1.timestamp > o2.timestamp) return newToOld ? -1 : 1;
                if (o1.timestamp < o2.timestamp) return newToOld ? 1 : -1;
                // Equal timestamps fall back to a case-insensitive name compare in the same
                // direction. New-to-old puts "b.mp4" before "a.mp4", and equal names compare as 0.
                int byName = o1.fileName.compareToIgnoreCase(o2.fileName);
                if (byName == 0) return 0;
                if (byName > 0) return newToOld ? -1 : 1;
                return newToOld ? 1 : -1;
            }
        });
    }

    /**
     * For each entry in removeList, removes the first allList entry whose name contains that
     * entry's base name, so at most one entry is removed per element. Every name contains the
     * empty string, so a short or dotless name in removeList removes the first element of allList.
     */
    public static void removeOverlaps(ArrayList<FileInfo> allList, ArrayList<FileInfo> removeList) {
        for (FileInfo file : removeList) {
            String baseName = getBaseName(file.fileName);
            FileInfo key = null;
            for (FileInfo f : allList) {
                if (f.fileName.contains(baseName)) {
                    key = f;
                    break;
                }
            }
            if (key != null) allList.remove(key);
        }
    }

    /**
     * Varargs form of the overload above, with the same matching.
     */
    public static void removeOverlaps(ArrayList<FileInfo> allList, FileInfo... removeList) {
        for (FileInfo file : removeList) {
            String baseName = getBaseName(file.fileName);
            FileInfo key = null;
            for (FileInfo f : allList) {
                if (f.fileName.contains(baseName)) {
                    key = f;
                    break;
                }
            }
            if (key != null) allList.remove(key);
        }
    }

    /**
     * True when any entry's base name equals the base name of fileName; an empty list gives false.
     * Two dotless names both yield "" and therefore match.
     */
    private boolean containsBase(ArrayList<FileInfo> list, String fileName) {
        if (list.size() == 0) return false;
        String baseName = getBaseName(fileName);
        for (FileInfo file : list) {
            if (getBaseName(file.fileName).equals(baseName)) return true;
        }
        return false;
    }

    /**
     * Both the method lock and the queue lock are held only while an entry is claimed; the worker
     * thread itself runs outside them.
     */
    private synchronized void processNextFileInfoLoad() {
        synchronized(fileInfoQueue) {
            if (currentFileInfoLoad != null) return;
            // The head is read but not removed. currentFileInfoLoad keeps the claimed entry even
            // if a high-priority insert moves it off index 0.
            currentFileInfoLoad = fileInfoQueue.size() > 0 ? fileInfoQueue.get(0) : null;
        }
        if (currentFileInfoLoad != null) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    // The UI is told only when samples load, but the entry leaves the queue either
                    // way, so a failed load is not retried.
                    if (loadGpsSamples(currentFileInfoLoad)) {
                        FragmentNavigator.onFileInfoLoaded(currentFileInfoLoad);
                    }
                    // The entry leaves the queue only after the callback. Only one equal entry is
                    // removed, so a copy re-queued meanwhile stays and is loaded again.
                    fileInfoQueue.remove(currentFileInfoLoad);
                    currentFileInfoLoad = null;
                    // The worker claims the next entry, which starts a fresh thread, and then this
                    // thread ends.
                    processNextFileInfoLoad();
                }
            }).start();
        }
    }

    private synchronized void processNextThumbnailCreate() {
        synchronized(thumbnailCreateQueue) {
            if (currentThumbnailCreate != null) return;
            // Entries of thumbnailCreateQueue are fed one at a time to createThumbnail on a background
            // thread.
            currentThumbnailCreate = thumbnailCreateQueue.size() > 0 ? thumbnailCreateQueue.get(0) : null;
        }
        if (currentThumbnailCreate != null) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    // Only a successful creation notifies the UI. A failed entry is still removed
                    // from the queue and is not retried.
                    if (createThumbnail(currentThumbnailCreate)) {
                        FragmentNavigator.onThumbnailCreated(currentThumbnailCreate);
                    }
                    thumbnailCreateQueue.remove(currentThumbnailCreate);
                    // Copied to a local first because currentThumbnailCreate is cleared and may be reused
                    // before the inner thread runs.
                    final FileInfo file = currentThumbnailCreate;
                    currentThumbnailCreate = null;
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            // When rebuildCache is set and the file needs a cache refresh, its
                            // samples are reloaded on a separate thread. This runs alongside the
                            // next thumbnail rather than through fileInfoQueue.
                            if (AppConfig.rebuildCache && file.needsCacheRefresh() && instance.loadGpsSamples(file)) {
                                FragmentNavigator.onFileInfoLoaded(file);
                            }
                        }
                    }).start();
                    // The chain ends when the queue is empty. A new queueThumbnailCreate call then starts
                    // it again.
                    processNextThumbnailCreate();
                }
            }).start();
        }
    }

    /**
     * The context argument is not used.
     */
    private FileManager(Context context) {    }

    /**
     * Throws AppException until init has been called.
     */
    public static FileManager getInstance() {
        if (instance == null) throw new AppException("FileManager", "please call FileManager.init() first");
        return instance;
    }

    /**
     * Looks for a storage volume other than the primary external storage. It returns the first
     * directory under the volumes' root that is not part of the primary path and has at least one
     * entry, and returns null when none qualifies.
     */
    public File findAlternateStorage() {
        File current = Environment.getExternalStorageDirectory();
        File[] currentList = current.listFiles();
        String root;
        // Example: "/storage/emulated/0" splits into "", "storage", "emulated" and "0", so root
        // becomes "storage".
        if (current.getAbsolutePath().startsWith("/")) root = current.getAbsolutePath().split("/")[1];
        else root = current.getAbsolutePath().split("/")[0];
        // The volumes' root (/storage) where the system names it; before API 30 the segment, from the working directory "/".
        File[] rootList = (Build.VERSION.SDK_INT >= 30 ? Environment.getStorageDirectory() : new File(root)).listFiles();
        if (rootList != null) {
            for (File file : rootList) {
                // The check compares path strings, so "/storage/emulated" is skipped because the
                // primary path contains it.
                if (file.isDirectory() && !current.getAbsolutePath().contains(file.getAbsolutePath())) {
                    File[] list = file.listFiles();
                    if (list != null && list.length > 0) {
                        // A directory whose entry names match the primary storage's names in
                        // listing order is treated as the same volume and skipped. Listings of
                        // different lengths count as distinct.
                        if (currentList != null && list.length == currentList.length) {
                            boolean same = true;
                            for (int i = 0; i < list.length; i++) {
                                if (!list[i].getName().equals(currentList[i].getName())) {
                                    same = false;
                                    break;
                                }
                            }
                            if (same) continue;
                        }
                        return file;
                    }
                }
            }
        }
        return null;
    }

    /**
     * Deletes the files on the calling thread while a non-cancelable progress dialog is shown, and
     * returns the files that failed. deleteFilesAsync calls it from a worker thread.
     */
    public ArrayList<FileInfo> deleteFiles(CameraDevice device, final Activity activity, final FileInfo... list) {
        TextView first = null;
        TextView second = null;
        ProgressBar progressBar = null;
        View dialogView = null;
        // With a null activity no views are inflated. Every UI runnable then returns early, so the
        // null view references are never used.
        if (activity != null) {
            dialogView = LayoutInflater.from(activity).inflate(LayoutRes.mc_dialog_progress, null);
            first = dialogView.findViewById(IdRes.txt_first);
            second = dialogView.findViewById(IdRes.txt_second);
            progressBar = dialogView.findViewById(IdRes.pb);
        }
        final View view = dialogView;
        AppContext.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (activity == null || activity.isFinishing()) return;
                MessageDialog dialog = new MessageDialog(activity);
                dialog.setView(view);
                dialog.setCancelable(false);
                dialog.show();
            }
        });
        ArrayList<FileInfo> fails = new ArrayList<>();
        boolean changed = false;
        for (int i = 0; i < list.length; i++) {
            final int index = i;
            final FileInfo file = list[i];
            final TextView firstView = first;
            final TextView secondView = second;
            final ProgressBar bar = progressBar;
            AppContext.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (activity == null || activity.isFinishing()) return;
                    // The counter shows the index before the current file. With 3 files it reads
                    // 0/3, 1/3 and 2/3, with progress 0, 33 and 66.
                    firstView.setText(activity.getString(StringRes.fn_btn_delete) + " (" + (index) + "/" + (list.length) + ")");
                    secondView.setText(file.fileName);
                    bar.setProgress(index * 100 / list.length);
                }
            });
            // With paired files, the second member of a pair (one that has previousFile) is
            // skipped here and handled through its partner's nextFile.
            if (AppConfig.pairedFiles && file.previousFile != null) continue;
            // Without a device the local tree is removed; with a device the camera reports
            // success.
            boolean result = device == null ? deleteRecursive(file.getFile()) : device.deleteFile(file).success;
            // Locally, the paired file is deleted only if the first one succeeded. If either
            // delete fails, both members of the pair are recorded as failures.
            if (result && device == null && AppConfig.pairedFiles && file.nextFile != null) result = deleteRecursive(file.nextFile.getFile());
            if (!result) {
                if (AppConfig.pairedFiles && file.nextFile != null) {
                    fails.add(file);
                    fails.add(file.nextFile);
                } else {
                    fails.add(file);
                }
            }
            else {
                if (AppConfig.pairedFiles && file.nextFile != null) {
                    // The cache folders of successfully deleted files are removed, including the
                    // partner's cache folder for a pair.
                    file.deleteCacheFolder();
                    file.nextFile.deleteCacheFolder();
                } else {
                    file.deleteCacheFolder();
                }
                changed = true;
            }
        }
        // After at least one device delete succeeds, the free-space settings are re-read from the
        // camera and pushed to the UI. A key missing from the device settings is skipped.
        if (device != null && changed) {
            ArrayList<SettingItem> updatedSettings = new ArrayList<>();
            if (device.isVideoSupported()) {
                SettingItem videoFreeSize = device.state.settings.get("video_free");
                if (videoFreeSize != null) {
                    device.readSetting(videoFreeSize);
                    updatedSettings.add(videoFreeSize);
                }
            }
            if (device.supportsPhoto()) {
                SettingItem photoFreeSize = device.state.settings.get("photo_free");
                if (photoFreeSize != null) {
                    device.readSetting(photoFreeSize);
                    updatedSettings.add(photoFreeSize);
                }
            }
            if (updatedSettings.size() > 0) {
                FragmentNavigator.notifySettingChanged(updatedSettings.toArray(new SettingItem[updatedSettings.size()]));
            }
        }
        // This is posted after the loop, so it runs after the dialog-showing runnable that was
        // posted first.
        AppContext.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (activity == null || activity.isFinishing()) return;
                MessageDialog.dismissAll();
            }
        });
        return fails;
    }

    /**
     * Without a device the local directory is listed; otherwise forced chooses listCardFolder over
     * listFolder. Hidden and "other" entries are dropped. Folders are expanded when recursive and
     * kept as entries otherwise.
     */
    public ArrayList<FileInfo> listFiles(CameraDevice device, String dir, VirtualFile sourceFile, boolean forced, boolean recursive, boolean allFiles) {
        // A null list signals failure. For a local directory that is missing, not a directory, or
        // unreadable, it stays null.
        ArrayList<FileInfo> list = null;
        if (device == null) {
            File file = new File(dir);
            if (file.exists() && file.isDirectory() && file.listFiles() != null) {
                list = new ArrayList<>();
                for (File f : file.listFiles()) {
                    list.add(new FileInfo(f));
                }
            }
        } else if (forced) {
            list = device.listCardFolder(dir, sourceFile, allFiles).files;
        } else {
            list = device.listFolder(dir, allFiles).files;
        }
        if (list != null) {
            ArrayList<FileInfo> tmpList = new ArrayList<>();
            for (FileInfo file : list) {
                if (file.fileType == FileInfo.FileType.TYPE_HIDE) continue;
                if (recursive && file.fileType == FileInfo.FileType.TYPE_FOLDER) {
                    // The recursion passes the child's path and sourceFile with the same flags. A
                    // child listing that returns null is skipped, and the rest of the results are
                    // kept.
                    ArrayList<FileInfo> children = listFiles(device, file.path, file.sourceFile, forced, true, allFiles);
                    if (children != null) tmpList.addAll(children);
                } else if (file.fileType != FileInfo.FileType.TYPE_OTHER) {
                    tmpList.add(file);
                }
            }
            list = tmpList;
            // Each recursion level sorts its own result, and the top-level call sorts the
            // flattened list last.
            sortList(list, getSortType());
            return list;
        } else {
            // When the listing fails, the device's reset is called before null is returned.
            if (device != null) device.reset();
            return null;
        }
    }

    /**
     * Runs the media scanner over the local paths of non-folder entries. A share Intent is built
     * once the number of scan callbacks equals the number of paths.
     */
    public void shareFiles(final Activity activity, final FileInfo... list) {
        final ArrayList<String> paths = new ArrayList<>();
        for (FileInfo file : list) {
            if (file.fileType != FileInfo.FileType.TYPE_FOLDER) paths.add(file.getFile().getAbsolutePath());
        }
        final ArrayList<Uri> uris = new ArrayList<>();
        MediaScannerConnection.scanFile(activity, paths.toArray(new String[paths.size()]), null, new MediaScannerConnection.OnScanCompletedListener() {
            @Override
            public void onScanCompleted(String path, Uri uri) {
                Logger.info("FileManager", "path: " + path + ", uri: " + uri);
                uris.add(uri);
                if (uris.size() == paths.size()) {
                    Intent intent;
                    // A single path is shared with ACTION_SEND using the URI from this callback,
                    // and the MIME type is taken from list[0].
                    if (paths.size() <= 1) {
                        intent = new Intent(android.content.Intent.ACTION_SEND);
                        if (list[0].fileType == FileInfo.FileType.TYPE_VIDEO) intent.setType("video/*");
                        else if (list[0].fileType == FileInfo.FileType.TYPE_PHOTO) intent.setType("image/*");
                        else intent.setType("*/*");
                        intent.putExtra(Intent.EXTRA_STREAM, uri);
                    } else {
                        intent = new Intent(android.content.Intent.ACTION_SEND_MULTIPLE);
                        boolean hasVideo = false;
                        boolean hasPhoto = false;
                        for (FileInfo file : list) {
                            if (file.fileType == FileInfo.FileType.TYPE_VIDEO) hasVideo = true;
                            if (file.fileType == FileInfo.FileType.TYPE_PHOTO) hasPhoto = true;
                        }
                        if (hasVideo && !hasPhoto) intent.setType("video/*");
                        else if (!hasVideo && hasPhoto) intent.setType("image/*");
                        else intent.setType("*/*");
                        intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
                    }
                    activity.startActivity(Intent.createChooser(intent, activity.getString(StringRes.fn_msg_share_to)));
                }
            }
        });
    }

    /**
     * Locally, this drops the pending entries, but a creation already in progress still finishes.
     * With a device, the camera's cancellation is called with null.
     */
    public void clearPendingThumbnailCreates(CameraDevice device) {
        if (device == null) thumbnailCreateQueue.clear();
        else device.cancelThumbnailDownloads(null);
    }

    /**
     * Local files go through the local thumbnail queue. With a device, the request is passed on
     * with userAction and changeCode, which this class does not otherwise use.
     */
    public void queueThumbnailCreate(CameraDevice device, FileInfo file, boolean userAction, int changeCode) {
        if (device == null) {
            thumbnailCreateQueue.add(file);
            processNextThumbnailCreate();
        } else {
            device.downloadThumbnail(file, userAction, changeCode);
        }
    }

    public void queueFileInfoLoad(FileInfo file, boolean highPriority) {
        // A high-priority request goes to the head of the queue, so it is taken next once the
        // current load finishes.
        if (highPriority) fileInfoQueue.add(0, file);
        else fileInfoQueue.add(file);
        processNextFileInfoLoad();
    }

    /**
     * Always false without a device, so local files are never reported as deletable here.
     */
    public boolean canDelete(CameraDevice device, FileInfo file) {
        return device != null && device.canDelete(file);
    }

    /**
     * Builds a JPEG thumbnail at quality 50 with 440, 440 size arguments into the thumbnail cache
     * file. On success it records metadata, writes the info file and moves the result to the
     * thumbnail path. It returns false for other file types, a null result, or a directory that
     * cannot be created. pending stays true only while this runs.
     */
    public boolean createThumbnail(FileInfo file) {
        file.pending = true;
        if (file.fileType == FileInfo.FileType.TYPE_PHOTO) {
            ImageUtils.ThumbnailResult result = ImageUtils.createPhotoThumbnail(file.getThumbCacheFile(), file.path, 440, 440, Bitmap.CompressFormat.JPEG, 50);
            if (result != null) {
                File cacheFile = file.getThumbFile();
                File dir = cacheFile.getParentFile();
                if (dir.exists() || dir.mkdirs()) {
                    // Resolution is stored as "WxH", so a width of 440 and a height of 330 give
                    // "440x330".
                    file.resolution = result.width + "x" + result.height;
                    file.createInfoFile();
                    // The generated file is moved to the thumbnail path only after the info file
                    // is written.
                    if (result.file != null) result.file.renameTo(cacheFile);
                    file.pending = false;
                    return true;
                } else {
                    result.file.delete();
                }
            }
        } else if (file.fileType == FileInfo.FileType.TYPE_VIDEO) {
            ImageUtils.ThumbnailResult result = ImageUtils.createVideoThumbnail(file.getThumbCacheFile(), file.path, 440, 440, Bitmap.CompressFormat.JPEG, 50);
            if (result != null) {
                File cacheFile = file.getThumbFile();
                File dir = cacheFile.getParentFile();
                if (dir.exists() || dir.mkdirs()) {
                    file.resolution = result.width + "x" + result.height;
                    // Video thumbnails also record the duration reported by the thumbnail result.
                    file.duration = result.duration;
                    file.createInfoFile();
                    if (result.file != null) result.file.renameTo(cacheFile);
                    file.pending = false;
                    return true;
                } else {
                    result.file.delete();
                }
            }
        }
        file.pending = false;
        return false;
    }

    /**
     * Stores the ordinal and always returns true.
     */
    public boolean setSortType(SortType type) {
        SettingsStore.putInt("file_sort", type.ordinal());
        return true;
    }

    /**
     * Children are deleted depth-first before their directory, and their results are ignored. The
     * return value reflects only the top-level delete, which fails if any child remains. Only
     * plain files trigger a media scan.
     */
    public boolean deleteRecursive(File fileOrDirectory) {
        if (fileOrDirectory.isDirectory()) {
            File[] files = fileOrDirectory.listFiles();
            if (files != null) {
                for (File child : files) deleteRecursive(child);
            }
            return fileOrDirectory.delete();
        }
        boolean result = fileOrDirectory.delete();
        scanMediaFile(fileOrDirectory);
        return result;
    }

    /**
     * Sums file lengths recursively. A directory that cannot be listed contributes 0.
     */
    public long getSize(File fileOrDirectory) {
        long size = 0;
        if (fileOrDirectory.isDirectory()) {
            File[] files = fileOrDirectory.listFiles();
            if (files != null) {
                for (File child : files) size += getSize(child);
            }
        } else {
            size += fileOrDirectory.length();
        }
        return size;
    }

    public SortType getSortType() {
        // Defaults to new-to-old when nothing is stored. The stored ordinal indexes values()
        // directly.
        return SortType.values()[SettingsStore.getInt("file_sort", SortType.TYPE_NEW_TO_OLD.ordinal())];
    }

    /**
     * On a new thread this builds the deletion set, removes NMEA sidecars of local files, calls
     * deleteFiles, and reports the succeeded and failed lists.
     */
    public void deleteFilesAsync(final CameraDevice device, final Activity activity, final FileInfo... list) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                ArrayList<FileInfo> tmpList = new ArrayList<>();
                // For a remote camera with NMEA enabled, only one file per base name is kept.
                // Example: "A0001A.MP4" and "A0001B.MP4" both have base "A0001", so only the first
                // is sent for deletion.
                if (AppConfig.nmeaEnabled && device != null && device.type == CameraDevice.CameraType.CAMERA_REMOTE) {
                    for (FileInfo file : list) {
                        if (!containsBase(tmpList, file.fileName)) tmpList.add(file);
                    }
                }
                else if (AppConfig.pairedFiles) {
                    for (FileInfo f : list) {
                        if (tmpList.contains(f)) continue;
                        // Each selected file's partner is added right after it. A file that was
                        // already added as a partner is skipped when it is met again in the list.
                        FileInfo other = f.previousFile == null && f.nextFile == null ? null : (f.previousFile == null ? f.nextFile : f.previousFile);
                        tmpList.add(f);
                        if (other != null) tmpList.add(other);
                    }
                } else {
                    Collections.addAll(tmpList, list);
                }
                if (AppConfig.nmeaEnabled && device == null) {
                    for (FileInfo file : tmpList) {
                        String path = file.path;
                        // Sidecar path example: "DCIM/a.MP4" becomes "DCIM/a.NMEA". The path must
                        // contain a dot; paths without one are skipped.
                        if (path.lastIndexOf(".") < 0) continue;
                        path = path.substring(0, path.lastIndexOf(".")) + ".NMEA";
                        File nmea = new File(path);
                        if (nmea.exists()) nmea.delete();
                    }
                }
                ArrayList<FileInfo> fails = deleteFiles(device, activity, tmpList.toArray(new FileInfo[tmpList.size()]));
                // Removing the failures leaves only the successes, which are reported together
                // with the fails.
                tmpList.removeAll(fails);
                FragmentNavigator.onFilesDeleted(tmpList, fails);
            }
        }).start();
    }

    /**
     * Runs listFiles on a new thread and reports success as list != null.
     */
    public void listFilesAsync(final CameraDevice device, final String dir, final VirtualFile sourceFile, final boolean forced, final boolean recursive, final boolean allFiles) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                ArrayList<FileInfo> list = listFiles(device, dir, sourceFile, forced, recursive, allFiles);
                FragmentNavigator.onFileListLoaded(list != null, list);
            }
        }).start();
    }

    public boolean loadGpsSamples(FileInfo file) {
        // cacheLoading is true while loading and false afterwards. GPS samples are tried first
        // when enabled, with loadSamples as the fallback.
        file.cacheLoading = true;
        boolean result = false;
        if (AppConfig.gpsSamples) result = file.loadSamplesFromGps();
        if (!result) result = file.loadSamples();
        file.cacheLoading = false;
        // cacheLoaded is set even when loading fails, which marks that an attempt was made.
        file.cacheLoaded = true;
        return result;
    }

    public void clearFileInfoQueue() {
        // Drops only pending entries; a load already running still completes and calls its
        // callback.
        fileInfoQueue.clear();
    }

    /**
     * deleteRecursive calls this after each plain-file delete.
     */
    public void scanMediaFile(File file) {
        // Let the media scanner update its entry for this file.
        Intent scanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
        Uri contentUri = Uri.fromFile(file);
        scanIntent.setData(contentUri);
        AppContext.get().sendBroadcast(scanIntent);
    }
}
