/*
 * Static helpers that send debug, error and info messages to the Android log under one fixed tag,
 * with the caller's tag in front. They write only while the public enabled flag is true.
 */
package app.log;

import android.util.Log;

public class DebugLog {
  public static boolean enabled; //This variable control the logcat disable check
  public static void logDebug(String tag, String message) {
    if (enabled)
      Log.d("Examplecam Player", tag + ": " + message);

  }

  public static void logError(String tag, String message) {
    if (enabled)
      Log.e("Examplecam Player", tag + ": " + message);

  }

  public static void logInfo(String tag, String message) {
    if (enabled)
      Log.i("Examplecam Player", tag + ": " + message);

  }
}
