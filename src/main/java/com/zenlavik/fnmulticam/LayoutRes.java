/*
 * Gives each listed R.layout id a second name under LayoutRes, one public static final int per
 * resource with the same name. A removed or renamed layout therefore fails the build here rather
 * than where it is used. The class holds only these ids and cannot be instantiated.
 */
package com.zenlavik.fnmulticam;

/** Resource ids (R.layout) under the names the code uses; compile-time constants, so that switches can use them. */
public final class LayoutRes {
    /**
     * Private, so the class only holds ids.
     */
    private LayoutRes() {
    }

    /**
     * Each value is a layout id for LayoutInflater.inflate or setContentView, not a view; each
     * inflation builds a new view tree.
     */
    public static final int mc_fragment_live_stream_launch = R.layout.mc_fragment_live_stream_launch;
    public static final int mc_fragment_live_stream_preview = R.layout.mc_fragment_live_stream_preview;
    /**
     * The cedar and plain teach-item layouts are two separate resources, and the caller picks
     * between them.
     */
    public static final int mc_adapter_cedar_teachitem = R.layout.mc_adapter_cedar_teachitem;
    public static final int mc_adapter_teachitem = R.layout.mc_adapter_teachitem;
    /**
     * Dialog layouts carry the mc_dialog_ prefix, fragments mc_fragment_, list items mc_adapter_
     * and reusable parts mc_ui_.
     */
    public static final int mc_dialog_chk_box = R.layout.mc_dialog_chk_box;
    public static final int mc_dialog_progress = R.layout.mc_dialog_progress;
    public static final int mc_fragment_disclaimer = R.layout.mc_fragment_disclaimer;
    public static final int mc_fragment_launch = R.layout.mc_fragment_launch;
    public static final int mc_fragment_teach = R.layout.mc_fragment_teach;
    public static final int mc_ui_player_ctrl = R.layout.mc_ui_player_ctrl;
    public static final int mc_ui_vr_image_ctrl = R.layout.mc_ui_vr_image_ctrl;
    public static final int mc_dialog_editing_text = R.layout.mc_dialog_editing_text;
    public static final int mc_fragment_editing = R.layout.mc_fragment_editing;
    public static final int mc_fragment_editing_choose_image = R.layout.mc_fragment_editing_choose_image;
    public static final int mc_fragment_editing_launch = R.layout.mc_fragment_editing_launch;
    public static final int mc_fragment_recorder = R.layout.mc_fragment_recorder;
    public static final int mc_ui_live_streaming = R.layout.mc_ui_live_streaming;
    public static final int mc_adapter_settinggriditem = R.layout.mc_adapter_settinggriditem;
    public static final int mc_fragment_live = R.layout.mc_fragment_live;
    public static final int mc_adapter_previewitem = R.layout.mc_adapter_previewitem;
    public static final int mc_adapter_preview_thumb = R.layout.mc_adapter_preview_thumb;
    public static final int mc_fragment_preview = R.layout.mc_fragment_preview;
    public static final int mc_fragment_connection = R.layout.mc_fragment_connection;
    public static final int mc_adapter_connectionitem = R.layout.mc_adapter_connectionitem;
    public static final int mc_adapter_folder_file = R.layout.mc_adapter_folder_file;
    public static final int mc_adapter_folderitem = R.layout.mc_adapter_folderitem;
    public static final int mc_fragment_folder = R.layout.mc_fragment_folder;
    public static final int mc_fragment_folder_launch = R.layout.mc_fragment_folder_launch;
    public static final int mc_dialog_calendar = R.layout.mc_dialog_calendar;
    public static final int mc_fragment_analysis = R.layout.mc_fragment_analysis;
    public static final int mc_fragment_analysis_map = R.layout.mc_fragment_analysis_map;
    /**
     * The only activity layout in this list; every other entry is a fragment, dialog, adapter item
     * or ui part.
     */
    public static final int mc_activity_main = R.layout.mc_activity_main;
}
