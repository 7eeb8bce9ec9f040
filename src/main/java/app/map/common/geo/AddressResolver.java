package app.map.common.geo;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.util.Log;

import java.io.IOException;
import java.util.List;

/**
 * Reverse geocoding through the platform Geocoder. Blocks, so call it off the UI thread.
 */
public class AddressResolver {

    /**
     * Returns the address lines of the first match joined by ", ", or null when none is found.
     */
    public static String resolve(Context context, double latitude, double longitude) {
        try {
            List<Address> addresses = new Geocoder(context).getFromLocation(latitude, longitude, 1);
            if (addresses == null || addresses.isEmpty()) {
                return null;
            }
            Address address = addresses.get(0);
            StringBuilder text = new StringBuilder();
            for (int i = 0; i <= address.getMaxAddressLineIndex(); i++) {
                if (i > 0) {
                    text.append(", ");
                }
                text.append(address.getAddressLine(i));
            }
            return text.toString();
        } catch (IOException e) {
            Log.w("AddressResolver", "address lookup failed: " + e.getMessage());
            return null;
        }
    }
}
