package com.zenlavik.fnmulticam;

/** Resource ids (R.string) under the names the code uses; compile-time constants, so that switches can use them. */
public final class StringRes {
    private StringRes() {
    }

    public static final int app_name = R.string.app_name;
    public static final int fn_live_stream_dialog_title = R.string.fn_live_stream_dialog_title;
    public static final int fn_live_stream_dialog_ok = R.string.fn_live_stream_dialog_ok;
    public static final int fn_live_stream_dialog_cancel = R.string.fn_live_stream_dialog_cancel;
    public static final int fn_live_stream_dialog_message_process = R.string.fn_live_stream_dialog_message_process;
    public static final int fn_live_stream_dialog_message_title_progressdialog = R.string.fn_live_stream_dialog_message_title_progressdialog;
    public static final int fn_live_stream_dialog_message_deleted_live_broadcast = R.string.fn_live_stream_dialog_message_deleted_live_broadcast;
    public static final int fn_live_stream_dialog_message_live_broadcast_is_complete = R.string.fn_live_stream_dialog_message_live_broadcast_is_complete;
    public static final int fn_live_stream_dialog_message_stop_broadcast_success = R.string.fn_live_stream_dialog_message_stop_broadcast_success;
    public static final int fn_live_stream_dialog_message_delete_live_broadcast = R.string.fn_live_stream_dialog_message_delete_live_broadcast;
    public static final int fn_live_stream_dialog_message_delete_broadcast_success = R.string.fn_live_stream_dialog_message_delete_broadcast_success;
    public static final int fn_live_stream_dialog_message_update_broadcast_success = R.string.fn_live_stream_dialog_message_update_broadcast_success;
    public static final int fn_live_stream_dialog_message_logout_success = R.string.fn_live_stream_dialog_message_logout_success;
    public static final int fn_live_stream_dialog_message_connect_to_camera_setting_live_stream = R.string.fn_live_stream_dialog_message_connect_to_camera_setting_live_stream;
    public static final int fn_live_stream_launch_action_bar_title = R.string.fn_live_stream_launch_action_bar_title;
    public static final int fn_live_stream_launch_choose_service = R.string.fn_live_stream_launch_choose_service;
    public static final int fn_live_stream_launch_web_link = R.string.fn_live_stream_launch_web_link;
    public static final int fn_live_stream_launch_youtube_title = R.string.fn_live_stream_launch_youtube_title;
    public static final int fn_live_stream_launch_facebook_title = R.string.fn_live_stream_launch_facebook_title;
    public static final int fn_live_stream_preview_action_bar_title = R.string.fn_live_stream_preview_action_bar_title;
    public static final int fn_live_stream_preview_action_bar_setting = R.string.fn_live_stream_preview_action_bar_setting;
    public static final int fn_live_stream_preview_stop_broadcast = R.string.fn_live_stream_preview_stop_broadcast;
    public static final int fn_live_stream_preview_create_broadcast = R.string.fn_live_stream_preview_create_broadcast;
    public static final int fn_live_stream_preview_on_air = R.string.fn_live_stream_preview_on_air;
    public static final int fn_live_stream_preview_off_air = R.string.fn_live_stream_preview_off_air;
    public static final int fn_live_stream_preview_help = R.string.fn_live_stream_preview_help;
    public static final int fn_live_stream_preview_watch_on_facebook = R.string.fn_live_stream_preview_watch_on_facebook;
    public static final int fn_live_stream_create_setting_action_bar_logout = R.string.fn_live_stream_create_setting_action_bar_logout;
    public static final int fn_live_stream_create_setting_action_bar_save = R.string.fn_live_stream_create_setting_action_bar_save;
    public static final int fn_live_stream_create_setting_action_bar_setting_title = R.string.fn_live_stream_create_setting_action_bar_setting_title;
    public static final int fn_live_stream_toast_message_unauthorized_overlay = R.string.fn_live_stream_toast_message_unauthorized_overlay;
    public static final int fn_live_stream_setting_title = R.string.fn_live_stream_setting_title;
    public static final int fn_live_stream_setting_description = R.string.fn_live_stream_setting_description;
    public static final int fn_live_stream_setting_privacy = R.string.fn_live_stream_setting_privacy;
    public static final int fn_live_stream_setting_category = R.string.fn_live_stream_setting_category;
    public static final int fn_live_stream_setting_resolution = R.string.fn_live_stream_setting_resolution;
    public static final int fn_live_stream_setting_degrees = R.string.fn_live_stream_setting_degrees;
    public static final int fn_live_stream_setting_create = R.string.fn_live_stream_setting_create;
    public static final int fn_live_stream_setting_delete = R.string.fn_live_stream_setting_delete;
    public static final int fn_live_stream_help_youtube = R.string.fn_live_stream_help_youtube;
    public static final int fn_live_stream_help_facebook = R.string.fn_live_stream_help_facebook;
}
