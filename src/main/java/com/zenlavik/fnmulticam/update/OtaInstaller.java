/*
 * Fetches an update package from a URL on a background thread, writes it to a fixed file in the
 * app's cache, and then asks the system installer to open it through a content URI. Installing
 * happens only after the whole body was copied without an exception; any failure deletes the file
 * and ends with no callback.
 */
package com.zenlavik.fnmulticam.update;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import androidx.core.content.FileProvider;

import com.zenlavik.fnmulticam.AppContext;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads the app's update file into the app's cache and asks the system to install it.
 */
public class OtaInstaller {
    public static void download(final Context context, final String url) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                final File apk = new File(context.getCacheDir(), "update/update.apk");
                apk.getParentFile().mkdirs();
                try {
                    HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                    try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(apk)) {
                        byte[] buffer = new byte[8192];
                        for (int n; (n = in.read(buffer)) > 0; ) {
                            out.write(buffer, 0, n);
                        }
                    }
                } catch (Exception e) {
                    // Removes the partly written file, so a truncated package is never handed to
                    // the installer.
                    apk.delete();
                    return;
                }
                // The installer is started from the UI thread rather than from the download
                // thread.
                AppContext.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        install(context, apk);
                    }
                });
            }
        }).start();
    }

    private static void install(Context context, File apk) {
        // The authority is the package name plus ".update"; a FileProvider with that authority
        // must cover the cache update folder, or getUriForFile throws.
        Uri uri = FileProvider.getUriForFile(context, context.getPackageName() + ".update", apk);
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(uri, "application/vnd.android.package-archive");
        // NEW_TASK lets a non-activity context start the installer; the read grant lets the
        // installer open the content URI.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        context.startActivity(intent);
    }
}
