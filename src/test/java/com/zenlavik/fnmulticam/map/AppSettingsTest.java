/*
 * Checks that AppSettings values outlast the instance that stored them, and that get returns its
 * default when a key is unset or holds a value of another type.
 */
package com.zenlavik.fnmulticam.map;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppSettingsTest {

    @Test
    public void storesAndReturnsMapSettings() {
        Application app = RuntimeEnvironment.getApplication();
        AppSettings settings = new AppSettings(app);
        settings.put(AppSettings.SettingKey.MAP_TYPE, 2);
        settings.put(AppSettings.SettingKey.GPS_SOURCE, 1);
        settings.put(AppSettings.SettingKey.SPEED_UNIT, 1);
        settings.put(AppSettings.SettingKey.POSITION_SHIFT, true);

        // A second instance made over the same Application reads back what the first one stored,
        // so the values are not held only in the object that put them.
        AppSettings reread = new AppSettings(app);
        assertEquals(2, (int) reread.get(AppSettings.SettingKey.MAP_TYPE, 0));
        assertEquals(1, (int) reread.get(AppSettings.SettingKey.GPS_SOURCE, 0));
        assertEquals(1, (int) reread.get(AppSettings.SettingKey.SPEED_UNIT, 0));
        assertEquals(true, reread.get(AppSettings.SettingKey.POSITION_SHIFT, false));
    }

    @Test
    public void unsetOrOtherTypedValueGivesDefault() {
        AppSettings settings = new AppSettings(RuntimeEnvironment.getApplication());
        assertEquals(false, settings.get(AppSettings.SettingKey.OFFLINE_MAP_PROMPT, false));
        settings.put(AppSettings.SettingKey.MAP_TYPE, 3);
        // MAP_TYPE holds the int 3, so asking with a String default gives back "none".
        assertEquals("none", settings.get(AppSettings.SettingKey.MAP_TYPE, "none"));
    }
}
