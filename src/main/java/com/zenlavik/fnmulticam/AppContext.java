package com.zenlavik.fnmulticam;

import android.content.Context;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import java.io.File;

/** The application context, the main-thread handler and the app's folders, set once by {@link #init(Context)}. */
public final class AppContext {
    private static Context context;
    private static Handler handler;

    /** Camera files are downloaded here; ends with "/". */
    public static String storageRoot;
    /** The app's private data folder; ends with "/". */
    public static String dataRoot;
    /** The cache that the cache-clear setting measures and empties; ends with "/". */
    public static String cacheDirectory;
    /** The app's media folder (the local folder screens open it). */
    public static String folderPath;
    public static String localMediaPath;
    /** The phone's own camera folder. */
    public static String phoneFolder;
    /** The SD card folder, null when there is none. */
    public static String sdPath;
    /** Where the phone camera records. */
    public static String RECORD_PATH;
    public static String editingPath;
    public static String outputDirectory;
    public static String fontDirectory;
    public static String thumbImage;
    /** The audio file of the recorder screen. */
    public static String recordPath;
    public static int editingWidth;
    public static int editingHeight;

    private AppContext() {
    }

    public static void init(Context ctx) {
        context = ctx.getApplicationContext() != null ? ctx.getApplicationContext() : ctx;
        File external = context.getExternalFilesDir(null);
        String root = (external != null ? external : context.getFilesDir()).getAbsolutePath() + "/";
        dataRoot = context.getFilesDir().getAbsolutePath() + "/";
        cacheDirectory = dataRoot + "cache/";
        storageRoot = root + "Media/";
        folderPath = storageRoot;
        localMediaPath = storageRoot;
        RECORD_PATH = storageRoot;
        phoneFolder = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).getAbsolutePath() + "/";
        editingPath = root + "Editing/";
        outputDirectory = editingPath;
        fontDirectory = dataRoot + "fonts/";
        thumbImage = dataRoot + "thumb/";
        recordPath = dataRoot + "record.m4a";
        for (String dir : new String[]{cacheDirectory, storageRoot, editingPath, fontDirectory, thumbImage}) {
            new File(dir).mkdirs();
        }
    }

    private static Handler handler() {
        if (handler == null) {
            handler = new Handler(Looper.getMainLooper());
        }
        return handler;
    }

    public static Context get() {
        return context;
    }

    /** Runs the task on the main thread (always posted, so it also runs after the caller's current step there). */
    public static void runOnUiThread(Runnable task) {
        handler().post(task);
    }

    public static void postDelayed(Runnable task, long delayMillis) {
        handler().postDelayed(task, delayMillis);
    }

    public static void showToast(int resId, int duration) {
        showToast(context.getString(resId), duration);
    }

    /** duration: Toast.LENGTH_SHORT/LENGTH_LONG, or a time in ms (3500 and more is long). */
    public static void showToast(final String text, int duration) {
        final int length = duration > Toast.LENGTH_LONG ? (duration >= 3500 ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT) : duration;
        Runnable show = new Runnable() {
            @Override
            public void run() {
                Toast.makeText(context, text, length).show();
            }
        };
        if (Looper.myLooper() == Looper.getMainLooper()) {
            show.run();
        } else {
            handler().post(show);
        }
    }
}
