/*
 * Static logging front end: while the enabled flag is on, each debug, info, warn or error call
 * writes to the Android log under one fixed tag, with the caller's tag and ": " in front of the
 * message. It then passes the raw tag and message to the LogSink, when one is held.
 */
package app.device;

import android.util.Log;

public class Logger {
	public interface LogSink {
		public void debug(String tag, String message);

		public void warn(String tag, String message);

		public void error(String tag, String message);

		public void info(String tag, String message);
	}

	/**
	 * Starts false, so nothing reaches the Android log or the sink until a caller sets it.
	 */
	public static boolean enabled;
	private static LogSink sink = null;

	public static void verbose(String tag, String message) {
	}

	public static void debug(String tag, String message) {
		if (enabled) {
			Log.d("Examplecam", tag + ": " + message);
			if (sink != null) {
				sink.debug(tag, message);
			}
		}
	}

	public static void error(String tag, String message) {
		if (enabled) {
			Log.e("Examplecam", tag + ": " + message);
			if (sink != null) {
				sink.error(tag, message);
			}
		}
	}

	public static void info(String tag, String message) {
		if (enabled) {
			Log.i("Examplecam", tag + ": " + message);
			if (sink != null) {
				sink.info(tag, message);
			}
		}
	}

	public static void wtf(String tag, String message) {
	}

	public static void warn(String tag, String message) {
		if (enabled) {
			Log.w("Examplecam", tag + ": " + message);
			if (sink != null) {
				sink.warn(tag, message);
			}
		}
	}
}
