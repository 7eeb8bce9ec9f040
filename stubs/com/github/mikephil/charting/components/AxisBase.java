/*
 * Settings are stored only; no chart here draws axes, grids, labels or limit lines.
 */
package com.github.mikephil.charting.components;

import java.util.ArrayList;
import java.util.List;

/** Stand-in for MPAndroidChart's AxisBase: what an axis draws, and its limit lines. */
public abstract class AxisBase extends ComponentBase {

    protected boolean drawAxisLine = true;

    protected boolean drawGridLines = true;

    protected boolean drawLabels = true;

    protected boolean drawLimitLinesBehindData = false;

    protected float axisLineWidth = 1f;

    protected List<LimitLine> limitLines = new ArrayList<>();

    public void setDrawAxisLine(boolean enabled) {
        drawAxisLine = enabled;
    }

    public void setDrawGridLines(boolean enabled) {
        drawGridLines = enabled;
    }

    public void setDrawLabels(boolean enabled) {
        drawLabels = enabled;
    }

    public void setDrawLimitLinesBehindData(boolean enabled) {
        drawLimitLinesBehindData = enabled;
    }

    public void setAxisLineWidth(float width) {
        axisLineWidth = width;
    }

    public void addLimitLine(LimitLine line) {
        limitLines.add(line);
    }

    public void removeAllLimitLines() {
        limitLines.clear();
    }

    public List<LimitLine> getLimitLines() {
        return limitLines;
    }
}
