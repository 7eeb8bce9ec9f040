// Stand-in for Play services' GoogleAuthUtil (com.google.android.gms:play-services-auth), called by
// google-api-client-android's GoogleAccountCredential: a device account gets a local OAuth token.
package com.google.android.gms.auth;

import android.content.Context;

import java.io.IOException;

public final class GoogleAuthUtil {
    private GoogleAuthUtil() {
    }

    public static String getToken(Context context, String accountName, String scope) throws IOException, GoogleAuthException {
        if (accountName == null) {
            throw new GoogleAuthException("BadUsername");
        }
        return "local-" + accountName;
    }

    public static void clearToken(Context context, String token) {
    }
}
