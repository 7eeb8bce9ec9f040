/*
 * Wraps AlertDialog.Builder: setters configure the builder and record button settings. show()
 * creates and opens the dialog, and only then replaces the clicks of buttons set through
 * setButton, since those buttons exist only after showing. A static list of open instances backs
 * isAnyShowing and dismissAll; show() adds to it, and the dismiss listener or dismiss() removes
 * from it.
 */
package com.zenlavik.fnmulticam.widget;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * The app's message dialog: a title, a message or a view, and up to three buttons. The setters return
 * the dialog, so they can be chained; show() builds and opens it.
 */
public class MessageDialog {

    /** which is the button (DialogInterface.BUTTON_POSITIVE, ...) or the picked item's index. */
    public interface DialogButtonListener {
        void onClick(MessageDialog dialog, int which);
    }

    /**
     * Instances between show() and their dismissal, shared by all instances.
     */
    private static final ArrayList<MessageDialog> showing = new ArrayList<>();

    private final Context context;
    private final AlertDialog.Builder builder;
    private AlertDialog dialog;
    /**
     * -1 means the message keeps the gravity the platform gives it.
     */
    private int messageGravity = -1;
    /**
     * Indexed by -1 - which: positive (-1) at 0, negative (-2) at 1, neutral (-3) at 2.
     */
    private final DialogButtonListener[] listeners = new DialogButtonListener[3];
    private final boolean[] dismissOnClick = new boolean[3];
    /**
     * Marks slots set through setButton. Only these get the click handler in show(), so buttons
     * from the resource-id overloads keep the builder's own handling.
     */
    private final boolean[] ownButton = new boolean[3];

    public MessageDialog(Context context) {
        this.context = context;
        this.builder = new AlertDialog.Builder(context);
    }

    public MessageDialog setTitle(CharSequence title) {
        builder.setTitle(title);
        return this;
    }

    public MessageDialog setTitle(int titleRes) {
        return setTitle(context.getString(titleRes));
    }

    public MessageDialog setMessage(CharSequence message) {
        builder.setMessage(message);
        return this;
    }

    public MessageDialog setMessage(int messageRes) {
        return setMessage(context.getString(messageRes));
    }

    /** gravity: android.view.Gravity of the message text. */
    public MessageDialog setMessage(CharSequence message, int gravity) {
        // Applied only in show(), once the dialog's views exist.
        messageGravity = gravity;
        return setMessage(message);
    }

    public MessageDialog setView(View view) {
        builder.setView(view);
        return this;
    }

    public MessageDialog setCancelable(boolean cancelable) {
        builder.setCancelable(cancelable);
        return this;
    }

    public MessageDialog setPositiveButton(CharSequence text, DialogButtonListener listener, boolean dismiss) {
        return setButton(DialogInterface.BUTTON_POSITIVE, text, listener, dismiss);
    }

    public MessageDialog setNegativeButton(CharSequence text, DialogButtonListener listener, boolean dismiss) {
        return setButton(DialogInterface.BUTTON_NEGATIVE, text, listener, dismiss);
    }

    public MessageDialog setNeutralButton(CharSequence text, DialogButtonListener listener, boolean dismiss) {
        return setButton(DialogInterface.BUTTON_NEUTRAL, text, listener, dismiss);
    }

    /** The only button of a dialog that just informs. */
    public MessageDialog setButton(CharSequence text, DialogButtonListener listener, boolean dismiss) {
        return setPositiveButton(text, listener, dismiss);
    }

    /**
     * Uses the builder's listener, so the platform closes the dialog after each click; this button
     * is not marked in ownButton.
     */
    public MessageDialog setPositiveButton(int textRes, DialogInterface.OnClickListener listener) {
        builder.setPositiveButton(textRes, listener);
        return this;
    }

    public MessageDialog setNegativeButton(int textRes, DialogInterface.OnClickListener listener) {
        builder.setNegativeButton(textRes, listener);
        return this;
    }

    /** A list of choices with one checked; the listener gets the picked index. */
    public MessageDialog setSingleChoiceItems(CharSequence[] items, int checked, final DialogButtonListener listener, final boolean dismiss) {
        // A tap alone leaves the dialog open; it closes only when dismiss is true.
        builder.setSingleChoiceItems(items, checked, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface d, int which) {
                if (listener != null) {
                    listener.onClick(MessageDialog.this, which);
                }
                if (dismiss) {
                    dismiss();
                }
            }
        });
        return this;
    }

    private MessageDialog setButton(int which, CharSequence text, DialogButtonListener listener, boolean dismiss) {
        int index = -1 - which;
        listeners[index] = listener;
        dismissOnClick[index] = dismiss;
        ownButton[index] = true;
        // The click is handled in show(), so that a button can also leave the dialog open.
        if (which == DialogInterface.BUTTON_POSITIVE) {
            builder.setPositiveButton(text, null);
        } else if (which == DialogInterface.BUTTON_NEGATIVE) {
            builder.setNegativeButton(text, null);
        } else {
            builder.setNeutralButton(text, null);
        }
        return this;
    }

    public MessageDialog show() {
        // Each call creates a new AlertDialog from the builder.
        dialog = builder.create();
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface d) {
                // Closing by back, by outside tap or through dismiss() all come here, keeping the
                // static list in step.
                showing.remove(MessageDialog.this);
            }
        });
        dialog.show();
        showing.add(this);
        for (int i = 0; i < 3; i++) {
            final int which = -1 - i;
            // The buttons exist only after dialog.show(); slots not set through setButton are
            // skipped.
            Button button = dialog.getButton(which);
            if (button == null || !ownButton[i]) {
                continue;
            }
            final DialogButtonListener listener = listeners[i];
            final boolean dismiss = dismissOnClick[i];
            // A listener on the Button itself bypasses AlertDialog's handler, which would close
            // the dialog after every click; here it closes only when dismiss was asked.
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        listener.onClick(MessageDialog.this, which);
                    }
                    if (dismiss) {
                        dismiss();
                    }
                }
            });
        }
        if (messageGravity != -1) {
            // The message view may be missing, for example when only a view was set, hence the
            // null check.
            TextView message = (TextView) dialog.findViewById(android.R.id.message);
            if (message != null) {
                message.setGravity(messageGravity);
            }
        }
        return this;
    }

    public void dismiss() {
        // Works before show() and after closing, and always removes this instance from the list.
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
        showing.remove(this);
    }

    public boolean isShowing() {
        return dialog != null && dialog.isShowing();
    }

    public static boolean isAnyShowing() {
        return !showing.isEmpty();
    }

    /** Closes every message dialog that is showing. */
    public static void dismissAll() {
        // Iterates over a copy, since each dismiss() removes from showing during the loop.
        for (MessageDialog d : new ArrayList<>(showing)) {
            d.dismiss();
        }
    }
}
