package com.zenlavik.fnmulticam.update;

import android.content.Context;

import com.zenlavik.fnmulticam.AppConfig;
import com.zenlavik.fnmulticam.util.Version;

/**
 * Tells whether a version offered by the update server is newer than the app's own (AppConfig.version).
 */
public class OtaVersionChecker {
    public static boolean isNewVersion(Context context, String version) {
        try {
            return new Version(version).compareTo(new Version(AppConfig.version)) > 0;
        } catch (NumberFormatException e) {
            return false;
        }
    }
}
