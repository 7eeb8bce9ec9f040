/*
 * Reads and writes a fixed set of map settings through a MapSettings store backed by the
 * application's default SharedPreferences. Callers get the shared instance from getInstance and
 * name a setting by SettingKey. get and put translate that key to the store's StoreKey before
 * delegating. get falls back to the caller's default whenever the stored value is absent or is not
 * an instance of the default's runtime class.
 */
package com.zenlavik.fnmulticam.map;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.map.common.MapSettings;
import app.map.common.MapSettings.StoreKey;

public class AppSettings {
    private static AppSettings instance;
    private static SharedPreferences preferences;
    private MapSettings store;
    private static Object lock = new Object();

    public enum SettingKey {
        MAP_TYPE,
        GPS_SOURCE,
        SPEED_UNIT,
        POSITION_SHIFT,
        OFFLINE_MAP_PROMPT
    }

    /**
     * Maps each SettingKey one-to-one onto the StoreKey of the same name.
     */
    private StoreKey toStoreKey(SettingKey key) {
        StoreKey newKey = null;

        switch (key) {
            case MAP_TYPE:
                newKey = StoreKey.MAP_TYPE;
                break;
            case GPS_SOURCE:
                newKey = StoreKey.GPS_SOURCE;
                break;
            case SPEED_UNIT:
                newKey = StoreKey.SPEED_UNIT;
                break;
            case POSITION_SHIFT:
                newKey = StoreKey.POSITION_SHIFT;
                break;
            case OFFLINE_MAP_PROMPT:
                newKey = StoreKey.OFFLINE_MAP_PROMPT;
                break;
        }

        return newKey;
    }

    public static AppSettings getInstance(@NonNull Context context) {
        // Double-checked creation: the outer check skips the lock once an instance exists, and the
        // inner check stops two racing first callers from both constructing one.
        if (instance == null) {
            synchronized (lock) {
                if (instance == null) {
                    instance = new AppSettings(context);
                }
            }
        }

        return instance;
    }

    public AppSettings(@NonNull Context context) {
        // Uses the application context, so the preferences are not tied to the lifetime of the
        // context passed in.
        preferences = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
        store = MapSettings.create(preferences, context);
    }

    @Nullable
    public <T> T get(final SettingKey key, @NonNull T defValue) {
        T value;
        final StoreKey storeKey = toStoreKey(key);

        Object obj = store.get(storeKey);
        // The default's runtime class is the type test. For example, get(MAP_TYPE, 0) boxes 0 to
        // Integer, so a stored String is ignored and 0 is returned.
        Class privateType = defValue.getClass();

        if (obj == null || !privateType.isInstance(obj)) {
            value = defValue;
        } else {
            value = (T) obj;
        }

        return value;
    }

    public void put(final SettingKey key, @NonNull Object value) {
        final StoreKey storeKey = toStoreKey(key);
        // The write is skipped when no StoreKey maps the setting.
        if (storeKey != null) {
            store.put(storeKey, value);
        }
    }
}
