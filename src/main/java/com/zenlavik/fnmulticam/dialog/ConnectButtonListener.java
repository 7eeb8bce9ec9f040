/*
 * Confirm-button handler of the connect prompt: on click it opens the connection dialog for the
 * camera held by its ShowConnectDialogTask, using that task's activity.
 */
package com.zenlavik.fnmulticam.dialog;

import com.zenlavik.fnmulticam.widget.MessageDialog;

class ConnectButtonListener implements MessageDialog.DialogButtonListener {

    final ShowConnectDialogTask task;

    ConnectButtonListener(ShowConnectDialogTask task) {
        this.task = task;
    }

    @Override
    public void onClick(MessageDialog dialog, int which) {
        ConnectionDialog.connect(task.outer.activity, task.camera);
    }
}
