/*
 * Drives one Facebook live video through the Graph API for the session framework in
 * LiveStreamSession. createBroadcast removes the publish_video permission, requests it again
 * through a login flow and then posts a new live video, storing its id and stream URL in the
 * shared LiveVideo. The update, end, finish, delete and fetch calls all address that id. Each
 * operation keeps its callback in its own inherited field and reports through it, while state
 * changes go to the session listener. A background thread polls seconds_left every 3 s to move
 * state between CREATED, STREAMING and COMPLETED, and each new start of polling supersedes the
 * previous thread.
 */
package com.zenlavik.fnmulticam.facebooklive;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.Fragment;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.HttpMethod;
import com.zenlavik.fnmulticam.livestream.ErrorCodes;
import com.zenlavik.fnmulticam.livestream.LiveStreamSession;
import com.zenlavik.fnmulticam.livestream.model.LiveVideo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Tracks one live video through IDLE, CREATED, STREAMING, COMPLETED and DELETED. Every request
 * handler maps its error the same way: -1 goes to ErrorCodes.fromCode(-1), 100 sets DELETED and
 * calls onDeleted, and any other error passes response.getError().getErrorMessage() to onError.
 */
public class FacebookLiveBroadcast extends LiveStreamSession {

    /**
     * Separate from FacebookAuth's manager, so the publish-permission login result must be routed
     * through this class's onActivityResult.
     */
    private CallbackManager callbackManager;
    private Context context;
    /**
     * The shared FacebookAuth instance, used for the current token and for the logged-in check
     * before polling.
     */
    private FacebookAuth loginManager;
    /**
     * Written by stopPolling and the polling threads and read on every loop pass on another
     * thread, hence volatile.
     */
    private volatile boolean stopRequested = false;
    /**
     * Incremented by each runPollingThread call; a thread keeps running only while the value it
     * captured is still the latest.
     */
    private final AtomicInteger pollingGeneration = new AtomicInteger();

    public FacebookLiveBroadcast(Context context, String videoId, String streamUrl, String broadcastId) {
        this.context = context;
        this.broadcastId = broadcastId;
        // Both the video id and the stream URL must be known to resume at CREATED. For example, a
        // session rebuilt with a saved id and URL starts CREATED, while one built with nulls
        // starts IDLE and needs createBroadcast.
        this.state = (videoId != null && streamUrl != null) ? LiveStreamSession.BroadcastState.CREATED : LiveStreamSession.BroadcastState.IDLE;
        this.video = new LiveVideo();
        this.video.setId(videoId);
        this.video.setRtmpLink(streamUrl);
        this.loginManager = FacebookAuth.getInstance(this.context);
        this.callbackManager = CallbackManager.Factory.create();
        initCreateFields();
        initUpdateFields();
    }

    /**
     * Keys read by createBroadcast from its map; only this list offers broadcast_degrees.
     */
    private void initCreateFields() {
        createFields = new ArrayList<>();
        createFields.add("broadcast_title");
        createFields.add("broadcast_description");
        createFields.add("broadcast_degrees");
    }

    /**
     * updateBroadcast still sends broadcast_degrees when the map holds it, but this list does not
     * advertise it.
     */
    private void initUpdateFields() {
        updateFields = new ArrayList<>();
        updateFields.add("broadcast_title");
        updateFields.add("broadcast_description");
    }

    /**
     * Requests only id and seconds_left, and the new state is derived from seconds_left alone.
     */
    private void pollStatus() {
        Bundle parameters = new Bundle();
        parameters.putString("fields", "id,seconds_left");

        GraphRequest request = new GraphRequest();
        request.setAccessToken(loginManager.getAccessToken());
        request.setGraphPath(video.getId());
        request.setParameters(parameters);
        request.setHttpMethod(HttpMethod.GET);
        request.setCallback(new GraphRequest.OnProgressCallback() {
            @Override
            public void onProgress(long current, long total) {

            }

            @Override
            public void onCompleted(GraphResponse response) {
                if (response.getError() == null) {
                    if (response.getJSONObject() != null) {
                        LiveStreamSession.BroadcastState newState;
                        // A missing field also reads as 0, so a response without seconds_left
                        // marks the video COMPLETED. Examples: 0 gives COMPLETED, 14400 gives
                        // CREATED and 3600 gives STREAMING.
                        if (response.getJSONObject().optInt("seconds_left", 0) == 0) {
                            newState = LiveStreamSession.BroadcastState.COMPLETED;
                        } else {
                            // 14400 seconds left is treated as not yet started
                            if (response.getJSONObject().optInt("seconds_left", 0) == 14400) {
                                newState = LiveStreamSession.BroadcastState.CREATED;
                            } else {
                                newState = LiveStreamSession.BroadcastState.STREAMING;
                            }
                        }
                        // The listener hears only real transitions, so polls that return the same
                        // value every 3 s stay silent.
                        if (state != newState) {
                            state = newState;
                            if (listener != null) {
                                listener.onStateChanged(FacebookLiveBroadcast.this);
                            }
                        }
                    }
                } else if (response.getError().getErrorCode() == -1) {
                    if (listener != null) {
                        listener.onError(FacebookLiveBroadcast.this, ErrorCodes.fromCode(-1));
                    }
                } else if (response.getError().getErrorCode() == 100) {
                    if (state != LiveStreamSession.BroadcastState.DELETED) {
                        state = LiveStreamSession.BroadcastState.DELETED;
                        if (listener != null) {
                            listener.onStateChanged(FacebookLiveBroadcast.this);
                        }
                    }
                } else if (listener != null) {
                    listener.onError(FacebookLiveBroadcast.this, response.getError().getErrorMessage());
                }
            }
        });
        request.executeAsync();
    }

    @Override
    public LiveVideo getBroadcast() {
        // Returns the live object itself, so later responses change what callers already hold.
        return video;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Unlike FacebookAuth, every request code is forwarded; the publish login started by
        // createBroadcast completes only through this call.
        callbackManager.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * createCallback is a single field, so a second call made before the first finishes sends both
     * outcomes to the newer callback. The steps run in order: the DELETE request, then
     * LoginManager.getInstance().logInWithPublishPermissions with the fragment, then the registered login callback, and finally the
     * POST.
     */
    @Override
    public void createBroadcast(Fragment fragment, HashMap<String, Object> map, LiveStreamSession.ActionCallback callback) {
        createCallback = callback;

        GraphRequest deleteRequest = new GraphRequest();
        deleteRequest.setAccessToken(loginManager.getAccessToken());
        // Removes the publish_video permission for the current token's user before the login below
        // requests it again.
        deleteRequest.setGraphPath("/me/permissions/publish_video");
        deleteRequest.setHttpMethod(HttpMethod.DELETE);
        deleteRequest.setCallback(new GraphRequest.OnProgressCallback() {
            @Override
            public void onProgress(long current, long total) {
                // onStart is signalled from the request's progress reports, not at the moment the
                // request is sent.
                if (createCallback != null) {
                    createCallback.onStart(FacebookLiveBroadcast.this);
                }
            }

            @Override
            public void onCompleted(GraphResponse response) {
                if (response.getError() == null) {
                    // Only starts the login; its result is delivered to the callback registered
                    // below.
                    LoginManager.getInstance().logInWithPublishPermissions(fragment, Arrays.asList("publish_video"));
                } else if (response.getError().getErrorCode() == -1) {
                    if (createCallback != null) {
                        createCallback.onError(FacebookLiveBroadcast.this, ErrorCodes.fromCode(-1));
                    }
                } else if (response.getError().getErrorCode() == 100) {
                    if (state != LiveStreamSession.BroadcastState.DELETED) {
                        state = LiveStreamSession.BroadcastState.DELETED;
                        if (listener != null) {
                            listener.onStateChanged(FacebookLiveBroadcast.this);
                        }
                    }
                    if (createCallback != null) {
                        createCallback.onDeleted(FacebookLiveBroadcast.this, response.getError().getErrorMessage());
                    }
                } else {
                    if (createCallback != null) {
                        createCallback.onError(FacebookLiveBroadcast.this, response.getError().getErrorMessage());
                    }
                }
            }
        });
        deleteRequest.executeAsync();
        // Registered right after the DELETE is sent and before its response can start the login,
        // so the callback is in place when the login result returns through onActivityResult.
        LoginManager.getInstance().registerCallback(callbackManager, new FacebookCallback<LoginResult>() {
            @Override
            public void onSuccess(LoginResult loginResult) {
                try {
                    JSONObject jSONObject = new JSONObject();
                    // Privacy is fixed to EVERYONE for every broadcast and is sent as a JSON
                    // string parameter.
                    jSONObject.put("value", "EVERYONE");

                    Bundle parameters = new Bundle();
                    parameters.putString("privacy", jSONObject.toString());
                    // Map values are cast, so title and description must be Strings and
                    // broadcast_degrees a Boolean; absent keys are not sent.
                    if (map.get("broadcast_title") != null) {
                        parameters.putString("title", (String) map.get("broadcast_title"));
                    }
                    if (map.get("broadcast_description") != null) {
                        parameters.putString("description", (String) map.get("broadcast_description"));
                    }
                    if (map.get("broadcast_degrees") != null) {
                        parameters.putBoolean("is_spherical", (boolean) map.get("broadcast_degrees"));
                    }

                    GraphRequest postRequest = new GraphRequest();
                    // Uses the token just granted by the publish login, read from the SDK's
                    // current token rather than through FacebookAuth.
                    postRequest.setAccessToken(AccessToken.getCurrentAccessToken());
                    // Creates the video on the logged-in user's own live_videos edge, for example
                    // the path 1234/live_videos for user id 1234.
                    postRequest.setGraphPath(AccessToken.getCurrentAccessToken().getUserId() + "/live_videos");
                    postRequest.setParameters(parameters);
                    postRequest.setHttpMethod(HttpMethod.POST);
                    postRequest.setCallback(new GraphRequest.Callback() {
                        @Override
                        public void onCompleted(GraphResponse response) {
                            if (response.getError() == null) {
                                // Missing id or stream_url fields are stored as empty strings
                                // rather than null.
                                String id = response.getJSONObject().optString("id", "");
                                String streamUrl = response.getJSONObject().optString("stream_url", "");

                                video.setId(id);
                                video.setRtmpLink(streamUrl);
                                // The local copy takes the map's values only after the server has
                                // accepted the creation.
                                if (map.get("broadcast_title") != null) {
                                    video.setTitle((String) map.get("broadcast_title"));
                                }
                                if (map.get("broadcast_description") != null) {
                                    video.setDescription((String) map.get("broadcast_description"));
                                }
                                if (map.get("broadcast_degrees") != null) {
                                    video.setDegrees((boolean) map.get("broadcast_degrees"));
                                }

                                // A video already CREATED, for example one resumed by the
                                // constructor, still gets the new id and URL, but the listener is
                                // told only on an actual state change.
                                if (state != LiveStreamSession.BroadcastState.CREATED) {
                                    state = LiveStreamSession.BroadcastState.CREATED;
                                    if (listener != null) {
                                        listener.onStateChanged(FacebookLiveBroadcast.this);
                                    }
                                }
                                if (createCallback != null) {
                                    createCallback.onSuccess(FacebookLiveBroadcast.this);
                                }
                            } else if (response.getError().getErrorCode() == -1) {
                                if (createCallback != null) {
                                    createCallback.onError(FacebookLiveBroadcast.this, ErrorCodes.fromCode(-1));
                                }
                            } else if (response.getError().getErrorCode() == 100) {
                                if (state != LiveStreamSession.BroadcastState.DELETED) {
                                    state = LiveStreamSession.BroadcastState.DELETED;
                                    if (listener != null) {
                                        listener.onStateChanged(FacebookLiveBroadcast.this);
                                    }
                                }
                                if (createCallback != null) {
                                    createCallback.onDeleted(FacebookLiveBroadcast.this, response.getError().getErrorMessage());
                                }
                            } else {
                                if (createCallback != null) {
                                    createCallback.onError(FacebookLiveBroadcast.this, response.getError().getErrorMessage());
                                }
                            }
                        }
                    });
                    postRequest.executeAsync();
                } catch (JSONException exception) {
                    exception.printStackTrace();
                }
            }

            @Override
            public void onCancel() {
                // A cancelled publish login reports onCancel and leaves the state and the video
                // unchanged.
                if (createCallback != null) {
                    createCallback.onCancel(FacebookLiveBroadcast.this);
                }
            }

            @Override
            public void onError(FacebookException exception) {
                if (createCallback != null) {
                    // The exact different-user message maps to onAbort instead of onError.
                    if (exception.getMessage().equals("User logged in as different Facebook user.")) {
                        createCallback.onAbort(FacebookLiveBroadcast.this, exception.getMessage());
                    } else {
                        createCallback.onError(FacebookLiveBroadcast.this, exception.getMessage());
                    }
                }
            }
        });
    }

    @Override
    public void fetchDetails(LiveStreamSession.FetchCallback callback) {
        // Stored in a field, so a second fetch made before the first completes sends both results
        // to the newer callback.
        fetchCallback = callback;
        // Without a video id nothing is requested, and success is reported at once with the video
        // untouched.
        if (video.getId() != null) {
            Bundle parameters = new Bundle();
            parameters.putString("fields", "id,title,description,permalink_url");

            GraphRequest request = new GraphRequest();
            request.setAccessToken(loginManager.getAccessToken());
            request.setGraphPath(video.getId());
            request.setParameters(parameters);
            request.setHttpMethod(HttpMethod.GET);
            request.setCallback(new GraphRequest.OnProgressCallback() {
                @Override
                public void onProgress(long current, long total) {
                    if (fetchCallback != null) {
                        fetchCallback.onStart(FacebookLiveBroadcast.this);
                    }
                }

                @Override
                public void onCompleted(GraphResponse response) {
                    if (response.getError() == null) {
                        // A successful response without a JSON body still reports success but
                        // leaves the video as it was.
                        if (response.getJSONObject() != null) {
                            // Absent fields overwrite the local values with empty strings.
                            video.setTitle(response.getJSONObject().optString("title", ""));
                            video.setDescription(response.getJSONObject().optString("description", ""));
                            // permalink_url is treated as a path and prefixed with the site's base
                            // address.
                            video.setPermalink("https://www.facebook.com" + response.getJSONObject().optString("permalink_url", ""));
                        }
                        if (fetchCallback != null) {
                            fetchCallback.onSuccess(FacebookLiveBroadcast.this);
                        }
                    } else if (response.getError().getErrorCode() == -1) {
                        if (fetchCallback != null) {
                            fetchCallback.onError(FacebookLiveBroadcast.this, ErrorCodes.fromCode(-1));
                        }
                    } else if (response.getError().getErrorCode() == 100) {
                        if (state != LiveStreamSession.BroadcastState.DELETED) {
                            state = LiveStreamSession.BroadcastState.DELETED;
                            if (listener != null) {
                                listener.onStateChanged(FacebookLiveBroadcast.this);
                            }
                        }
                        if (fetchCallback != null) {
                            fetchCallback.onDeleted(FacebookLiveBroadcast.this, response.getError().getErrorMessage());
                        }
                    } else {
                        if (fetchCallback != null) {
                            fetchCallback.onError(FacebookLiveBroadcast.this, response.getError().getErrorMessage());
                        }
                    }
                }
            });
            request.executeAsync();
        } else {
            if (fetchCallback != null) {
                fetchCallback.onSuccess(FacebookLiveBroadcast.this);
            }
        }
    }

    @Override
    public void updateBroadcast(HashMap<String, Object> map, LiveStreamSession.ActionCallback callback) {
        updateCallback = callback;

        Bundle parameters = new Bundle();
        // Only keys present in the map are sent, so one call can change a single field.
        if (map.get("broadcast_title") != null) {
            parameters.putString("title", (String) map.get("broadcast_title"));
        }
        if (map.get("broadcast_description") != null) {
            parameters.putString("description", (String) map.get("broadcast_description"));
        }
        if (map.get("broadcast_degrees") != null) {
            parameters.putBoolean("is_spherical", (boolean) map.get("broadcast_degrees"));
        }

        GraphRequest request = new GraphRequest();
        request.setAccessToken(loginManager.getAccessToken());
        // Posts to the existing video id, which must already have been set by the constructor or
        // by createBroadcast.
        request.setGraphPath(video.getId());
        request.setParameters(parameters);
        request.setHttpMethod(HttpMethod.POST);
        request.setCallback(new GraphRequest.OnProgressCallback() {
            @Override
            public void onProgress(long current, long total) {
                if (updateCallback != null) {
                    updateCallback.onStart(FacebookLiveBroadcast.this);
                }
            }

            @Override
            public void onCompleted(GraphResponse response) {
                if (response.getError() == null) {
                    // The local video changes only on success, so a failed update leaves it
                    // matching the last values the server accepted.
                    if (map.get("broadcast_title") != null) {
                        video.setTitle((String) map.get("broadcast_title"));
                    }
                    if (map.get("broadcast_description") != null) {
                        video.setDescription((String) map.get("broadcast_description"));
                    }
                    if (map.get("broadcast_degrees") != null) {
                        video.setDegrees((boolean) map.get("broadcast_degrees"));
                    }
                    if (updateCallback != null) {
                        updateCallback.onSuccess(FacebookLiveBroadcast.this);
                    }
                } else if (response.getError().getErrorCode() == -1) {
                    if (updateCallback != null) {
                        updateCallback.onError(FacebookLiveBroadcast.this, ErrorCodes.fromCode(-1));
                    }
                } else if (response.getError().getErrorCode() == 100) {
                    if (state != LiveStreamSession.BroadcastState.DELETED) {
                        state = LiveStreamSession.BroadcastState.DELETED;
                        if (listener != null) {
                            listener.onStateChanged(FacebookLiveBroadcast.this);
                        }
                    }
                    if (updateCallback != null) {
                        updateCallback.onDeleted(FacebookLiveBroadcast.this, response.getError().getErrorMessage());
                    }
                } else {
                    if (updateCallback != null) {
                        updateCallback.onError(FacebookLiveBroadcast.this, response.getError().getErrorMessage());
                    }
                }
            }
        });
        request.executeAsync();
    }

    @Override
    public void setSessionListener(LiveStreamSession.SessionListener listener) {
        this.listener = listener;
    }

    @Override
    public void endBroadcast(LiveStreamSession.ActionCallback callback) {
        // A separate field from finishCallback, so endBroadcast and finishBroadcast can be pending
        // together, each with its own callback.
        endCallback = callback;

        Bundle parameters = new Bundle();
        // Ending is a POST with end_live_video on the video itself, which keeps the video, whereas
        // deleteBroadcast removes it.
        parameters.putBoolean("end_live_video", true);

        GraphRequest request = new GraphRequest();
        request.setAccessToken(loginManager.getAccessToken());
        request.setGraphPath(video.getId());
        request.setParameters(parameters);
        request.setHttpMethod(HttpMethod.POST);
        request.setCallback(new GraphRequest.OnProgressCallback() {
            @Override
            public void onProgress(long current, long total) {
                if (endCallback != null) {
                    endCallback.onStart(FacebookLiveBroadcast.this);
                }
            }

            @Override
            public void onCompleted(GraphResponse response) {
                if (response.getError() == null) {
                    // State moves to COMPLETED at once instead of waiting for polling to see
                    // seconds_left reach 0.
                    if (state != LiveStreamSession.BroadcastState.COMPLETED) {
                        state = LiveStreamSession.BroadcastState.COMPLETED;
                        if (listener != null) {
                            listener.onStateChanged(FacebookLiveBroadcast.this);
                        }
                    }
                    if (endCallback != null) {
                        endCallback.onSuccess(FacebookLiveBroadcast.this);
                    }
                } else if (response.getError().getErrorCode() == -1) {
                    if (endCallback != null) {
                        endCallback.onError(FacebookLiveBroadcast.this, ErrorCodes.fromCode(-1));
                    }
                } else if (response.getError().getErrorCode() == 100) {
                    if (state != LiveStreamSession.BroadcastState.DELETED) {
                        state = LiveStreamSession.BroadcastState.DELETED;
                        if (listener != null) {
                            listener.onStateChanged(FacebookLiveBroadcast.this);
                        }
                    }
                    if (endCallback != null) {
                        endCallback.onDeleted(FacebookLiveBroadcast.this, response.getError().getErrorMessage());
                    }
                } else {
                    if (endCallback != null) {
                        endCallback.onError(FacebookLiveBroadcast.this, response.getError().getErrorMessage());
                    }
                }
            }
        });
        request.executeAsync();
    }

    @Override
    public void startPolling(boolean forced) {
        // Delegates to runPollingThread, which supersedes any thread already running.
        runPollingThread(forced);
    }

    @Override
    public ArrayList<String> getCreateFields() {
        return createFields;
    }

    @Override
    public void finishBroadcast(LiveStreamSession.ActionCallback callback) {
        // Sends the same end_live_video request as endBroadcast but reports through
        // finishCallback.
        finishCallback = callback;

        Bundle parameters = new Bundle();
        parameters.putBoolean("end_live_video", true);

        GraphRequest request = new GraphRequest();
        request.setAccessToken(loginManager.getAccessToken());
        request.setGraphPath(video.getId());
        request.setParameters(parameters);
        request.setHttpMethod(HttpMethod.POST);
        request.setCallback(new GraphRequest.OnProgressCallback() {
            @Override
            public void onProgress(long current, long total) {
                if (finishCallback != null) {
                    finishCallback.onStart(FacebookLiveBroadcast.this);
                }
            }

            @Override
            public void onCompleted(GraphResponse response) {
                if (response.getError() == null) {
                    if (state != LiveStreamSession.BroadcastState.COMPLETED) {
                        state = LiveStreamSession.BroadcastState.COMPLETED;
                        if (listener != null) {
                            listener.onStateChanged(FacebookLiveBroadcast.this);
                        }
                    }
                    if (finishCallback != null) {
                        finishCallback.onSuccess(FacebookLiveBroadcast.this);
                    }
                } else if (response.getError().getErrorCode() == -1) {
                    if (finishCallback != null) {
                        finishCallback.onError(FacebookLiveBroadcast.this, ErrorCodes.fromCode(-1));
                    }
                } else if (response.getError().getErrorCode() == 100) {
                    if (state != LiveStreamSession.BroadcastState.DELETED) {
                        state = LiveStreamSession.BroadcastState.DELETED;
                        if (listener != null) {
                            listener.onStateChanged(FacebookLiveBroadcast.this);
                        }
                    }
                    if (finishCallback != null) {
                        finishCallback.onDeleted(FacebookLiveBroadcast.this, response.getError().getErrorMessage());
                    }
                } else {
                    if (finishCallback != null) {
                        finishCallback.onError(FacebookLiveBroadcast.this, response.getError().getErrorMessage());
                    }
                }
            }
        });
        request.executeAsync();
    }

    @Override
    public void deleteBroadcast(LiveStreamSession.ActionCallback callback) {
        deleteCallback = callback;

        GraphRequest request = new GraphRequest();
        request.setAccessToken(loginManager.getAccessToken());
        request.setGraphPath(video.getId());
        request.setHttpMethod(HttpMethod.DELETE);
        request.setCallback(new GraphRequest.OnProgressCallback() {
            @Override
            public void onProgress(long current, long total) {
                if (deleteCallback != null) {
                    deleteCallback.onStart(FacebookLiveBroadcast.this);
                }
            }

            @Override
            public void onCompleted(GraphResponse response) {
                // A 100 error takes the success path here: state becomes DELETED, and the callback
                // gets onDeleted instead of onError.
                if (response.getError() == null || response.getError().getErrorCode() == 100) {
                    // The listener is told before the callback check, so it hears the change even
                    // when no callback was given.
                    if (state != LiveStreamSession.BroadcastState.DELETED) {
                        state = LiveStreamSession.BroadcastState.DELETED;
                        if (listener != null) {
                            listener.onStateChanged(FacebookLiveBroadcast.this);
                        }
                    }
                    if (deleteCallback == null) {
                        return;
                    }
                    if (response.getError() == null) {
                        deleteCallback.onSuccess(FacebookLiveBroadcast.this);
                    } else {
                        deleteCallback.onDeleted(FacebookLiveBroadcast.this, response.getError().getErrorMessage());
                    }
                } else if (deleteCallback != null) {
                    // -1 goes through ErrorCodes as in the other handlers; any other code passes
                    // its message through.
                    deleteCallback.onError(FacebookLiveBroadcast.this, response.getError().getErrorCode() == -1
                            ? ErrorCodes.fromCode(-1) : response.getError().getErrorMessage());
                }
            }
        });
        request.executeAsync();
    }

    @Override
    public LiveStreamSession.BroadcastState getState() {
        return state;
    }

    @Override
    public String getBroadcastId() {
        return broadcastId;
    }

    @Override
    public LiveStreamType getType() {
        return LiveStreamType.FACEBOOK_LIVE;
    }

    @Override
    public ArrayList<String> getUpdateFields() {
        return updateFields;
    }

    @Override
    protected void stopPolling() {
        // The running thread sees this at its next loop check, which can be up to 3000 ms later
        // because of the sleep.
        stopRequested = true;
    }

    /**
     * Each call starts a new thread and ends any earlier one; all of them share stopRequested. A poll is sent only while
     * logged in with a token and a video id. The wait of 3000 ms comes after every check, so each
     * thread sends at most one poll request every 3 s. The responses arrive asynchronously, so
     * they can overlap.
     */
    protected void runPollingThread(final boolean forced) {
        // Example: a first call gets 1 and a second call gets 2. The first thread then sees 1 != 2
        // at its next check and exits without touching stopRequested.
        final int generation = pollingGeneration.incrementAndGet();
        // Clears any earlier stop so the new thread can run; a stop issued before this call is
        // therefore discarded.
        stopRequested = false;
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                while (!stopRequested && generation == pollingGeneration.get()) {
                    try {
                        // While logged out, or before a video id exists, the thread keeps looping
                        // and waiting, so polling resumes by itself once login and creation
                        // finish.
                        if (loginManager.isLoggedIn() && loginManager.getAccessToken() != null) {
                            if (video.getId() != null) {
                                pollStatus();
                            }
                        }
                        // The thread sleeps on every pass, even when no poll was sent.
                        Thread.sleep(3000);
                    } catch (InterruptedException e) {
                        // An interrupt is only logged and the loop goes on; only the two exit
                        // conditions end the thread.
                        e.printStackTrace();
                    }
                }
                // The thread that obeyed the stop clears the flag only if no newer thread has
                // started since, so an old thread leaving cannot clear a stop meant for the
                // current one.
                if (stopRequested && generation == pollingGeneration.get()) {
                    stopRequested = false;
                }
            }
        });
        thread.start();
    }
}
