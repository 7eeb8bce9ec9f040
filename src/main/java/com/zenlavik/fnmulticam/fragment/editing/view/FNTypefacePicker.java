package com.zenlavik.fnmulticam.fragment.editing.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.EditText;
import android.widget.NumberPicker;

/**
 * The typeface wheel. The selected name, shown by the picker's own text field, keeps the selected colour; the
 * other names take the text colour.
 */
public class FNTypefacePicker extends NumberPicker {
    private Integer selectedTextColor;

    public FNTypefacePicker(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setSelectedTextColor(int color) {
        selectedTextColor = color;
        for (int i = 0; i < getChildCount(); i++) {
            if (getChildAt(i) instanceof EditText) {
                ((EditText) getChildAt(i)).setTextColor(color);
            }
        }
    }

    @Override
    public void setTextColor(int color) {
        super.setTextColor(color);
        if (selectedTextColor != null) {
            setSelectedTextColor(selectedTextColor);
        }
    }
}
