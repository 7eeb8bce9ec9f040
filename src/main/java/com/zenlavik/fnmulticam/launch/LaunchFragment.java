/*
 * Shows a launch screen, asks for the permissions the app needs, and after a fixed delay moves on
 * to the disclaimer, the tutorial or the live screen. onCreate builds the view scaler and
 * requests, with request code 0, every permission not yet granted. onCreateView lays out either
 * the app icon or a logo matched to the screen shape, then posts the delayed task. Navigation goes
 * through proceedAfterPermissions, reached once fine and coarse location are both granted and the
 * delay has run: from the delayed task if the grant came first, or from onRequestPermissionsResult
 * if it came later. A denial shows a dialog that can ask again or go on without the permissions.
 */
package com.zenlavik.fnmulticam.launch;

import android.Manifest;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import app.device.ViewScaler;

import com.zenlavik.fnmulticam.AppConfig;
import com.zenlavik.fnmulticam.AppContext;
import com.zenlavik.fnmulticam.DrawableRes;
import com.zenlavik.fnmulticam.IdRes;
import com.zenlavik.fnmulticam.LayoutRes;
import com.zenlavik.fnmulticam.StringRes;
import com.zenlavik.fnmulticam.camera.CameraDevice;
import com.zenlavik.fnmulticam.fragment.live.LiveFragment;
import com.zenlavik.fnmulticam.disclaimer.DisclaimerFragment;
import com.zenlavik.fnmulticam.teach.TeachFragment;
import com.zenlavik.fnmulticam.livestream.LiveStreamManager;
import com.zenlavik.fnmulticam.livestream.LiveStreamSession;
import com.zenlavik.fnmulticam.settings.SettingsStore;
import com.zenlavik.fnmulticam.util.ImageUtils;
import com.zenlavik.fnmulticam.widget.MessageDialog;

import java.util.ArrayList;

public class LaunchFragment extends BaseFragment {
    private TextView nameText;
    private TextView messageText;
    private ImageView logoView;
    private ImageView iconView;
    /**
     * Created in onCreate, which the fragment lifecycle runs before onCreateView, so it is ready
     * when the inflated tree is scaled.
     */
    private ViewScaler screenScaler;
    /**
     * Set only by the delayed task and read by onRequestPermissionsResult, so a grant that arrives
     * early cannot skip the minimum launch-screen time.
     */
    private boolean delayPassed;

    /**
     * The addToBackStack flag is passed to FragmentNavigator unchanged.
     */
    public static void open(boolean addToBackStack) {
        FragmentNavigator.show(new LaunchFragment(), addToBackStack);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        getActionBar().hide();
        // Inflating with a null parent means the root's layout params are not taken from the
        // container.
        View view = inflater.inflate(LayoutRes.mc_fragment_launch, null);
        nameText = (TextView) view.findViewById(IdRes.txt_name);
        messageText = (TextView) view.findViewById(IdRes.txt_msg);
        logoView = (ImageView) view.findViewById(IdRes.img_logo);
        iconView = (ImageView) view.findViewById(IdRes.img_icon);
        // Scaling runs on the whole tree before either branch sets visibility or images.
        screenScaler.scaleViewTree(view);
        // Icon mode shows the name, message and app icon and always locks portrait; otherwise only
        // the logo is shown.
        if (AppConfig.iconLaunchScreen) {
            getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            nameText.setVisibility(View.VISIBLE);
            messageText.setVisibility(View.VISIBLE);
            logoView.setVisibility(View.GONE);
            iconView.setImageBitmap(ImageUtils.decodeBitmap(getContext(), DrawableRes.icon));
            iconView.setVisibility(View.VISIBLE);
        } else {
            nameText.setVisibility(View.GONE);
            messageText.setVisibility(View.GONE);
            iconView.setVisibility(View.GONE);
            // Lock the orientation when only one of the two logo variants has the matching shape
            BitmapFactory.Options options_portrait = new BitmapFactory.Options();
            options_portrait.inJustDecodeBounds = true;
            BitmapFactory.decodeResource(getResources(), DrawableRes.logo, options_portrait);
            // Only the image bounds are decoded, which is enough to learn the shape: a logo of
            // width 600 and height 900 gives is_portrait true, and a square one counts as both
            // portrait and landscape.
            boolean is_portrait = (options_portrait.outHeight >= options_portrait.outWidth);
            BitmapFactory.Options options_land = new BitmapFactory.Options();
            options_land.inJustDecodeBounds = true;
            BitmapFactory.decodeResource(getResources(), DrawableRes.logo_land, options_land);
            boolean is_land = (options_land.outHeight <= options_land.outWidth);
            // Example: logo 600x900 and logo_land 900x600 make both flags true, so no orientation
            // is forced; if logo_land were also 600x900, is_land is false and portrait is locked.
            if (is_portrait && !is_land) {
                getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            } else if (!is_portrait && is_land) {
                getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            } else {
                getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
            }
            // The logo is chosen from the orientation in effect now, which may still be the old
            // one if the request above has not yet been applied; onConfigurationChanged picks
            // again later.
            logoView.setImageResource(getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT ? DrawableRes.logo : DrawableRes.logo_land);
            logoView.setVisibility(View.VISIBLE);
        }

        // Fires after 500 ms with fastLaunch, 2000 ms otherwise.
        postDelayed(new Runnable() {
            @Override
            public void run() {
                // If the activity is gone or finishing, the task does nothing and delayPassed
                // stays false.
                if (getActivity() == null || getActivity().isFinishing())
                    return;
                // Set before the check, so a grant that arrives after this point is acted on by
                // onRequestPermissionsResult.
                delayPassed = true;
                // If all permissions were already granted, onCreate made no request, so this check
                // is the only path that moves on.
                if (ContextCompat.checkSelfPermission(AppContext.get(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                        && ContextCompat.checkSelfPermission(AppContext.get(), Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED)
                    proceedAfterPermissions();

                // Runs whether or not navigation happened just above.
                if (AppConfig.releaseUnregisteredOnLaunch)
                    CameraDevice.releaseUnregistered();
            }
        }, AppConfig.fastLaunch ? 500 : 2000);
        return view;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only the two location permissions decide the outcome. The request code and grantResults
        // are not read, so the other permissions asked for never block navigation. A grant before
        // the delay is over is left to the delayed check.
        if (ContextCompat.checkSelfPermission(AppContext.get(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                && ContextCompat.checkSelfPermission(AppContext.get(), Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            // Before the delay, nothing happens here; the delayed task will see the grant and move
            // on.
            if (delayPassed)
                proceedAfterPermissions();
        } else
            showPermissionDenied();
    }

    private void proceedAfterPermissions() {
        // A live stream session is restored only when both the broadcast id and the RTMP link are
        // stored.
        String broadcastIdString = SettingsStore.getString("broadcast_id", null);
        String rtmpLinkString = SettingsStore.getString("rtmp_link", null);
        if (broadcastIdString != null && rtmpLinkString != null) {
            boolean typeYT = SettingsStore.getBoolean("live_stream_type_youtube", false);
            boolean typeFB = SettingsStore.getBoolean("live_stream_type_facebook", false);
            // When both type flags are true, YouTube is chosen; with neither set, no session is
            // created even though both strings exist.
            if (typeYT) {
                LiveStreamManager.getInstance(getContext()).createSession(broadcastIdString, rtmpLinkString, LiveStreamSession.LiveStreamType.YOUTUBE_LIVE, "liveStreamTag").startPolling(true);
            } else if (typeFB) {
                LiveStreamManager.getInstance(getContext()).createSession(broadcastIdString, rtmpLinkString, LiveStreamSession.LiveStreamType.FACEBOOK_LIVE, "liveStreamTag").startPolling(true);
            }
        }
        // disclaimer_permanent defaults to true, so the disclaimer is shown until that key is
        // stored as false, as long as AppConfig.showDisclaimer is set. The launch screen is not kept
        // to come back to: shown again, it would route again.
        if (SettingsStore.getBoolean("disclaimer_permanent", true) && AppConfig.showDisclaimer) {
            DisclaimerFragment.showDisclaimer(false);
        } else if (SettingsStore.getBoolean("first_enter", true)) {
            // The flag is written before the tutorial opens, so the tutorial is shown only on the
            // first launch that reaches this branch.
            SettingsStore.putBoolean("first_enter", false);
            TeachFragment.open(false);
        } else {
            LiveFragment.launch(false);
        }
    }

    private void showPermissionDenied() {
        // The camera line is always listed; the GPS line is added only when AppConfig.useGps is
        // set.
        String msg = "- " + getString(StringRes.fn_msg_need_camera_permission);
        if (AppConfig.useGps)
            msg += "\n- " + getString(StringRes.fn_msg_need_gps_permission);
        // The negative button, labelled OK, asks for the permissions again, and the positive
        // button, labelled cancel, moves on without them.
        new MessageDialog(getActivity()).setTitle(StringRes.fn_msg_error_permission_denied)
                .setMessage(msg)
                .setNegativeButton(StringRes.fn_btn_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The same list as onCreate, rebuilt now so that only permissions still
                        // missing are requested.
                        ArrayList<String> permissions = new ArrayList<>();
                        if (ContextCompat.checkSelfPermission(AppContext.get(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED)
                            permissions.add(Manifest.permission.ACCESS_FINE_LOCATION);
                        if (ContextCompat.checkSelfPermission(AppContext.get(), Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED)
                            permissions.add(Manifest.permission.ACCESS_COARSE_LOCATION);
                        if (ContextCompat.checkSelfPermission(AppContext.get(), Manifest.permission.ACCESS_WIFI_STATE) != PackageManager.PERMISSION_GRANTED)
                            permissions.add(Manifest.permission.ACCESS_WIFI_STATE);
                        if (ContextCompat.checkSelfPermission(AppContext.get(), Manifest.permission.ACCESS_NETWORK_STATE) != PackageManager.PERMISSION_GRANTED)
                            permissions.add(Manifest.permission.ACCESS_NETWORK_STATE);
                        if (ContextCompat.checkSelfPermission(AppContext.get(), Manifest.permission.CHANGE_WIFI_STATE) != PackageManager.PERMISSION_GRANTED)
                            permissions.add(Manifest.permission.CHANGE_WIFI_STATE);
                        if (ContextCompat.checkSelfPermission(AppContext.get(), Manifest.permission.CHANGE_NETWORK_STATE) != PackageManager.PERMISSION_GRANTED)
                            permissions.add(Manifest.permission.CHANGE_NETWORK_STATE);
                        if (ContextCompat.checkSelfPermission(AppContext.get(), Manifest.permission.INTERNET) != PackageManager.PERMISSION_GRANTED)
                            permissions.add(Manifest.permission.INTERNET);
                        if (ContextCompat.checkSelfPermission(AppContext.get(), Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
                            permissions.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
                        if (ContextCompat.checkSelfPermission(AppContext.get(), Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
                            permissions.add(Manifest.permission.READ_EXTERNAL_STORAGE);
                        if (AppConfig.requestAccountPermissions) {
                            if (ContextCompat.checkSelfPermission(AppContext.get(), Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED)
                                permissions.add(Manifest.permission.READ_PHONE_STATE);
                            if (ContextCompat.checkSelfPermission(AppContext.get(), Manifest.permission.GET_ACCOUNTS) != PackageManager.PERMISSION_GRANTED)
                                permissions.add(Manifest.permission.GET_ACCOUNTS);
                        }
                        // If everything has been granted in the meantime, no request is sent and
                        // this handler does nothing more.
                        if (permissions.size() != 0) {
                            // The same request code 0 as onCreate is used.
                            ActivityCompat.requestPermissions(getActivity(), permissions.toArray(new String[permissions.size()]), 0);
                        }
                    }
                })
                .setPositiveButton(StringRes.fn_btn_cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Moves on even though location is still denied.
                        proceedAfterPermissions();
                    }
                })
                .setCancelable(false).show();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The view scaler needs the activity, so it is built here rather than in a field
        // initializer.
        screenScaler = new ViewScaler(getActivity(), 1080, 1920, 0);
        ArrayList<String> permissions = new ArrayList<>();
        // The account permissions are added only when AppConfig.requestAccountPermissions is set.
        if (ContextCompat.checkSelfPermission(AppContext.get(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED)
            permissions.add(Manifest.permission.ACCESS_FINE_LOCATION);
        if (ContextCompat.checkSelfPermission(AppContext.get(), Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED)
            permissions.add(Manifest.permission.ACCESS_COARSE_LOCATION);
        if (ContextCompat.checkSelfPermission(AppContext.get(), Manifest.permission.ACCESS_WIFI_STATE) != PackageManager.PERMISSION_GRANTED)
            permissions.add(Manifest.permission.ACCESS_WIFI_STATE);
        if (ContextCompat.checkSelfPermission(AppContext.get(), Manifest.permission.ACCESS_NETWORK_STATE) != PackageManager.PERMISSION_GRANTED)
            permissions.add(Manifest.permission.ACCESS_NETWORK_STATE);
        if (ContextCompat.checkSelfPermission(AppContext.get(), Manifest.permission.CHANGE_WIFI_STATE) != PackageManager.PERMISSION_GRANTED)
            permissions.add(Manifest.permission.CHANGE_WIFI_STATE);
        if (ContextCompat.checkSelfPermission(AppContext.get(), Manifest.permission.CHANGE_NETWORK_STATE) != PackageManager.PERMISSION_GRANTED)
            permissions.add(Manifest.permission.CHANGE_NETWORK_STATE);
        if (ContextCompat.checkSelfPermission(AppContext.get(), Manifest.permission.INTERNET) != PackageManager.PERMISSION_GRANTED)
            permissions.add(Manifest.permission.INTERNET);
        if (ContextCompat.checkSelfPermission(AppContext.get(), Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
            permissions.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (ContextCompat.checkSelfPermission(AppContext.get(), Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
            permissions.add(Manifest.permission.READ_EXTERNAL_STORAGE);
        if (AppConfig.requestAccountPermissions) {
            if (ContextCompat.checkSelfPermission(AppContext.get(), Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED)
                permissions.add(Manifest.permission.READ_PHONE_STATE);
            if (ContextCompat.checkSelfPermission(AppContext.get(), Manifest.permission.GET_ACCOUNTS) != PackageManager.PERMISSION_GRANTED)
                permissions.add(Manifest.permission.GET_ACCOUNTS);
        }
        // An empty list sends no request, so no permission result comes back and only the delayed
        // task can move on.
        if (permissions.size() != 0) {
            ActivityCompat.requestPermissions(getActivity(), permissions.toArray(new String[permissions.size()]), 0);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Reads the orientation from the current resources rather than from newConfig, swapping to
        // the portrait or landscape logo to match the screen.
        logoView.setImageResource(getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT ? DrawableRes.logo : DrawableRes.logo_land);
    }
}
