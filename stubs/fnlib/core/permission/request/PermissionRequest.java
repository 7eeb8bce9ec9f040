// Stand-in for the maker's permission helper library (not served): own code over androidx ActivityCompat.
package fnlib.core.permission.request;

import android.content.Context;

/** Checks, without asking, whether all the permissions of the app's manifest are granted. */
public class PermissionRequest {
    private final Context context;
    private final PermissionListener listener;

    public PermissionRequest(Context context, PermissionListener listener) {
        this.context = context;
        this.listener = listener;
    }

    public void start() {
        if (PermissionHelper.missing(context).isEmpty()) {
            listener.onAllPermissionGranted();
        } else {
            listener.onPermissionDenied();
        }
    }
}
