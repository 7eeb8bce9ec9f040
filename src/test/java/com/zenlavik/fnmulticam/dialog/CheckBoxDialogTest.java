/*
 * Drives a check-box dialog under Robolectric in one pass. A bare activity opens the dialog with
 * one listener for both buttons and one for the box, and all of them append to a shared event
 * list. The test then reads the shown widgets by their resource ids and clicks the row and the
 * positive button. The event list's order proves that the box change arrives before the button
 * report, and that the dialog has then left both its own showing state and the global one.
 */
package com.zenlavik.fnmulticam.dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.zenlavik.fnmulticam.IdRes;
import com.zenlavik.fnmulticam.widget.MessageDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CheckBoxDialogTest {

    @Test
    public void showsAllPartsAndReportsButtonAndBox() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Both listeners write to this one list, so its final contents also record the order in
        // which the callbacks fired.
        final List<String> events = new ArrayList<>();
        // One listener serves both buttons and tells them apart by which: BUTTON_POSITIVE logs
        // "connect", and any other button logs "cancel".
        MessageDialog.DialogButtonListener buttons = new MessageDialog.DialogButtonListener() {
            @Override
            public void onClick(MessageDialog dialog, int which) {
                events.add(which == DialogInterface.BUTTON_POSITIVE ? "connect" : "cancel");
            }
        };
        // create shows the dialog itself, which is why the next step can fetch it as the latest
        // alert dialog without calling show.
        CheckBoxDialog.create(activity, "Connect", "Connect to cam-1?", "Don't ask again", "Connect", "Cancel",
                buttons, buttons, new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton button, boolean isChecked) {
                        events.add("checked=" + isChecked);
                    }
                });

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        // isAnyShowing is a global check on MessageDialog. It is asserted here and again after
        // dismissal to show that the shared state follows this dialog.
        assertTrue(MessageDialog.isAnyShowing());
        assertEquals("Connect", Shadows.shadowOf(dialog).getTitle().toString());
        assertEquals("Connect to cam-1?", ((TextView) dialog.findViewById(IdRes.txt_msg)).getText().toString());
        assertEquals("Don't ask again", ((TextView) dialog.findViewById(IdRes.txt_chk)).getText().toString());
        assertEquals("Cancel", dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());

        // the whole row toggles the box
        dialog.findViewById(IdRes.ll_checkbox).performClick();
        // The box is checked although only its row was clicked, and the box listener has already
        // logged "checked=true" by this point.
        assertTrue(((CheckBox) dialog.findViewById(IdRes.chk_auto_connect)).isChecked());

        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the main-thread work queued by the click, such as the dismissal, before the state
        // is checked.
        ShadowLooper.idleMainLooper();
        // The expected string pins the order: the box event from the row click comes first and the
        // button event second.
        assertEquals("[checked=true, connect]", events.toString());
        assertFalse(dialog.isShowing());
        assertFalse(MessageDialog.isAnyShowing());
    }
}
