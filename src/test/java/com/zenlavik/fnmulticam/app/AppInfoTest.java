/*
 * Checks two AppInfo settings under Robolectric: clearing the file cache empties its folder and
 * resets the size shown, and the auto-reconnect choice is written to the settings store. setUp
 * gives AppContext and FileManager the test application before AppInfo's settings are read.
 */
package com.zenlavik.fnmulticam.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.zenlavik.fnmulticam.AppContext;
import com.zenlavik.fnmulticam.file.FileManager;
import com.zenlavik.fnmulticam.settings.SettingItem;
import com.zenlavik.fnmulticam.settings.SettingsStore;

import java.io.File;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AppInfoTest {

    @Before
    public void setUp() {
        AppContext.init(RuntimeEnvironment.getApplication());
        FileManager.init(RuntimeEnvironment.getApplication());
    }

    @Test
    public void clearingCacheShowsNewSize() throws Exception {
        SettingItem item = AppInfo.getInstance().settings.get("file_cache_clear");
        // The clear action holds the folder it empties; one 500-byte file makes the item show 500
        // before the clear.
        File cache = ((FileClearAction) item.action).file;
        cache.mkdirs();
        File cached = new File(cache, "thumb");
        Files.write(cached.toPath(), new byte[500]);
        item.setValue("" + FileManager.getInstance().getSize(cache));
        assertEquals("500", item.value);

        item.action.run();
        // The clear finishes asynchronously, so up to 100 rounds of 20 ms idle the main looper
        // until the value reads 0; the toast must then carry message 5.
        for (int i = 0; i < 100 && !item.value.equals("0"); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals("0", item.value);
        assertFalse(cached.exists());
        assertEquals(ErrorMessages.getMessage(RuntimeEnvironment.getApplication(), 5), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void autoReconnectIsStored() {
        SettingItem item = AppInfo.getInstance().settings.get("auto_reconnect");
        // The value lands in the store under auto_connect_setting, a different key from the item's
        // auto_reconnect.
        AppInfo.applySetting(item, "on", false);
        assertEquals("on", item.value);
        assertEquals("on", SettingsStore.getString("auto_connect_setting", "off"));
    }
}
