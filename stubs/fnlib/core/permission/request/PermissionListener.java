// Stand-in for the maker's permission helper library (not served): own code over androidx ActivityCompat.
package fnlib.core.permission.request;

/** Told by PermissionRequest.start whether the app holds all the permissions it declares. */
public interface PermissionListener {
    void onAllPermissionGranted();

    void onPermissionDenied();
}
