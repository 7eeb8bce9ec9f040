/*
 * Checks that a settings dialog lists the options of a setting item and applies the picked one.
 * The item carries three allowed values, which the dialog shows as a list rows. A click on the
 * third must update both the item's value and the value kept in SettingsStore. The change is
 * applied off the main thread, so the test polls the item, then drains the main looper before
 * reading the store.
 */
package com.zenlavik.fnmulticam.dialog;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Looper;
import android.widget.ListAdapter;

import com.zenlavik.fnmulticam.AppContext;
import com.zenlavik.fnmulticam.settings.SettingItem;
import com.zenlavik.fnmulticam.settings.SettingsStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class SettingsDialogTest {

    @Test
    public void listsTheOptionsAndHandsThePickedOneOn() throws Exception {
        // AppContext is initialised first so that the dialog and SettingsStore have the
        // application to work with.
        AppContext.init(RuntimeEnvironment.getApplication());
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The item starts at "0" with "0;1;2" as its allowed values, so the list below has three
        // rows.
        SettingItem item = new SettingItem(SettingItem.ItemType.TYPE_APP, "vr_control", "0", "0;1;2",
                SettingItem.Permission.PERMISSION_SETTABLE, true, true);

        new SettingsDialog(activity, item, null).show();

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ListAdapter options = dialog.getListView().getAdapter();
        assertEquals(3, options.getCount());
        assertEquals("Touch", options.getItem(2).toString());
        shadowOf(dialog).clickOnItem(2);

        // the pick is applied off the main thread
        for (int i = 0; i < 100 && !"2".equals(item.value); i++) {
            // Polls up to 100 times at 20 ms, about two seconds, and stops as soon as the item
            // holds "2".
            Thread.sleep(20);
        }
        // Runs any work the background step posted back to the main thread before the stored value
        // is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("2", item.value);
        // Picking the third option, value "2", is stored under the same key as the ordinal of
        // CONTROL_TOUCH.
        assertEquals(SettingsStore.ControlMode.CONTROL_TOUCH.ordinal(), SettingsStore.getInt("vr_control", 0));
    }
}
