/*
 * Turns an app result code into its toast text. getMessage maps the code to a string resource
 * through a fixed switch and reads that resource from the given context. show does the same with
 * the application context and passes the text to AppContext.showToast.
 */
package com.zenlavik.fnmulticam.app;

import android.content.Context;

import com.zenlavik.fnmulticam.AppContext;
import com.zenlavik.fnmulticam.StringRes;

/** The texts of the app's result codes (camera and setting results), shown as toasts. */
public final class ErrorMessages {
    private ErrorMessages() {
    }

    /**
     * Any code without its own case, such as 0 or the -1 that CommandResult.of gives a reply
     * lacking an integer errorCode, gets the unknown-error text. Only 1 and 5 map to success
     * texts.
     */
    public static String getMessage(Context context, int code) {
        int res;
        switch (code) {
            case 1:
                res = StringRes.fn_msg_setting_success;
                break;
            case 5:
                res = StringRes.fn_msg_cache_cleared;
                break;
            case -2:
                res = StringRes.fn_msg_error_not_support;
                break;
            case -13:
                res = StringRes.fn_msg_error_camera_busy;
                break;
            case -30:
                res = StringRes.fn_msg_error_camera_recording;
                break;
            case -100:
                res = StringRes.fn_msg_setting_fail;
                break;
            case -102:
                res = StringRes.fn_msg_error_no_file;
                break;
            case -103:
                res = StringRes.fn_msg_error_file_path;
                break;
            case -106:
                res = StringRes.fn_msg_error_not_loaded;
                break;
            default:
                res = StringRes.fn_msg_error_unknown;
        }
        return context.getString(res);
    }

    /** duration as for AppContext.showToast. */
    public static void show(int code, int duration) {
        AppContext.showToast(getMessage(AppContext.get(), code), duration);
    }
}
