package app.chart.data.set;

import app.chart.data.entry.BarEntry;

import com.github.mikephil.charting.interfaces.datasets.IBarDataSet;

import java.util.List;

/** The bars of one data set, in x order. */
public class BarDataSet implements IBarDataSet {

    private List<BarEntry> entries;

    private int color = 0xFF8CEAFF;

    private boolean drawValues = true;

    private float barSpace = 0.15f;

    public BarDataSet(List<BarEntry> entries) {
        this.entries = entries;
    }

    /** The chart's form: the label is not shown. */
    public BarDataSet(List<BarEntry> entries, String label) {
        this.entries = entries;
    }

    public void setColor(int color) {
        this.color = color;
    }

    @Override
    public int getColor() {
        return color;
    }

    public void setDrawValues(boolean enabled) {
        drawValues = enabled;
    }

    /** The space left between bars, in percent of a bar's width. */
    public void setBarSpacePercent(float percent) {
        barSpace = percent / 100f;
    }

    public float getBarSpace() {
        return barSpace;
    }

    @Override
    public int getEntryCount() {
        return entries.size();
    }

    @Override
    public BarEntry getEntryForIndex(int index) {
        return entries.get(index);
    }
}
