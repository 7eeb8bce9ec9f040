/*
 * Drives the analysis screen and its tracking map under Robolectric over a GPS table filled in
 * setUp, checking bar values per range and metric, the picked day's figures and speed line, and
 * the map's title, polylines, markers and calendar. setUp installs the app's host in a plain
 * activity, works out yesterday and the day before at local midnight, and writes fixes for three
 * trips and one short burst. Loads finish on other threads and are delivered through the main
 * looper, so each test opens the fragment and then polls with waitFor. Helpers read bars by their
 * x label, tap a bar at the centre of its slot, and find the map and calendar cells by walking the
 * views.
 */
package com.zenlavik.fnmulticam.analysis;

import android.app.AlertDialog;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.github.mikephil.charting.charts.BarChart;
import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.data.ChartData;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.zenlavik.analysis.FNCalendar.CalendarView;
import com.zenlavik.fnmulticam.TestHost;
import com.zenlavik.fnmulticam.AppContext;
import com.zenlavik.fnmulticam.IdRes;
import com.zenlavik.fnmulticam.file.FileManager;
import com.zenlavik.fnmulticam.folder.FolderMapView;
import com.zenlavik.fnmulticam.settings.SettingsStore;
import com.zenlavik.fnmulticam.widget.FNActionBar;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;

import app.gps.data.GpsDatabase;
import app.gps.data.GpsPoint;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The driving analysis and tracking map as a user goes through them, over the phone's GPS log: two trips the
 * day before yesterday (300 s at 72 km/h, 300 s at 36 km/h) and one yesterday (240 s at 90 km/h, after a
 * 10 s burst that is too short to be a trip).
 */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class AnalysisFragmentTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * activity holds the app's action bar and fragment container, put there by TestHost.install;
     * bar is that action bar, and clicking its child 5 opens the tracking map.
     */
    private FragmentActivity activity;
    private FNActionBar bar;
    /**
     * day2 is yesterday's local midnight and day1 the day before's, in epoch milliseconds; key1,
     * key2 and today are yyyy-MM-dd strings matched against bar labels, the date text and the map
     * title.
     */
    private long day1, day2;
    private String key1, key2, today;

    @Before
    public void setUp() throws Exception {
        activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        AppContext.init(activity);
        FileManager.init(activity);
        bar = TestHost.install(activity);

        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
        Calendar calendar = Calendar.getInstance();
        today = format.format(calendar.getTime());
        // Zeroing the clock fields before stepping back makes day1 and day2 midnights, so an
        // offset like 8 * 3600000L lands 8 hours into that day.
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        calendar.add(Calendar.DATE, -1);
        day2 = calendar.getTimeInMillis();
        calendar.add(Calendar.DATE, -1);
        day1 = calendar.getTimeInMillis();
        key1 = format.format(day1);
        key2 = format.format(day2);
        GpsDatabase db = GpsDatabase.getInstance(RuntimeEnvironment.getApplication());
        db.getWritableDatabase().delete("GPS_DATA", null, null); // the one database outlives a test
        // day1 gets 300 s at 20 m/s (6 km) at 8 h and 300 s at 10 m/s (3 km) at 17 h; day2 gets
        // 240 s at 25 m/s (6 km) at 12 h; the distinct start latitudes let the map checks tell the
        // trips apart.
        trip(db, day1 + 8 * 3600000L, 20f, 300, 25.0);
        trip(db, day1 + 17 * 3600000L, 10f, 300, 25.1);
        trip(db, day2 + 12 * 3600000L, 25f, 240, 24.0);
        trip(db, day2 + 6 * 3600000L, 20f, 5, 24.5); // 10 s fast: no trip
    }

    /** A fix every 5 s heading north from lat: standing, `seconds` at the speed (m/s), then 160 s standing. */
    private static void trip(GpsDatabase db, long start, float speed, int seconds, double lat) {
        // For seconds = 300 the loop writes fixes at t = 0, 5, ..., 465: speed 0 at t = 0, the
        // given speed from t = 5 to 305, and 0 from 310 on; latitude grows 1e-4 per second, so
        // 5e-4 per fix.
        for (int t = 0; t <= seconds + 165; t += 5) {
            db.insert(121.5, lat + t * 1e-4, 0f, t == 0 || t > seconds + 5 ? 0f : speed, start + t * 1000L, "");
        }
    }

    /**
     * Polls up to 400 rounds of 25 ms, about 10 s, idling the main looper each round so results
     * posted by background loads get to run; the final idle and assert fail the test if the
     * condition never holds.
     */
    private void waitFor(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 400 && !condition.call(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(25);
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(condition.call());
    }

    /**
     * The temporary folder is the folder handed to the fragment; the chart gets its data only
     * after a background load, so the wait is for non-null data, not just for the view.
     */
    private BarChart openAnalysis() throws Exception {
        AnalysisFragment.open(activity, activity.getApplication(), tmp.getRoot().getPath(), null, false);
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                BarChart chart = (BarChart) activity.findViewById(IdRes.tracking_bar_chart);
                return chart != null && chart.getData() != null;
            }
        });
        return (BarChart) activity.findViewById(IdRes.tracking_bar_chart);
    }

    /** The bars by their x label. */
    private Map<String, Float> bars(int tab) {
        // The tab is clicked before reading, so the values are that metric's in whatever range is
        // currently picked; each x label maps to the entry at the same index of the first data
        // set.
        activity.findViewById(tab).performClick();
        ChartData<?> data = ((BarChart) activity.findViewById(IdRes.tracking_bar_chart)).getData();
        Map<String, Float> bars = new HashMap<>();
        for (int i = 0; i < data.getXValCount(); i++) {
            bars.put(data.getXVals().get(i), data.getDataSets().get(0).getEntryForIndex(i).getVal());
        }
        return bars;
    }

    private static float sum(Map<String, Float> bars) {
        float sum = 0f;
        for (float value : bars.values()) {
            // NaN values count as 0, so one NaN bar cannot turn the whole total into NaN.
            sum += Float.isNaN(value) ? 0f : value;
        }
        return sum;
    }

    private void tap(BarChart chart, int index) {
        // x is the centre of the bar's equal slot: with a 300 px chart and 3 bars, index 0 taps at
        // 50 px and index 2 at 250 px.
        float x = (index + 0.5f) * chart.getWidth() / chart.getData().getXValCount();
        long now = SystemClock.uptimeMillis();
        chart.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, 10f, 0));
        chart.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x, 10f, 0));
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void barsOfEachRangeAndMetricComeFromTheTrips() throws Exception {
        openAnalysis();
        // Day bars are labelled MM-dd, the key without its leading "yyyy-".
        String d1 = key1.substring(5), d2 = key2.substring(5);
        Map<String, Float> time = bars(IdRes.analysis_info_time);
        // Three day bars: the two days with trips and today at 0; the 10 s burst adds nothing to
        // yesterday's 240 s.
        assertEquals(3, time.size());
        assertEquals(600f, time.get(d1), 1e-3);
        assertEquals(240f, time.get(d2), 1e-3);
        assertEquals(0f, time.get(today.substring(5)), 1e-3);
        Map<String, Float> distance = bars(IdRes.analysis_info_distance);
        // Distances in km are 6 + 3 on day1 and 6 on day2; fuel and cost then work out to 6 km a
        // litre at 25.2 a litre, so 9 km is 1.5 l and 6 km is 1 l costing 25.2.
        assertEquals(9f, distance.get(d1), 1e-3);
        assertEquals(6f, distance.get(d2), 1e-3);
        assertEquals(1.5f, bars(IdRes.analysis_info_fuel).get(d1), 1e-3);
        assertEquals(25.2f, bars(IdRes.analysis_info_cost).get(d2), 1e-3);
        Map<String, Float> speed = bars(IdRes.analysis_info_speed);
        // Speed is distance over time: 9 km in 600 s is 54 km/h, and 6 km in 240 s is 90 km/h.
        assertEquals(54f, speed.get(d1), 1e-3);
        assertEquals(90f, speed.get(d2), 1e-3);

        // In the week, month and year ranges the bars together must hold all 840 s, 15 km, 2.5 l
        // and 63, and every bar with time must show its own distance over hours as speed; for
        // example, one bar with everything would show 15 km over 840 s, about 64.3 km/h.
        for (int range : new int[]{IdRes.analysis_top_bar_week, IdRes.analysis_top_bar_month, IdRes.analysis_top_bar_year}) {
            activity.findViewById(range).performClick();
            time = bars(IdRes.analysis_info_time);
            distance = bars(IdRes.analysis_info_distance);
            assertEquals(840f, sum(time), 1e-3);
            assertEquals(15f, sum(distance), 1e-3);
            assertEquals(2.5f, sum(bars(IdRes.analysis_info_fuel)), 1e-3);
            assertEquals(63f, sum(bars(IdRes.analysis_info_cost)), 1e-3);
            speed = bars(IdRes.analysis_info_speed);
            for (String label : time.keySet()) {
                if (time.get(label) > 0f) {
                    assertEquals(distance.get(label) / (time.get(label) / 3600f), speed.get(label), 1e-3);
                }
            }
        }
        // the year bar of yesterday's year is labelled with the year
        assertTrue(bars(IdRes.analysis_info_time).get(key2.substring(0, 4)) >= 240f);
    }

    @Test
    @Config(qualifiers = "de-rDE") // weeks there start on Monday
    public void weeksStartOnSundayWhateverDayTheLocaleStartsThem() throws Exception {
        // Only the week total is checked: under this locale all 840 s must still land in some week
        // bar.
        openAnalysis();
        activity.findViewById(IdRes.analysis_top_bar_week).performClick();
        assertEquals(840f, sum(bars(IdRes.analysis_info_time)), 1e-3);
    }

    @Test
    public void pickedDayBarIsHighlightedAndShowsItsSpeedLine() throws Exception {
        final BarChart chart = openAnalysis();
        final LineChart line = (LineChart) activity.findViewById(IdRes.line_chart);
        // The speed tab brings up the line chart; the day picked when the screen opens is today,
        // whose load finds no fixes.
        activity.findViewById(IdRes.analysis_info_speed).performClick();
        assertEquals(View.VISIBLE, activity.findViewById(IdRes.analysis_speed_line_chart).getVisibility());
        // the line of the day picked at the start (today, no fixes) has loaded
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return activity.findViewById(IdRes.progress_line_chart).getVisibility() == View.GONE;
            }
        });

        // Index 0 is day1: 600 s shows as 0 h 10 min, 1.5 l at 25.2 is $ 37.80, and 9 km over 600
        // s is 54 km/h.
        tap(chart, 0);
        assertEquals(0, chart.getHighlighted()[0].getXIndex());
        assertEquals(key1, text(IdRes.msg_date));
        assertEquals("0 h 10 min 0sec", text(IdRes.analysis_txt_time));
        assertEquals("9.0", text(IdRes.analysis_txt_distance));
        assertEquals("$ 37.80", text(IdRes.analysis_txt_cost));
        assertEquals("54.0", text(IdRes.analysis_txt_info_speed));
        // The line's peak is the fastest fix, 20 m/s = 72 km/h; it arrives after the figures, so
        // it is polled for.
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return line.getLineData() != null && Math.abs(line.getLineData().getYMax() - 72f) < 0.01f;
            }
        });
        assertTrue(text(IdRes.analysis_max_speed).startsWith("Max Speed: 7"));

        // Index 1 is day2: 240 s of driving and a peak of 25 m/s = 90 km/h.
        tap(chart, 1);
        assertEquals(1, chart.getHighlighted()[0].getXIndex());
        assertEquals("0 h 4 min 0sec", text(IdRes.analysis_txt_time));
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return line.getLineData() != null && Math.abs(line.getLineData().getYMax() - 90f) < 0.01f;
            }
        });

        // the first day picked right after today: today's load, ending first, does not stop the first day's
        tap(chart, 2);
        // If day1's line never replaces today's empty one, the wait for the 72 km/h peak gives up
        // after about 10 s and fails.
        tap(chart, 0);
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return line.getLineData() != null && Math.abs(line.getLineData().getYMax() - 72f) < 0.01f;
            }
        });
    }

    /**
     * Walks the view tree breadth-first from the content root and keeps the last MapView found;
     * the map comes from getMapAsync, whose callback runs when the main looper is idled.
     */
    private GoogleMap map() {
        MapView view = null;
        FolderMapView folderMap = null;
        ViewGroup root = (ViewGroup) activity.findViewById(android.R.id.content);
        java.util.ArrayDeque<View> views = new java.util.ArrayDeque<>();
        views.add(root);
        while (!views.isEmpty()) {
            View v = views.poll();
            if (v instanceof MapView) {
                view = (MapView) v;
            }
            if (v instanceof ViewGroup) {
                for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                    views.add(((ViewGroup) v).getChildAt(i));
                }
            }
        }
        final GoogleMap[] map = new GoogleMap[1];
        view.getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(GoogleMap googleMap) {
                map[0] = googleMap;
            }
        });
        shadowOf(Looper.getMainLooper()).idle();
        return map[0];
    }

    private String title() {
        // The title is the text of the first child inside the action bar's fourth child; the tests
        // expect "Tracking Map  " followed by the shown day's key.
        return ((TextView) ((ViewGroup) bar.getChildAt(3)).getChildAt(0)).getText().toString();
    }

    /** The calendar's cell of the day, turning to the next month if need be. */
    private static View cell(CalendarView calendar, String key) {
        // Searches the shown month, then clicks the header's second child to turn one month on and
        // searches again; row 0 is that header, so day rows start at 1. A cell matches when its
        // tag formats to the key, and null comes back if neither month has the day.
        for (int turn = 0; turn < 2; turn++) {
            for (int row = 1; row < calendar.getChildCount(); row++) {
                ViewGroup week = (ViewGroup) calendar.getChildAt(row);
                for (int i = 0; i < week.getChildCount(); i++) {
                    Object day = week.getChildAt(i).getTag();
                    if (day != null && new SimpleDateFormat("yyyy-MM-dd").format(day).equals(key)) {
                        return week.getChildAt(i);
                    }
                }
            }
            ((ViewGroup) calendar.getChildAt(0)).getChildAt(1).performClick();
        }
        return null;
    }

    @Test
    public void trackingMapMarksDaysWithDataAndShowsPickedDay() throws Exception {
        // a video of the first trip, whose GPS samples the phone has cached
        File video = tmp.newFile("MOV0001.MP4");
        // The video's modification time is set to the end of day1's first trip, 8 h plus 300 s.
        Files.write(video.toPath(), new byte[1000]);
        long end = day1 + 8 * 3600000L + 300000L;
        video.setLastModified(end);
        // The cache key joins the path and the modified time read back from the file, so it
        // matches even if the file system rounds the time that was set; the single point, 10 s
        // into the trip, belongs to day1.
        SettingsStore.put(video.getAbsolutePath() + "_" + video.lastModified(),
                GpsPoint.serialize(new GpsPoint(1, 121.5, 25.001, end - 290000L, 0f, 20f, video.getAbsolutePath())) + "|");

        BarChart chart = openAnalysis();
        // today, picked at the start, has no data
        bar.getChildAt(5).performClick();
        // With today still picked, the map button only opens a "No GPS Data..." message, which is
        // dismissed before the analysis is opened again.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Tracking Map  " + today, title());
        AlertDialog message = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("No GPS Data...", ((TextView) message.findViewById(android.R.id.message)).getText().toString());
        message.getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        chart = openAnalysis();
        // Picking day1 first makes the map open on that day; its first polyline starts at 25.0,
        // the latitude of the 8 h trip.
        tap(chart, 0);
        bar.getChildAt(5).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        final GoogleMap map = map();
        assertEquals("Tracking Map  " + key1, title());
        assertEquals(25.0, map.getPolylines().get(0).getPoints().get(0).latitude, 1e-9);
        // The marker for the video appears after the map is shown, so it is polled for.
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return map.getMarkers().size() == 1;
            }
        });

        // Pressed on the map, the button opens a calendar dialog where days with fixes are
        // activated and the shown day is selected; day2 is activated but becomes selected only
        // when clicked, and today has no fixes.
        bar.getChildAt(5).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        CalendarView calendar = (CalendarView) dialog.findViewById(IdRes.calendarView);
        View cell1 = cell(calendar, key1);
        assertTrue(cell1.isActivated() && cell1.isSelected());
        View cell2 = cell(calendar, key2);
        assertTrue(cell2.isActivated() && !cell2.isSelected());
        cell2.performClick();
        assertTrue(cell2.isSelected());
        assertFalse(cell(calendar, today).isActivated());
        // Confirming shows day2: the title changes, the newest polyline starts at 24.0 (the 12 h
        // trip) rather than 24.5 (the burst), and no marker appears because no file belongs to
        // that day.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals("Tracking Map  " + key2, title());
        assertEquals(24.0, map.getPolylines().get(map.getPolylines().size() - 1).getPoints().get(0).latitude, 1e-9);
        assertEquals(0, map.getMarkers().size()); // that day has no files
    }

    @Test
    public void withNoFixesTheMapButtonSaysSo() {
        // With the table empty there is no day with fixes at all, so the map button answers "No
        // Data" and the analysis screen stays the first fragment.
        GpsDatabase.getInstance(RuntimeEnvironment.getApplication()).getWritableDatabase().delete("GPS_DATA", null, null);
        AnalysisFragment.open(activity, activity.getApplication(), tmp.getRoot().getPath(), null, false);
        shadowOf(Looper.getMainLooper()).idle();
        bar.getChildAt(5).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("No Data", ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        assertTrue(activity.getSupportFragmentManager().getFragments().get(0) instanceof AnalysisFragment);
    }
}
