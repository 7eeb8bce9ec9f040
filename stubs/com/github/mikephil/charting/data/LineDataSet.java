package com.github.mikephil.charting.data;

import android.graphics.Color;

import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;

import java.util.List;

/** Stand-in for MPAndroidChart's LineDataSet: the entries of one line and how it is drawn. */
public class LineDataSet implements ILineDataSet {

    private List<Entry> entries;

    private String label;

    private int color = Color.BLUE;

    private int circleColor = Color.BLUE;

    private int fillColor = Color.BLUE;

    private float lineWidth = 1f;

    private float circleRadius = 4f;

    private float valueTextSize = 10f;

    private float[] dash;

    private boolean drawFilled, drawCubic;

    private boolean drawCircles = true, drawCircleHole = true;

    public LineDataSet(List<Entry> yVals, String label) {
        this.entries = yVals;
        this.label = label;
    }

    @Override
    public int getEntryCount() {
        return entries.size();
    }

    @Override
    public Entry getEntryForIndex(int index) {
        return entries.get(index);
    }

    public void enableDashedLine(float lineLength, float spaceLength, float phase) {
        // Stored only; the stub LineChart always strokes solid lines.
        dash = new float[]{lineLength, spaceLength, phase};
    }

    public void setColor(int color) {
        this.color = color;
    }

    @Override
    public int getColor() {
        return color;
    }

    public void setCircleColor(int color) {
        circleColor = color;
    }

    public void setFillColor(int color) {
        fillColor = color;
    }

    @Override
    public int getFillColor() {
        return fillColor;
    }

    public void setLineWidth(float width) {
        // Used as raw pixels by the stub LineChart; MPAndroidChart clamps it to 0.2–10 and
        // converts it from dp.
        lineWidth = width;
    }

    @Override
    public float getLineWidth() {
        return lineWidth;
    }

    public void setCircleRadius(float radius) {
        circleRadius = radius;
    }

    public void setValueTextSize(float size) {
        valueTextSize = size;
    }

    public void setDrawFilled(boolean filled) {
        drawFilled = filled;
    }

    @Override
    public boolean isDrawFilledEnabled() {
        return drawFilled;
    }

    public void setDrawCircleHole(boolean enabled) {
        drawCircleHole = enabled;
    }

    public void setDrawCircles(boolean enabled) {
        drawCircles = enabled;
    }

    public void setDrawCubic(boolean enabled) {
        drawCubic = enabled;
    }

    public boolean isDrawCubicEnabled() {
        return drawCubic;
    }
}
