/*
 * Collects what a camera driver reports so that tests can wait on it. Every event code goes into
 * one queue, and download outcomes go into another that nextDownload reads in arrival order.
 */
package app.camera.ait;

import app.sdk.event.CameraEventListener;
import app.sdk.event.DownloadStatus;

import java.io.File;
import java.util.HashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Test listener: keeps the events and the final download statuses a driver reports.
 */
public class EventRecorder implements CameraEventListener {
    public final LinkedBlockingQueue<Integer> events = new LinkedBlockingQueue<>();
    public final LinkedBlockingQueue<DownloadStatus> downloads = new LinkedBlockingQueue<>();

    @Override
    public void onEvent(int event, HashMap<String, Object> info) {
        events.add(event);
    }

    @Override
    public void onFileDownload(Object tag, File file, String path, long downloaded, long total, HashMap<String, String> info, DownloadStatus status) {
        // Progress reports are left out, so nextDownload sees the outcome of a file download and
        // not its steps.
        if (status != DownloadStatus.DOWNLOADING) {
            downloads.add(status);
        }
    }

    @Override
    public void onThumbnailDownload(Object tag, File file, String path, long downloaded, long total, HashMap<String, String> info, Object thumbnail, DownloadStatus status) {
        // Thumbnail reports are kept whatever their status.
        downloads.add(status);
    }

    @Override
    public void onReconnected() {
    }

    @Override
    public void onDisconnected() {
    }

    public DownloadStatus nextDownload() throws InterruptedException {
        // Returns null if no status arrives within 10 s.
        return downloads.poll(10, TimeUnit.SECONDS);
    }

    /**
     * Waits for the given event, skipping others.
     */
    public boolean awaitEvent(int event) throws InterruptedException {
        Integer e;
        // Each poll waits up to 10 s, so the method returns false only after 10 s pass with no
        // event at all; skipped events are consumed and lost.
        while ((e = events.poll(10, TimeUnit.SECONDS)) != null) {
            if (e == event) {
                return true;
            }
        }
        return false;
    }
}
