/*
 * Wraps the inflated editing root view and hands out its parts by id. Each getter looks its view
 * up again on every call, so nothing is cached and the root must contain the ids asked for.
 * FunctionItem wraps one function row so that its icon can be changed. setOnClickListener attaches
 * one listener to all fourteen function items and to the play/pause image, so the caller tells
 * clicks apart by view id.
 */
package com.zenlavik.fnmulticam.fragment.editing.function;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;

import com.zenlavik.fnmulticam.IdRes;
import com.zenlavik.fnmulticam.fragment.editing.view.ColorBarPreview;
import com.zenlavik.fnmulticam.fragment.editing.view.FNThicknessPreView;
import com.zenlavik.fnmulticam.fragment.editing.view.FNTypefacePicker;
import com.zenlavik.fnmulticam.fragment.editing.view.text.ColorBar;

/**
 * The editing function bar of mc_fragment_editing: the information area (player controls, grid, drawing and text
 * tools) over the rows of function items.
 */
public class FNFunction {
    /**
     * Every id here must exist under root, since setOnClickListener calls a method directly on
     * each lookup result.
     */
    private static final int[] ITEM_IDS = {IdRes.mc_function_editing, IdRes.mc_function_text, IdRes.mc_function_image,
            IdRes.mc_function_draw_line, IdRes.mc_function_music, IdRes.mc_function_photo_text, IdRes.mc_function_photo_image,
            IdRes.mc_function_photo_draw_line, IdRes.mc_function_mute, IdRes.mc_function_text_color,
            IdRes.mc_function_text_typeface, IdRes.mc_function_draw_line_paint, IdRes.mc_function_draw_line_eraser,
            IdRes.mc_function_draw_line_clear};

    /**
     * Every getter searches under this view.
     */
    private View root;

    /**
     * A function item: a row whose first child is its icon.
     */
    public static class FunctionItem {
        /**
         * Changing the icon goes through this row's first child.
         */
        private ViewGroup view;

        FunctionItem(ViewGroup view) {
            this.view = view;
        }

        /**
         * The row's first child must be an ImageView; any other child fails the cast.
         */
        public void setImgRes(int resId) {
            ((ImageView) view.getChildAt(0)).setImageResource(resId);
        }
    }

    /**
     * Private, so from is the only way to get an instance.
     */
    private FNFunction(View root) {
        this.root = root;
    }

    public static FNFunction from(View root) {
        return new FNFunction(root);
    }

    public LinearLayout getFunctionLl() {
        return root.findViewById(IdRes.function_ll);
    }

    public LinearLayout getFunctionInformationPlayerControlLl() {
        return root.findViewById(IdRes.function_information_player_control_ll);
    }

    public RelativeLayout getFunctionInformationControlLl() {
        return root.findViewById(IdRes.function_information_control_ll);
    }

    public ImageView getFunctionInformationImgPlayPause() {
        return root.findViewById(IdRes.function_information_img_play_pause);
    }

    /**
     * findViewById takes its type from the return type, so the view in the layout must be of this
     * class or the cast fails.
     */
    public FNRangeSeekBar getFunctionInformationPlayBar() {
        return root.findViewById(IdRes.function_information_play_bar);
    }

    public HorizontalRangeSeekBar getFunctionInformationRangeSeekBar() {
        return root.findViewById(IdRes.function_information_range_seek_bar);
    }

    public FNHeaderGridView getFunctionInformationGridview() {
        return root.findViewById(IdRes.function_information_gridview);
    }

    public FNThicknessPreView getFunctionInformationThicknessPreview() {
        return root.findViewById(IdRes.function_information_thickness_preview);
    }

    public SeekBar getFunctionInformationThickness() {
        return root.findViewById(IdRes.function_information_thickness);
    }

    public LinearLayout getFunctionInformationColorBarBorderLl() {
        return root.findViewById(IdRes.function_information_color_bar_border_ll);
    }

    public ColorBarPreview getFunctionInformationColorBarPreview() {
        return root.findViewById(IdRes.function_information_color_bar_preview);
    }

    public ColorBar getFunctionInformationColorBar() {
        return root.findViewById(IdRes.function_information_color_bar);
    }

    public FNTypefacePicker getFunctionInformationTypefacePicker() {
        return root.findViewById(IdRes.function_information_typeface_picker);
    }

    public ImageView getFunctionInformationMask() {
        return root.findViewById(IdRes.function_information_mask);
    }

    public RelativeLayout getFunctionControlLl() {
        return root.findViewById(IdRes.function_control_ll);
    }

    public LinearLayout getFunctionControlHsPreviewLl() {
        return root.findViewById(IdRes.function_control_hs_preview_ll);
    }

    public LinearLayout getFunctionControlHsVideoEditingLl() {
        return root.findViewById(IdRes.function_control_hs_video_editing_ll);
    }

    public LinearLayout getFunctionControlHsPhotoEditingLl() {
        return root.findViewById(IdRes.function_control_hs_photo_editing_ll);
    }

    public LinearLayout getFunctionControlHsTextLl() {
        return root.findViewById(IdRes.function_control_hs_text_ll);
    }

    public LinearLayout getFunctionControlHsDrawLineLl() {
        return root.findViewById(IdRes.function_control_hs_draw_line_ll);
    }

    public FunctionItem getFunctionItem(int id) {
        // A new wrapper on every call; the id must name a ViewGroup, or the cast fails.
        return new FunctionItem((ViewGroup) root.findViewById(id));
    }

    /** Sets the listener on every function item and on the play/pause image. */
    public void setOnClickListener(View.OnClickListener listener) {
        // The item ids all go through the one listener, so its onClick must check the clicked
        // view's id.
        for (int id : ITEM_IDS) {
            root.findViewById(id).setOnClickListener(listener);
        }
        // The play/pause image is outside the item rows and is wired on its own.
        getFunctionInformationImgPlayPause().setOnClickListener(listener);
    }
}
