// Stand-in for Google Maps' MapsInitializer (play-services-maps cannot run under Robolectric).
package com.google.android.gms.maps;

import android.content.Context;

public final class MapsInitializer {
    private MapsInitializer() {
    }

    /** The stand-in needs no set-up and reports success (0). */
    public static int initialize(Context context) {
        return 0;
    }
}
