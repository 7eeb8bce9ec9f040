package app.chart.data.set;

import app.chart.data.entry.BarEntry;

import java.util.List;

/** The bars of one data set, in x order. */
public class BarDataSet {

    private List<BarEntry> entries;

    public BarDataSet(List<BarEntry> entries) {
        this.entries = entries;
    }

    public int getEntryCount() {
        return entries.size();
    }

    public BarEntry getEntryForIndex(int index) {
        return entries.get(index);
    }
}
