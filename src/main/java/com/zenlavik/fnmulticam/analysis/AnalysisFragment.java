/*
 * Shows the history of recorded GPS tracks as a bar chart of one chosen metric (driving time,
 * cost, distance, fuel or speed) per day, week, month or year. Beside it are a summary panel and a
 * speed line chart for the selected bar. The fragment must be created through open(), which
 * supplies the context and track database that onCreate uses. onCreate builds the key lists for
 * all four ranges on a background thread, fills dayStats from the database and a preference cache,
 * and then sums dayStats into month, year and week maps. The loader posts the first draw if the
 * view exists, and onCreateView draws it if loading has already finished; drawing highlights a
 * bar, which calls onValueSelected to refresh the summary and start loadChart on another thread.
 * The chosen range and metric live in static fields of AnalysisConstants, which the chart and
 * label methods read instead of taking them as parameters.
 */
package com.zenlavik.fnmulticam.analysis;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.graphics.Typeface;
import android.location.Location;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.github.mikephil.charting.components.LimitLine;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.ChartData;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.interfaces.datasets.IBarDataSet;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;
import com.github.mikephil.charting.listener.ChartTouchListener;
import com.github.mikephil.charting.listener.OnChartGestureListener;
import com.github.mikephil.charting.listener.OnChartValueSelectedListener;

import com.zenlavik.fnmulticam.ColorRes;
import com.zenlavik.fnmulticam.DrawableRes;
import com.zenlavik.fnmulticam.IdRes;
import com.zenlavik.fnmulticam.LayoutRes;
import com.zenlavik.fnmulticam.StringRes;
import com.zenlavik.fnmulticam.camera.CameraDevice;
import com.zenlavik.fnmulticam.dialog.ProgressDialogHelper;
import com.zenlavik.fnmulticam.launch.BaseFragment;
import com.zenlavik.fnmulticam.launch.FragmentNavigator;
import com.github.mikephil.charting.charts.BarChart;
import com.github.mikephil.charting.charts.LineChart;

import app.chart.data.entry.BarEntry;
import app.chart.data.set.BarDataSet;
import app.gps.data.GpsDatabase;
import app.gps.data.GpsPoint;
import app.device.ViewScaler;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;

/**
 * Registered as the bar chart's value-selected listener and as the line chart's gesture listener.
 * The gesture callbacks below have empty bodies, so only bar selection drives behaviour.
 */
public class AnalysisFragment extends BaseFragment implements OnChartValueSelectedListener, OnChartGestureListener {

    /**
     * Assigned only in open(), and onCreate calls it without a null check, so open() must run
     * before the fragment is shown.
     */
    private GpsDatabase trackDatabase;

    /**
     * Assigned only in open() and handed to AnalysisPrefs.init in onCreate, before any cached
     * value is read or written.
     */
    private Context appContext;
    /**
     * The current time with the hour cleared and the minutes and seconds kept, set on the loader
     * thread. Only its date, month and year are read, through formatDate and the span helpers, to
     * mark today and the end of each key list.
     */
    private Calendar dayStartCalendar;
    /**
     * Holds the time of the oldest stored GPS point (minTimestamp), set on the loader thread; each
     * key list starts from it.
     */
    private Calendar latestCalendar;
    private RelativeLayout dayTab, weekTab, monthTab, yearTab;

    private TextView maxSpeedText, timeTitleText, costTitleText, distanceTitleText, fuelTitleText,
            speedTitleText, timeText, costText, distanceText, fuelText, dateText, dayLabel, weekLabel, monthLabel,
            yearLabel, speedInfoText;
    private ImageView dayIcon, weekIcon, monthIcon, yearIcon;
    private RelativeLayout timeInfoLayout, costInfoLayout, distanceInfoLayout, fuelInfoLayout, speedInfoLayout;
    private RelativeLayout speedChartLayout;

    /**
     * Maps each day key (yyyy-MM-dd) to all of that day's points as Location objects, not split
     * into trips. loadData fills it and the map button passes it whole to the map screen.
     */
    private HashMap<String, ArrayList<Location>> routesByDay = new HashMap<>();
    /**
     * Number of Sunday-started weeks from the oldest point's week to the current one. The week key
     * loop and the weekStats loop both run weekSpan + 1 times, so a value of 0 still yields one
     * week.
     */
    private int weekSpan;
    private Typeface typeface;
    /**
     * Per-day totals keyed yyyy-MM-dd, built by loadData. The month and week maps are sums over
     * it, and slotSpeed reads it for week and month line charts.
     */
    private HashMap<String, TripSummary> dayStats = new HashMap<>();

    /**
     * Per-week totals keyed 'yyyy-MM-dd ~ yyyy-MM-dd' (Sunday to Saturday). These key strings must
     * match weekKeys text for text, or drawChart finds no summary for that bar.
     */
    private HashMap<String, TripSummary> weekStats = new HashMap<>();

    /**
     * Per-month totals keyed yyyy-MM, summed from dayStats. The speed field is a sum of daily
     * speeds, not an average, so readers recompute speed from distance and duration.
     */
    private HashMap<String, TripSummary> monthStats = new HashMap<>();

    /**
     * Per-year totals keyed yyyy, summed from monthStats, with the same summed speed field.
     */
    private HashMap<String, TripSummary> yearStats = new HashMap<>();

    /**
     * Day keys from the oldest point's day to today, in order. A key's position is its bar's x
     * index, which keyAt maps back.
     */
    private ArrayList<String> dayKeys = new ArrayList<>();

    /**
     * Week keys 'yyyy-MM-dd ~ yyyy-MM-dd' from buildWeekRanges, oldest first; an entry's index is
     * its bar's x index.
     */
    private ArrayList<String> weekKeys = new ArrayList<>();
    /**
     * Month keys yyyy-MM, from the oldest point's month to the current one.
     */
    private ArrayList<String> monthKeys = new ArrayList<>();
    /**
     * Year keys yyyy, oldest first.
     */
    private ArrayList<String> yearKeys = new ArrayList<>();

    /**
     * The selected bar for each range. loadData starts each one at its list's newest entry,
     * onValueSelected updates the current range's one through setIndex, and drawChart highlights
     * and centres on it, so each range keeps its own selection.
     */
    private int dayIndex = 0, weekIndex = 0, monthIndex = 0, yearIndex = 0;
    // The newest chart load; an older one still running stops and shows nothing.
    private volatile int chartLoad = 0;
    /**
     * Created in onCreate for a 1080 x 1920 reference layout and applied to the inflated view tree
     * in onCreateView, which relies on onCreate having run first.
     */
    private ViewScaler displayHelper;
    private BarChart barChart;
    private ScrollView scrollView;

    private LineChart lineChart;
    private ProgressBar progressBar;

    /**
     * Passed unchanged to the map screen, together with device.
     */
    private String deviceKey;
    private CameraDevice device;

    /**
     * Last day key picked while the Day range was active, passed to the map screen. It stays null
     * until a day bar is selected and keeps its value while other ranges are shown.
     */
    private String selectedDay;


    /**
     * Set by the loader thread once the key lists and stats are built. onCreateView draws at once
     * when it is already true, which covers a view created after loading ended.
     */
    private boolean isDataReady = false;

    /**
     * Reapplies the panel styling for the stored metric once the views are bound, because
     * onCreateView can run again while AnalysisConstants.infoMode keeps its value. An unrecognised
     * mode leaves the panels as inflated.
     */
    private void restoreInfoSelection() {
        if (AnalysisConstants.infoMode == AnalysisConstants.SPEED) {
            selectSpeedInfo();
        } else if (AnalysisConstants.infoMode == AnalysisConstants.TIME) {
            selectTimeInfo();
        } else if (AnalysisConstants.infoMode == AnalysisConstants.FUEL) {
            selectFuelInfo();
        } else if (AnalysisConstants.infoMode == AnalysisConstants.COST) {
            selectCostInfo();
        } else if (AnalysisConstants.infoMode == AnalysisConstants.DISTANCE) {
            selectDistanceInfo();
        }
    }

    /**
     * Each select*Info method for the four panels stores its metric and gives its own panel the
     * level-1 background with white text. It resets the other three panels to no background,
     * title-colour titles and black values, then closes the speed chart; the four methods differ
     * only in which panel is lit.
     */
    private void selectCostInfo() {
        AnalysisConstants.infoMode = AnalysisConstants.COST;
        timeInfoLayout.setBackgroundResource(0);
        costInfoLayout.setBackgroundResource(ColorRes.mc_main_bg_level1);
        distanceInfoLayout.setBackgroundResource(0);
        fuelInfoLayout.setBackgroundResource(0);
        timeTitleText.setTextColor(getResources().getColor(ColorRes.mc_analysis_txt_title_bg));
        timeText.setTextColor(getResources().getColor(ColorRes.black));
        costTitleText.setTextColor(getResources().getColor(ColorRes.white));
        costText.setTextColor(getResources().getColor(ColorRes.white));
        distanceTitleText.setTextColor(getResources().getColor(ColorRes.mc_analysis_txt_title_bg));
        distanceText.setTextColor(getResources().getColor(ColorRes.black));
        fuelTitleText.setTextColor(getResources().getColor(ColorRes.mc_analysis_txt_title_bg));
        fuelText.setTextColor(getResources().getColor(ColorRes.black));
        updateSpeedPanel(AnalysisConstants.CHART_CLOSED);
    }

    private void selectDistanceInfo() {

        AnalysisConstants.infoMode = AnalysisConstants.DISTANCE;
        timeInfoLayout.setBackgroundResource(0);
        costInfoLayout.setBackgroundResource(0);
        distanceInfoLayout.setBackgroundResource(ColorRes.mc_main_bg_level1);
        fuelInfoLayout.setBackgroundResource(0);
        timeTitleText.setTextColor(getResources().getColor(ColorRes.mc_analysis_txt_title_bg));
        timeText.setTextColor(getResources().getColor(ColorRes.black));
        costTitleText.setTextColor(getResources().getColor(ColorRes.mc_analysis_txt_title_bg));
        costText.setTextColor(getResources().getColor(ColorRes.black));
        distanceTitleText.setTextColor(getResources().getColor(ColorRes.white));
        distanceText.setTextColor(getResources().getColor(ColorRes.white));
        fuelTitleText.setTextColor(getResources().getColor(ColorRes.mc_analysis_txt_title_bg));
        fuelText.setTextColor(getResources().getColor(ColorRes.black));
        updateSpeedPanel(AnalysisConstants.CHART_CLOSED);
    }

    private void selectFuelInfo() {

        AnalysisConstants.infoMode = AnalysisConstants.FUEL;
        timeInfoLayout.setBackgroundResource(0);
        costInfoLayout.setBackgroundResource(0);
        distanceInfoLayout.setBackgroundResource(0);
        fuelInfoLayout.setBackgroundResource(ColorRes.mc_main_bg_level1);
        timeTitleText.setTextColor(getResources().getColor(ColorRes.mc_analysis_txt_title_bg));
        timeText.setTextColor(getResources().getColor(ColorRes.black));
        costTitleText.setTextColor(getResources().getColor(ColorRes.mc_analysis_txt_title_bg));
        costText.setTextColor(getResources().getColor(ColorRes.black));
        distanceTitleText.setTextColor(getResources().getColor(ColorRes.mc_analysis_txt_title_bg));
        distanceText.setTextColor(getResources().getColor(ColorRes.black));
        fuelTitleText.setTextColor(getResources().getColor(ColorRes.white));
        fuelText.setTextColor(getResources().getColor(ColorRes.white));
        updateSpeedPanel(AnalysisConstants.CHART_CLOSED);
    }

    /**
     * Speed is not among the four panels, so all four are reset and only the speed panel shows the
     * choice.
     */
    private void selectSpeedInfo() {

        AnalysisConstants.infoMode = AnalysisConstants.SPEED;
        timeInfoLayout.setBackgroundResource(0);
        costInfoLayout.setBackgroundResource(0);
        distanceInfoLayout.setBackgroundResource(0);
        fuelInfoLayout.setBackgroundResource(0);
        timeTitleText.setTextColor(getResources().getColor(ColorRes.mc_analysis_txt_title_bg));
        timeText.setTextColor(getResources().getColor(ColorRes.black));
        costTitleText.setTextColor(getResources().getColor(ColorRes.mc_analysis_txt_title_bg));
        costText.setTextColor(getResources().getColor(ColorRes.black));
        distanceTitleText.setTextColor(getResources().getColor(ColorRes.mc_analysis_txt_title_bg));
        distanceText.setTextColor(getResources().getColor(ColorRes.black));
        fuelTitleText.setTextColor(getResources().getColor(ColorRes.mc_analysis_txt_title_bg));
        fuelText.setTextColor(getResources().getColor(ColorRes.black));
        // Tapping speed toggles its chart: if the chart is already visible, the panel stays
        // highlighted but the chart is hidden; otherwise the chart opens and animates.
        updateSpeedPanel(speedChartLayout.getVisibility() == View.VISIBLE ? AnalysisConstants.HIGHLIGHTED : AnalysisConstants.CHART_OPEN);
    }

    /**
     * This is the state each open starts in, since onCreate resets infoMode to TIME and
     * restoreInfoSelection then lands here.
     */
    private void selectTimeInfo() {
        AnalysisConstants.infoMode = AnalysisConstants.TIME;
        timeInfoLayout.setBackgroundResource(ColorRes.mc_main_bg_level1);
        costInfoLayout.setBackgroundResource(0);
        distanceInfoLayout.setBackgroundResource(0);
        fuelInfoLayout.setBackgroundResource(0);

        timeTitleText.setTextColor(getResources().getColor(ColorRes.white));
        timeText.setTextColor(getResources().getColor(ColorRes.white));
        costTitleText.setTextColor(getResources().getColor(ColorRes.mc_analysis_txt_title_bg));
        costText.setTextColor(getResources().getColor(ColorRes.black));
        distanceTitleText.setTextColor(getResources().getColor(ColorRes.mc_analysis_txt_title_bg));
        distanceText.setTextColor(getResources().getColor(ColorRes.black));

        fuelTitleText.setTextColor(getResources().getColor(ColorRes.mc_analysis_txt_title_bg));
        fuelText.setTextColor(getResources().getColor(ColorRes.black));

        updateSpeedPanel(AnalysisConstants.CHART_CLOSED);
    }

    /**
     * Reapplies the tab styling for the stored range once the tab views are bound; as with the
     * metric restore, an unknown range changes nothing.
     */
    private void restoreRangeSelection() {
        if (AnalysisConstants.range == AnalysisConstants.DAY) {
            selectDayRange();
        } else if (AnalysisConstants.range == AnalysisConstants.WEEK) {
            selectWeekRange();
        } else if (AnalysisConstants.range == AnalysisConstants.MONTH) {
            selectMonthRange();
        } else if (AnalysisConstants.range == AnalysisConstants.YEAR) {
            selectYearRange();
        }
    }

    /**
     * Handles taps on the five metric panels. It restyles the chosen panel, redraws the bar chart
     * with the new metric, then scrolls to the bottom.
     */
    private View.OnClickListener infoClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {

            int id = view.getId();
            if (id == IdRes.analysis_info_time) {
                selectTimeInfo();
                AnalysisConstants.infoMode = AnalysisConstants.TIME;
            } else if (id == IdRes.analysis_info_cost) {
                selectCostInfo();
                AnalysisConstants.infoMode = AnalysisConstants.COST;
            } else if (id == IdRes.analysis_info_distance) {
                selectDistanceInfo();
                AnalysisConstants.infoMode = AnalysisConstants.DISTANCE;
            } else if (id == IdRes.analysis_info_fuel) {
                selectFuelInfo();
                AnalysisConstants.infoMode = AnalysisConstants.FUEL;
            } else if (id == IdRes.analysis_info_speed) {
                selectSpeedInfo();
                AnalysisConstants.infoMode = AnalysisConstants.SPEED;
            }
            // false keeps the speed panel state set just above; true would close the speed chart
            // that selectSpeedInfo may have opened.
            refreshChart(false);
            // Posted so the scroll runs after the queued layout of the panel changes, which lets a
            // newly shown speed chart come into view.
            scrollView.post(new Runnable() {
                @Override
                public void run() {
                    scrollView.fullScroll(View.FOCUS_DOWN);
                }
            });
        }
    };

    /**
     * Each select*Range method only restyles the four tabs, giving the chosen one a white label
     * and the underline image. The caller stores the range itself.
     */
    private void selectDayRange() {
        dayLabel.setTextColor(getResources().getColor(ColorRes.white));
        weekLabel.setTextColor(getResources().getColor(ColorRes.mc_analysis_text_bg));
        monthLabel.setTextColor(getResources().getColor(ColorRes.mc_analysis_text_bg));
        yearLabel.setTextColor(getResources().getColor(ColorRes.mc_analysis_text_bg));
        dayIcon.setImageResource(DrawableRes.mc_connection_item_bottom_bg);
        weekIcon.setImageResource(0);
        monthIcon.setImageResource(0);
        yearIcon.setImageResource(0);
    }

    private void selectMonthRange() {
        dayLabel.setTextColor(getResources().getColor(ColorRes.mc_analysis_text_bg));
        weekLabel.setTextColor(getResources().getColor(ColorRes.mc_analysis_text_bg));
        monthLabel.setTextColor(getResources().getColor(ColorRes.white));
        yearLabel.setTextColor(getResources().getColor(ColorRes.mc_analysis_text_bg));

        dayIcon.setImageResource(0);
        weekIcon.setImageResource(0);
        monthIcon.setImageResource(DrawableRes.mc_connection_item_bottom_bg);
        yearIcon.setImageResource(0);
    }

    /**
     * Handles taps on the four range tabs. The range is stored before refreshChart runs, because
     * refreshChart reads it to pick the map and key list.
     */
    private View.OnClickListener rangeClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            int id = view.getId();

            if (id == IdRes.analysis_top_bar_day) {
                selectDayRange();
                AnalysisConstants.range = AnalysisConstants.DAY;
            } else if (id == IdRes.analysis_top_bar_week) {
                selectWeekRange();
                AnalysisConstants.range = AnalysisConstants.WEEK;
            } else if (id == IdRes.analysis_top_bar_month) {
                selectMonthRange();
                AnalysisConstants.range = AnalysisConstants.MONTH;
            } else if (id == IdRes.analysis_top_bar_year) {
                selectYearRange();
                AnalysisConstants.range = AnalysisConstants.YEAR;
            }
            // true also closes the speed chart, whose line data belongs to the previous range's
            // selection.
            refreshChart(true);
        }
    };

    /**
     * Converts whole hours to seconds for formatDuration; 2 gives 7200.
     */
    private int hoursToSeconds(int hour) {
        return hour * 60 * 60;
    }

    private int minutesToSeconds(int min) {
        return min * 60;
    }

    private void selectWeekRange() {
        dayLabel.setTextColor(getResources().getColor(ColorRes.mc_analysis_text_bg));
        weekLabel.setTextColor(getResources().getColor(ColorRes.white));
        monthLabel.setTextColor(getResources().getColor(ColorRes.mc_analysis_text_bg));
        yearLabel.setTextColor(getResources().getColor(ColorRes.mc_analysis_text_bg));
        dayIcon.setImageResource(0);
        weekIcon.setImageResource(DrawableRes.mc_connection_item_bottom_bg);
        monthIcon.setImageResource(0);
        yearIcon.setImageResource(0);
    }

    private void selectYearRange() {
        dayLabel.setTextColor(getResources().getColor(ColorRes.mc_analysis_text_bg));
        weekLabel.setTextColor(getResources().getColor(ColorRes.mc_analysis_text_bg));
        monthLabel.setTextColor(getResources().getColor(ColorRes.mc_analysis_text_bg));
        yearLabel.setTextColor(getResources().getColor(ColorRes.white));
        dayIcon.setImageResource(0);
        weekIcon.setImageResource(0);
        monthIcon.setImageResource(0);
        yearIcon.setImageResource(DrawableRes.mc_connection_item_bottom_bg);
    }

    /**
     * Stores the tapped bar's index for the current range, so redrawing that range later
     * highlights the same bar. An unknown range stores nothing.
     */
    private void setIndex(int pos) {
        if (AnalysisConstants.range == AnalysisConstants.DAY) {
            dayIndex = pos;
        } else if (AnalysisConstants.range == AnalysisConstants.WEEK) {
            weekIndex = pos;
        } else if (AnalysisConstants.range == AnalysisConstants.MONTH) {
            monthIndex = pos;
        } else if (AnalysisConstants.range == AnalysisConstants.YEAR) {
            yearIndex = pos;
        }
    }

    /**
     * Formats a millisecond timestamp with the given pattern, in that formatter's time zone.
     */
    private String formatTime(long timestamp, SimpleDateFormat simpleDateFormat) {
        Date date = new Date(timestamp);
        return simpleDateFormat.format(date);
    }

    /**
     * Returns the bar height of one summary under the current metric; an unknown metric gives 0.
     */
    private double pickValue(TripSummary tt) {
        double value = 0f;
        float duration = tt.getDuration();
        double speed = tt.getSpeed();
        double distance = tt.getDistance();
        double fuel = tt.getFuel();
        double cost = tt.getCost();

        if (AnalysisConstants.infoMode == AnalysisConstants.TIME) {
            value = duration;
        } else if (AnalysisConstants.infoMode == AnalysisConstants.COST) {
            value = cost;
        } else if (AnalysisConstants.infoMode == AnalysisConstants.DISTANCE) {
            value = distance;
        } else if (AnalysisConstants.infoMode == AnalysisConstants.FUEL) {
            value = fuel;
        } else if (AnalysisConstants.infoMode == AnalysisConstants.SPEED) {

            // Day summaries hold a per-day speed, but week, month and year summaries hold summed
            // speeds, so those are recomputed in km/h: 30 km over 5400 s gives 30 / 1.5 = 20. A
            // zero duration gives Infinity, or NaN when the distance is also 0.
            if (AnalysisConstants.range == AnalysisConstants.DAY) {
                value = speed;
            } else {
                value = distance / (duration / 3600);
            }
        }

        return value;
    }

    /**
     * Rebuilds the bar chart from scratch with one bar per key, in key order, using the metric
     * from pickValue. It adds limit lines at the tallest value and at half of it, then highlights
     * and centres the selected bar. An empty map returns early and leaves the previous chart as it
     * was.
     */
    private void drawChart(HashMap<String, TripSummary> stats, ArrayList<String> keys) {
        if (stats.size() == 0)
            return;

        // Resets any earlier zoom or scroll and drops the old data before the new set is added.
        barChart.fitScreen();
        barChart.clear();
        ArrayList<String> xValues = new ArrayList<>();
        ArrayList<BarEntry> yValues = new ArrayList<>();

        // Holds the largest bar value, not a sum: values 3, 8 and 5 leave 8, so the limit lines
        // sit at 8 and 4. A NaN value never wins the comparison, so it cannot become the maximum.
        float total = 0f;
        int seq = 0;
        for (int index = 0; index < keys.size(); index++) {
            String key = keys.get(index);
            String xLabel = null;
            // Each key needs an entry in the map, because pickValue reads the summary without a
            // null check.
            TripSummary tt = stats.get(key);
            // Month and year keys are short enough to show whole. Day keys drop the 'yyyy-'
            // prefix, so yyyy-MM-dd shows as MM-dd, and week keys show as 'MM-dd ~ yyyy-MM-dd'.
            if (AnalysisConstants.range == AnalysisConstants.YEAR || AnalysisConstants.range == AnalysisConstants.MONTH) {
                xLabel = key;
            } else {
                xLabel = keys.get(index).substring(5);
            }

            xValues.add(xLabel);
            float value = (float) pickValue(tt);
            // The x index is the key's position in the list, which keyAt and the stored indices
            // rely on.
            yValues.add(new BarEntry(value, seq));
            seq++;
            if (value >= total)
                total = value;
        }

        XAxis xAxis = barChart.getXAxis();
        xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
        xAxis.setTypeface(typeface);
        xAxis.setDrawGridLines(false);

        xAxis.setDrawAxisLine(true);
        xAxis.setTextColor(getResources().getColor(ColorRes.mc_main_bg_level1));
        xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);

        xAxis.setLabelsToSkip(0);
        xAxis.setAxisLineWidth(2f);


        YAxis yAxisLeft = barChart.getAxisLeft();
        // Old limit lines are removed so that redraws do not stack lines from earlier metrics or
        // ranges. The new labels come from formatValue, so they use the current metric's units.
        yAxisLeft.removeAllLimitLines();
        yAxisLeft.addLimitLine(createMaxLimitLine(total));
        yAxisLeft.addLimitLine(createHalfLimitLine(total));
        yAxisLeft.setDrawLabels(false);
        yAxisLeft.setDrawLimitLinesBehindData(false);
        yAxisLeft.setDrawAxisLine(true);
        yAxisLeft.setDrawGridLines(true);
        yAxisLeft.setPosition(YAxis.YAxisLabelPosition.OUTSIDE_CHART);
        // Bars start at zero on the unlabelled left axis; the right axis and the legend are turned
        // off.
        yAxisLeft.setAxisMinValue(0.0f);

        YAxis yAxisRight = barChart.getAxisRight();
        yAxisRight.setEnabled(false);


        barChart.getLegend().setEnabled(false);

        BarDataSet barDataSet = new BarDataSet(yValues, "");

        barDataSet.setColor(getResources().getColor(ColorRes.mc_mc_file_list_item_bg_selected));
        barDataSet.setDrawValues(false);

        barDataSet.setBarSpacePercent(1f);

        ArrayList<IBarDataSet> dataSets = new ArrayList<IBarDataSet>();

        dataSets.add(barDataSet);

        ChartData<IBarDataSet> data = new BarData(xValues, dataSets);
        data.setValueTextSize(10f);
        barChart.setData(data);

        // Highlighting with the listener flag set calls onValueSelected. Drawing therefore also
        // refreshes the summary texts and starts a line chart load for the selected key.
        int defaultHighlight = currentIndex();
        Highlight highlight = new Highlight(defaultHighlight, 0);
        barChart.highlightValue(highlight, true);

        // Equal minimum and maximum fix how many bars are visible: 7 days, 4 weeks, or 5 months or
        // years. Because scaling is disabled in onCreateView, the user can scroll but not zoom.
        barChart.setVisibleXRangeMaximum(visibleRange());
        barChart.setVisibleXRangeMinimum(visibleRange());
        // Centres the viewport on the highlighted bar, which on the first load is the newest key.
        barChart.centerViewTo(defaultHighlight, 0f, YAxis.AxisDependency.LEFT);
        barChart.setExtraOffsets(0f, 0f, 0f, 0f);
        barChart.invalidate();
        // Resets the line chart's zoom as well, since the new selection replaces its data.
        lineChart.fitScreen();

    }

    /**
     * Fills the five summary texts for one key of the current range. Week, month and year
     * recompute speed from distance and duration because their stored speed is a sum; Day uses the
     * stored per-day speed. The key must exist in that range's map.
     */
    private void updateSummary(String key) {
        float duration = 0, distance = 0, speed = 0, fuel = 0, cost = 0;

        if (AnalysisConstants.range == AnalysisConstants.WEEK) {

            TripSummary tt = weekStats.get(key);
            duration = duration + tt.getDuration();
            // duration has already been added at this point, since it starts at 0; 10 km over 1800
            // s gives 10 / 0.5 = 20 km/h.
            speed = speed + (float) (tt.getDistance() / (duration / (float) 3600));
            distance = distance + (float) tt.getDistance();
            fuel = fuel + (float) tt.getFuel();
            cost = cost + (float) tt.getCost();
        } else if (AnalysisConstants.range == AnalysisConstants.MONTH) {

            TripSummary tt = monthStats.get(key);
            duration = duration + tt.getDuration();
            distance = distance + (float) tt.getDistance();
            fuel = fuel + (float) tt.getFuel();
            cost = cost + (float) tt.getCost();

            speed = speed + (float) (distance / (duration / (float) 3600));
        } else if (AnalysisConstants.range == AnalysisConstants.YEAR) {


            TripSummary tt = yearStats.get(key);

            duration = duration + tt.getDuration();
            distance = distance + (float) tt.getDistance();
            speed = speed + (float) (tt.getDistance() / (duration / (float) 3600));
            fuel = fuel + (float) tt.getFuel();
            cost = cost + (float) tt.getCost();
        } else if (AnalysisConstants.range == AnalysisConstants.DAY) {

            TripSummary tt = dayStats.get(key);
            duration = duration + tt.getDuration();
            speed = speed + (float) tt.getSpeed();

            distance = distance + (float) tt.getDistance();
            fuel = fuel + (float) tt.getFuel();
            cost = cost + (float) tt.getCost();
        }
        // NaN values show as blank text, except cost, which shows '$ 0'. formatDuration receives
        // the float duration cut to whole seconds.
        String hours = !Float.isNaN(duration) ? formatDuration((int) duration) : "";
        timeText.setText(hours);
        String cs = !Float.isNaN(cost) ? "$ " + String.format("%.2f", cost) : "$ 0";
        costText.setText(cs);
        String ds = !Float.isNaN(distance) ? String.format("%.1f", distance) + "" : "";
        distanceText.setText(ds);

        String fs = !Float.isNaN(fuel) ? String.format("%.1f", fuel) + "" : "";
        fuelText.setText(fs);

        // Speed is blank when speed / duration is NaN, which happens for a NaN speed or for a zero
        // speed over zero duration, such as a day without trips.
        String vs = !Float.isNaN(speed / duration) ? String.format("%.1f", speed) + "" : "";
        speedInfoText.setText(vs);
    }

    /**
     * Splits seconds into hours, minutes and seconds: 3725 gives h = 1, m = (3725 - 3600) / 60 = 2
     * and s = 3725 - 3720 = 5, shown as '1 h 2 min 5sec'.
     */
    private String formatDuration(int duration) {
        int h = duration / 60 / 60;
        int m = (duration - hoursToSeconds(h)) / 60;
        int s = duration - (hoursToSeconds(h) + minutesToSeconds(m));

        String str = String.valueOf(h) + " h " + String.valueOf(m) + " min " + s + "sec";
        return str;
    }

    /**
     * The day key format. It and the year and month formats below use the default time zone, so
     * keys follow local calendar days.
     */
    private String formatDate(long timestamp) {
        Date date = new Date(timestamp);
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
        return simpleDateFormat.format(date);
    }

    private String formatYear(long timestamp) {
        Date date = new Date(timestamp);

        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy", Locale.getDefault());
        return simpleDateFormat.format(date);
    }

    private String formatMonth(long timestamp) {
        Date date = new Date(timestamp);
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM", Locale.getDefault());
        return simpleDateFormat.format(date);
    }

    /**
     * Builds the x label for one slot of a week, month or year line chart. Week slot n is the
     * week's start date plus n days, shown as MMM-dd. A month key plus slot n parses as day n of
     * that month, and a year key plus slot n parses as month n, shown by its short name. The Day
     * format ('%02d:00') is not reached from loadChart, which labels day points by clock time.
     */
    private String formatAxisLabel(String key, int slot) {
        String label = "";


        if (AnalysisConstants.range == AnalysisConstants.DAY) {
            label = String.format("%02d", slot) + ":00";
        } else if (AnalysisConstants.range == AnalysisConstants.WEEK) {
            String[] dates = key.split(" ~ ");
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
            Calendar calendar = Calendar.getInstance();
            try {
                calendar.setTime(sdf.parse(dates[0]));
            } catch (ParseException e) {
                e.printStackTrace();
            }
            calendar.add(Calendar.DATE, slot);
            String day = formatTime(calendar.getTime().getTime(), new SimpleDateFormat("MMM-dd", Locale.getDefault()));
            label = String.valueOf(day);
        } else if (AnalysisConstants.range == AnalysisConstants.MONTH) {

            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
            Date date = null;
            try {
                // The slot is not zero-padded, which SimpleDateFormat accepts for dd, so a month
                // key plus '-5' reads as day 5 of that month.
                date = sdf.parse(key + "-" + slot);
            } catch (ParseException e) {
                e.printStackTrace();
            }
            String day = new SimpleDateFormat("MMM-dd").format(date);
            label = String.valueOf(day);
        } else if (AnalysisConstants.range == AnalysisConstants.YEAR) {


            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM");
            Date date = null;
            try {
                // Slots 1 to 12 map to months, so a year key plus '-3' parses as March of that
                // year.
                date = sdf.parse(key + "-" + slot);
            } catch (ParseException e) {
                e.printStackTrace();
            }
            String month = new SimpleDateFormat("MMM").format(date);
            label = String.valueOf(month);
        }

        return label;
    }

    /**
     * A thinner line at half the tallest bar, labelled in the current metric's units; a 40 km
     * maximum gives a line at 20 labelled '20.0'.
     */
    private LimitLine createHalfLimitLine(float total) {
        float value = total / 2f;

        LimitLine ll = new LimitLine(value, formatValue(value));
        ll.setLineWidth(1f);
        ll.setLabelPosition(LimitLine.LimitLabelPosition.RIGHT_TOP);
        ll.setTextSize(10f);

        return ll;
    }

    /**
     * Counts whole days between two yyyy-MM-dd strings, later minus earlier; both strings parse to
     * local midnight.
     */
    private int daysBetween(String date, String toDate) {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());

        long from = parseTime(date, sdf);
        long to = parseTime(toDate, new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()));
        // Rounded so that a day shortened by a DST change still counts as a whole day.
        int dayCount = (int) Math.round((to - from) / (double) (1000 * 60 * 60 * 24));

        return dayCount;
    }

    /**
     * Counts months from the later calendar back to the earlier one, adding a month-field
     * difference that may be negative to the year difference. Example: the oldest point in
     * November (month 10) and now in February (month 1) one year later give 12 + (1 - 10) = 3, so
     * monthKeys gets 4 entries.
     */
    private int monthsBetween(Calendar dayStartCalendar, Calendar latestCalendar, int yearSpan) {
        int monthSpan = (dayStartCalendar.get(Calendar.MONTH) - latestCalendar.get(Calendar.MONTH));

        int monthCount = yearSpan * 12 + monthSpan;

        return monthCount;
    }

    /**
     * Formats a limit-line label in the current metric's units. Speed, fuel and distance get one
     * decimal, cost gets dollars with two decimals, and time gets h/min/sec; an unknown metric
     * gives an empty label.
     */
    private String formatValue(float value) {
        String label = "";
        if (AnalysisConstants.infoMode == AnalysisConstants.SPEED) {
            label = String.format("%.1f", value) + "";
        } else if (AnalysisConstants.infoMode == AnalysisConstants.FUEL) {
            label = String.format("%.1f", value) + "";
        } else if (AnalysisConstants.infoMode == AnalysisConstants.DISTANCE) {
            label = String.format("%.1f", value) + "";
        } else if (AnalysisConstants.infoMode == AnalysisConstants.COST) {
            label = "$ " + String.format("%.2f", value);
        } else if (AnalysisConstants.infoMode == AnalysisConstants.TIME) {
            label = formatDuration((int) value);
        }

        return label;
    }

    /**
     * Calendar-year difference, second argument minus first. onCreate passes the oldest point
     * first, so the result is 0 or more as long as stored points are not later than now.
     */
    private int yearsBetween(Calendar dayStartCalendar, Calendar latestCalendar) {
        return latestCalendar.get(Calendar.YEAR) - dayStartCalendar.get(Calendar.YEAR);
    }

    /**
     * Counts whole weeks between the oldest point's week and the current week. Both calendars are
     * cloned, so the callers' instances keep their values. Dividing by 7 comes out even because
     * both ends are Sundays and daysBetween rounds away DST hours.
     */
    private int weeksBetween(Calendar calendar, Calendar latestCalendar) {
        // Counted between the Sundays that start the two weeks, as buildWeekRanges steps, whatever day the
        // locale starts its weeks on.
        Calendar fromWeek = (Calendar) calendar.clone();
        fromWeek.setFirstDayOfWeek(Calendar.SUNDAY);
        fromWeek.set(Calendar.DAY_OF_WEEK, Calendar.SUNDAY);
        Calendar toWeek = (Calendar) latestCalendar.clone();
        toWeek.setFirstDayOfWeek(Calendar.SUNDAY);
        toWeek.set(Calendar.DAY_OF_WEEK, Calendar.SUNDAY);
        int weekCount = daysBetween(formatDate(fromWeek.getTimeInMillis()), formatDate(toWeek.getTimeInMillis())) / 7;
        return weekCount;
    }

    /**
     * Produces weekCount + 1 'Sunday ~ Saturday' strings, starting with the week that holds the
     * parsed date. With Sunday as the first day, setting DAY_OF_WEEK moves back to that week's
     * Sunday; adding 6 days reaches Saturday and one more reaches the next Sunday, so the weeks
     * follow without gaps. The format parameter is used only to parse the input; the output is
     * yyyy-MM-dd.
     */
    private ArrayList<String> buildWeekRanges(String date, int weekCount, SimpleDateFormat simpleDateFormat) {
        SimpleDateFormat ymd = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
        SimpleDateFormat md = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
        ArrayList<String> weekRanges = new ArrayList<>();

        Calendar calendar = Calendar.getInstance();
        calendar.setFirstDayOfWeek(Calendar.SUNDAY);
        try {
            calendar.setTime(simpleDateFormat.parse(date));
        } catch (ParseException e) {
            e.printStackTrace();
        }

        for (int w = 0; w <= weekCount; w++) {
            calendar.set(Calendar.DAY_OF_WEEK, Calendar.SUNDAY);
            int week = calendar.get(Calendar.WEEK_OF_YEAR);
            calendar.set(Calendar.WEEK_OF_YEAR, week);
            String fromDate = formatTime(calendar.getTime().getTime(), md);
            calendar.add(Calendar.DATE, 6);

            String toDate = formatTime(calendar.getTime().getTime(), ymd);

            weekRanges.add(fromDate + " ~ " + toDate);
            calendar.add(Calendar.DATE, 1);
        }
        return weekRanges;
    }

    /**
     * Returns the start string plus daySpan further values, each one unit of field later and
     * formatted with the same pattern. A start month with a span of 2 and Calendar.MONTH gives
     * three consecutive yyyy-MM keys; a span of 0 or less returns the start alone.
     */
    private ArrayList<String> buildDateSequence(String date, int daySpan, int field, SimpleDateFormat simpleDateFormat) {
        ArrayList<String> dayRanges = new ArrayList<>();

        dayRanges.add(date);
        Calendar calendar = Calendar.getInstance();
        try {
            calendar.setTime(simpleDateFormat.parse(date));
        } catch (ParseException e) {
            e.printStackTrace();
        }

        if (daySpan != 0) {
            for (int step = 1; step <= daySpan; step++) {
                calendar.add(field, 1);
                dayRanges.add(simpleDateFormat.format(calendar.getTime()));
            }
        }

        return dayRanges;
    }

    /**
     * Copies each point into a new Location with an empty provider name. Only latitude, longitude,
     * bearing, speed (m/s, as calcDistance expects) and time are carried over.
     */
    private ArrayList<Location> toLocations(ArrayList<GpsPoint> points) {
        ArrayList<Location> locations = new ArrayList<>();

        for (int index = 0; index < points.size(); index++) {
            GpsPoint point = points.get(index);
            Location location = new Location("");
            location.setLatitude(point.getLatitude());
            location.setLongitude(point.getLongitude());
            location.setBearing(point.getBearing());
            location.setSpeed(point.getSpeed());
            location.setTime(point.getTime());
            locations.add(location);
        }
        return locations;
    }

    // Splits a track into trips: a trip starts after more than 10 s above the speed threshold
    // and ends after more than 2 min below it.
    private ArrayList<ArrayList<Location>> splitRoutes(ArrayList<Location> locations, boolean remove) {
        // Fewer than two points give null, which loadData checks for; with remove set to false,
        // the whole list comes back unfiltered as a single route.
        ArrayList<ArrayList<Location>> routes = null;

        if (locations.size() < 2)
            return null;

        routes = new ArrayList<>();

        boolean moving = false;
        long startTimestamp = -1;
        long stoppedTimestamp = -1;
        // 10 km/h expressed in m/s (about 2.78), for comparison with Location speeds.
        final float speedThreshold = 10f / 3.6f;
        ArrayList<Location> route = new ArrayList<>();

        if (!remove) {
            route.addAll(locations);
            routes.add(route);
            return routes;
        }


        // Holds a run of points that is not yet decided: a fast run before a trip starts, or a
        // slow run inside a trip.
        ArrayList<Location> buffer = new ArrayList<>();
        for (int index = 0; index < locations.size(); index++) {
            Location location = locations.get(index);
            float speed = location.getSpeed();

            if (!moving) {
                // The point that crosses 10 s is buffered before the check, so it joins the route:
                // points every second at 20 km/h from t = 0 start a trip at t = 11 s with 12
                // points. Any slow point discards the run and restarts the timer.
                if (speed > speedThreshold) {
                    buffer.add(location);
                    if (startTimestamp == -1) {
                        startTimestamp = location.getTime();
                    } else if (location.getTime() - startTimestamp > 10000) {
                        route.addAll(buffer);
                        buffer.clear();
                        moving = true;
                        stoppedTimestamp = -1;
                    }
                } else {
                    buffer.clear();
                    startTimestamp = -1;


                }
            } else {


                // A stop longer than 2 min closes the trip and discards its buffered slow points,
                // so the route ends at the last fast point before the stop.
                if (speed < speedThreshold) {
                    buffer.add(location);
                    if (stoppedTimestamp == -1) {
                        stoppedTimestamp = location.getTime();
                    } else if (location.getTime() - stoppedTimestamp > (1000 * 60 * 2)) {

                        buffer.clear();

                        routes.add(route);
                        route = new ArrayList<>();

                        moving = false;
                        startTimestamp = -1;
                        stoppedTimestamp = -1;
                    }

                } else {
                    // A shorter stop is kept: its buffered slow points go back into the route
                    // ahead of the fast point, so the trip stays continuous. A speed exactly at
                    // the threshold counts as moving here, but does not count when starting a
                    // trip.
                    if (route.size() > 0) {
                        route.addAll(buffer);
                        buffer.clear();
                    }
                    route.add(location);
                    stoppedTimestamp = -1;
                }
            }
        }

        // Leftover points are kept. These are the trailing slow points of an unfinished trip or,
        // when no trip is open, a fast run shorter than 10 s, which then becomes a route of its
        // own.
        if (buffer.size() > 0) {
            route.addAll(buffer);
        }
        if (route.size() > 0) {
            routes.add(route);
        }


        return routes;
    }

    /**
     * Creates the fragment, sets its context, device, device key and the GpsDatabase instance, and
     * shows it. These are plain fields, so they must be set here before onCreate runs.
     */
    public static void open(Context appContext, Application application, String deviceKey, CameraDevice device, boolean addToBackStack) {
        AnalysisFragment fragment = new AnalysisFragment();
        fragment.appContext = appContext;
        fragment.device = device;
        fragment.deviceKey = deviceKey;
        fragment.trackDatabase = GpsDatabase.getInstance(application);

        FragmentNavigator.show(fragment, addToBackStack);
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Created here so that onCreateView can use it to scale the view tree.
        displayHelper = new ViewScaler(getActivity(), 1080, 1920, 0);

        // Each open starts on the Day range with the Time metric, whatever the static fields held
        // before.
        AnalysisConstants.range = AnalysisConstants.DAY;
        AnalysisConstants.infoMode = AnalysisConstants.TIME;

        AnalysisPrefs.init(appContext);

        final long minTimestamp = trackDatabase.getMinTimestamp();

        // With no stored points no loader runs and isDataReady stays false, so the bar chart is
        // not drawn and the empty layout remains.
        if (minTimestamp == 0)
            return;

        ProgressDialogHelper.show(getActivity(), getString(StringRes.dialog_title), getString(StringRes.dialog_message));
        // Loading runs off the main thread. It writes fields that the UI thread reads later and
        // hands the first draw back through lineChart.post.
        new Thread(new Runnable() {
            @Override
            public void run() {
                dayStartCalendar = Calendar.getInstance();
                // Only the hour is cleared; callers read this calendar through formatDate and its
                // year and month fields, so the rest of the time has no effect.
                dayStartCalendar.set(Calendar.HOUR_OF_DAY, (int) 0);

                latestCalendar = Calendar.getInstance();
                latestCalendar.setTime(new Date(minTimestamp));

                // Days from the oldest point's day to today; dayKeys gets daySpan + 1 entries,
                // which is 2 when the first point was recorded yesterday.
                int daySpan = daysBetween(formatDate(minTimestamp), formatDate(dayStartCalendar.getTime().getTime()));
                int yearSpan = yearsBetween(latestCalendar, dayStartCalendar);

                int monthSpan = monthsBetween(dayStartCalendar, latestCalendar, yearSpan);

                weekSpan = weeksBetween(latestCalendar, dayStartCalendar);

                // The key lists are built before loadData, which adds one map entry per key and
                // sums them in day, month, year, week order.
                dayKeys = buildDateSequence(formatDate(minTimestamp), (int) daySpan, Calendar.DATE, new SimpleDateFormat("yyyy-MM-dd"));

                monthKeys = buildDateSequence(formatMonth(minTimestamp), (int) monthSpan, Calendar.MONTH, new SimpleDateFormat("yyyy-MM"));
                weekKeys = buildWeekRanges(formatDate(minTimestamp), weekSpan, new SimpleDateFormat("yyyy-MM-dd"));
                yearKeys = buildDateSequence(formatYear(minTimestamp), (int) yearSpan, Calendar.YEAR, new SimpleDateFormat("yyyy"));


                if (dayKeys.size() != 0) {
                    loadData();
                }

                ProgressDialogHelper.dismiss();

                // Set before lineChart is checked, so a view created after this point draws in
                // onCreateView, while a view that already exists gets the posted draw.
                isDataReady = true;
                if (lineChart != null) {
                    lineChart.post(new Runnable() {
                        @Override
                        public void run() {
                            // isAdded is checked because the fragment may have left the screen
                            // before the post runs; the draw uses whatever range is current at
                            // that moment.
                            if (dayKeys.size() != 0 && isAdded()) {
                                drawChart(currentStats(), currentKeys());
                            }
                        }
                    });
                }
            }
        }).start();
    }

    // Integrates the average speed (km/h) over each interval; timestamps are in ms, the result is in km.
    private double calcDistance(ArrayList<Location> locations) {
        // Example: speeds of 10 m/s and 15 m/s (36 and 54 km/h) taken 10000 ms apart average 45
        // km/h, giving 45 / 3.6e6 x 10000 = 0.125 km. A list with zero or one point gives 0.
        double roadDistance = 0d;

        int from = 0;
        int to = from + 1;
        while (to < locations.size()) {
            Location fromLocation = locations.get(from);
            Location toLocation = locations.get(to);

            float fromSpeed = fromLocation.getSpeed() * 3.6f;
            float toSpeed = toLocation.getSpeed() * 3.6f;
            long fromTimestamp = fromLocation.getTime();
            long toTimestamp = toLocation.getTime();
            long deltaTime = toTimestamp - fromTimestamp;

            float averageSpeed = (fromSpeed + toSpeed) / 2f;
            double deltaDistance = (double) (averageSpeed / 3.6E06f) * deltaTime;
            roadDistance += deltaDistance;

            from = to;
            to = from + 1;
        }
        return roadDistance;
    }

    /**
     * Gives the exclusive end of the slot loop in loadChart, used together with startIndex. Week
     * slots run 0 to 6, month slots 1 to the month's last day (a 30-day month gives 31), and year
     * slots 1 to 12. The Day range gives 0 and is not used.
     */
    private int periodLength(String date) {
        int length = 0;
        if (AnalysisConstants.range == AnalysisConstants.WEEK) {
            length = 7;
        } else if (AnalysisConstants.range == AnalysisConstants.MONTH) {
            Calendar calendar = Calendar.getInstance();
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM", Locale.getDefault());
            try {
                calendar.setTime(simpleDateFormat.parse(date));
            } catch (ParseException e) {
                e.printStackTrace();
            }
            int max = calendar.getActualMaximum(Calendar.DAY_OF_MONTH);
            length = max + 1;
        } else if (AnalysisConstants.range == AnalysisConstants.YEAR) {
            length = 13;
        }
        return length;
    }

    // Returns whole seconds.
    private double calcDuration(ArrayList<Location> locations) {
        // Summing the consecutive gaps equals the last point's time minus the first: points at 0,
        // 4000 and 9500 ms give 9500 ms, cut to 9 s by integer division. A null, empty or
        // single-point list gives 0.
        if (locations == null || locations.size() == 0)
            return 0;
        int r = 0;

        int n = 0;
        int m = n + 1;
        while (m < locations.size()) {
            long fromTime = locations.get(n).getTime();
            long toTime = locations.get(m).getTime();
            r += toTime - fromTime;

            n = m;
            m = n + 1;
        }
        return r / 1000;
    }

    /**
     * A thicker line at the tallest bar, labelled with its formatted value.
     */
    private LimitLine createMaxLimitLine(float maxValue) {
        LimitLine ll = new LimitLine(maxValue, formatValue(maxValue));
        ll.setLineWidth(2f);
        ll.setLabelPosition(LimitLine.LimitLabelPosition.RIGHT_TOP);
        ll.setTextSize(10f);

        return ll;
    }

    /**
     * Maps a bar's x index back to its key in the current range's list; an unknown range gives
     * null, which onValueSelected ignores.
     */
    private String keyAt(int index) {
        ArrayList<String> keys = null;

        if (AnalysisConstants.range == AnalysisConstants.DAY) {
            keys = dayKeys;
        } else if (AnalysisConstants.range == AnalysisConstants.WEEK) {
            keys = weekKeys;
        } else if (AnalysisConstants.range == AnalysisConstants.MONTH) {
            keys = monthKeys;
        } else if (AnalysisConstants.range == AnalysisConstants.YEAR) {
            keys = yearKeys;
        } else {
            return null;
        }
        return keys.get(index);
    }

    /**
     * Gives the y value of one slot in a week, month or year line chart, in km/h. Week and month
     * slots look up a day in dayStats, and year slots look up a month in monthStats. A missing
     * summary or a NaN speed gives 0.
     */
    private float slotSpeed(String key, int slot) {
        String storeKey = null;
        TripSummary tt = null;
        float speed = 0f;
        if (AnalysisConstants.range == AnalysisConstants.WEEK) {
            String[] dates = key.split(" ~ ");
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
            Calendar calendar = Calendar.getInstance();
            try {
                calendar.setTime(sdf.parse(dates[0]));
            } catch (ParseException e) {
                e.printStackTrace();
            }
            // Slot n is n days after the week's Sunday, formatted back into a day key.
            calendar.add(Calendar.DATE, slot);
            storeKey = formatTime(calendar.getTime().getTime(), sdf);
            tt = dayStats.get(storeKey);

        } else if (AnalysisConstants.range == AnalysisConstants.MONTH) {

            // The slot is padded to two digits to match day keys, so slot 5 gives '-05'.
            storeKey = key + "-" + String.format("%02d", slot);
            tt = dayStats.get(storeKey);
        } else if (AnalysisConstants.range == AnalysisConstants.YEAR) {

            // Year slots pad the month the same way, so 3 gives 'yyyy-03'.
            storeKey = key + "-" + String.format("%02d", slot);
            tt = monthStats.get(storeKey);
        }

        if (tt != null) {
            // Monthly speed fields are sums of daily speeds, so year slots recompute km/h from
            // distance and hours.
            if (AnalysisConstants.range == AnalysisConstants.YEAR) {
                speed = (float) (0f + (tt.getDistance() / (tt.getDuration() / 3600f)));
            } else {
                speed = (float) (0f + tt.getSpeed());
            }
        }

        if (Float.isNaN(speed)) {
            return 0f;
        }

        return speed;
    }

    /**
     * Inflates and wires up the screen. The views must be bound before restoreRangeSelection and
     * restoreInfoSelection style them.
     */
    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        final View view = inflater.inflate(LayoutRes.mc_fragment_analysis, container, false);


        displayHelper.scaleViewTree(view);

        // Portrait orientation is requested each time the view is created.
        getActivity().setRequestedOrientation(
                ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);


        getActionBar().setCoverMode(false);
        getActionBar().show();
        getActionBar().setTitle("Tracking History");
        getActionBar().setRightButton(DrawableRes.mc_analysis_btn_map, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // routesByDay is filled by the loader thread, so it stays empty until loading
                // finishes, and stays empty when there are no stored points.
                if (routesByDay.size() != 0) {
                    TrackingMapFragment.show(false, getContext(), routesByDay, device, deviceKey, selectedDay);
                } else {

                    AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                    builder.setTitle("Warning").setMessage("No Data").setPositiveButton("Cancel", null).show();
                }
            }
        });

        dayTab = (RelativeLayout) view.findViewById(IdRes.analysis_top_bar_day);
        dayTab.setOnClickListener(rangeClickListener);

        weekTab = (RelativeLayout) view.findViewById(IdRes.analysis_top_bar_week);
        weekTab.setOnClickListener(rangeClickListener);

        monthTab = (RelativeLayout) view.findViewById(IdRes.analysis_top_bar_month);
        monthTab.setOnClickListener(rangeClickListener);

        yearTab = (RelativeLayout) view.findViewById(IdRes.analysis_top_bar_year);
        yearTab.setOnClickListener(rangeClickListener);
        timeTitleText = (TextView) view.findViewById(IdRes.analysis_txt_title_time);
        costTitleText = (TextView) view.findViewById(IdRes.analysis_txt_title_cost);
        distanceTitleText = (TextView) view.findViewById(IdRes.analysis_txt_title_distance);
        fuelTitleText = (TextView) view.findViewById(IdRes.analysis_txt_title_fuel);

        timeText = (TextView) view.findViewById(IdRes.analysis_txt_time);
        costText = (TextView) view.findViewById(IdRes.analysis_txt_cost);
        distanceText = (TextView) view.findViewById(IdRes.analysis_txt_distance);
        fuelText = (TextView) view.findViewById(IdRes.analysis_txt_fuel);
        maxSpeedText = (TextView) view.findViewById(IdRes.analysis_max_speed);
        speedChartLayout = (RelativeLayout) view.findViewById(IdRes.analysis_speed_line_chart);
        speedTitleText = (TextView) view.findViewById(IdRes.analysis_txt_title_speed);

        speedInfoText = (TextView) view.findViewById(IdRes.analysis_txt_info_speed);

        timeInfoLayout = (RelativeLayout) view.findViewById(IdRes.analysis_info_time);
        timeInfoLayout.setOnClickListener(infoClickListener);
        costInfoLayout = (RelativeLayout) view.findViewById(IdRes.analysis_info_cost);
        costInfoLayout.setOnClickListener(infoClickListener);
        distanceInfoLayout = (RelativeLayout) view.findViewById(IdRes.analysis_info_distance);
        distanceInfoLayout.setOnClickListener(infoClickListener);
        fuelInfoLayout = (RelativeLayout) view.findViewById(IdRes.analysis_info_fuel);
        fuelInfoLayout.setOnClickListener(infoClickListener);
        speedInfoLayout = (RelativeLayout) view.findViewById(IdRes.analysis_info_speed);
        speedInfoLayout.setOnClickListener(infoClickListener);

        dayLabel = (TextView) view.findViewById(IdRes.analysis_txt_day);
        weekLabel = (TextView) view.findViewById(IdRes.analysis_txt_week);
        monthLabel = (TextView) view.findViewById(IdRes.analysis_txt_month);
        yearLabel = (TextView) view.findViewById(IdRes.analysis_txt_year);
        dateText = (TextView) view.findViewById(IdRes.msg_date);
        dayIcon = (ImageView) view.findViewById(IdRes.analysis_img_day);
        weekIcon = (ImageView) view.findViewById(IdRes.analysis_img_week);
        monthIcon = (ImageView) view.findViewById(IdRes.analysis_img_month);
        yearIcon = (ImageView) view.findViewById(IdRes.analysis_img_year);

        restoreRangeSelection();

        scrollView = (ScrollView) view.findViewById(IdRes.analysis_scrollview);

        barChart = (BarChart) view.findViewById(IdRes.tracking_bar_chart);
        // Bar taps, and the highlights drawChart sets itself, arrive in onValueSelected.
        barChart.setOnChartValueSelectedListener(this);
        barChart.setDrawBarShadow(false);
        barChart.setDrawValueAboveBar(true);
        barChart.setDescription("");

        barChart.setPinchZoom(false);

        barChart.setDrawGridBackground(false);
        // Scaling is off so that the fixed visible range set in drawChart holds.
        barChart.setScaleXEnabled(false);
        barChart.setScaleYEnabled(false);

        lineChart = (LineChart) view.findViewById(IdRes.line_chart);
        lineChart.setOnChartGestureListener(this);
        progressBar = (ProgressBar) view.findViewById(IdRes.progress_line_chart);

        // Must run after lineChart and the speed views are bound, because the speed metric can
        // open and animate the line chart.
        restoreInfoSelection();

        // Covers loading that finished before this view existed; otherwise the loader thread posts
        // the draw.
        if (isDataReady)
            drawChart(currentStats(), currentKeys());

        return view;
    }

    /**
     * Sets one of three states for the speed panel. CHART_OPEN highlights the panel, shows the
     * line chart and animates it over 1000 ms. CHART_CLOSED clears the highlight and hides the
     * chart, and any other value, such as HIGHLIGHTED, keeps the highlight but hides the chart.
     */
    private void updateSpeedPanel(int mode) {
        if (mode == AnalysisConstants.CHART_OPEN) {
            speedInfoLayout.setBackgroundResource(ColorRes.mc_main_bg_level1);
            speedTitleText.setTextColor(getResources().getColor(ColorRes.white));
            speedInfoText.setTextColor(getResources().getColor(ColorRes.white));
            speedChartLayout.setVisibility(View.VISIBLE);
            lineChart.animateY(1000);
        } else if (mode == AnalysisConstants.CHART_CLOSED) {
            speedInfoLayout.setBackgroundResource(0);
            speedTitleText.setTextColor(getResources().getColor(ColorRes.mc_analysis_txt_title_bg));
            speedInfoText.setTextColor(getResources().getColor(ColorRes.black));
            speedChartLayout.setVisibility(View.GONE);
        } else {
            speedInfoLayout.setBackgroundResource(ColorRes.mc_main_bg_level1);
            speedTitleText.setTextColor(getResources().getColor(ColorRes.white));
            speedInfoText.setTextColor(getResources().getColor(ColorRes.white));
            speedChartLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Runs for user taps and for drawChart's highlight; an entry's x index is its key's position.
     * A Day selection is remembered for the map, then the date label, stored index, summary and
     * line chart are updated for that key. A null entry does nothing.
     */
    @Override
    public void onValueSelected(Entry entry, int dataSetIndex, Highlight highlight) {
        if (entry == null)
            return;

        String key = keyAt(entry.getXIndex());

        if (key != null) {

            if (AnalysisConstants.range == AnalysisConstants.DAY) {
                selectedDay = key;
            }
            dateText.setText(key);
            setIndex(entry.getXIndex());
            updateSummary(key);
            loadChart(key);
        }
    }

    /**
     * Redraws the bar chart for the current range, closing the speed chart first when showAxis is
     * true. An unknown range returns without drawing.
     */
    private void refreshChart(boolean showAxis) {
        HashMap<String, TripSummary> currentStats = null;
        ArrayList<String> currentKeys = null;

        if (AnalysisConstants.range == AnalysisConstants.DAY) {
            if (showAxis)
                updateSpeedPanel(AnalysisConstants.CHART_CLOSED);
            currentStats = dayStats;
            currentKeys = dayKeys;
        } else if (AnalysisConstants.range == AnalysisConstants.WEEK) {

            if (showAxis)
                updateSpeedPanel(AnalysisConstants.CHART_CLOSED);
            currentStats = weekStats;
            currentKeys = weekKeys;
        } else if (AnalysisConstants.range == AnalysisConstants.MONTH) {

            if (showAxis)
                updateSpeedPanel(AnalysisConstants.CHART_CLOSED);
            currentStats = monthStats;
            currentKeys = monthKeys;

        } else if (AnalysisConstants.range == AnalysisConstants.YEAR) {

            if (showAxis)
                updateSpeedPanel(AnalysisConstants.CHART_CLOSED);
            currentStats = yearStats;
            currentKeys = yearKeys;
        } else {
            return;
        }

        drawChart(currentStats, currentKeys);
    }

    // Values of past days are cached in the preferences; today's values are always recomputed.
    private void loadData() {


        // Today's key, compared with each day key so that the day still being recorded skips the
        // cache.
        String today = formatDate(dayStartCalendar.getTime().getTime());
        if (dayKeys.size() != 0) {

            for (String key : dayKeys) {

                ArrayList<Location> locations = new ArrayList<>();

                // Each day spans local time 00:00:00 to 23:59:59; a parse failure makes that bound
                // 0.
                long fromTime = parseTime(key, new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()));
                long toTime = parseTime(key + " 23:59:59", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()));

                ArrayList<GpsPoint> dayPoints = trackDatabase.queryByTimeRange(fromTime, toTime, false);
                // The map keeps the whole day unsplit, while the trips are computed from a second,
                // separate copy of the same points.
                routesByDay.put(key, toLocations(dayPoints));

                ArrayList<ArrayList<Location>> segments = splitRoutes(toLocations(dayPoints), true);
                TripSummary daySummary = null;

                if (!key.equals(today)) {
                    // Each cached value is a string stored under '<name>_<day>'. The default
                    // 'false' means no value is stored yet, so the value is computed from the
                    // trips and written back for later opens to read.
                    String d = AnalysisPrefs.readString(AnalysisConstants.durationKey + "_" + key, "false");
                    float duration = 0f;
                    if (d.equals("false")) {
                        if (segments != null && segments.size() != 0) {
                            for (int j = 0; j < segments.size(); j++) {

                                // Only trip durations are summed, so time outside trips, including
                                // stops over 2 min, is not counted.
                                duration = (float) (duration + calcDuration(segments.get(j)));
                            }
                        }
                        AnalysisPrefs.writeString(AnalysisConstants.durationKey + "_" + key, String.valueOf(duration));
                    } else {
                        duration = Float.parseFloat(d);
                    }

                    String distance = AnalysisPrefs.readString(AnalysisConstants.distanceKey + "_" + key, "false");

                    double distanceKm = 0d;
                    if (distance.equals("false")) {
                        if (segments != null && segments.size() != 0) {

                            for (int j = 0; j < segments.size(); j++) {
                                distanceKm = distanceKm + calcDistance(segments.get(j));
                            }
                        }
                        AnalysisPrefs.writeString(AnalysisConstants.distanceKey + "_" + key, String.valueOf(distanceKm));
                    } else {
                        // Read back with Float.parseFloat, so a cached distance has float
                        // precision even though it was written from a double.
                        distanceKm = Float.parseFloat(distance);

                    }

                    String speed = AnalysisPrefs.readString(AnalysisConstants.speedKey + "_" + key, "false");
                    double averageSpeed = 0d;
                    if (speed.equals("false")) {
                        if (distanceKm > 0) {
                            // Kilometres divided by hours, written to the cache; a day with no
                            // distance stores 0.
                            averageSpeed = distanceKm / (duration / 3600f);
                        }
                        AnalysisPrefs.writeString(AnalysisConstants.speedKey + "_" + key, String.valueOf(averageSpeed));
                    } else {
                        averageSpeed = Float.parseFloat(speed);
                    }

                    String litres = AnalysisPrefs.readString(AnalysisConstants.fuelKey + "_" + key, "false");
                    double litresFuel = 0d;
                    if (litres.equals("false")) {
                        if (distanceKm > 0) {
                            // Fuel is the distance divided by 6, so 12 km gives 2.0; a day with no
                            // distance stores 0.
                            litresFuel = distanceKm / 6f;
                        }
                        AnalysisPrefs.writeString(AnalysisConstants.fuelKey + "_" + key, String.valueOf(litresFuel));
                    } else {
                        litresFuel = Float.parseFloat(litres);
                    }

                    String cost = AnalysisPrefs.readString(AnalysisConstants.costKey + "_" + key, "false");

                    double dollar = 0d;

                    if (cost.equals("false")) {
                        if (averageSpeed > 0) {
                            // Cost is fuel times 25.20, computed only when the average speed is
                            // positive, so 2.0 gives 50.4.
                            dollar = litresFuel * 25.20f;
                        }

                        AnalysisPrefs.writeString(AnalysisConstants.costKey + "_" + key, String.valueOf(dollar));
                    } else {
                        dollar = Float.parseFloat(cost);
                    }
                    // The summary's speed is recomputed as 3600 x km / s instead of using the
                    // cached averageSpeed, so 12 km over 1800 s gives 24. A day with no trips
                    // gives 0 / 0, a NaN speed that slotSpeed turns into 0 and updateSummary shows
                    // as blank.
                    daySummary = new TripSummary(duration, distanceKm, 3600 * distanceKm / duration, litresFuel, dollar);
                } else {
                    // Today's values are computed directly with the same fuel and cost factors and
                    // nothing is written to the cache; unlike past days, cost here does not need a
                    // positive average speed.
                    double distanceKm = 0d;
                    float duration = 0f;
                    if (segments != null) {
                        for (int j = 0; j < segments.size(); j++) {
                            duration = (float) (duration + calcDuration(segments.get(j)));
                            distanceKm = distanceKm + calcDistance(segments.get(j));

                        }
                    }
                    double litresPerKm = 6d;
                    double litresFuel = distanceKm / litresPerKm;
                    daySummary = new TripSummary(duration, distanceKm, (3600 * distanceKm / duration), litresFuel, litresFuel * 25.2f);
                }
                dayStats.put(key, daySummary);
            }
        }


        // Months are summed from dayStats by key prefix, so 'yyyy-MM' gathers the days of that
        // month and the speed field becomes a sum of daily speeds. dayStats must be complete
        // before this runs.
        if (monthKeys.size() != 0) {

            for (String month : monthKeys) {

                float duration = 0f;
                double speed = 0d;
                double distanceKm = 0d;
                double fuel = 0d;
                double cost = 0d;

                Iterator it = dayStats.entrySet().iterator();
                while (it.hasNext()) {
                    Map.Entry pair = (Map.Entry) it.next();
                    String key = (String) pair.getKey();
                    TripSummary tt = (TripSummary) pair.getValue();

                    if (key.startsWith(month)) {
                        duration = duration + tt.getDuration();
                        speed = speed + tt.getSpeed();
                        distanceKm = distanceKm + tt.getDistance();
                        fuel = fuel + tt.getFuel();
                        cost = cost + tt.getCost();
                    }
                }
                monthStats.put(month, new TripSummary(duration, distanceKm, speed, fuel, cost));
            }
        }

        // Years are summed from monthStats in the same way, so the months must be done first.
        if (yearKeys.size() != 0) {
            for (String year : yearKeys) {

                float duration = 0f;
                double speed = 0d;
                double distanceKm = 0d;
                double fuel = 0d;
                double cost = 0d;

                Iterator it = monthStats.entrySet().iterator();
                while (it.hasNext()) {
                    Map.Entry pair = (Map.Entry) it.next();

                    String key = (String) pair.getKey();
                    TripSummary tt = (TripSummary) pair.getValue();

                    if (key.startsWith(year)) {
                        duration = duration + tt.getDuration();
                        speed = speed + tt.getSpeed();
                        distanceKm = distanceKm + tt.getDistance();
                        fuel = fuel + tt.getFuel();
                        cost = cost + tt.getCost();
                    }

                }
                yearStats.put(year, new TripSummary(duration, distanceKm, speed, fuel, cost));
            }
        }

        // Weeks are rebuilt from dayStats, stepping Sunday to Saturday from the oldest day as
        // buildWeekRanges does, so the keys written here match weekKeys text for text.
        if (weekKeys.size() != 0) {

            SimpleDateFormat sdftime = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
            Calendar calendar = Calendar.getInstance();
            calendar.setFirstDayOfWeek(Calendar.SUNDAY);
            try {
                calendar.setTime(new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).parse(dayKeys.get(0)));
            } catch (ParseException e) {
                e.printStackTrace();
            }
            for (int w = 0; w <= weekSpan; w++) {
                ArrayList<GpsPoint> weekPoints = new ArrayList<>();
                // Moves back to the Sunday of the current week, since Sunday is set as the first
                // day above. Days before the oldest point or after today have no dayStats entry
                // and add nothing.
                calendar.set(Calendar.DAY_OF_WEEK, Calendar.SUNDAY);
                String fromDay = formatTime(calendar.getTime().getTime(), new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()));
                float duration = 0f;
                double speed = 0d;
                double distanceKm = 0d;
                double fuel = 0d;
                double cost = 0d;

                for (int d = 0; d < 7; d++) {
                    int week = calendar.get(Calendar.WEEK_OF_YEAR);
                    calendar.set(Calendar.WEEK_OF_YEAR, week);
                    String key = formatDate(calendar.getTime().getTime());

                    Iterator it = dayStats.entrySet().iterator();
                    while (it.hasNext()) {
                        Map.Entry pair = (Map.Entry) it.next();

                        String dayKey = (String) pair.getKey();
                        TripSummary tt = (TripSummary) pair.getValue();
                        // A full yyyy-MM-dd prefix matches only that exact day's key.
                        if (dayKey.startsWith(key)) {

                            duration = duration + tt.getDuration();
                            speed = speed + tt.getSpeed();
                            distanceKm = distanceKm + tt.getDistance();
                            fuel = fuel + tt.getFuel();
                            cost = cost + tt.getCost();
                        }
                    }
                    // The calendar is not advanced after the seventh day, so it is still on
                    // Saturday when toDay is read, and then moves to the next Sunday below.
                    if (d != 6)
                        calendar.add(Calendar.DAY_OF_MONTH, 1);
                }
                String toDay = formatTime(calendar.getTime().getTime(), sdftime);
                weekStats.put(fromDay + " ~ " + toDay, new TripSummary(duration, distanceKm, speed, fuel, cost));
                calendar.add(Calendar.DAY_OF_MONTH, 1);
            }
        }

        // Each range starts on its newest period.
        dayIndex = dayKeys.size() - 1;
        weekIndex = weekKeys.size() - 1;
        monthIndex = monthKeys.size() - 1;
        yearIndex = yearKeys.size() - 1;
    }

    /**
     * Key list for the current range, or null for an unknown one.
     */
    private ArrayList<String> currentKeys() {
        if (AnalysisConstants.range == AnalysisConstants.DAY) {
            return dayKeys;
        }
        if (AnalysisConstants.range == AnalysisConstants.WEEK) {
            return weekKeys;
        }
        if (AnalysisConstants.range == AnalysisConstants.MONTH) {
            return monthKeys;
        }
        if (AnalysisConstants.range == AnalysisConstants.YEAR) {
            return yearKeys;
        }
        return null;
    }

    /**
     * Summary map matching currentKeys, or null for an unknown range.
     */
    private HashMap<String, TripSummary> currentStats() {
        if (AnalysisConstants.range == AnalysisConstants.DAY) {
            return dayStats;
        }
        if (AnalysisConstants.range == AnalysisConstants.WEEK) {
            return weekStats;
        }
        if (AnalysisConstants.range == AnalysisConstants.MONTH) {
            return monthStats;
        }
        if (AnalysisConstants.range == AnalysisConstants.YEAR) {
            return yearStats;
        }
        return null;
    }

    /**
     * The stored selected bar for the current range, or 0 for an unknown one.
     */
    private int currentIndex() {
        if (AnalysisConstants.range == AnalysisConstants.DAY) {
            return dayIndex;
        }
        if (AnalysisConstants.range == AnalysisConstants.WEEK) {
            return weekIndex;
        }
        if (AnalysisConstants.range == AnalysisConstants.MONTH) {
            return monthIndex;
        }
        if (AnalysisConstants.range == AnalysisConstants.YEAR) {
            return yearIndex;
        }

        return 0;
    }

    /**
     * The first slot in loadChart's loop: week slots are day offsets from Sunday and start at 0,
     * while month slots (days of the month) and year slots (month numbers) start at 1.
     */
    private int startIndex() {
        if (AnalysisConstants.range == AnalysisConstants.DAY) {
            return 0;
        }
        if (AnalysisConstants.range == AnalysisConstants.WEEK) {
            return 0;
        }
        if (AnalysisConstants.range == AnalysisConstants.MONTH) {
            return 1;
        }
        if (AnalysisConstants.range == AnalysisConstants.YEAR) {
            return 1;
        }

        return 0;
    }

    /**
     * The number of bars shown at once, used as both the minimum and the maximum visible range in
     * drawChart.
     */
    private int visibleRange() {
        if (AnalysisConstants.range == AnalysisConstants.DAY) {
            return 7;
        }
        if (AnalysisConstants.range == AnalysisConstants.WEEK) {
            return 4;
        }
        if (AnalysisConstants.range == AnalysisConstants.MONTH) {
            return 5;
        }
        if (AnalysisConstants.range == AnalysisConstants.YEAR) {
            return 5;
        }

        return 5;
    }

    /**
     * Clearing the highlight leaves the summary and the line chart as they were.
     */
    @Override
    public void onNothingSelected() {

    }

    /**
     * The line chart's gesture callbacks have empty bodies.
     */
    @Override
    public void onChartGestureEnd(MotionEvent me, ChartTouchListener.ChartGesture lastPerformedGesture) {

    }

    @Override
    public void onChartDoubleTapped(MotionEvent me) {

    }

    @Override
    public void onChartScale(MotionEvent me, float dX, float dY) {

    }

    @Override
    public void onChartLongPressed(MotionEvent me) {

    }

    @Override
    public void onChartTranslate(MotionEvent me, float dX, float dY) {

    }

    @Override
    public void onChartGestureStart(MotionEvent me, ChartTouchListener.ChartGesture lastPerformedGesture) {

    }

    @Override
    public void onChartSingleTapped(MotionEvent me) {

    }

    @Override
    public void onChartFling(MotionEvent me1, MotionEvent me2, float velocityX, float velocityY) {

    }

    /**
     * Parses a date string to epoch milliseconds with the given pattern; text that fails to parse
     * is logged and gives 0.
     */
    public long parseTime(String date, SimpleDateFormat sdf) {
        long lastSeconds = 0;
        try {
            lastSeconds = sdf.parse(date).getTime();
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return lastSeconds;
    }

    /**
     * Loads the speed line chart for one key on a worker thread and posts the result back. Each
     * call takes a new number from chartLoad, and both the loop and the posted update compare
     * against it, so only the latest selection reaches the chart.
     */
    private void loadChart(final String key) {
        progressBar.setVisibility(View.VISIBLE);
        lineChart.clear();
        lineChart.setNoDataText("");
        final int load = ++chartLoad;
        new Thread(new Runnable() {
            @Override
            public void run() {
                final ArrayList<Entry> yValues = new ArrayList<>();
                final ArrayList<String> xValues = new ArrayList<>();
                int seq = 0;
                int start = startIndex();

                // Week, month and year charts plot one point per slot from the stored summaries,
                // while the day chart plots the day's raw points.
                if (AnalysisConstants.range != AnalysisConstants.DAY) {
                    int end = periodLength(key);
                    for (int slot = start; slot < end; slot++) {
                        xValues.add(formatAxisLabel(key, slot));
                        Entry entry = new Entry(
                                slotSpeed(key, slot), seq++);
                        yValues.add(entry);
                    }
                } else {

                    long fromTime = parseTime(key + " 00:00:00", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()));
                    long toTime = parseTime(key + " 23:59:59", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()));
                    ArrayList<GpsPoint> points = trackDatabase.queryByTimeRange(fromTime, toTime, true);
                    // With more than 500 points only every n-th point is plotted.
                    int delta = points.size() / 500;

                    // With 1700 points delta is 3, so indices 0, 3, ... 1698 are kept, 567 points
                    // in all; 501 to 999 points give a delta of 1 and keep every point. Up to 500
                    // points delta is 0 and is not used. The loop stops early once a newer load
                    // has started.
                    for (int index = 0; index < points.size() && load == chartLoad; index++) {
                        Entry entry = null;
                        if (points.size() > 500) {
                            if (index % delta != 0) {
                                continue;
                            }
                            GpsPoint point = points.get(index);
                            xValues.add(formatTime(points.get(index).getTime(), new SimpleDateFormat("HH:mm:ss", Locale.getDefault())));
                            // Speeds are stored in m/s and plotted in km/h.
                            entry = new Entry(point.getSpeed() * 3.6f, seq++);
                        } else {
                            GpsPoint point = points.get(index);
                            xValues.add(formatTime(points.get(index).getTime(), new SimpleDateFormat("HH:mm:ss", Locale.getDefault())));
                            entry = new Entry(point.getSpeed() * 3.6f, seq++);
                        }
                        yValues.add(entry);
                    }
                }
                // A load that a newer one has replaced posts nothing.
                if (load == chartLoad) {
                    lineChart.post(new Runnable() {
                        @Override
                        public void run() {
                            // the screen may have been left, or another day picked, while the chart loaded
                            if (!isAdded() || load != chartLoad)
                                return;
                            LineDataSet set = new LineDataSet(
                                    yValues, "DataSet 1");

                            set.enableDashedLine(10f, 5f, 0f);
                            set.setColor(Color.BLACK);

                            set.setCircleColor(Color.BLACK);
                            set.setLineWidth(1f);
                            set.setCircleRadius(3f);
                            set.setDrawCircleHole(false);

                            set.setValueTextSize(9f);
                            set.setDrawFilled(true);
                            set.setDrawCircles(false);
                            set.setFillColor(getResources().getColor(ColorRes.mc_dialog_divider));


                            ArrayList<ILineDataSet> dataSets = new ArrayList<ILineDataSet>();

                            dataSets.add(set);

                            LineData data = new LineData(xValues, dataSets);
                            lineChart.setData(data);

                            lineChart.getLegend().setEnabled(false);


                            // For day charts this flips the cubic-curve flag of each set; the set
                            // was created just above, so the result is the opposite of the library
                            // default.
                            if (AnalysisConstants.range == AnalysisConstants.DAY) {
                                for (Iterator iterator = ((LineData) lineChart.getData()).getDataSets().iterator(); iterator.hasNext();) {
                                    LineDataSet lineSet = (LineDataSet) iterator.next();
                                    if (lineSet.isDrawCubicEnabled())
                                        lineSet.setDrawCubic(false);
                                    else
                                        lineSet.setDrawCubic(true);
                                }
                            }

                            lineChart.setScaleMinima(0f, 0f);
                            lineChart.setExtraOffsets(0f, 0f, 0f, 0f);

                            lineChart.invalidate();

                            // The maximum of the plotted values in km/h, shown unformatted; for
                            // day charts with more than 500 points it covers only the sampled
                            // points.
                            maxSpeedText.setText("Max Speed: " + lineChart.getLineData().getYMax());

                            progressBar.setVisibility(View.GONE);
                        }
                    });
                }
            }
        }).start();
    }


}
