/*
 * Wraps the Facebook SDK login for the live-stream feature as one shared instance. login starts a
 * read-permission login and registers a callback on this instance's CallbackManager, so the
 * hosting screen must pass its activity results to onActivityResult for that callback to fire. A
 * successful login sends a Graph request for the user's name, which fills the shared AccountInfo
 * before the LoginListener hears onLoggedIn. logout and isLoggedIn work on the SDK's global login
 * state rather than on fields here.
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
import com.facebook.Profile;
import com.zenlavik.fnmulticam.livestream.LiveStreamManager;
import com.zenlavik.fnmulticam.livestream.LiveStreamSession;
import com.zenlavik.fnmulticam.livestream.model.AccountInfo;

import java.util.Arrays;

import org.json.JSONException;
import org.json.JSONObject;

public class FacebookAuth {

    public interface LogoutCallback {
        void onLoggedOut(LiveStreamSession.LiveStreamType platform);
    }

    /**
     * Receives login outcomes. onDifferentUser is chosen only for one exact SDK error message, and
     * every other SDK or Graph error goes to onLoginError.
     */
    public interface LoginListener {
        void onLoggedIn(LiveStreamSession.LiveStreamType platform);

        void onLoginError(LiveStreamSession.LiveStreamType platform, String message);

        void onDifferentUser(LiveStreamSession.LiveStreamType platform, String message);
    }

    private CallbackManager callbackManager;
    /**
     * One object for the life of the instance, updated in place by each successful login, so a
     * reference obtained from getUser sees later values.
     */
    private AccountInfo user;
    private static FacebookAuth instance = null;
    private LogoutCallback logoutCallback;
    /**
     * Replaced on every login call, and the pending Graph callback reads this field when it
     * completes, so a later login sends an earlier outcome to the newer listener.
     */
    private LoginListener loginListener;

    private FacebookAuth(Context context) {
        callbackManager = CallbackManager.Factory.create();
        user = new AccountInfo();
    }

    /**
     * The lock ensures that concurrent first calls build only one instance; the context argument
     * has no effect on later calls.
     */
    public static FacebookAuth getInstance(Context context) {
        synchronized(LiveStreamManager.class) {
            if (instance == null) {
                instance = new FacebookAuth(context);
            }
        }
        return instance;
    }

    public AccessToken getAccessToken() {
        return AccessToken.getCurrentAccessToken();
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only results with this request code are forwarded to the CallbackManager; all others are
        // ignored here.
        if (requestCode == 64206) {
            callbackManager.onActivityResult(requestCode, resultCode, data);
        }
    }

    public void login(Fragment fragment, LoginListener listener) {
        loginListener = listener;
        LoginManager.getInstance().logInWithReadPermissions(fragment, Arrays.asList("public_profile", "user_friends"));

        // Registered after the login is started but before its result can arrive, since that
        // result only comes back through onActivityResult.
        LoginManager.getInstance().registerCallback(callbackManager, new FacebookCallback<LoginResult>() {
            @Override
            public void onSuccess(LoginResult loginResult) {
                if (loginListener != null) {
                    // The login result gives only the token, so the user's name is fetched with a
                    // /me request before onLoggedIn fires.
                    GraphRequest request = GraphRequest.newMeRequest(loginResult.getAccessToken(), new GraphRequest.GraphJSONObjectCallback() {
                                @Override
                                public void onCompleted(JSONObject object, GraphResponse response) {
                                    // A failed request has no body, only the error.
                                    if (response.getError() != null) {
                                        loginListener.onLoginError(LiveStreamSession.LiveStreamType.FACEBOOK_LIVE, response.getError().getErrorMessage());
                                        return;
                                    }
                                    try {
                                        // The id comes from the token, not the response, and only
                                        // name is read from the body; a body without name throws,
                                        // and no listener call is made.
                                        user.setId(loginResult.getAccessToken().getUserId());
                                        user.setName(response.getJSONObject().getString("name"));
                                        loginListener.onLoggedIn(LiveStreamSession.LiveStreamType.FACEBOOK_LIVE);
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                }
                            });
                            Bundle parameters = new Bundle();
                            parameters.putString("fields", "id,name,link");
                            request.setParameters(parameters);
                            request.executeAsync();
                }
            }

            @Override
            public void onCancel() {

            }

            @Override
            public void onError(FacebookException exception) {
                if (loginListener != null) {
                    // Exact, case-sensitive match on the SDK message text; any other wording falls
                    // through to onLoginError.
                    if (exception.getMessage().equals("User logged in as different Facebook user.")) {
                        loginListener.onDifferentUser(LiveStreamSession.LiveStreamType.FACEBOOK_LIVE, exception.getMessage());
                    } else {
                        loginListener.onLoginError(LiveStreamSession.LiveStreamType.FACEBOOK_LIVE, exception.getMessage());
                    }
                }
            }
        });
    }

    /**
     * The callback runs synchronously as soon as LoginManager.getInstance().logOut() returns.
     */
    public void logout(LogoutCallback callback) {
        logoutCallback = callback;
        LoginManager.getInstance().logOut();
        if (logoutCallback != null) {
            logoutCallback.onLoggedOut(LiveStreamSession.LiveStreamType.FACEBOOK_LIVE);
        }
    }

    public AccountInfo getUser() {
        return user;
    }

    public boolean isLoggedIn() {
        // Requires both a token and a cached profile, so a token alone still reports logged out.
        return (AccessToken.getCurrentAccessToken() != null) && (Profile.getCurrentProfile() != null);
    }
}
