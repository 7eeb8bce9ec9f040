/*
 * Checks that a MessageDialog button added with false as its last argument runs its listener while
 * the dialog stays open, and that MessageDialog.dismissAll then closes it so isAnyShowing reports
 * false. The platform AlertDialog behind it is taken from Robolectric's ShadowAlertDialog.
 */
package com.zenlavik.fnmulticam.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class MessageDialogTest {

    @Test
    public void aButtonThatKeepsTheDialogLeavesItOpenUntilAllAreDismissed() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // A one-element array, so the anonymous listener can count clicks.
        final int[] clicks = new int[1];
        new MessageDialog(activity).setTitle("Stream").setMessage("Stop?")
                .setNeutralButton("Retry", new MessageDialog.DialogButtonListener() {
                    @Override
                    public void onClick(MessageDialog dialog, int which) {
                        clicks[0]++;
                    }
                }, false).show();
        // Gets the AlertDialog that show() put up, whose buttons can be clicked directly.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();

        dialog.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        assertEquals(1, clicks[0]);
        // After the click the dialog is still showing, so this button does not close it.
        assertTrue(dialog.isShowing());

        MessageDialog.dismissAll();
        assertFalse(dialog.isShowing());
        assertFalse(MessageDialog.isAnyShowing());
    }
}
