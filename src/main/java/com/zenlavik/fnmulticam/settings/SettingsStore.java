package com.zenlavik.fnmulticam.settings;

import android.content.Context;
import android.content.SharedPreferences;

import com.zenlavik.fnmulticam.AppContext;

/** The app's own settings, kept in its shared preferences. Enum settings are stored by ordinal. */
public final class SettingsStore {
    private static final String PREFS_NAME = "fn_settings";

    /** Display of a 360 fisheye stream (key vr_fisheyes_mode). */
    public enum FisheyeMode {MODE_NORMAL, MODE_360_VR, MODE_BALL, MODE_SEGMENTATION_4IN1, MODE_ASTEROID}

    /** Dewarp of the fisheye picture (key vr_display_mode). */
    public enum DewarpMode {MODE_NORMAL, MODE_SINGLE_FISHEYES, MODE_HALF_DEWARP, MODE_FULL_DEWARP, MODE_DUAL_FISHEYES, MODE_BALL}

    /** Glass (side-by-side) view on or off (key vr_settings). */
    public enum VrSettingsMode {SETTINGS_NORMAL, SETTINGS_VR}

    /** Where the 360 camera looks (key vr_direction). */
    public enum VrDirection {SETTINGS_BOTTOM, SETTINGS_UPPER, SETTINGS_FRONT}

    /** How the 360 view is steered (key vr_control). */
    public enum ControlMode {CONTROL_MOTION_WITH_TOUCH, CONTROL_MOTION, CONTROL_TOUCH}

    private SettingsStore() {
    }

    private static SharedPreferences prefs() {
        return AppContext.get().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public static String getString(String key, String def) {
        return prefs().getString(key, def);
    }

    public static void putString(String key, String value) {
        prefs().edit().putString(key, value).apply();
    }

    public static String get(String key, String def) {
        return getString(key, def);
    }

    public static boolean put(String key, String value) {
        return prefs().edit().putString(key, value).commit();
    }

    public static boolean contains(String key) {
        return prefs().contains(key);
    }

    public static boolean getBoolean(String key, boolean def) {
        return prefs().getBoolean(key, def);
    }

    public static void putBoolean(String key, boolean value) {
        prefs().edit().putBoolean(key, value).apply();
    }

    public static int getInt(String key, int def) {
        return prefs().getInt(key, def);
    }

    public static void putInt(String key, int value) {
        prefs().edit().putInt(key, value).apply();
    }

    public static long getLong(String key, long def) {
        return prefs().getLong(key, def);
    }

    public static void putLong(String key, long value) {
        prefs().edit().putLong(key, value).apply();
    }

    /** Whether value is one of the choices of key (an ordinal of its enum); a valid value is stored. */
    public static boolean isValidOption(String key, int value) {
        int count;
        if (key.equals("vr_fisheyes_mode")) {
            count = FisheyeMode.values().length;
        } else if (key.equals("vr_display_mode")) {
            count = DewarpMode.values().length;
        } else if (key.equals("vr_settings")) {
            count = VrSettingsMode.values().length;
        } else if (key.equals("vr_direction")) {
            count = VrDirection.values().length;
        } else if (key.equals("vr_control")) {
            count = ControlMode.values().length;
        } else {
            return false;
        }
        if (value < 0 || value >= count) {
            return false;
        }
        putInt(key, value);
        return true;
    }

    /** Whether value is one of the choices of the on/off key; a valid value is stored. */
    public static boolean isValidOption(String key, String value) {
        if (!value.equals("on") && !value.equals("off")) {
            return false;
        }
        putString(key, value);
        return true;
    }

    public static String getLiveStreamState() {
        return getString("live_stream_state", "off");
    }

    public static void setLiveStreamState(String state) {
        putString("live_stream_state", state);
    }

    public static void setStreamKey(String streamKey) {
        putString("stream_key", streamKey);
    }

    public static String getRemoteModeState() {
        return getString("remote_mode", "off");
    }

    public static String getRtspUrl() {
        return getString("rtsp_url", "");
    }

    public static void setRtspUrl(String url) {
        putString("rtsp_url", url);
    }

    /** The RTMP link the camera streams to. */
    public static String getRtmpLink() {
        return getString("live_rtmp_link", "");
    }

    public static void setCameraRtmpLink(String link) {
        putString("live_rtmp_link", link);
    }

    public static void setCameraRtmpState(String state) {
        putString("live_rtmp_enable", state);
    }

    /** Adds a P2P relay domain; first starts a new list. */
    public static void addP2pDomain(String domain, boolean first) {
        String domains = first ? "" : getString("p2p_domains", "");
        putString("p2p_domains", domains.isEmpty() ? domain : domains + ";" + domain);
    }

    public static void saveP2pCamera(String mac, String uid, String password, String name, String serial) {
        prefs().edit().putString("p2p_uid_" + mac, uid).putString("p2p_password_" + mac, password)
                .putString("p2p_name_" + mac, name).putString("p2p_serial_" + mac, serial).apply();
    }
}
