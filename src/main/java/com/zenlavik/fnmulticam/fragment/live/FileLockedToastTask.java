/*
 * Shows the file-locked toast, which FileProtectTask posts to the UI thread only after its
 * file_protect update succeeds.
 */
package com.zenlavik.fnmulticam.fragment.live;

import com.zenlavik.fnmulticam.StringRes;
import com.zenlavik.fnmulticam.widget.CustomToast;

class FileLockedToastTask implements Runnable {
    final FileProtectTask owner;
    
    FileLockedToastTask(final FileProtectTask owner) {
        super();
        this.owner = owner;
    }
    
    @Override
    public void run() {
        CustomToast.makeText(this.owner.listener.fragment.getContext(), this.owner.listener.fragment.getString(StringRes.fn_msg_file_locked), 1000).show();
    }
}
