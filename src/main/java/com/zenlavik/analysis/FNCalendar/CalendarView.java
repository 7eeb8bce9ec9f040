/*
 * Builds a vertical layout of one indicator row and six seven-cell weeks, all in code. It repaints
 * every cell through refresh() whenever the shown month, the selected date or the highlighted set
 * changes. Each cell keeps its Date in the view tag, so the shared click listener reads the tapped
 * day straight from it. Cells outside the shown month get a null tag and no text. shownMonth is
 * always held at day 1, so stepping by a month never overflows into the month after.
 */
package com.zenlavik.analysis.FNCalendar;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zenlavik.analysis.FNCalendar.listener.MonthChangeListener;
import com.zenlavik.analysis.FNCalendar.model.CalendarDay;
import com.zenlavik.analysis.FNCalendar.model.CalendarSelection;

import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

/**
 * A month grid: six weeks of day cells under a row with the previous/next month indicators. It opens on
 * the CalendarSelection day; a tap on a day selects it. Highlighted days are marked (activated cells),
 * the selected day is a selected cell.
 */
public class CalendarView extends LinearLayout {
    /**
     * Opaque ARGB fills: MARKED for highlighted days, PICKED for the selected one.
     */
    private static final int MARKED = 0xFFB5E61D;
    private static final int PICKED = 0xFF1E5AA8;

    private final Calendar shownMonth = Calendar.getInstance();
    /**
     * 6 rows × 7 columns, filled row by row, so a cell's index is row*7+col.
     */
    private final TextView[] cells = new TextView[42];
    private final TextView previous, next;
    private Date selected;
    private Set<CalendarDay> highlighted = new HashSet<CalendarDay>();
    private MonthChangeListener monthListener;

    public CalendarView(Context context) {
        this(context, null);
    }

    public CalendarView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        Calendar start = Calendar.getInstance();
        // CalendarSelection.month is zero-based, so it goes into Calendar.set unchanged.
        if (CalendarSelection.year != 0) {
            start.set(CalendarSelection.year, CalendarSelection.month, CalendarSelection.dayOfMonth);
        }
        selected = start.getTime();
        shownMonth.setTime(selected);
        shownMonth.set(Calendar.DAY_OF_MONTH, 1);

        LinearLayout indicators = new LinearLayout(context);
        previous = indicator("<", -1);
        next = indicator(">", 1);
        indicators.addView(previous, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        indicators.addView(next, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        addView(indicators);

        OnClickListener pick = new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only in-month cells carry a Date, so taps on blank cells change nothing.
                if (v.getTag() != null) {
                    selected = (Date) v.getTag();
                    refresh();
                }
            }
        };
        for (int row = 0; row < 6; row++) {
            LinearLayout week = new LinearLayout(context);
            for (int col = 0; col < 7; col++) {
                TextView cell = new TextView(context);
                cell.setGravity(Gravity.CENTER);
                cell.setPadding(0, 12, 0, 12);
                cell.setOnClickListener(pick);
                cells[row * 7 + col] = cell;
                week.addView(cell, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
            }
            addView(week);
        }
        // The indicators start invisible rather than gone, so their row keeps its height until
        // setIndicatorsVisibility(true).
        setIndicatorsVisibility(false);
        refresh();
    }

    private TextView indicator(String text, final int months) {
        TextView view = new TextView(getContext());
        view.setText(text);
        view.setGravity(Gravity.CENTER);
        view.setPadding(0, 12, 0, 12);
        view.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                shownMonth.add(Calendar.MONTH, months);
                refresh();
                if (monthListener != null) {
                    // Reports the new month's first day, because shownMonth stays on day 1.
                    monthListener.onMonthChanged(shownMonth.getTime());
                }
            }
        });
        return view;
    }

    public void setIndicatorsVisibility(boolean visible) {
        previous.setVisibility(visible ? VISIBLE : INVISIBLE);
        next.setVisibility(visible ? VISIBLE : INVISIBLE);
    }

    public void setOnMonthChangedListener(MonthChangeListener listener) {
        monthListener = listener;
    }

    public Date getDateSelected() {
        return selected;
    }

    public void setHighlightedDates(Set<CalendarDay> days) {
        // Copied, so later changes to the caller's set show only after another call.
        highlighted = new HashSet<CalendarDay>(days);
        refresh();
    }

    private void refresh() {
        Calendar day = (Calendar) shownMonth.clone();
        // Counts the days from the week's first day to the 1st. For Sunday-first weeks and a month
        // starting on Wednesday, 4-1=3, so the grid starts 3 days earlier. For Monday-first weeks
        // and a Sunday 1st, 1-2=-1, and -(-1)-7 moves 6 days back.
        int lead = day.get(Calendar.DAY_OF_WEEK) - day.getFirstDayOfWeek();
        day.add(Calendar.DATE, lead < 0 ? -lead - 7 : -lead);
        CalendarDay picked = CalendarDay.fromDate(selected);
        for (TextView cell : cells) {
            boolean inMonth = day.get(Calendar.MONTH) == shownMonth.get(Calendar.MONTH);
            CalendarDay cellDay = CalendarDay.fromDate(day.getTime());
            cell.setText(inMonth ? String.valueOf(day.get(Calendar.DAY_OF_MONTH)) : "");
            cell.setTag(inMonth ? day.getTime() : null);
            // A selected date outside the shown month leaves no cell selected until the grid turns
            // back to that month.
            cell.setSelected(inMonth && cellDay.equals(picked));
            cell.setActivated(inMonth && highlighted.contains(cellDay));
            // When a day is both selected and highlighted, the selected colour wins.
            cell.setBackgroundColor(cell.isSelected() ? PICKED : cell.isActivated() ? MARKED : Color.TRANSPARENT);
            cell.setTextColor(cell.isSelected() ? Color.WHITE : Color.BLACK);
            day.add(Calendar.DATE, 1);
        }
    }
}
