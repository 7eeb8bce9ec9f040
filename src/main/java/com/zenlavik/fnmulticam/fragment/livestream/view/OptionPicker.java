/*
 * Wraps a NumberPicker in a popup that fills the width, fits its height to the content, has a
 * white background and closes on an outside touch. setOptions loads the names, setType tags which
 * setting is being picked so one popup can serve several settings, and value changes go to the
 * listener together with the popup.
 */
package com.zenlavik.fnmulticam.fragment.livestream.view;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.ViewGroup;
import android.widget.NumberPicker;
import android.widget.PopupWindow;

/**
 * A bottom popup that picks one of the options by name. The type says which setting is picked.
 */
public class OptionPicker extends PopupWindow {

    public interface PickerListener {
        void onValueChange(OptionPicker optionPicker, NumberPicker picker, int oldVal, int newVal);
    }

    private final NumberPicker numberPicker;
    private String type;

    public OptionPicker(Context context) {
        super(context);
        numberPicker = new NumberPicker(context);
        // Blocks focus on the picker's inner text field, so the keyboard does not open and values
        // can only be scrolled.
        numberPicker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
        setContentView(numberPicker);
        setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        setBackgroundDrawable(new ColorDrawable(Color.WHITE));
        setOutsideTouchable(true);
        setFocusable(true);
    }

    /** With null options the picker offers nothing. */
    public void setOptions(String[] options) {
        // Clears the old labels before the range changes, so they never have to fit a new range.
        // Three options give the range 0..2; no options give 0..0 with the picker disabled.
        numberPicker.setDisplayedValues(null);
        numberPicker.setMinValue(0);
        numberPicker.setMaxValue(options == null || options.length == 0 ? 0 : options.length - 1);
        numberPicker.setDisplayedValues(options == null || options.length == 0 ? null : options);
        numberPicker.setEnabled(options != null && options.length > 0);
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getType() {
        return type;
    }

    /**
     * The listener must not be null. It receives this popup, the inner picker, and the old and new
     * indexes into the options.
     */
    public void setPickerListener(final PickerListener listener) {
        numberPicker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                listener.onValueChange(OptionPicker.this, picker, oldVal, newVal);
            }
        });
    }
}
