package com.zenlavik.fnmulticam;

/** Resource ids (R.string) under the names the code uses; compile-time constants, so that switches can use them. */
public final class StringRes {
    private StringRes() {
    }

    public static final int fn_btn_cancel = R.string.fn_btn_cancel;
    public static final int fn_btn_ok = R.string.fn_btn_ok;
    public static final int fn_message_progressdialog = R.string.fn_message_progressdialog;
    public static final int fn_msg_cache_cleared = R.string.fn_msg_cache_cleared;
    public static final int fn_msg_camera_connecting = R.string.fn_msg_camera_connecting;
    public static final int fn_msg_camera_connecting_hint = R.string.fn_msg_camera_connecting_hint;
    public static final int fn_msg_camera_disconnect = R.string.fn_msg_camera_disconnect;
    public static final int fn_msg_connect_to_device = R.string.fn_msg_connect_to_device;
    public static final int fn_msg_do_not_show_dialog = R.string.fn_msg_do_not_show_dialog;
    public static final int fn_msg_error_camera_busy = R.string.fn_msg_error_camera_busy;
    public static final int fn_msg_error_camera_recording = R.string.fn_msg_error_camera_recording;
    public static final int fn_msg_error_file_path = R.string.fn_msg_error_file_path;
    public static final int fn_msg_error_no_file = R.string.fn_msg_error_no_file;
    public static final int fn_msg_error_not_loaded = R.string.fn_msg_error_not_loaded;
    public static final int fn_msg_error_not_support = R.string.fn_msg_error_not_support;
    public static final int fn_msg_error_permission_denied = R.string.fn_msg_error_permission_denied;
    public static final int fn_msg_error_unknown = R.string.fn_msg_error_unknown;
    public static final int fn_msg_need_camera_permission = R.string.fn_msg_need_camera_permission;
    public static final int fn_msg_need_gps_permission = R.string.fn_msg_need_gps_permission;
    public static final int fn_msg_setting_fail = R.string.fn_msg_setting_fail;
    public static final int fn_msg_setting_success = R.string.fn_msg_setting_success;
    public static final int fn_msg_teach_btn_next = R.string.fn_msg_teach_btn_next;
    public static final int fn_msg_teach_btn_start = R.string.fn_msg_teach_btn_start;
    public static final int fn_msg_teach_step1 = R.string.fn_msg_teach_step1;
    public static final int fn_msg_teach_step1_msg = R.string.fn_msg_teach_step1_msg;
    public static final int fn_msg_teach_step2 = R.string.fn_msg_teach_step2;
    public static final int fn_msg_teach_step2_msg = R.string.fn_msg_teach_step2_msg;
    public static final int fn_msg_teach_step3 = R.string.fn_msg_teach_step3;
    public static final int fn_msg_teach_step3_msg = R.string.fn_msg_teach_step3_msg;
    public static final int fn_msg_teach_step4 = R.string.fn_msg_teach_step4;
    public static final int fn_msg_teach_step4_msg = R.string.fn_msg_teach_step4_msg;
    public static final int fn_msg_teach_step5 = R.string.fn_msg_teach_step5;
    public static final int fn_msg_teach_step5_msg = R.string.fn_msg_teach_step5_msg;
    public static final int fn_msg_wifi_scanning = R.string.fn_msg_wifi_scanning;
    public static final int fn_msg_wifi_switching = R.string.fn_msg_wifi_switching;
    public static final int fn_title_connect_to_device = R.string.fn_title_connect_to_device;
    public static final int fn_title_error = R.string.fn_title_error;
    public static final int fn_title_progressdialog = R.string.fn_title_progressdialog;
}
