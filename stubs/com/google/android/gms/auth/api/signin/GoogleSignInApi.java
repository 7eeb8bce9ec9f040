// Stand-in for Google Sign-In (com.google.android.gms:play-services-auth). There is no Google sign-in
// screen: the sign-in Intent names the device's first Google account (AccountManager, type
// com.google), and the screen's result is that Intent given back. The signed-in account is kept in
// memory, as Play services keeps it outside the app.
package com.google.android.gms.auth.api.signin;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Intent;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.OptionalPendingResult;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

public class GoogleSignInApi {
    public static final String ACTION_SIGN_IN = "com.google.android.gms.auth.GOOGLE_SIGN_IN";
    private static GoogleSignInAccount signedIn;

    public Intent getSignInIntent(GoogleApiClient client) {
        Intent intent = new Intent(ACTION_SIGN_IN);
        Account[] accounts = AccountManager.get(client.getContext()).getAccountsByType("com.google");
        if (accounts.length > 0) {
            intent.putExtra("email", accounts[0].name);
            intent.putExtra("display_name", accounts[0].name.split("@")[0]);
        }
        return intent;
    }

    public GoogleSignInResult getSignInResultFromIntent(Intent data) {
        if (data == null) {
            return new GoogleSignInResult(null, new Status(GoogleSignInStatusCodes.SIGN_IN_CANCELLED));
        }
        if (data.getStringExtra("email") == null) {
            return new GoogleSignInResult(null, new Status(GoogleSignInStatusCodes.SIGN_IN_FAILED));
        }
        signedIn = new GoogleSignInAccount(data.getStringExtra("email"), data.getStringExtra("display_name"));
        return new GoogleSignInResult(signedIn, new Status(0));
    }

    public OptionalPendingResult<GoogleSignInResult> silentSignIn(GoogleApiClient client) {
        return new OptionalPendingResult<>(new GoogleSignInResult(signedIn,
                new Status(signedIn != null ? 0 : GoogleSignInStatusCodes.SIGN_IN_REQUIRED)));
    }

    public PendingResult<Status> signOut(GoogleApiClient client) {
        signedIn = null;
        return new PendingResult<>(new Status(0));
    }
}
