/*
 * Creates and keeps one live session per caller tag and routes logins to the Facebook or YouTube
 * account singletons, treating every type other than Facebook as YouTube. startSession either asks
 * for broadcast setup at once or stores its listener until a login result arrives. Activity
 * results have to be passed in through onActivityResult, which forwards them to both services and
 * then to every session. The class is a process-wide singleton holding the application context.
 */
package com.zenlavik.fnmulticam.livestream;

import android.content.Context;
import android.content.Intent;

import androidx.fragment.app.Fragment;

import com.zenlavik.fnmulticam.facebooklive.FacebookAuth;
import com.zenlavik.fnmulticam.facebooklive.FacebookLiveBroadcast;
import com.zenlavik.fnmulticam.livestream.LiveStreamSession.LiveStreamType;
import com.zenlavik.fnmulticam.livestream.model.AccountInfo;
import com.zenlavik.fnmulticam.youtube.YouTubeAccountManager;
import com.zenlavik.fnmulticam.youtube.YouTubeLiveBroadcast;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Logs in to the live services and keeps the live sessions by tag.
 */
public class LiveStreamManager {

    /**
     * Receives the outcome of startSession. onSetupRequested comes once the service is logged in,
     * and onIntentRequested hands over a sign-in intent for the caller to start.
     */
    public interface LiveStreamListener {
        void onSetupRequested(LiveStreamType type);

        void onIntentRequested(LiveStreamType type, int requestCode, Intent intent);

        void onError(LiveStreamType type, String msg);

        void onFailed(LiveStreamType type, String msg);
    }

    public interface LogoutListener {
        void onLogoutSuccess(LiveStreamType type);

        void onLogoutFailed(LiveStreamType type, String error);
    }

    private static LiveStreamManager instance;
    /**
     * The application context lives as long as the process, so the singleton does not hold on to
     * an activity.
     */
    private final Context context;
    private final HashMap<String, LiveStreamSession> sessions = new HashMap<>();
    // the login that startSession is waiting for; a later login result goes to nobody
    private LiveStreamListener pendingListener;

    private LiveStreamManager(Context context) {
        this.context = context.getApplicationContext();
    }

    public static LiveStreamManager getInstance(Context context) {
        // The instance is created once under the class lock, and the context given with the first
        // call is the one kept.
        synchronized (LiveStreamManager.class) {
            if (instance == null) {
                instance = new LiveStreamManager(context);
            }
        }
        return instance;
    }

    /**
     * Any type other than FACEBOOK_LIVE creates a YouTube broadcast. An existing session under the
     * same tag is replaced.
     */
    public LiveStreamSession createSession(String broadcastId, String rtmpLink, LiveStreamType type, String tag) {
        LiveStreamSession session;
        if (type == LiveStreamType.FACEBOOK_LIVE) {
            session = new FacebookLiveBroadcast(context, broadcastId, rtmpLink, broadcastId);
        } else {
            session = new YouTubeLiveBroadcast(context, broadcastId, rtmpLink);
        }
        // Removing the old session stops its polling; if it were simply overwritten in the map, it
        // would keep polling with nothing referring to it.
        removeSession(sessions.get(tag));
        sessions.put(tag, session);
        return session;
    }

    public LiveStreamSession getSession(String tag) {
        return sessions.get(tag);
    }

    public void removeSession(LiveStreamSession session) {
        // Only a session found in the map is stopped. A null or unknown session is ignored, and if
        // the same session sits under two tags, only one entry is removed.
        if (session != null && sessions.values().remove(session)) {
            session.stopPolling();
        }
    }

    /** Removes the sessions of this type, under the given tag only when one is given. */
    public void clearSession(LiveStreamType type, String tag) {
        // The keys are copied because removeSession changes the map, which would break iteration
        // over the live key set.
        for (String key : new ArrayList<>(sessions.keySet())) {
            // A null tag matches every tag, so all sessions of the type are removed.
            if (sessions.get(key).getType() == type && (tag == null || tag.equals(key))) {
                removeSession(sessions.get(key));
            }
        }
    }

    public boolean isLoggedIn(LiveStreamType type) {
        if (type == LiveStreamType.FACEBOOK_LIVE) {
            return FacebookAuth.getInstance(context).isLoggedIn();
        }
        // Every type other than FACEBOOK_LIVE is answered by the YouTube account.
        return YouTubeAccountManager.getInstance(context).isSignedIn();
    }

    public AccountInfo getAccount(LiveStreamType type) {
        if (type == LiveStreamType.FACEBOOK_LIVE) {
            return FacebookAuth.getInstance(context).getUser();
        }
        return YouTubeAccountManager.getInstance(context).getAccountInfo();
    }

    /**
     * Asks for the broadcast setup at once when the service is logged in, otherwise after the
     * login. Sign-in screens come back through onIntentRequested and onActivityResult.
     */
    public void startSession(Fragment fragment, final LiveStreamType type, LiveStreamListener listener) {
        if (isLoggedIn(type)) {
            listener.onSetupRequested(type);
            return;
        }
        // A second startSession made before the first login ends replaces this listener, and the
        // earlier caller then hears nothing.
        pendingListener = listener;
        if (type == LiveStreamType.FACEBOOK_LIVE) {
            FacebookAuth.getInstance(context).login(fragment, new FacebookAuth.LoginListener() {
                @Override
                public void onLoggedIn(LiveStreamType platform) {
                    // The pending listener is cleared before setup is requested, so setup is asked
                    // for once and later login results reach no one.
                    if (pendingListener != null) {
                        LiveStreamListener waiting = pendingListener;
                        pendingListener = null;
                        waiting.onSetupRequested(platform);
                    }
                }

                @Override
                public void onLoginError(LiveStreamType platform, String message) {
                    // Errors leave the listener pending, so a later successful login in the same
                    // attempt still requests setup.
                    if (pendingListener != null) {
                        pendingListener.onFailed(platform, message);
                    }
                }

                @Override
                public void onDifferentUser(LiveStreamType platform, String message) {
                    if (pendingListener != null) {
                        pendingListener.onError(platform, message);
                    }
                }
            });
        } else {
            // YouTube results arrive through this listener. A sign-in screen is handed to the
            // caller through onRequestSignIn, and its result returns via onActivityResult.
            YouTubeAccountManager.getInstance(context).setLoginListener(new YouTubeAccountManager.LoginListener() {
                @Override
                public void onSuccess(LiveStreamType type) {
                    if (pendingListener != null) {
                        LiveStreamListener waiting = pendingListener;
                        pendingListener = null;
                        waiting.onSetupRequested(type);
                    }
                }

                @Override
                public void onRequestSignIn(LiveStreamType type, int requestCode, Intent signInIntent) {
                    if (pendingListener != null) {
                        pendingListener.onIntentRequested(type, requestCode, signInIntent);
                    }
                }

                @Override
                public void onFailure(LiveStreamType type, String message) {
                    if (pendingListener != null) {
                        pendingListener.onFailed(type, message);
                    }
                }
            });
        }
    }

    public void logout(LiveStreamType type, final LogoutListener listener) {
        if (type == LiveStreamType.FACEBOOK_LIVE) {
            // The Facebook callback reports success only; onLogoutFailed is never called for
            // Facebook here.
            FacebookAuth.getInstance(context).logout(new FacebookAuth.LogoutCallback() {
                @Override
                public void onLoggedOut(LiveStreamType platform) {
                    listener.onLogoutSuccess(platform);
                }
            });
        } else {
            // YouTube logout success and failure reach the caller through this status listener.
            YouTubeAccountManager.getInstance(context).setStatusListener(new YouTubeAccountManager.StatusListener() {
                @Override
                public void onSuccess(LiveStreamType type) {
                    listener.onLogoutSuccess(type);
                }

                @Override
                public void onFailure(LiveStreamType type, String message) {
                    listener.onLogoutFailed(type, message);
                }
            });
        }
    }

    /** Login results go to both services, and to every session (Facebook asks again to publish). */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Each result goes to both services and to all sessions; each receiver is left to pick out
        // its own request codes.
        FacebookAuth.getInstance(context).onActivityResult(requestCode, resultCode, data);
        YouTubeAccountManager.getInstance(context).onActivityResult(requestCode, resultCode, data);
        // The sessions are copied so that a session can be removed while it handles the result.
        for (LiveStreamSession session : new ArrayList<>(sessions.values())) {
            session.onActivityResult(requestCode, resultCode, data);
        }
    }
}
