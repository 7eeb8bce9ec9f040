// Stand-in for the maker's permission helper library (not served): own code over androidx ActivityCompat.
package fnlib.core.permission.request;

/** The answer to PermissionHelper.request. */
public interface PermissionCallback {
    void onResult(boolean allGranted, PermissionHelper.Result result);
}
