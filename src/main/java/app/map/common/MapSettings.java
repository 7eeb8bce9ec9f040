package app.map.common;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Map settings kept in SharedPreferences, and the map state shared by the map views.
 */
public class MapSettings {
    public enum StoreKey {
        MAP_TYPE,
        GPS_SOURCE,
        SPEED_UNIT,
        POSITION_SHIFT,
        OFFLINE_MAP_PROMPT
    }

    /**
     * Zoom of the file map, kept across camera moves.
     */
    public static float zoom = 14.0F;

    private final SharedPreferences preferences;

    private MapSettings(SharedPreferences preferences) {
        this.preferences = preferences;
    }

    public static MapSettings create(SharedPreferences preferences, Context context) {
        return new MapSettings(preferences);
    }

    /**
     * Map type 0, Google maps, is the only one this build has.
     */
    public static boolean isEnabled(int mapType) {
        return mapType == 0;
    }

    /**
     * Returns the stored Integer or Boolean, or null when nothing is stored.
     */
    public Object get(StoreKey key) {
        return preferences.getAll().get(key.name());
    }

    public void put(StoreKey key, Object value) {
        SharedPreferences.Editor editor = preferences.edit();
        if (value instanceof Boolean) {
            editor.putBoolean(key.name(), (Boolean) value);
        } else {
            editor.putInt(key.name(), (Integer) value);
        }
        editor.apply();
    }
}
