/*
 * Manages Google sign-in for YouTube Live and builds a YouTube Data API client for the signed-in
 * account. The constructor reads an API key from the manifest meta-data. Only if one is present
 * does it build and connect a GoogleApiClient, whose connect callback tries a silent sign-in to
 * prepare the client. Interactive sign-in goes through the host activity: setLoginListener hands
 * it a sign-in intent with request code 9000, and the activity must pass the result to
 * onActivityResult. That method builds the client, fills AccountInfo and reports to the listener.
 * setStatusListener signs out. Without a key apiClient stays null, no sign-in intent is offered
 * and isSignedIn returns false.
 */
package com.zenlavik.fnmulticam.youtube;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.zenlavik.fnmulticam.StringRes;
import com.zenlavik.fnmulticam.livestream.LiveStreamManager;
import com.zenlavik.fnmulticam.livestream.LiveStreamSession.LiveStreamType;
import com.zenlavik.fnmulticam.livestream.model.AccountInfo;
import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.auth.api.signin.GoogleSignInStatusCodes;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.OptionalPendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.api.client.extensions.android.http.AndroidHttp;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.http.HttpTransport;
import com.google.api.client.json.JsonFactory;
import com.google.api.client.json.jackson2.JacksonFactory;
import com.google.api.client.util.ExponentialBackOff;
import com.google.api.services.youtube.YouTube;

import java.util.Arrays;

public class YouTubeAccountManager {
    /**
     * Static, yet rewritten by each construction. It is only tested for presence and is never
     * passed to the API client.
     */
    private static String apiKey;
    /** Where the YouTube Data API is reached; a setting may point it at a replacement server. */
    public static String rootUrl = YouTube.DEFAULT_ROOT_URL;

    private StatusListener statusListener;
    private LoginListener loginListener;

    public interface LoginListener {
        void onSuccess(@NonNull LiveStreamType type);

        void onRequestSignIn(@NonNull LiveStreamType type, int requestCode,
                             @NonNull Intent signInIntent);

        void onFailure(@NonNull LiveStreamType type, @NonNull String message);
    }

    public interface StatusListener {
        void onSuccess(@NonNull LiveStreamType type);

        void onFailure(@NonNull LiveStreamType type, @NonNull String message);
    }

    private AccountInfo accountInfo;

    private YouTube youTube;
    /**
     * OAuth scopes requested for the credential that createYouTube builds.
     */
    private String[] scopes = {"profile", "https://www.googleapis.com/auth/youtube"};
    private final HttpTransport transport = AndroidHttp.newCompatibleTransport();
    private final JsonFactory jsonFactory = JacksonFactory.getDefaultInstance();
    private Context context;

    private GoogleSignInOptions signInOptions;
    private GoogleApiClient apiClient;
    private static YouTubeAccountManager instance;

    public static YouTubeAccountManager getInstance(Context context) {
        // Locks on LiveStreamManager.class rather than this class, so creation is serialized with
        // any other code that synchronizes on that class. The first caller's context is kept for
        // the life of the instance.
        synchronized (LiveStreamManager.class) {
            if (instance == null) {
                instance = new YouTubeAccountManager(context);
            }
        }

        return instance;
    }

    private YouTubeAccountManager(Context context) {
        this.context = context;
        try {
            ApplicationInfo app = context.getPackageManager()
                    .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            Bundle bundle = app.metaData;
            // metaData is null when the manifest declares none. The resulting
            // NullPointerException, like a missing package, is caught below and leaves apiKey
            // null.
            apiKey = bundle.getString("com.youtube.data.API_KEY");
        } catch (Exception e) {
            apiKey = null;
        }

        accountInfo = new AccountInfo();

        // A missing or empty key skips all client setup, leaving signInOptions and apiClient null.
        if (context != null && apiKey != null && !apiKey.isEmpty()) {
            GoogleSignInOptions.Builder builder = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN);
            builder.requestEmail();
            signInOptions = builder.build();

            GoogleApiClient.Builder apiBuilder = new GoogleApiClient.Builder(context);
            apiBuilder.addConnectionCallbacks(new GoogleApiClient.ConnectionCallbacks() {

                @Override
                public void onConnected(@androidx.annotation.Nullable Bundle connectionHint) {
                    if (apiClient != null) {
                        // Silent sign-in reuses a previously granted account without showing UI.
                        // The result may be ready now (isDone) or arrive later through the
                        // callback, and both paths build the client the same way.
                        OptionalPendingResult<GoogleSignInResult> googleSignInResult = Auth.GoogleSignInApi.silentSignIn(apiClient);

                        if (googleSignInResult.isDone()) {
                            GoogleSignInResult result = googleSignInResult.get();

                            if (result != null) {
                                GoogleSignInAccount signInAccount = result.getSignInAccount();
                                // createYouTube returns null for a null account, so a failed
                                // silent sign-in leaves youTube null.
                                youTube = createYouTube(signInAccount);
                            }
                        } else {
                            googleSignInResult.setResultCallback(new ResultCallback<GoogleSignInResult>() {
                                @Override
                                public void onResult(@NonNull GoogleSignInResult result) {
                                    GoogleSignInAccount signInAccount = result.getSignInAccount();
                                    youTube = createYouTube(signInAccount);
                                }
                            });
                        }
                    }
                }

                @Override
                public void onConnectionSuspended(int i) {
                }
            });

            apiBuilder.addOnConnectionFailedListener(new GoogleApiClient.OnConnectionFailedListener() {
                @Override
                public void onConnectionFailed(@NonNull ConnectionResult result) {
                }
            });

            apiBuilder.addApi(Auth.GOOGLE_SIGN_IN_API, signInOptions);
            apiClient = apiBuilder.build();

            if (!apiClient.isConnected()) {
                // Connecting is asynchronous; the onConnected callback above runs once the
                // connection is up.
                apiClient.connect();
            }
        }
    }

    private YouTube createYouTube(GoogleSignInAccount acc) {
        YouTube youTube = null;
        if (acc != null) {
            // Each call builds a new credential and client. rootUrl is read at this moment, so
            // changing it affects only clients built afterwards.
            GoogleAccountCredential credential = GoogleAccountCredential.usingOAuth2(context, Arrays.asList(scopes));
            credential.setBackOff(new ExponentialBackOff());

            credential.setSelectedAccountName(acc.getEmail());
            youTube = new YouTube.Builder(transport, jsonFactory, credential)
                    .setRootUrl(rootUrl)
                    .setApplicationName(context.getString(StringRes.app_name)).build();
        }

        return youTube;
    }

    public AccountInfo getAccountInfo() {
        return accountInfo;
    }

    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        // 9000 must match the request code that setLoginListener passes to onRequestSignIn.
        if (requestCode == 9000) {
            GoogleSignInResult result = Auth.GoogleSignInApi.getSignInResultFromIntent(data);
            if (result.isSuccess()) {
                GoogleSignInAccount signInAccount = result.getSignInAccount();
                if (signInAccount != null) {
                    // A successful sign-out in setStatusListener disconnects the client, so it is
                    // reconnected here before use.
                    if (!apiClient.isConnected()) {
                        apiClient.connect();
                    }

                    youTube = createYouTube(signInAccount);
                    accountInfo.setName(signInAccount.getDisplayName());
                    accountInfo.setEmail(signInAccount.getEmail());

                    if (loginListener != null) {
                        loginListener.onSuccess(LiveStreamType.YOUTUBE_LIVE);
                    }
                }
            } else {
                // The failure message is the text form of the status code, taken from
                // GoogleSignInStatusCodes.
                if (loginListener != null) {
                    loginListener.onFailure(LiveStreamType.YOUTUBE_LIVE,
                            GoogleSignInStatusCodes.getStatusCodeString(result.getStatus().getStatusCode()));
                }
            }
        }
    }

    public void setLoginListener(@Nullable LoginListener listener) {
        // Setting a listener also starts a sign-in: it builds the sign-in intent and asks the
        // listener to launch it. A null listener only clears the field.
        loginListener = listener;

        if (apiClient != null) {
            Intent intent = Auth.GoogleSignInApi.getSignInIntent(apiClient);

            if (loginListener != null) {
                loginListener.onRequestSignIn(LiveStreamType.YOUTUBE_LIVE, 9000, intent);
            }
        }
    }

    /**
     * The listener hears back only when apiClient exists and its isConnected() check holds at call time;
     * otherwise nothing is requested. A failed status reaches onFailure as the text form of its
     * status code.
     */
    public void setStatusListener(@Nullable StatusListener listener) {
        statusListener = listener;

        if (apiClient != null && apiClient.isConnected()) {
            // Setting the listener triggers a sign-out of the current Google account.
            Auth.GoogleSignInApi.signOut(apiClient).setResultCallback(new ResultCallback<Status>() {
                @Override
                public void onResult(@NonNull Status status) {
                    if (status.isSuccess()) {
                        // On success the built client and the account details are discarded and
                        // the connection is closed; onActivityResult reopens it on the next
                        // sign-in.
                        youTube = null;
                        accountInfo = new AccountInfo();
                        if (apiClient.isConnected()) {
                            apiClient.disconnect();
                        }

                        if (statusListener != null) {
                            statusListener.onSuccess(LiveStreamType.YOUTUBE_LIVE);
                        }
                    } else if (statusListener != null) {
                        statusListener.onFailure(LiveStreamType.YOUTUBE_LIVE,
                                GoogleSignInStatusCodes.getStatusCodeString(status.getStatusCode()));
                    }
                }
            });
        }
    }

    @Nullable
    public YouTube getYouTube() {
        if (apiClient != null) {
            // Each call starts a new silent sign-in. If it completes at once, the client is
            // rebuilt before returning. Otherwise the current field value is returned now and
            // replaced later by the callback.
            OptionalPendingResult<GoogleSignInResult> googleSignInResult = Auth.GoogleSignInApi.silentSignIn(apiClient);
            if (googleSignInResult.isDone()) {
                GoogleSignInResult result = googleSignInResult.get();

                if (result != null) {
                    youTube = createYouTube(result.getSignInAccount());
                }
            } else {
                googleSignInResult.setResultCallback(new ResultCallback<GoogleSignInResult>() {
                    @Override
                    public void onResult(@NonNull GoogleSignInResult result) {
                        GoogleSignInAccount signInAccount = result.getSignInAccount();
                        youTube = createYouTube(signInAccount);
                    }
                });
            }
        }

        return youTube;
    }

    /**
     * Never waits. Returns true only when silentSignIn yields a result at once and that result carries a
     * non-null account.
     */
    public boolean isSignedIn() {
        OptionalPendingResult<GoogleSignInResult> googleSignInResult = null;

        if (apiClient != null) {
            googleSignInResult = Auth.GoogleSignInApi.silentSignIn(apiClient);
        }

        return googleSignInResult != null && googleSignInResult.isDone() && googleSignInResult.get().getSignInAccount() != null;
    }
}
