/*
 * Builds and immediately shows a message dialog whose body is an inflated layout holding a
 * message, a check box and a caption beside it. The two private constructors differ only in the
 * buttons they set: one confirming button, or a positive and a negative pair. The static create
 * overloads just forward to them. Clicking anywhere on the check-box row flips the box, which
 * reaches the caller's change listener the same way as a direct tap on the box.
 */
package com.zenlavik.fnmulticam.dialog;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zenlavik.fnmulticam.IdRes;
import com.zenlavik.fnmulticam.LayoutRes;
import com.zenlavik.fnmulticam.widget.MessageDialog;

public class CheckBoxDialog {

    /**
     * View references are kept in fields so the row's click handler can reach the check box;
     * nothing else in this class reads them after construction.
     */
    private TextView messageText;
    private CheckBox checkBox;
    private LinearLayout checkBoxRow;
    private TextView detailText;

    private CheckBoxDialog(Activity context, CharSequence title, CharSequence message, CharSequence checkMsg, CharSequence positiveButton, MessageDialog.DialogButtonListener positiveListener, CompoundButton.OnCheckedChangeListener checkedChangeListener) {
        MessageDialog dialog = new MessageDialog(context);

        dialog.setTitle(title);
        dialog.setButton(positiveButton, positiveListener, true);

        LayoutInflater inflater = LayoutInflater.from(context);
        // Inflated with no parent, so the layout gets no parent layout parameters until setView
        // attaches it to the dialog.
        View layout = inflater.inflate(LayoutRes.mc_dialog_chk_box, null);

        messageText = (TextView) layout.findViewById(IdRes.txt_msg);
        checkBox = (CheckBox) layout.findViewById(IdRes.chk_auto_connect);
        checkBoxRow = (LinearLayout) layout.findViewById(IdRes.ll_checkbox);
        detailText = (TextView) layout.findViewById(IdRes.txt_chk);

        messageText.setText(message);
        detailText.setText(checkMsg);

        checkBoxRow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Toggling through setChecked fires the check box's change listener whenever the
                // state actually changes, so row clicks and box taps report the same way.
                checkBox.setChecked(!checkBox.isChecked());
            }
        });

        // Registered after the texts are set and before showing, so only user toggles are
        // reported; the box starts in whatever state the layout gives it.
        checkBox.setOnCheckedChangeListener(checkedChangeListener);

        dialog.setView(layout);

        // The dialog is shown here, so the object returned by create does not keep the
        // MessageDialog and only serves as a handle.
        dialog.show();
    }

    /**
     * Same construction as the single-button variant, but with separate positive and negative
     * buttons, each with its own listener.
     */
    private CheckBoxDialog(Activity context, CharSequence title, CharSequence message, CharSequence checkMsg, CharSequence positiveButton, CharSequence negativeButton, MessageDialog.DialogButtonListener positiveListener, MessageDialog.DialogButtonListener negativeListener, CompoundButton.OnCheckedChangeListener checkedChangeListener) {
        MessageDialog dialog = new MessageDialog(context);

        dialog.setTitle(title);
        dialog.setPositiveButton(positiveButton, positiveListener, true);
        dialog.setNegativeButton(negativeButton, negativeListener, true);

        LayoutInflater inflater = LayoutInflater.from(context);
        View layout = inflater.inflate(LayoutRes.mc_dialog_chk_box, null);

        messageText = (TextView) layout.findViewById(IdRes.txt_msg);
        checkBox = (CheckBox) layout.findViewById(IdRes.chk_auto_connect);
        checkBoxRow = (LinearLayout) layout.findViewById(IdRes.ll_checkbox);
        detailText = (TextView) layout.findViewById(IdRes.txt_chk);

        messageText.setText(message);
        detailText.setText(checkMsg);

        checkBoxRow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                checkBox.setChecked(!checkBox.isChecked());
            }
        });

        checkBox.setOnCheckedChangeListener(checkedChangeListener);

        dialog.setView(layout);

        dialog.show();
    }

    /**
     * Factory for the single-button form; calling it shows the dialog at once.
     */
    public static CheckBoxDialog create(Activity context, CharSequence title, CharSequence message, CharSequence checkMsg, CharSequence positiveButton, MessageDialog.DialogButtonListener positiveListener, CompoundButton.OnCheckedChangeListener checkedChangeListener) {
        return new CheckBoxDialog(context, title, message, checkMsg, positiveButton, positiveListener, checkedChangeListener);
    }

    /**
     * Factory for the two-button form, the one the connect prompt uses.
     */
    public static CheckBoxDialog create(Activity context, CharSequence title, CharSequence message, CharSequence checkMsg, CharSequence positiveButton, CharSequence negativeButton, MessageDialog.DialogButtonListener positiveListener, MessageDialog.DialogButtonListener negativeListener, CompoundButton.OnCheckedChangeListener checkedChangeListener) {
        return new CheckBoxDialog(context, title, message, checkMsg, positiveButton, negativeButton, positiveListener, negativeListener, checkedChangeListener);
    }
}
