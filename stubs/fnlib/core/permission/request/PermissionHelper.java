// Stand-in for the maker's permission helper library (not served): own code over androidx ActivityCompat.
package fnlib.core.permission.request;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * Asks the user for the permissions of the app's manifest that are not granted yet. The answer comes
 * back through a headless fragment added to the activity.
 */
public class PermissionHelper {

    /** The permissions granted and denied by the user's answer. */
    public static class Result {
        public final List<String> granted = new ArrayList<>();
        public final List<String> denied = new ArrayList<>();
    }

    private final Context context;

    public PermissionHelper(Context context) {
        this.context = context;
    }

    public void request(FragmentActivity activity, PermissionCallback callback) {
        List<String> missing = missing(context);
        if (missing.isEmpty()) {
            callback.onResult(true, new Result());
            return;
        }
        RequestFragment fragment = new RequestFragment();
        fragment.permissions = missing.toArray(new String[missing.size()]);
        fragment.callback = callback;
        activity.getSupportFragmentManager().beginTransaction().add(fragment, "permission_request").commitAllowingStateLoss();
    }

    static List<String> missing(Context context) {
        List<String> missing = new ArrayList<>();
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_PERMISSIONS);
            if (info.requestedPermissions != null) {
                for (String permission : info.requestedPermissions) {
                    if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                        missing.add(permission);
                    }
                }
            }
        } catch (PackageManager.NameNotFoundException e) {
            // the app's own package is always there
        }
        return missing;
    }

    public static class RequestFragment extends Fragment {
        String[] permissions;
        PermissionCallback callback;

        @Override
        public void onCreate(android.os.Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            if (permissions == null) {
                return; // recreated without a request
            }
            requestPermissions(permissions, 1);
        }

        @Override
        public void onRequestPermissionsResult(int requestCode, String[] names, int[] grants) {
            Result result = new Result();
            for (int i = 0; i < names.length; i++) {
                (grants[i] == PackageManager.PERMISSION_GRANTED ? result.granted : result.denied).add(names[i]);
            }
            if (getFragmentManager() != null) {
                getFragmentManager().beginTransaction().remove(this).commitAllowingStateLoss();
            }
            callback.onResult(result.denied.isEmpty(), result);
        }
    }
}
