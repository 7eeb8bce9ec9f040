// Stand-in for the editing engine's text overlay (the engine is not served). The text size is in canvas pixels.
package com.fusionnextinc.fnediting.item;

import android.graphics.Typeface;

public class TextItem extends OverlayItem {
    private String text;
    private int textSize;
    private int color;
    private Typeface typeface;

    public TextItem(String text, int startTime, int endTime, int textSize, int color, Typeface typeface, int x, int y) {
        super(startTime, endTime, x, y);
        this.text = text;
        this.textSize = textSize;
        this.color = color;
        this.typeface = typeface;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public int getTextSize() {
        return textSize;
    }

    public void setTextSize(int textSize) {
        this.textSize = textSize;
    }

    public int getColor() {
        return color;
    }

    public void setColor(int color) {
        this.color = color;
    }

    public Typeface getTypeface() {
        return typeface;
    }

    public void setTypeface(Typeface typeface) {
        this.typeface = typeface;
    }
}
