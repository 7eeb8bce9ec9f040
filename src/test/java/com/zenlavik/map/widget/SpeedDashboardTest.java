/*
 * Checks SpeedDashboard and SimpleSpeedDashboard from their layouts: one speed shown as rounded
 * km/h and mph, with the pointer angle, and the simple dashboard's text following the SPEED_UNIT
 * value kept in AppSettings.
 */
package com.zenlavik.map.widget;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.view.LayoutInflater;
import android.widget.TextView;

import com.zenlavik.fnmulticam.map.AppSettings;
import com.zenlavik.map.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SpeedDashboardTest {

    @Test
    public void dashboardsShowSpeedInKmhAndMphBySpeedUnitSetting() {
        Application app = RuntimeEnvironment.getApplication();
        LayoutInflater inflater = LayoutInflater.from(app);
        // Inflated without a parent, so no activity is needed.
        SpeedDashboard dashboard = (SpeedDashboard) inflater.inflate(R.layout.mc_speed_dashboard, null);
        SimpleSpeedDashboard simple = (SimpleSpeedDashboard) inflater.inflate(R.layout.mc_simple_speed_dashboard, null);
        AppSettings settings = new AppSettings(app);

        dashboard.setSpeed(30.0F);
        // 30 × 3.6 = 108, so speeds are given in metres per second.
        assertEquals("108", ((TextView) dashboard.findViewById(R.id.kmText)).getText().toString());
        // 30 m/s is about 67.1 mph, shown as 67.
        assertEquals("67", ((TextView) dashboard.findViewById(R.id.mphText)).getText().toString());
        // 0 to 240 km/h turn the pointer from -144 to 144 degrees
        assertEquals(-14.4F, dashboard.findViewById(R.id.speed_pointer).getRotation(), 0.01F);

        TextView simpleText = simple.findViewById(R.id.small_kmText);
        // 0 is the default unit, km/h: 10 × 3.6 = 36.
        simple.showSpeed(10.0F, settings.get(AppSettings.SettingKey.SPEED_UNIT, 0));
        assertEquals("36 km/h", simpleText.getText().toString());
        settings.put(AppSettings.SettingKey.SPEED_UNIT, 1);
        // With unit 1, 10 m/s is about 22.4 mph, shown as "22 mp/h".
        simple.showSpeed(10.0F, settings.get(AppSettings.SettingKey.SPEED_UNIT, 0));
        assertEquals("22 mp/h", simpleText.getText().toString());
    }
}
