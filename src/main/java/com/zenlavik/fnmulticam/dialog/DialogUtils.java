package com.zenlavik.fnmulticam.dialog;

import android.app.Activity;

import com.zenlavik.fnmulticam.widget.MessageDialog;

/** Ready-made message dialogs. */
public final class DialogUtils {
    private DialogUtils() {
    }

    /** A message with an OK button and, when cancelText is not null, a Cancel button; both close it. */
    public static MessageDialog showDialog(Activity activity, String title, String message, int gravity, String okText,
                                           MessageDialog.DialogButtonListener okListener, String cancelText,
                                           MessageDialog.DialogButtonListener cancelListener) {
        MessageDialog dialog = new MessageDialog(activity).setTitle(title).setMessage(message, gravity)
                .setPositiveButton(okText, okListener, true);
        if (cancelText != null) {
            dialog.setNegativeButton(cancelText, cancelListener, true);
        }
        return dialog.show();
    }
}
