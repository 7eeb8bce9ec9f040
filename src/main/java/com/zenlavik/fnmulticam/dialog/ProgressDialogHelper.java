package com.zenlavik.fnmulticam.dialog;

import android.app.Activity;
import android.app.ProgressDialog;

/** The one modal "please wait" dialog of the app. */
public final class ProgressDialogHelper {
    private static ProgressDialog dialog;

    private ProgressDialogHelper() {
    }

    /** Shows the dialog, in place of one already showing. */
    public static void show(Activity activity, String title, String message) {
        dismiss();
        if (activity == null || activity.isFinishing()) {
            return;
        }
        dialog = ProgressDialog.show(activity, title, message, true, false);
    }

    public static void dismiss() {
        if (dialog != null) {
            if (dialog.isShowing()) {
                dialog.dismiss();
            }
            dialog = null;
        }
    }
}
