/*
 * Checks SettingsStore against Robolectric's application context: typed values written before a
 * second AppContext.init are read back afterwards, and isValidOption accepts an in-range enum
 * ordinal while refusing out-of-range or wrongly typed values without storing them.
 */
package com.zenlavik.fnmulticam.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.zenlavik.fnmulticam.AppContext;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SettingsStoreTest {

    @Before
    public void setUp() {
        // Every test starts by pointing AppContext at the application, because SettingsStore is
        // used through static methods.
        AppContext.init(RuntimeEnvironment.getApplication());
    }

    @Test
    public void valuesSurviveANewPreferencesInstance() {
        SettingsStore.putString("broadcast_id", "b-42");
        SettingsStore.putBoolean("first_enter", false);
        SettingsStore.putLong("format_sd_date", 1700000000000L);

        // as at the next start of the app
        AppContext.init(RuntimeEnvironment.getApplication());
        // Each default passed to a getter (null, true, 0) differs from the stored value, so an
        // assert fails if that key reads back as absent.
        assertEquals("b-42", SettingsStore.getString("broadcast_id", null));
        assertFalse(SettingsStore.getBoolean("first_enter", true));
        assertEquals(1700000000000L, SettingsStore.getLong("format_sd_date", 0));
    }

    @Test
    public void enumSettingReadBackByOrdinalIsTheOneStored() {
        // A valid ordinal is accepted; the next assert maps the stored int back through values()
        // to the constant.
        assertTrue(SettingsStore.isValidOption("vr_control", SettingsStore.ControlMode.CONTROL_TOUCH.ordinal()));
        assertEquals(SettingsStore.ControlMode.CONTROL_TOUCH,
                SettingsStore.ControlMode.values()[SettingsStore.getInt("vr_control", 0)]);

        // a value outside the enum is refused and leaves the stored one
        assertFalse(SettingsStore.isValidOption("vr_control", SettingsStore.ControlMode.values().length));
        // A string value for this key is refused as well.
        assertFalse(SettingsStore.isValidOption("auto_connect_setting", ""));
        assertEquals(SettingsStore.ControlMode.CONTROL_TOUCH.ordinal(), SettingsStore.getInt("vr_control", 0));
        // The key stays absent after the refusal, so a refused value writes nothing.
        assertFalse(SettingsStore.contains("auto_connect_setting"));
    }
}
