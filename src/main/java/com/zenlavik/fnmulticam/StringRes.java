package com.zenlavik.fnmulticam;

/** Resource ids (R.string) under the names the code uses; compile-time constants, so that switches can use them. */
public final class StringRes {
    private StringRes() {
    }

    public static final int btn_cancel = R.string.btn_cancel;
    public static final int btn_confirm = R.string.btn_confirm;
    public static final int dialog_title = R.string.dialog_title;
    public static final int fn_action_bar_cancel = R.string.fn_action_bar_cancel;
    public static final int fn_action_bar_draw_line_title = R.string.fn_action_bar_draw_line_title;
    public static final int fn_action_bar_image_title = R.string.fn_action_bar_image_title;
    public static final int fn_action_bar_music_title = R.string.fn_action_bar_music_title;
    public static final int fn_action_bar_photo_editing_title = R.string.fn_action_bar_photo_editing_title;
    public static final int fn_action_bar_preview_title = R.string.fn_action_bar_preview_title;
    public static final int fn_action_bar_record_title = R.string.fn_action_bar_record_title;
    public static final int fn_action_bar_save = R.string.fn_action_bar_save;
    public static final int fn_action_bar_success = R.string.fn_action_bar_success;
    public static final int fn_action_bar_text_title = R.string.fn_action_bar_text_title;
    public static final int fn_action_bar_video_editing_title = R.string.fn_action_bar_video_editing_title;
    public static final int fn_dialog_delete_video_warning_btn_ok = R.string.fn_dialog_delete_video_warning_btn_ok;
    public static final int fn_dialog_delete_video_warning_message = R.string.fn_dialog_delete_video_warning_message;
    public static final int fn_dialog_delete_video_warning_title = R.string.fn_dialog_delete_video_warning_title;
    public static final int fn_dialog_draw_line_clear_btn_cancel = R.string.fn_dialog_draw_line_clear_btn_cancel;
    public static final int fn_dialog_draw_line_clear_btn_clear = R.string.fn_dialog_draw_line_clear_btn_clear;
    public static final int fn_dialog_draw_line_clear_message = R.string.fn_dialog_draw_line_clear_message;
    public static final int fn_dialog_draw_line_clear_title = R.string.fn_dialog_draw_line_clear_title;
    public static final int fn_dialog_give_up_operation_btn_cancel = R.string.fn_dialog_give_up_operation_btn_cancel;
    public static final int fn_dialog_give_up_operation_btn_ok = R.string.fn_dialog_give_up_operation_btn_ok;
    public static final int fn_dialog_give_up_operation_message = R.string.fn_dialog_give_up_operation_message;
    public static final int fn_dialog_give_up_operation_title = R.string.fn_dialog_give_up_operation_title;
    public static final int fn_dialog_save_btn_cancel = R.string.fn_dialog_save_btn_cancel;
    public static final int fn_dialog_save_btn_ok = R.string.fn_dialog_save_btn_ok;
    public static final int fn_dialog_save_title = R.string.fn_dialog_save_title;
    public static final int fn_dialog_share_btn_ok = R.string.fn_dialog_share_btn_ok;
    public static final int fn_dialog_share_btn_share = R.string.fn_dialog_share_btn_share;
    public static final int fn_dialog_share_message = R.string.fn_dialog_share_message;
    public static final int fn_dialog_share_title = R.string.fn_dialog_share_title;
    public static final int fn_dialog_text_add_change_btn_cancel = R.string.fn_dialog_text_add_change_btn_cancel;
    public static final int fn_dialog_text_add_change_btn_ok = R.string.fn_dialog_text_add_change_btn_ok;
    public static final int fn_dialog_text_add_title = R.string.fn_dialog_text_add_title;
    public static final int fn_dialog_text_change_title = R.string.fn_dialog_text_change_title;
    public static final int fn_dialog_text_default = R.string.fn_dialog_text_default;
    public static final int fn_editing_item_resolution_high = R.string.fn_editing_item_resolution_high;
    public static final int fn_editing_item_resolution_low = R.string.fn_editing_item_resolution_low;
    public static final int fn_editing_item_resolution_medium = R.string.fn_editing_item_resolution_medium;
    public static final int fn_editing_launch_actionbar_title = R.string.fn_editing_launch_actionbar_title;
    public static final int fn_editing_launch_photo_title = R.string.fn_editing_launch_photo_title;
    public static final int fn_editing_launch_video_title = R.string.fn_editing_launch_video_title;
    public static final int fn_function_bar_music_record_record_title = R.string.fn_function_bar_music_record_record_title;
    public static final int fn_function_bar_music_record_stop_title = R.string.fn_function_bar_music_record_stop_title;
    public static final int fn_msg_error_permission_denied = R.string.fn_msg_error_permission_denied;
    public static final int fn_msg_need_mic_permission = R.string.fn_msg_need_mic_permission;
    public static final int fn_toast_draw_line = R.string.fn_toast_draw_line;
    public static final int fn_toast_editing_video = R.string.fn_toast_editing_video;
    public static final int fn_toast_image = R.string.fn_toast_image;
    public static final int fn_toast_music = R.string.fn_toast_music;
    public static final int fn_toast_text = R.string.fn_toast_text;
}
