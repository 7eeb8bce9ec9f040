/*
 * Checks LocationInfoView: setting a position fills the gps_location text with the address lines
 * from Geocoder, joined by ", ". The Geocoder lookup is replaced through Robolectric's
 * StreetGeocoder shadow, so the result does not depend on any network service.
 */
package com.zenlavik.map.widget;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.location.Address;
import android.location.Geocoder;
import android.os.Looper;
import android.widget.TextView;

import com.zenlavik.map.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * Installs StreetGeocoder for every test in this class.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = LocationInfoViewTest.StreetGeocoder.class)
public class LocationInfoViewTest {

    /** A geocoder that knows one street at 25.03, 121.3. */
    @Implements(Geocoder.class)
    public static class StreetGeocoder {
        @Implementation
        protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
            // The exact comparison works because the test passes the same literals, 25.03 and
            // 121.3; any other position gets an empty list.
            if (latitude != 25.03 || longitude != 121.3) {
                return Collections.emptyList();
            }
            Address address = new Address(Locale.US);
            address.setAddressLine(0, "1 Main Street");
            address.setAddressLine(1, "Springfield");
            return Collections.singletonList(address);
        }
    }

    @Test
    public void showsAddressResolvedForPosition() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        LocationInfoView view = new LocationInfoView(activity);
        activity.setContentView(view);

        view.setLocation(25.03, 121.3);
        TextView text = view.findViewById(R.id.gps_location);
        // Waits up to about five seconds for the text to fill, sleeping and then running
        // main-looper tasks each round; an empty text means no address has arrived yet.
        for (int i = 0; i < 500 && text.getText().length() == 0; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // The two address lines are expected joined by ", ".
        assertEquals("1 Main Street, Springfield", text.getText().toString());
    }
}
