/*
 * Defines the shared base for a broadcast on one live service. Subclasses implement the network
 * actions and polling, while this class holds the broadcast id, its state and video, the editable
 * field names and the last callback for each action. setBroadcastCreated starts or stops polling,
 * and LiveStreamManager also stops polling when it removes a session. Activity results reach every
 * session, and sessions ignore them unless a subclass overrides the handler.
 */
package com.zenlavik.fnmulticam.livestream;

import android.content.Intent;

import androidx.fragment.app.Fragment;

import com.zenlavik.fnmulticam.livestream.model.LiveVideo;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * One broadcast on one live service. The settings map that create and update take holds
 * broadcast_title and broadcast_description (String), broadcast_privacy, broadcast_category and
 * broadcast_resolution (Integer index into the broadcast's lists) and broadcast_degrees (Boolean).
 */
public abstract class LiveStreamSession {

    /** Launch screen rows are matched to this order. */
    public enum LiveStreamType {
        YOUTUBE_LIVE,
        FACEBOOK_LIVE
    }

    /**
     * Every session starts in IDLE.
     */
    public enum BroadcastState {
        IDLE,
        CREATED,
        WAIT_START,
        STREAMING,
        COMPLETED,
        DELETED
    }

    public interface SessionListener {
        void onStateChanged(LiveStreamSession session);

        void onInfo(LiveStreamSession session, String msg);

        void onWarning(LiveStreamSession session, String msg);

        void onError(LiveStreamSession session, String msg);
    }

    public interface FetchCallback {
        void onStart(LiveStreamSession session);

        void onSuccess(LiveStreamSession session);

        void onError(LiveStreamSession session, String msg);

        /** The broadcast no longer exists on the service. */
        void onDeleted(LiveStreamSession session, String msg);

        /**
         * The methods with defaults are optional, so callers implement only the four required
         * ones.
         */
        default void onFailure(LiveStreamSession session, String msg) {
        }

        default void onException(Exception e, String msg) {
        }
    }

    /**
     * Action callbacks add cancel, abort, waiting and warning outcomes to the fetch results; all
     * of these default to doing nothing.
     */
    public interface ActionCallback extends FetchCallback {
        default void onCancel(LiveStreamSession session) {
        }

        /** The service refused the action for this account. */
        default void onAbort(LiveStreamSession session, String msg) {
        }

        default void onWaiting(LiveStreamSession session) {
        }

        default void onWarning(LiveStreamSession session, String msg) {
        }
    }

    protected String broadcastId;
    protected BroadcastState state = BroadcastState.IDLE;
    protected LiveVideo video;
    /**
     * These are the names of the settings-map keys a create or an update uses; they stay null
     * until a subclass fills them.
     */
    protected ArrayList<String> createFields;
    protected ArrayList<String> updateFields;
    protected SessionListener listener;
    /**
     * The callback of each action is kept in its own field, so results for different actions do
     * not overwrite each other.
     */
    protected ActionCallback createCallback;
    protected ActionCallback updateCallback;
    protected ActionCallback endCallback;
    protected ActionCallback finishCallback;
    protected ActionCallback deleteCallback;
    protected FetchCallback fetchCallback;

    public abstract void createBroadcast(Fragment fragment, HashMap<String, Object> map, ActionCallback callback);

    public abstract void fetchDetails(FetchCallback callback);

    public abstract void updateBroadcast(HashMap<String, Object> map, ActionCallback callback);

    public abstract void deleteBroadcast(ActionCallback callback);

    public abstract void endBroadcast(ActionCallback callback);

    public abstract void startPolling(boolean forced);

    /**
     * It is protected but reachable from LiveStreamManager in the same package, which calls it on
     * removal.
     */
    protected abstract void stopPolling();

    public abstract LiveStreamType getType();

    public void finishBroadcast(ActionCallback callback) {
        // By default finishing is the same as ending; a subclass may override it to behave
        // differently.
        endBroadcast(callback);
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    /** A created broadcast is watched until its session is removed. */
    public void setBroadcastCreated(boolean created) {
        if (created) {
            // Polling starts unforced; passing false stops it again.
            startPolling(false);
        } else {
            stopPolling();
        }
    }

    public LiveVideo getBroadcast() {
        return video;
    }

    public void setSessionListener(SessionListener listener) {
        this.listener = listener;
    }

    public ArrayList<String> getCreateFields() {
        return createFields;
    }

    public ArrayList<String> getUpdateFields() {
        return updateFields;
    }

    public BroadcastState getState() {
        return state;
    }

    public String getBroadcastId() {
        return broadcastId;
    }
}
