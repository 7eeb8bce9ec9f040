package com.github.mikephil.charting.interfaces.datasets;

import app.chart.data.entry.BarEntry;

/** Stand-in for MPAndroidChart's IBarDataSet; the app's app.chart.data.set.BarDataSet is the bar data set. */
public interface IBarDataSet extends IDataSet<BarEntry> {
}
