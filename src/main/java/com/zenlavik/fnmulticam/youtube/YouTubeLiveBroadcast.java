/*
 * Runs a YouTube live broadcast's life cycle: create, load details, update, delete, end and watch
 * its state. Each public action stores its callback in the inherited field and reads its inputs on
 * the calling thread. It then hands a Request to execute, which calls the YouTube service on a new
 * thread and posts the outcome to the main-looper handler, where video and state are changed and
 * the callback is told. update, delete and end act on video.getId(), so they need an id from the
 * constructor or from a successful createBroadcast. The category choices start empty and are
 * filled by fetchDetails; until then updateCategory sends no category. A separate polling thread
 * reads the broadcast's life-cycle status every few seconds, and any not-found answer moves the
 * state to DELETED.
 */
package com.zenlavik.fnmulticam.youtube;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import androidx.fragment.app.Fragment;

import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAuthIOException;
import com.google.api.client.googleapis.extensions.android.gms.auth.UserRecoverableAuthIOException;
import com.google.api.client.googleapis.json.GoogleJsonResponseException;
import com.google.api.client.util.DateTime;
import com.google.api.services.youtube.YouTube;
import com.google.api.services.youtube.model.CdnSettings;
import com.google.api.services.youtube.model.LiveBroadcast;
import com.google.api.services.youtube.model.LiveBroadcastContentDetails;
import com.google.api.services.youtube.model.LiveBroadcastSnippet;
import com.google.api.services.youtube.model.LiveBroadcastStatus;
import com.google.api.services.youtube.model.LiveStream;
import com.google.api.services.youtube.model.LiveStreamSnippet;
import com.google.api.services.youtube.model.Video;
import com.google.api.services.youtube.model.VideoCategory;
import com.google.api.services.youtube.model.VideoSnippet;
import com.zenlavik.fnmulticam.livestream.ErrorCodes;
import com.zenlavik.fnmulticam.livestream.LiveStreamSession;
import com.zenlavik.fnmulticam.livestream.model.LiveVideo;
import com.zenlavik.fnmulticam.livestream.model.OptionItem;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

/**
 * A YouTube live broadcast, through the YouTube Data API of the signed-in account. Creating one
 * makes an RTMP stream and a broadcast bound to it; the camera publishes to the stream's link, and
 * the broadcast starts and stops with the stream. Requests run off the UI thread; callbacks and
 * state changes come back on it.
 */
public class YouTubeLiveBroadcast extends LiveStreamSession {
    /**
     * The broadcast parts asked for on insert, bind, list and transition; findBroadcast needs
     * status and contentDetails among them, because toState reads the life-cycle status and
     * fetchDetails reads the bound stream id.
     */
    private static final List<String> PARTS = Arrays.asList("id", "snippet", "status", "contentDetails");
    /**
     * Only the snippet is read or written for video categories and videos.
     */
    private static final List<String> SNIPPET = Collections.singletonList("snippet");

    /**
     * run does every network call on the worker thread; execute calls the returned Runnable on the
     * main thread with no null check, so it must not be null and should only copy results into
     * fields.
     */
    private interface Request {
        /** Talks to the service; the returned work is applied on the UI thread. */
        Runnable run(YouTube youTube) throws IOException;
    }

    /** A failure told by its own message; notFound when the broadcast is gone. */
    private static class ServiceException extends IOException {
        /**
         * Set true only by findBroadcast when the list comes back empty, so isNotFound treats that
         * case the same as an HTTP 404.
         */
        final boolean notFound;

        ServiceException(String message, boolean notFound) {
            super(message);
            this.notFound = notFound;
        }
    }

    /**
     * getYouTube can return null; execute turns that into a signed-out error, while poll just
     * skips that round.
     */
    private final YouTubeAccountManager accountManager;
    /**
     * Results from request threads and the polling thread are posted here, so video, state and the
     * listener are changed on the main thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Guarded by the synchronized startPolling and stopPolling; null means no polling is running.
     */
    private Thread pollingThread;

    public YouTubeLiveBroadcast(Context context, String broadcastId, String rtmpLink) {
        this.broadcastId = broadcastId;
        // Given both an id and a link, the broadcast already exists and starts as CREATED;
        // otherwise it stays IDLE until createBroadcast succeeds.
        this.state = (broadcastId != null && rtmpLink != null) ? BroadcastState.CREATED : BroadcastState.IDLE;
        this.video = new LiveVideo();
        this.video.setId(broadcastId);
        this.video.setRtmpLink(rtmpLink);
        // The values are the API's privacyStatus strings; valueIndex maps a status read back from
        // the service to its index here.
        this.video.setPrivacyList(Arrays.asList(new OptionItem("Public", "public"),
                new OptionItem("Unlisted", "unlisted"), new OptionItem("Private", "private")));
        // Empty until fetchDetails fills it, and updateCategory skips its requests while it is
        // empty.
        this.video.setCategoryList(new ArrayList<OptionItem>());
        // The chosen value is sent as the stream's CDN resolution.
        this.video.setResolutionList(Arrays.asList(new OptionItem("1080p", "1080p"), new OptionItem("720p", "720p"),
                new OptionItem("480p", "480p"), new OptionItem("360p", "360p"), new OptionItem("240p", "240p")));
        // The map keys createBroadcast reads; updateFields lists the subset updateBroadcast reads.
        this.createFields = new ArrayList<>(Arrays.asList("broadcast_title", "broadcast_description", "broadcast_privacy",
                "broadcast_category", "broadcast_resolution", "broadcast_degrees"));
        this.updateFields = new ArrayList<>(Arrays.asList("broadcast_title", "broadcast_description", "broadcast_privacy",
                "broadcast_category"));
        this.accountManager = YouTubeAccountManager.getInstance(context);
    }

    @Override
    public void createBroadcast(Fragment fragment, final HashMap<String, Object> map, ActionCallback callback) {
        createCallback = callback;
        // A missing key gives "" for text and the video's current index for choices. The values
        // must be String and Integer, or the casts in text and index throw on the calling thread.
        final String title = text(map, "broadcast_title", "");
        final String description = text(map, "broadcast_description", "");
        final int privacy = index(map, "broadcast_privacy", video.getPrivacyIndex());
        final int category = index(map, "broadcast_category", video.getCategoryIndex());
        final int resolution = index(map, "broadcast_resolution", video.getResolutionIndex());
        // Only Boolean.TRUE selects the 360-degree projection; an absent or other value gives a
        // rectangular broadcast.
        final boolean degrees = Boolean.TRUE.equals(map.get("broadcast_degrees"));
        execute(createCallback, new Request() {
            @Override
            public Runnable run(YouTube youTube) throws IOException {
                // The stream is made first so its id can be bound below. resolution indexes
                // resolutionList, so it must lie between 0 and 4.
                final LiveStream stream = youTube.liveStreams().insert(Arrays.asList("id", "snippet", "cdn"), new LiveStream()
                        .setSnippet(new LiveStreamSnippet().setTitle(title))
                        .setCdn(new CdnSettings().setIngestionType("rtmp").setFrameRate("30fps")
                                .setResolution(video.getResolutionList().get(resolution).getValue()))).execute();
                // The start time is now, and auto start and auto stop let the service take the
                // broadcast live when the stream gets data and complete it when the stream ends.
                final LiveBroadcast broadcast = youTube.liveBroadcasts().insert(PARTS, new LiveBroadcast()
                        .setSnippet(new LiveBroadcastSnippet().setTitle(title).setDescription(description)
                                .setScheduledStartTime(new DateTime(System.currentTimeMillis())))
                        .setStatus(new LiveBroadcastStatus().setPrivacyStatus(video.getPrivacyList().get(privacy).getValue()))
                        .setContentDetails(new LiveBroadcastContentDetails().setProjection(degrees ? "360" : "rectangular")
                                .setEnableAutoStart(true).setEnableAutoStop(true))).execute();
                // Binding ties the broadcast to the stream; without it, video published to the
                // stream's link would not reach this broadcast.
                youTube.liveBroadcasts().bind(broadcast.getId(), PARTS).setStreamId(stream.getId()).execute();
                // If any step above throws, video and state stay as they were, because the fields
                // are set only in the Runnable returned below.
                updateCategory(youTube, broadcast.getId(), title, category);
                return new Runnable() {
                    @Override
                    public void run() {
                        // Set on the main thread; setState last, so the listener sees the new id
                        // and link when CREATED is reported.
                        broadcastId = broadcast.getId();
                        video.setId(broadcast.getId());
                        video.setRtmpLink(rtmpLink(stream));
                        video.setTitle(title);
                        video.setDescription(description);
                        video.setDegrees(degrees);
                        video.setPrivacyIndex(privacy);
                        video.setCategoryIndex(category);
                        video.setResolutionIndex(resolution);
                        setState(BroadcastState.CREATED);
                    }
                };
            }
        });
    }

    /** Loads the category choices and, for a created broadcast, its settings and state. */
    @Override
    public void fetchDetails(FetchCallback callback) {
        fetchCallback = callback;
        // Captured before the thread starts; null means nothing has been created yet, so only the
        // categories are loaded.
        final String id = video.getId();
        execute(fetchCallback, new Request() {
            @Override
            public Runnable run(YouTube youTube) throws IOException {
                // The categories for the device locale's country code.
                final List<VideoCategory> categories = youTube.videoCategories().list(SNIPPET)
                        .setRegionCode(Locale.getDefault().getCountry()).execute().getItems();
                final LiveBroadcast broadcast = id == null ? null : findBroadcast(youTube, id);
                // The stream is looked up only when the broadcast has a bound stream; otherwise
                // the link and resolution keep their values.
                final List<LiveStream> streams = broadcast == null || broadcast.getContentDetails().getBoundStreamId() == null ? null
                        : youTube.liveStreams().list(Arrays.asList("id", "cdn"))
                        .setId(Collections.singletonList(broadcast.getContentDetails().getBoundStreamId())).execute().getItems();
                // The broadcast's video holds its category id.
                final List<Video> videos = id == null ? null
                        : youTube.videos().list(SNIPPET).setId(Collections.singletonList(id)).execute().getItems();
                return new Runnable() {
                    @Override
                    public void run() {
                        List<OptionItem> categoryList = new ArrayList<>();
                        // With no video found the id is null, no category matches, and the earlier
                        // category index stays.
                        String categoryId = videos == null || videos.isEmpty() ? null : videos.get(0).getSnippet().getCategoryId();
                        for (VideoCategory category : categories) {
                            if (category.getId().equals(categoryId)) {
                                // The list's size before the add is the index the new item gets:
                                // with categories A("1") and B("10") and category id "10", the
                                // index becomes 1.
                                video.setCategoryIndex(categoryList.size());
                            }
                            categoryList.add(new OptionItem(category.getSnippet().getTitle(), category.getId()));
                        }
                        video.setCategoryList(categoryList);
                        // Without a broadcast only the category list is refreshed.
                        if (broadcast == null) {
                            return;
                        }
                        video.setTitle(broadcast.getSnippet().getTitle());
                        video.setDescription(broadcast.getSnippet().getDescription());
                        video.setDegrees("360".equals(broadcast.getContentDetails().getProjection()));
                        // valueIndex returns 0 for a status not in the list, which selects the
                        // first option.
                        video.setPrivacyIndex(valueIndex(video.getPrivacyList(), broadcast.getStatus().getPrivacyStatus()));
                        // Without a bound stream the link and resolution stay as they were.
                        if (streams != null && !streams.isEmpty()) {
                            video.setRtmpLink(rtmpLink(streams.get(0)));
                            video.setResolutionIndex(valueIndex(video.getResolutionList(), streams.get(0).getCdn().getResolution()));
                        }
                        // setState tells the listener only when the mapped state differs from the
                        // current one.
                        setState(toState(broadcast.getStatus().getLifeCycleStatus()));
                    }
                };
            }
        });
    }

    @Override
    public void updateBroadcast(final HashMap<String, Object> map, ActionCallback callback) {
        updateCallback = callback;
        // If the broadcast is gone, findBroadcast's not-found exception sends execute's error path
        // to DELETED and onDeleted.
        final String id = video.getId();
        // Omitted keys keep the current title, description and indexes.
        final String title = text(map, "broadcast_title", video.getTitle());
        final String description = text(map, "broadcast_description", video.getDescription());
        final int privacy = index(map, "broadcast_privacy", video.getPrivacyIndex());
        final int category = index(map, "broadcast_category", video.getCategoryIndex());
        execute(updateCallback, new Request() {
            @Override
            public Runnable run(YouTube youTube) throws IOException {
                // The broadcast is read first so the snippet and status sent back keep their other
                // existing values.
                LiveBroadcast broadcast = findBroadcast(youTube, id);
                broadcast.getSnippet().setTitle(title).setDescription(description);
                broadcast.getStatus().setPrivacyStatus(video.getPrivacyList().get(privacy).getValue());
                youTube.liveBroadcasts().update(Arrays.asList("id", "snippet", "status"), broadcast).execute();
                updateCategory(youTube, id, title, category);
                return new Runnable() {
                    @Override
                    public void run() {
                        // The local copy changes only after both the broadcast and category
                        // requests have succeeded.
                        video.setTitle(title);
                        video.setDescription(description);
                        video.setPrivacyIndex(privacy);
                        video.setCategoryIndex(category);
                    }
                };
            }
        });
    }

    @Override
    public void deleteBroadcast(ActionCallback callback) {
        deleteCallback = callback;
        final String id = video.getId();
        execute(deleteCallback, new Request() {
            @Override
            public Runnable run(YouTube youTube) throws IOException {
                // A 404 here counts as not found, so the state still becomes DELETED, through the
                // error path and onDeleted.
                youTube.liveBroadcasts().delete(id).execute();
                return new Runnable() {
                    @Override
                    public void run() {
                        setState(BroadcastState.DELETED);
                    }
                };
            }
        });
    }

    @Override
    public void endBroadcast(ActionCallback callback) {
        endCallback = callback;
        final String id = video.getId();
        execute(endCallback, new Request() {
            @Override
            public Runnable run(YouTube youTube) throws IOException {
                // The complete transition ends the broadcast on the service; the state becomes
                // COMPLETED only once the request succeeds.
                youTube.liveBroadcasts().transition("complete", id, PARTS).execute();
                return new Runnable() {
                    @Override
                    public void run() {
                        setState(BroadcastState.COMPLETED);
                    }
                };
            }
        });
    }

    /** Reads the broadcast's state every 3 s until stopPolling; one polling thread at a time. */
    @Override
    public synchronized void startPolling(boolean forced) {
        if (pollingThread != null) {
            // A second call while a thread is running does nothing.
            return;
        }
        pollingThread = new Thread(new Runnable() {
            @Override
            public void run() {
                // An interrupt during sleep ends the thread at once; one that arrives during poll
                // leaves the flag set, so the next sleep throws or this test fails.
                while (!Thread.currentThread().isInterrupted()) {
                    poll();
                    try {
                        Thread.sleep(3000);
                    } catch (InterruptedException e) {
                        return;
                    }
                }
            }
        });
        pollingThread.start();
    }

    @Override
    protected synchronized void stopPolling() {
        if (pollingThread != null) {
            // The field is cleared straight away so a later startPolling can start a new thread
            // while the old one finishes; that old thread may still post one more state update.
            pollingThread.interrupt();
            pollingThread = null;
        }
    }

    @Override
    public LiveStreamType getType() {
        return LiveStreamType.YOUTUBE_LIVE;
    }

    /**
     * Runs on the polling thread, so the request is made here and only the outcome is posted to
     * the handler.
     */
    private void poll() {
        YouTube youTube = accountManager.getYouTube();
        final String id = video.getId();
        // While signed out or with no id, the round is skipped without reporting an error.
        if (youTube == null || id == null) {
            return;
        }
        try {
            final LiveBroadcast broadcast = findBroadcast(youTube, id);
            handler.post(new Runnable() {
                @Override
                public void run() {
                    setState(toState(broadcast.getStatus().getLifeCycleStatus()));
                }
            });
        } catch (final IOException e) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // Polling failures reach the listener, not any action callback; a not-found
                    // answer instead marks the broadcast deleted.
                    if (isNotFound(e)) {
                        setState(BroadcastState.DELETED);
                    } else if (listener != null) {
                        listener.onError(YouTubeLiveBroadcast.this, message(e));
                    }
                }
            });
        }
    }

    /**
     * Takes FetchCallback so fetch and action callbacks share this path; the ActionCallback check
     * below separates them. Each call starts its own thread, so calls made close together run at
     * the same time.
     */
    private void execute(final FetchCallback callback, final Request request) {
        if (callback != null) {
            // onStart runs on the calling thread before the worker thread starts.
            callback.onStart(this);
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                Runnable result;
                try {
                    YouTube youTube = accountManager.getYouTube();
                    if (youTube == null) {
                        // notFound is false, so being signed out reaches onError rather than being
                        // taken as a deleted broadcast.
                        throw new ServiceException(ErrorCodes.fromCode(ErrorCodes.SIGNED_OUT), false);
                    }
                    // All network calls happen inside request.run on this worker thread.
                    final Runnable apply = request.run(youTube);
                    result = new Runnable() {
                        @Override
                        public void run() {
                            apply.run();
                            if (callback != null) {
                                callback.onSuccess(YouTubeLiveBroadcast.this);
                            }
                        }
                    };
                } catch (final IOException e) {
                    result = new Runnable() {
                        @Override
                        public void run() {
                            // A missing broadcast moves the state to DELETED even when no callback
                            // was given.
                            if (isNotFound(e)) {
                                setState(BroadcastState.DELETED);
                            }
                            if (callback == null) {
                                return;
                            }
                            if (isNotFound(e)) {
                                callback.onDeleted(YouTubeLiveBroadcast.this, message(e));
                            } else if (e instanceof UserRecoverableAuthIOException && !(callback instanceof ActionCallback)) {
                                callback.onException(e, message(e));
                            } else {
                                callback.onError(YouTubeLiveBroadcast.this, message(e));
                            }
                        }
                    };
                }
                // Exactly one Runnable is posted per request, on success or on failure.
                handler.post(result);
            }
        }).start();
    }

    private void setState(BroadcastState newState) {
        // Equal states are ignored, so repeated polls of an unchanged status do not notify the
        // listener.
        if (state != newState) {
            state = newState;
            if (listener != null) {
                listener.onStateChanged(this);
            }
        }
    }

    private static LiveBroadcast findBroadcast(YouTube youTube, String id) throws IOException {
        // Asks for the single id; an empty or null result raises a not-found ServiceException.
        List<LiveBroadcast> items = youTube.liveBroadcasts().list(PARTS).setId(Collections.singletonList(id)).execute().getItems();
        if (items == null || items.isEmpty()) {
            throw new ServiceException("Live broadcast " + id + " not found.", true);
        }
        return items.get(0);
    }

    /** The category belongs to the broadcast's video. */
    private void updateCategory(YouTube youTube, String id, String title, int category) throws IOException {
        // Without loaded categories there is nothing for the category index to select, so both
        // video requests are skipped.
        if (!video.getCategoryList().isEmpty()) {
            List<Video> videos = youTube.videos().list(SNIPPET).setId(Collections.singletonList(id)).execute().getItems();
            // The video's existing snippet is reused so its other fields go back unchanged; with
            // no video found, only the title and category are sent.
            VideoSnippet snippet = videos == null || videos.isEmpty() ? new VideoSnippet() : videos.get(0).getSnippet();
            // category must be a valid index into the loaded category list.
            youTube.videos().update(SNIPPET, new Video().setId(id).setSnippet(snippet.setTitle(title)
                    .setCategoryId(video.getCategoryList().get(category).getValue()))).execute();
        }
    }

    private static BroadcastState toState(String lifeCycleStatus) {
        // For example "liveStarting" gives WAIT_START and "revoked" gives COMPLETED; any status
        // not listed, such as "ready", gives CREATED.
        switch (lifeCycleStatus) {
            case "testStarting":
            case "testing":
            case "liveStarting":
                return BroadcastState.WAIT_START;
            case "live":
                return BroadcastState.STREAMING;
            case "complete":
            case "revoked":
                return BroadcastState.COMPLETED;
            default:
                return BroadcastState.CREATED;
        }
    }

    private static String rtmpLink(LiveStream stream) {
        // The publish link is the ingestion address, a slash, then the stream name.
        return stream.getCdn().getIngestionInfo().getIngestionAddress() + "/" + stream.getCdn().getIngestionInfo().getStreamName();
    }

    private static boolean isNotFound(IOException e) {
        // Not found is either this class's own missing-list case or an HTTP 404 from the service.
        return e instanceof ServiceException && ((ServiceException) e).notFound
                || (e instanceof GoogleJsonResponseException && ((GoogleJsonResponseException) e).getStatusCode() == 404);
    }

    private static String message(IOException e) {
        // The service's own error message is preferred; this class's and sign-in exceptions keep
        // their message, and any other I/O failure gives the generic network error text.
        if (e instanceof GoogleJsonResponseException && ((GoogleJsonResponseException) e).getDetails() != null) {
            return ((GoogleJsonResponseException) e).getDetails().getMessage();
        }
        return e instanceof ServiceException || e instanceof GoogleAuthIOException ? e.getMessage() : ErrorCodes.fromCode(ErrorCodes.NETWORK);
    }

    private static String text(HashMap<String, Object> map, String key, String current) {
        // A non-null value replaces the current one.
        return map.get(key) != null ? (String) map.get(key) : current;
    }

    private static int index(HashMap<String, Object> map, String key, int current) {
        // The Integer is unboxed; a null entry keeps the current index.
        return map.get(key) != null ? (Integer) map.get(key) : current;
    }

    private static int valueIndex(List<OptionItem> options, String value) {
        // The first option whose value equals the given one wins; with none, 0 is returned.
        for (int i = 0; i < options.size(); i++) {
            if (options.get(i).getValue().equals(value)) {
                return i;
            }
        }
        return 0;
    }
}
