/*
 * Runs HTTP downloads to local files on one daemon worker thread, so tasks execute one after
 * another in enqueue order. enqueue records a Task in the shared list and queues it; run checks
 * for an existing file, asks the callback's onStart, then calls fetch up to maxRetry+1 times and
 * reports one final status. cancel and isDownloading use the same list from other threads, and
 * fetch polls the cancel flag between chunks.
 */
package app.sdk.download;

import android.content.Context;

import app.sdk.download.callback.DownloadCallback;
import app.sdk.download.callback.DownloadMethod;
import app.sdk.event.DownloadStatus;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Downloads over HTTP GET into local files, one at a time in order, on a worker thread. The
 * listener hears DOWNLOADING as bytes arrive and then one final status.
 */
public class DownloadManager {

    public interface DownloadListener {
        void onDownloadFinished(DownloadManager manager, DownloadItem item, long downloaded, long total, DownloadStatus status);
    }

    private class Task {
        DownloadItem item;
        URL url;
        boolean overwrite;
        int maxRetry;
        int timeout;
        DownloadCallback callback;
        /**
         * Both flags are written by cancel on the caller's thread and read by the worker, hence
         * volatile.
         */
        volatile boolean cancelled;
        volatile boolean keepFile;
    }

    private final DownloadListener listener;
    private final ArrayList<Task> tasks = new ArrayList<>();
    private final ExecutorService worker = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "download");
        t.setDaemon(true);
        return t;
    });

    public DownloadManager(Context context, DownloadListener listener) {
        this.listener = listener;
    }

    /**
     * Queues url into file. Without overwrite a non-empty file is reported DOWNLOADED at once;
     * a failed transfer is tried again up to maxRetry times.
     */
    public void enqueue(DownloadItem.MediaType type, Object tag, File file, String path, boolean overwrite, int maxRetry, URL url,
                        int threads, boolean precache, int timeout, DownloadCallback callback) {
        final Task task = new Task();
        task.item = new DownloadItem(type, tag, file, path);
        task.url = url;
        task.overwrite = overwrite;
        task.maxRetry = maxRetry;
        task.timeout = timeout;
        task.callback = callback;
        // Listed before it is queued, so cancel and isDownloading see the task while it waits; the
        // finally removes it whatever run does.
        synchronized (tasks) {
            tasks.add(task);
        }
        worker.execute(() -> {
            try {
                run(task);
            } finally {
                synchronized (tasks) {
                    tasks.remove(task);
                }
            }
        });
    }

    private void run(Task task) {
        DownloadItem item = task.item;
        // A file that already has bytes counts as done without any request, even when the task was
        // cancelled while queued.
        if (!task.overwrite && item.file.length() > 0) {
            report(item, item.file.length(), item.file.length(), DownloadStatus.DOWNLOADED);
            return;
        }
        DownloadControl control = new DownloadControl();
        // onStart returning false, or setting a status, stops the task before any fetch; a status
        // it set wins over DOWNLOAD_CANCELLED.
        if (task.callback != null && (!task.callback.onStart(item, control) || control.status != null)) {
            report(item, 0, -1, control.status != null ? control.status : DownloadStatus.DOWNLOAD_CANCELLED);
            return;
        }
        DownloadStatus status = DownloadStatus.DOWNLOAD_FAILED;
        // At least one attempt and up to maxRetry+1, so maxRetry 2 allows three fetches. Only
        // DOWNLOAD_FAILED is retried; a 404 or an uncreatable file ends the loop.
        for (int i = 0; i <= Math.max(0, task.maxRetry) && status == DownloadStatus.DOWNLOAD_FAILED && !task.cancelled; i++) {
            status = fetch(task);
        }
        // A cancel overrides whatever the last fetch returned, including a finished download.
        if (task.cancelled) {
            status = DownloadStatus.DOWNLOAD_CANCELLED;
        }
        // The file survives only a success, or a cancel that asked to keep it.
        if (status != DownloadStatus.DOWNLOADED && !(status == DownloadStatus.DOWNLOAD_CANCELLED && task.keepFile)) {
            item.file.delete();
        }
        long length = item.file.length();
        report(item, status == DownloadStatus.DOWNLOADED ? length : 0, status == DownloadStatus.DOWNLOADED ? length : -1, status);
    }

    private DownloadStatus fetch(Task task) {
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) task.url.openConnection();
            conn.setConnectTimeout(task.timeout);
            conn.setReadTimeout(task.timeout);
            // Only a 2xx answer is read; 404 gets its own status, and every other code fails and
            // may be retried.
            int code = conn.getResponseCode();
            if (code == HttpURLConnection.HTTP_NOT_FOUND) {
                return DownloadStatus.DOWNLOAD_SOURCE_NOT_FOUND;
            } else if (code / 100 != 2) {
                return DownloadStatus.DOWNLOAD_FAILED;
            }
            long total = conn.getContentLengthLong();
            File parent = task.item.file.getParentFile();
            if (parent != null) {
                parent.mkdirs();
            }
            OutputStream out;
            try {
                // Opening the stream truncates the file, so each retry starts from zero;
                // FileNotFoundException is an IOException and lands here.
                out = new FileOutputStream(task.item.file);
            } catch (IOException e) {
                return DownloadStatus.DOWNLOAD_FILE_CREATE_FAIL;
            }
            try (InputStream in = conn.getInputStream()) {
                byte[] buf = new byte[65536];
                long done = 0;
                int len;
                while ((len = in.read(buf)) > 0) {
                    // Checked after each read, so a cancel takes effect within one chunk of up to
                    // 64 KiB, and that chunk is not written.
                    if (task.cancelled) {
                        return DownloadStatus.DOWNLOAD_CANCELLED;
                    }
                    out.write(buf, 0, len);
                    done += len;
                    report(task.item, done, total, DownloadStatus.DOWNLOADING);
                }
            } finally {
                out.close();
            }
            return DownloadStatus.DOWNLOADED;
        } catch (IOException e) {
            return DownloadStatus.DOWNLOAD_FAILED;
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    /**
     * Runs on the worker for progress and final statuses, but on cancel's caller thread when a
     * callback refuses a cancel.
     */
    private void report(DownloadItem item, long downloaded, long total, DownloadStatus status) {
        if (listener != null) {
            listener.onDownloadFinished(this, item, downloaded, total, status);
        }
    }

    private boolean matches(Task task, DownloadMethod method, Object tag, String path) {
        // A null tag or path matches any value, so null for both hits every listed task.
        return (tag == null || tag.equals(task.item.tag)) && (path == null || path.equals(task.item.path));
    }

    /**
     * Cancels the matching downloads (null matches all). Unless forced, each one's callback may
     * refuse, and its status is then reported instead. Without keepFile a partial file is deleted.
     */
    public void cancel(DownloadMethod method, Object tag, String path, boolean keepFile, boolean force) {
        ArrayList<Task> matching = new ArrayList<>();
        // Matches are copied under the lock, and the callbacks run after it is released.
        synchronized (tasks) {
            for (Task task : tasks) {
                if (matches(task, method, tag, path)) {
                    matching.add(task);
                }
            }
        }
        for (Task task : matching) {
            DownloadControl control = new DownloadControl();
            if (!force && task.callback != null) {
                task.callback.onCancel(task.item, control);
            }
            // A refusal reports its status at once and leaves the task running.
            if (control.status != null) {
                report(task.item, 0, -1, control.status);
            } else {
                // keepFile is written before cancelled, so once the worker sees the flag it also
                // sees the matching keepFile.
                task.keepFile = keepFile;
                task.cancelled = true;
            }
        }
    }

    public boolean isDownloading(DownloadMethod method, Object tag, String path) {
        synchronized (tasks) {
            for (Task task : tasks) {
                // Queued and running tasks count; a flagged task does not, though it stays listed
                // until run returns.
                if (!task.cancelled && matches(task, method, tag, path)) {
                    return true;
                }
            }
        }
        return false;
    }
}
