// Stand-in for the Facebook SDK's LoginManager (com.facebook:facebook-login). There is no Facebook
// login screen: the login Intent names the local account, and the screen's result is that Intent
// given back (RESULT_OK signs in, any other result cancels). The granted permissions go to LocalGraph.
package com.facebook.login;

import android.app.Activity;
import android.content.Intent;

import androidx.fragment.app.Fragment;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.LocalGraph;
import com.facebook.Profile;

import java.util.ArrayList;
import java.util.Collection;

public class LoginManager {
    public static final int LOGIN_REQUEST_CODE = 64206;
    public static final String LOCAL_USER_ID = "10001";
    public static final String LOCAL_USER_NAME = "Local User";

    private static LoginManager instance;

    public static synchronized LoginManager getInstance() {
        if (instance == null) {
            instance = new LoginManager();
        }
        return instance;
    }

    /**
     * Neither login method checks the kind of permission, unlike the SDK, which throws a
     * FacebookException for a publish permission in a read login or the reverse.
     */
    public void logInWithReadPermissions(Fragment fragment, Collection<String> permissions) {
        fragment.startActivityForResult(loginIntent(permissions), LOGIN_REQUEST_CODE);
    }

    public void logInWithPublishPermissions(Fragment fragment, Collection<String> permissions) {
        fragment.startActivityForResult(loginIntent(permissions), LOGIN_REQUEST_CODE);
    }

    private Intent loginIntent(Collection<String> permissions) {
        return new Intent("com.facebook.LOGIN")
                .putExtra("user_id", LOCAL_USER_ID)
                .putExtra("name", LOCAL_USER_NAME)
                .putStringArrayListExtra("permissions", new ArrayList<>(permissions));
    }

    public void logOut() {
        AccessToken.setCurrentAccessToken(null);
        Profile.setCurrentProfile(null);
    }

    public void registerCallback(CallbackManager callbackManager, final FacebookCallback<LoginResult> callback) {
        ((CallbackManager.Impl) callbackManager).registerCallback(LOGIN_REQUEST_CODE, new CallbackManager.ResultHandler() {
            @Override
            public void onActivityResult(int resultCode, Intent data) {
                if (resultCode != Activity.RESULT_OK || data == null || data.getStringExtra("user_id") == null) {
                    callback.onCancel();
                    return;
                }
                String userId = data.getStringExtra("user_id");
                // Every requested permission is granted; the SDK grants only those the person
                // accepts.
                ArrayList<String> permissions = data.getStringArrayListExtra("permissions");
                LocalGraph.grant(userId, data.getStringExtra("name"), permissions);
                AccessToken token = new AccessToken("local-" + userId, userId, permissions);
                AccessToken.setCurrentAccessToken(token);
                Profile.setCurrentProfile(new Profile(userId, data.getStringExtra("name")));
                callback.onSuccess(new LoginResult(token));
            }
        });
    }
}
