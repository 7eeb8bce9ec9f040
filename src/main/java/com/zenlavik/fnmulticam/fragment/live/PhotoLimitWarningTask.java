/*
 * Shows the warning dialog that ShutterPressTask posts when ten or more photos are already stored,
 * taking the activity and all strings from the owner's fragment.
 */
package com.zenlavik.fnmulticam.fragment.live;

import com.zenlavik.fnmulticam.StringRes;
import com.zenlavik.fnmulticam.widget.MessageDialog;

class PhotoLimitWarningTask implements Runnable {
    final ShutterPressTask owner;
    
    PhotoLimitWarningTask(final ShutterPressTask owner) {
        super();
        this.owner = owner;
    }
    
    @Override
    public void run() {
        final MessageDialog d = new MessageDialog(this.owner.listener.fragment.getActivity());
        d.setTitle(this.owner.listener.fragment.getString(StringRes.title_warning));
        d.setMessage(this.owner.listener.fragment.getString(StringRes.fn_over_photo_file_count_limit));
        // The dialog is built not cancelable and gets a single OK button.
        d.setCancelable(false);
        // The OK listener is empty, so pressing it runs no code of its own.
        d.setButton(this.owner.listener.fragment.getString(StringRes.fn_btn_ok), new MessageDialog.DialogButtonListener() {
            @Override
            public void onClick(final MessageDialog dialog, final int id) {
            }
        }, true);
        d.show();
    }
}
