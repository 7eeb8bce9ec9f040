/*
 * Shows and controls one live broadcast session, which it takes from the stream manager under a
 * fixed tag. It maps the session's broadcast state onto a start/stop button, a blinking on-air
 * badge and, for YouTube sessions, an embedded player. onCreate looks up the session, registers a
 * listener and checks its state; onCreateView inflates and wires the views; onResume and the
 * session callbacks then keep the views current through updateControls. Every path that ends or
 * removes a broadcast first turns the camera's "rtmp_enable" setting off on a worker thread, then
 * clears stored broadcast prefs, removes the session and closes the screen on the UI thread. Three
 * static flags carry navigation state that outlives any single instance of this fragment.
 */
package com.zenlavik.fnmulticam.livestream;

import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.FragmentTransaction;

import app.device.ViewScaler;
import com.zenlavik.fnmulticam.AppContext;
import com.zenlavik.fnmulticam.ColorRes;
import com.zenlavik.fnmulticam.DrawableRes;
import com.zenlavik.fnmulticam.IdRes;
import com.zenlavik.fnmulticam.LayoutRes;
import com.zenlavik.fnmulticam.StringRes;
import com.zenlavik.fnmulticam.camera.CameraDevice;
import com.zenlavik.fnmulticam.dialog.ProgressDialogHelper;
import com.zenlavik.fnmulticam.launch.BaseFragment;
import com.zenlavik.fnmulticam.launch.FragmentNavigator;
import com.zenlavik.fnmulticam.launch.livestream.help.HelpPage;
import com.zenlavik.fnmulticam.settings.SettingsStore;
import com.zenlavik.fnmulticam.widget.FNActionBar;
import com.zenlavik.fnmulticam.widget.MessageDialog;
import com.google.android.youtube.player.YouTubeInitializationResult;
import com.google.android.youtube.player.YouTubePlayer;
import com.google.android.youtube.player.YouTubePlayerSupportFragment;

/**
 * liveConfig is only ever assigned by launch(), so an instance created any other way has it null;
 * every rtmp_enable check below tests for that before touching it.
 */
public class LiveStreamPreviewFragment extends BaseFragment {
    private ViewScaler previewView;
    private ImageView logoView;
    private ImageView statusIcon;
    private TextView statusText;
    private Button controlButton;
    private TextView helpView;
    private TextView facebookLinkView;
    /**
     * Created in onCreate and used only for the YouTube reload chain; onPause and onDestroy drop
     * every pending post from it.
     */
    private Handler handler;

    /**
     * Gates the blink loop. It is set true only when a STREAMING update finds no loop running, and
     * set false by the other states and by onPause, which makes the loop leave on its next check,
     * within about a second.
     */
    private boolean iconBlinking = false;
    /**
     * The blink loop also stops when this field points at a newer thread, so at most the latest
     * loop keeps toggling the badge.
     */
    private volatile Thread blinkThread;
    /**
     * Visibility chosen by the last blink tick; each tick flips it and applies it to both the icon
     * and the text.
     */
    private boolean iconVisible = false;
    /**
     * Turns true once the embedded player reports the video started, which ends the reload chain
     * in updateControls.
     */
    private boolean chatReady = false;

    private YouTubePlayerSupportFragment youtubePlayer;
    /**
     * The player handed over on successful initialization; it stays null until then, which the
     * reload chain checks before calling loadVideo.
     */
    private YouTubePlayer liveChat;
    private CameraDevice liveConfig;
    private LiveStreamManager streamManager;
    private LiveStreamSession liveStream;

    /**
     * When true and a detail fetch finds the broadcast CREATED or WAIT_START, a one-time dialog is
     * shown and the flag is cleared.
     */
    public static boolean startPending = false;
    /**
     * Set to true by every close that goes through onBackPressedAction in this class.
     */
    public static boolean closing = false;
    /**
     * Set to true just before closing on the paths where the broadcast was removed, or was deleted
     * on the settings screen.
     */
    public static boolean closeRequested = false;

    /**
     * One listener serves the control button, the help text and the Facebook link, telling them
     * apart by view id.
     */
    private View.OnClickListener controlClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            int viewId = v.getId();

            if (viewId == IdRes.btn_stream_control) {
                // In the ended states CREATED, DELETED and COMPLETED the button removes the
                // session and leaves; in STREAMING it asks to end the broadcast and stopListener
                // handles the outcome. WAIT_START matches no case, and updateControls disables the
                // button in that state anyway.
                switch (liveStream.getState()) {
                    case CREATED:
                    case DELETED:
                    case COMPLETED:
                        // The camera setting change runs on a worker thread; prefs, session
                        // removal and navigation are posted back to the UI thread, so the screen
                        // closes only after updateSettingValue has returned.
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                // The call is made only when a camera is attached, it has an
                                // "rtmp_enable" setting and that value is "on"; a missing key or
                                // the value "off" skips it. Every removal path in this class
                                // repeats this same check.
                                if (liveConfig != null && liveConfig.state.settings.get("rtmp_enable") != null &&
                                        liveConfig.state.settings.get("rtmp_enable").value.equals("on")) {
                                    liveConfig.updateSettingValue(liveConfig.state.settings.get("rtmp_enable"), "off", false, true);
                                }

                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        clearBroadcastPrefs();
                                        streamManager.removeSession(liveStream);
                                        // closeRequested is set before onBackPressedAction so that
                                        // it is already true when the close runs.
                                        closeRequested = true;
                                        onBackPressedAction();
                                    }
                                });
                            }
                        }).start();
                        break;
                    case STREAMING:
                        liveStream.endBroadcast(stopListener);
                        break;
                }
            } else if (viewId == IdRes.txt_help) {
                HelpPage.show(liveStream.getType(), false);
            } else if (viewId == IdRes.txt_facebook_link) {
                // With no permalink on the broadcast the tap does nothing; otherwise the link is
                // opened with an ACTION_VIEW intent.
                if (liveStream.getBroadcast().getPermalink() != null) {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(liveStream.getBroadcast().getPermalink())));
                }
            }
        }
    };

    /**
     * Only state changes matter here, each refreshing the views; info, warning and error messages
     * from the session are ignored.
     */
    private LiveStreamSession.SessionListener liveStreamListener = new LiveStreamSession.SessionListener() {
        @Override
        public void onStateChanged(LiveStreamSession session) {
            updateControls();
        }

        @Override
        public void onInfo(LiveStreamSession session, String msg) {

        }

        @Override
        public void onWarning(LiveStreamSession session, String msg) {

        }

        @Override
        public void onError(LiveStreamSession session, String msg) {

        }
    };

    /**
     * Receives the result of the detail fetch started by checkStreamState; onStart shows the
     * progress dialog and the other outcomes dismiss it.
     */
    private LiveStreamSession.FetchCallback stateListener = new LiveStreamSession.FetchCallback() {
        @Override
        public void onSuccess(LiveStreamSession session) {
            updateControls();

            hideProgressDialog();

            // Example: with startPending true and the state WAIT_START, the dialog is shown and
            // the flag drops to false; with the state STREAMING, no dialog is shown and the flag
            // stays true for a later fetch.
            if (startPending &&
                    (liveStream.getState() == LiveStreamSession.BroadcastState.CREATED ||
                            liveStream.getState() == LiveStreamSession.BroadcastState.WAIT_START)) {
                startPending = false;
                showDialog(getString(StringRes.fn_live_stream_dialog_title),
                        getString(StringRes.fn_live_stream_dialog_message_title_progressdialog),
                        null, null, getString(StringRes.fn_live_stream_dialog_ok), null, null, null);
            }
        }

        @Override
        public void onException(Exception e, String msg) {

        }

        @Override
        public void onStart(LiveStreamSession session) {
            showProcessDialog();
        }

        // A failed fetch closes the screen at once, without setting closeRequested, unlike the
        // deletion paths.
        @Override
        public void onFailure(LiveStreamSession session, String msg) {
            hideProgressDialog();

            onBackPressedAction();
        }

        @Override
        public void onError(LiveStreamSession session, String msg) {
            hideProgressDialog();
            showDialog(getString(StringRes.fn_live_stream_dialog_title),
                    msg, null, null, getString(StringRes.fn_live_stream_dialog_ok), null, null,
                    null);
        }

        // Reached when the broadcast no longer exists: the same rtmp and session cleanup runs, but
        // the screen closes only after the user taps OK.
        @Override
        public void onDeleted(final LiveStreamSession session, String msg) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    if (liveConfig != null && liveConfig.state.settings.get("rtmp_enable") != null &&
                            liveConfig.state.settings.get("rtmp_enable").value.equals("on")) {
                        liveConfig.updateSettingValue(liveConfig.state.settings.get("rtmp_enable"), "off", false, true);
                    }

                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            clearBroadcastPrefs();
                            streamManager.removeSession(session);
                            hideProgressDialog();
                            showDialog(getString(StringRes.fn_live_stream_dialog_title),
                                    getString(StringRes.fn_live_stream_dialog_message_deleted_live_broadcast),
                                    null, null, getString(StringRes.fn_live_stream_dialog_ok), null, null,
                                    new MessageDialog.DialogButtonListener() {
                                        @Override
                                        public void onClick(MessageDialog dialog, int button) {
                                            closeRequested = true;
                                            onBackPressedAction();
                                        }
                                    }
                            );
                        }
                    });
                }
            }).start();
        }
    };

    /**
     * Receives the result of endBroadcast from the control button; on success the session stays in
     * place and the screen stays open.
     */
    private LiveStreamSession.ActionCallback stopListener = new LiveStreamSession.ActionCallback() {
        @Override
        public void onSuccess(final LiveStreamSession session) {
            // rtmp is switched off before the views refresh, so the success dialog appears only
            // after the camera setting call returns.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    if (liveConfig != null && liveConfig.state.settings.get("rtmp_enable") != null && liveConfig.state.settings.get("rtmp_enable").value.equals("on")) {
                        liveConfig.updateSettingValue(liveConfig.state.settings.get("rtmp_enable"), "off", false, true);
                    }

                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            updateControls();
                            hideProgressDialog();
                            showDialog(getString(StringRes.fn_live_stream_dialog_title),
                                    getString(StringRes.fn_live_stream_dialog_message_stop_broadcast_success),
                                    null, null, getString(StringRes.fn_live_stream_dialog_ok), null, null,
                                    null);
                        }
                    });

                }
            }).start();
        }

        // After a failed stop, the screen closes once the user dismisses the error.
        @Override
        public void onFailure(LiveStreamSession session, String msg) {
            hideProgressDialog();
            showDialog(getString(StringRes.fn_live_stream_dialog_title),
                    msg, null, null, getString(StringRes.fn_live_stream_dialog_ok),
                    null, null,
                    new MessageDialog.DialogButtonListener() {
                        @Override
                        public void onClick(MessageDialog dialog, int button) {
                            onBackPressedAction();
                        }
                    });
        }

        @Override
        public void onStart(LiveStreamSession session) {
            showProcessDialog();
        }

        @Override
        public void onError(LiveStreamSession session, String msg) {
            hideProgressDialog();
            showDialog(getString(StringRes.fn_live_stream_dialog_title),
                    msg, null, null, getString(StringRes.fn_live_stream_dialog_ok),
                    null, null, null);
        }

        @Override
        public void onWaiting(LiveStreamSession session) {

        }

        // Same cleanup as stateListener.onDeleted, for a broadcast that disappears while it is
        // being stopped.
        @Override
        public void onDeleted(final LiveStreamSession session, String msg) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    if (liveConfig != null && liveConfig.state.settings.get("rtmp_enable") != null &&
                            liveConfig.state.settings.get("rtmp_enable").value.equals("on")) {
                        liveConfig.updateSettingValue(liveConfig.state.settings.get("rtmp_enable"), "off", false, true);
                    }

                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            clearBroadcastPrefs();
                            streamManager.removeSession(session);
                            hideProgressDialog();
                            showDialog(getString(StringRes.fn_live_stream_dialog_title),
                                    getString(StringRes.fn_live_stream_dialog_message_deleted_live_broadcast),
                                    null, null, getString(StringRes.fn_live_stream_dialog_ok), null, null,
                                    new MessageDialog.DialogButtonListener() {
                                        @Override
                                        public void onClick(MessageDialog dialog, int button) {
                                            closeRequested = true;
                                            onBackPressedAction();
                                        }
                                    });
                        }
                    });
                }
            }).start();
        }

        @Override
        public void onWarning(LiveStreamSession session, String msg) {

        }
    };

    private void showProcessDialog() {
        ProgressDialogHelper.show(requireActivity(), getString(StringRes.fn_live_stream_dialog_title), getString(StringRes.fn_live_stream_dialog_message_process));
    }

    /**
     * The camera is set straight on the new instance before it is shown; the navigator receives
     * the negation of isRoot.
     */
    public static void launch(CameraDevice cameraDevice, boolean isRoot){
        LiveStreamPreviewFragment fragment = new LiveStreamPreviewFragment();
        fragment.liveConfig = cameraDevice;
        FragmentNavigator.show(fragment, !isRoot);
    }

    /**
     * Builds a dialog with only the buttons whose label is not null; a null listener is passed
     * through as given. All callers here pass only a positive OK button.
     */
    private void showDialog(String title, String message, String neutralButton, String negativeButton, String positiveButton, MessageDialog.DialogButtonListener neutralListener, MessageDialog.DialogButtonListener negativeListener, MessageDialog.DialogButtonListener positiveListener) {
        MessageDialog messageDialog = new MessageDialog(requireActivity());
        messageDialog.setTitle(title);
        messageDialog.setMessage(message);

        // Without cancel, the dialog closes only by a button, so the OK listeners that close the
        // screen are the sole way out of it.
        messageDialog.setCancelable(false);

        if(neutralButton != null) {
            messageDialog.setNeutralButton(neutralButton, neutralListener, true);
        }

        if(negativeButton != null) {
            messageDialog.setNegativeButton(negativeButton, negativeListener, true);
        }

        if(positiveButton != null) {
            messageDialog.setPositiveButton(positiveButton, positiveListener, true);
        }

        messageDialog.show();
    }

    /**
     * Called on every removal path, always before removeSession, to drop the stored broadcast id,
     * RTMP link and stream-type flags.
     */
    private void clearBroadcastPrefs() {
        SettingsStore.putString("broadcast_id", null);
        SettingsStore.putString("rtmp_link", null);
        SettingsStore.putBoolean("live_stream_type_youtube", false);
        SettingsStore.putBoolean("live_stream_type_facebook", false);
        SettingsStore.putBoolean("live_stream_degrees", false);
    }

    private void hideProgressDialog() {
        ProgressDialogHelper.dismiss();
    }

    /**
     * Reads the YouTube key from the app's manifest meta-data. Any failure, including a missing
     * package entry or null meta-data, is logged and yields null, which is then passed on to the
     * player's initialize call.
     */
    private String readApiKey() {
        try {
            ApplicationInfo app = requireContext().getPackageManager()
                    .getApplicationInfo(requireContext().getPackageName(), PackageManager.GET_META_DATA);
            Bundle bundle = app.metaData;
            return bundle.getString("com.youtube.data.API_KEY");
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Run once from onCreate. Live states are refreshed through stateListener; DELETED and
     * COMPLETED clean up right away and close after the user taps OK. Any other state does
     * nothing.
     */
    private void checkStreamState() {
        switch (liveStream.getState()) {
            case CREATED:
            case WAIT_START:
            case STREAMING:
                liveStream.fetchDetails(stateListener);
                break;
            case DELETED:
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        if (liveConfig != null && liveConfig.state.settings.get("rtmp_enable") != null &&
                                liveConfig.state.settings.get("rtmp_enable").value.equals("on")) {
                            liveConfig.updateSettingValue(liveConfig.state.settings.get("rtmp_enable"), "off", false, true);
                        }

                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                clearBroadcastPrefs();
                                streamManager.removeSession(liveStream);
                                showDialog(getString(StringRes.fn_live_stream_dialog_title),
                                        getString(StringRes.fn_live_stream_dialog_message_deleted_live_broadcast),
                                        null, null, getString(StringRes.fn_live_stream_dialog_ok), null, null,
                                        new MessageDialog.DialogButtonListener() {
                                            @Override
                                            public void onClick(MessageDialog dialog, int button) {
                                                closeRequested = true;
                                                onBackPressedAction();
                                            }
                                        }
                                );
                            }
                        });
                    }
                }).start();
                break;
            // Identical to the DELETED branch except for the message telling the user the
            // broadcast is complete.
            case COMPLETED:
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        if (liveConfig != null && liveConfig.state.settings.get("rtmp_enable") != null &&
                                liveConfig.state.settings.get("rtmp_enable").value.equals("on")) {
                            liveConfig.updateSettingValue(liveConfig.state.settings.get("rtmp_enable"), "off", false, true);
                        }

                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                clearBroadcastPrefs();
                                streamManager.removeSession(liveStream);
                                showDialog(getString(StringRes.fn_live_stream_dialog_title),
                                        getString(StringRes.fn_live_stream_dialog_message_live_broadcast_is_complete),
                                        null, null, getString(StringRes.fn_live_stream_dialog_ok), null, null,
                                        new MessageDialog.DialogButtonListener() {
                                            @Override
                                            public void onClick(MessageDialog dialog, int button) {
                                                closeRequested = true;
                                                onBackPressedAction();
                                            }
                                        }
                                );
                            }
                        });
                    }
                }).start();
                break;
        }
    }

    /**
     * Creates the player fragment, starts its initialization with the manifest key, and places it
     * in the youtube_player container through the child fragment manager.
     */
    private void initYoutubePlayer() {
        youtubePlayer = YouTubePlayerSupportFragment.newInstance();
        youtubePlayer.initialize(readApiKey(),
                new YouTubePlayer.OnInitializedListener() {
                    // An initialization failure leaves liveChat null, so the reload chain in
                    // updateControls never calls loadVideo.
                    @Override
                    public void onInitializationFailure(YouTubePlayer.Provider provider, YouTubeInitializationResult result) {

                    }

                    @Override
                    public void onInitializationSuccess(YouTubePlayer.Provider provider, YouTubePlayer player, boolean wasRestored) {
                        liveChat = player;
                        // The broadcast id is used as the video id to play.
                        liveChat.loadVideo(liveStream.getBroadcast().getId());
                        liveChat.setPlayerStateChangeListener(new YouTubePlayer.PlayerStateChangeListener() {
                            @Override
                            public void onVideoStarted() {
                                chatReady = true;
                            }

                            @Override
                            public void onAdStarted() {

                            }

                            @Override
                            public void onLoading() {

                            }

                            // Only UNAUTHORIZED_OVERLAY is handled. The toast needs the fragment
                            // attached, since getString reads resources through its context.
                            @Override
                            public void onError(YouTubePlayer.ErrorReason errorReason) {
                                switch (errorReason) {
                                    case UNAUTHORIZED_OVERLAY:
                                        if (isAdded()) {
                                            AppContext.showToast(LiveStreamPreviewFragment.this.getString(StringRes.fn_live_stream_toast_message_unauthorized_overlay),
                                                    2000);
                                        }
                                        break;
                                }
                            }

                            @Override
                            public void onVideoEnded() {

                            }

                            @Override
                            public void onLoaded(String s) {

                            }
                        });
                    }
                });

        FragmentTransaction fragmentTransaction = getChildFragmentManager().beginTransaction();
        fragmentTransaction.replace(IdRes.youtube_player, youtubePlayer);
        // commit schedules the transaction, so the player fragment is attached later, not by the
        // time this method returns.
        fragmentTransaction.commit();
    }

    /**
     * Nothing happens unless isAdded() returns true. The switch maps the broadcast state onto the button
     * label, whether the button is enabled, and the status badge.
     */
    private void updateControls() {
        if (isAdded()) {
            // Branches that break fall through to the off-air badge code after the switch;
            // STREAMING and any unlisted state return early and leave the badge as it is.
            switch (liveStream.getState()) {
                case CREATED:
                    iconBlinking = false;
                    controlButton.setText(getString(StringRes.fn_live_stream_preview_stop_broadcast));
                    controlButton.setEnabled(true);
                    break;
                case WAIT_START:
                    iconBlinking = false;
                    controlButton.setText(getString(StringRes.fn_live_stream_preview_stop_broadcast));
                    controlButton.setEnabled(false);
                    break;
                case STREAMING:
                    controlButton.setText(getString(StringRes.fn_live_stream_preview_stop_broadcast));
                    controlButton.setEnabled(true);

                    statusIcon.setImageResource(DrawableRes.mc_live_stream_on_air);
                    statusText.setText(getString(StringRes.fn_live_stream_preview_on_air));

                    // A new blink thread starts only when none is running; two STREAMING updates
                    // in a row start just one, because the second finds iconBlinking already true.
                    if (!iconBlinking) {
                        iconBlinking = true;
                        blinkThread = new Thread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    // Each pass posts one toggle and sleeps 1000 ms, so the badge
                                    // goes hidden then shown in a two-second cycle. The loop ends
                                    // when iconBlinking goes false or blinkThread is replaced by
                                    // another thread.
                                    while(iconBlinking && blinkThread == Thread.currentThread()) {
                                        AppContext.runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                int visibility;
                                                if(iconVisible){
                                                    visibility = View.INVISIBLE;
                                                    iconVisible = false;
                                                } else {
                                                    visibility = View.VISIBLE;
                                                    iconVisible = true;
                                                }

                                                statusIcon.setVisibility(visibility);
                                                statusText.setVisibility(visibility);
                                            }
                                        });

                                        Thread.sleep(1000);
                                    }
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                            }
                        });
                        blinkThread.start();
                    }
                    // The first attempt runs at once (delay 0), then repeats every 10 seconds
                    // while chatReady is false and the state is still STREAMING. Each STREAMING
                    // update posts its own chain, and onPause and onDestroy clear them all.
                    if (liveStream.getType() == LiveStreamSession.LiveStreamType.YOUTUBE_LIVE) {
                        // Retry loading the video until the player reports back
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (!chatReady && liveStream.getState() == LiveStreamSession.BroadcastState.STREAMING) {
                                    if (liveChat != null) {
                                        liveChat.loadVideo(liveStream.getBroadcast().getId());
                                    }
                                    handler.postDelayed(this, 10 * 1000);
                                }
                            }
                        }, 0);
                    }
                    // Returning here keeps the on-air badge set just above from being overwritten
                    // by the off-air code below.
                    return;
                case COMPLETED:
                case DELETED:
                    iconBlinking = false;
                    controlButton.setText(getString(StringRes.fn_live_stream_preview_create_broadcast));
                    controlButton.setEnabled(true);
                    break;
                // Any other state leaves the button and badge untouched.
                default:
                    return;
            }
            // Shared ending for CREATED, WAIT_START, COMPLETED and DELETED. Forcing both views
            // visible undoes an invisible phase left behind by a stopped blink loop.
            statusIcon.setImageResource(DrawableRes.mc_live_stream_off_air);
            statusText.setText(getString(StringRes.fn_live_stream_preview_off_air));

            statusIcon.setVisibility(View.VISIBLE);
            statusText.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Clears pending reload posts so they cannot run after the fragment is destroyed.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();

        if(handler != null){
            // A null token removes every pending callback and message on this handler.
            handler.removeCallbacksAndMessages(null);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // The blink thread ends here; onResume starts it again for a broadcast that is on air.
        iconBlinking = false;

        if(handler != null){
            handler.removeCallbacksAndMessages(null);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // previewView scales the inflated tree. It must already be built, since it is created in
        // onCreate() along with liveStream, which is read below.
        View return_view = inflater.inflate(LayoutRes.mc_fragment_live_stream_preview, null);
        previewView.scaleViewTree(return_view);

        // The bar is hidden while its title, message, listener and both buttons are replaced, and
        // shown again once it is set up.
        getActionBar().hide();

        getActionBar().setTitle(getString(StringRes.fn_live_stream_preview_action_bar_title));
        getActionBar().setMsg(null);
        getActionBar().setListener((FNActionBar.ActionBarListener) null, false);
        getActionBar().setLeftButton(DrawableRes.mc_back, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressedAction();
            }
        });

        // Opens the settings screen in SETTING_LIVE mode for the same camera.
        getActionBar().setRightButton(0, getString(StringRes.fn_live_stream_preview_action_bar_setting), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LiveStreamSettingFragment.newInstance(LiveStreamSettingFragment.Mode.SETTING_LIVE, liveConfig, false);
            }
        });

        getActionBar().show();

        logoView = (ImageView) return_view.findViewById(IdRes.img_logo);
        statusIcon = (ImageView) return_view.findViewById(IdRes.img_status);
        statusText = (TextView) return_view.findViewById(IdRes.txt_status);
        controlButton = (Button) return_view.findViewById(IdRes.btn_stream_control);
        helpView = (TextView) return_view.findViewById(IdRes.txt_help);
        facebookLinkView = (TextView) return_view.findViewById(IdRes.txt_facebook_link);

        // The session type picks the logo. YouTube also embeds the player and hides the Facebook
        // link; Facebook shows the link. Any other type leaves both as the layout has them.
        if(liveStream.getType() == LiveStreamSession.LiveStreamType.YOUTUBE_LIVE) {
            logoView.setImageResource(DrawableRes.mc_live_stream_youtube_logo);
            initYoutubePlayer();

            facebookLinkView.setVisibility(View.GONE);
        } else if(liveStream.getType() == LiveStreamSession.LiveStreamType.FACEBOOK_LIVE){
            logoView.setImageResource(DrawableRes.mc_live_stream_facebook_logo);

            facebookLinkView.setVisibility(View.VISIBLE);
        }

        statusIcon.setImageResource(DrawableRes.mc_live_stream_off_air);
        statusText.setText(getString(StringRes.fn_live_stream_preview_off_air));
        statusText.setTextColor(getResources().getColor(ColorRes.mc_live_stream_preview_off_air));

        // This is only the starting label; onResume runs updateControls, which sets the label and
        // enabled state from the broadcast state.
        if(liveStream.getType() == LiveStreamSession.LiveStreamType.YOUTUBE_LIVE ||
                liveStream.getType() == LiveStreamSession.LiveStreamType.FACEBOOK_LIVE){
            controlButton.setText(getString(StringRes.fn_live_stream_preview_stop_broadcast));
        }
        controlButton.setTextColor(getResources().getColor(ColorRes.mc_live_stream_preview_control_text));
        controlButton.setOnClickListener(controlClickListener);

        helpView.setText(getString(StringRes.fn_live_stream_preview_help));
        helpView.setTextColor(getResources().getColor(ColorRes.mc_live_stream_preview_help_text));
        helpView.setOnClickListener(controlClickListener);

        facebookLinkView.setText(Html.fromHtml(getString(StringRes.fn_live_stream_preview_watch_on_facebook)));
        facebookLinkView.setTextColor(getResources().getColor(ColorRes.mc_live_stream_preview_watch_on_facebook_text));
        // The auto-link mask and LinkMovementMethod make links in the HTML text tappable, and the
        // click listener also opens the broadcast permalink.
        facebookLinkView.setAutoLinkMask(Linkify.ALL);
        facebookLinkView.setMovementMethod(LinkMovementMethod.getInstance());
        facebookLinkView.setOnClickListener(controlClickListener);

        // Follow the settings screen when it is being closed
        if (!LiveStreamSettingFragment.settingDone) {
            // Three cases: settings not done and not deleted keeps this screen open; not done but
            // deleted sets closeRequested and closes; done closes without touching closeRequested.
            if (!LiveStreamSettingFragment.deleted) {
                return return_view;
            }
            closeRequested = true;
        }
        onBackPressedAction();

        return return_view;
    }

    /**
     * Refreshing here also restarts the blink loop and the YouTube reload chain that onPause
     * stopped, if the broadcast is on air.
     */
    @Override
    public void onResume() {
        super.onResume();
        updateControls();
    }

    /**
     * The order matters: the scaler and session must exist before onCreateView uses them, and the
     * listener and handler are set before checkStreamState starts any fetch.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Reference size of 1080 by 1920 that the scaler is given for the inflated layout.
        previewView = new ViewScaler(requireActivity(), 1080, 1920, 0);

        streamManager = LiveStreamManager.getInstance(requireContext());
        liveStream = streamManager.getSession("liveStreamTag");
        // Registers this screen for state changes, each of which calls updateControls.
        liveStream.setSessionListener(liveStreamListener);

        handler = new Handler();

        checkStreamState();

    }

    /**
     * Every close in this class comes through here, so closing is set before the base class
     * handles the navigation.
     */
    @Override
    public void onBackPressedAction() {
        closing = true;
        super.onBackPressedAction();
    }
}
