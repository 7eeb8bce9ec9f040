/*
 * An Android FrameLayout that holds a swappable video playback backend under an inflated control
 * overlay, and keeps that overlay in step with the backend's state. initPlayer picks a backend by
 * PlayerType and adds its view at the bottom of the child stack. play and stop hand their work to
 * background threads and then return to the UI thread. The static switching flag and the shared
 * lock make a new play wait until the previous backend has finished stopping or releasing. The
 * backend reports pause, play, stop, reset, cancel and progress through the PlayerCallback
 * methods, which update the buttons, the seek bar and playerState and pass each transition on to
 * the registered PlayerListener; the gesture and setting forwarding methods also tell that
 * listener a command was sent.
 */
package com.zenlavik.fnmulticam.player;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.zenlavik.fnmulticam.AppConfig;
import com.zenlavik.fnmulticam.AppContext;
import com.zenlavik.fnmulticam.DrawableRes;
import com.zenlavik.fnmulticam.IdRes;
import com.zenlavik.fnmulticam.LayoutRes;
import com.zenlavik.fnmulticam.StringRes;
import com.zenlavik.fnmulticam.camera.sensor.MotionSensor;
import com.zenlavik.fnmulticam.player.impl.IjkPlayer;
import com.zenlavik.fnmulticam.player.impl.Player360;
import com.zenlavik.fnmulticam.player.local.LocalPlayer;
import com.zenlavik.fnmulticam.settings.SettingsStore;
import app.device.Logger;
import app.vr.motion.sensor.VRMotionListener;
import com.asha.vrlib.MDVRLibrary;

public class FNPlayerView extends FrameLayout implements PlayerConstants.PlayerCallback {

    /**
     * Container for the playback controls; initPlayer hides it for the two live backend types and
     * shows it for the others.
     */
    private RelativeLayout controlLayout;
    private RelativeLayout seekLayout;
    private RelativeLayout subSeekLayout;
    private ImageView thumbImage;
    private ImageView playButton;
    private ImageView settingsButton;
    private ImageView scaleButton;
    private ImageView subPlayButton;
    private TextView timeText;
    private TextView lengthText;
    private SeekBar seekBar;
    private PlayerSettingLayout settingLayout;

    /**
     * May be null, and most calls check for that, but getPlayPath and the restart wait thread call
     * it directly, so pressing play with no listener set throws.
     */
    PlayerListener listener;
    /**
     * The backend's rendering view, replaced on every initPlayer; it is null until the first
     * initPlayer, yet the stop, reset and cancel callbacks dereference it.
     */
    View playerView;
    private PlayerType playerType;
    private View.OnClickListener scaleClickListener;

    /**
     * This view's own record of playback state, distinct from the backend's isPlaying; play sets
     * PREPARE, stop sets STOP, and the callbacks set PLAYING and PAUSE.
     */
    private PlayerConstants.PlayerStatus playerState;
    /**
     * Bound to the main looper so the timeout message reaches the listener on the UI thread
     * whichever thread scheduled it.
     */
    private Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                // What 0 is the only message used: scheduleHide posts it and cancelHide removes
                // it, so at most one timeout is pending at a time.
                case 0: // controls timeout
                    if (listener != null) listener.onControlsTimeout();
                    break;
            }
        }
    };
    /**
     * The current backend; null until initPlayer runs, which is what isPrepared and the null
     * guards below test.
     */
    PlayerConstants player;
    /**
     * play takes this lock only while posting its work, while the stop and release threads hold it
     * for the whole backend teardown, so the two steps never overlap.
     */
    final Object lock = new Object();
    /**
     * Static, so a stop in any FNPlayerView makes a pending play in every instance wait; volatile
     * so the spinning play thread sees the stop thread clear it.
     */
    static volatile boolean switching;
    /**
     * Set only by a 360 live initPlayer and never reset to -1 here, so once set it overrides the
     * mode onPlaying receives for later plays in this view.
     */
    int vrMode = -1;

    /**
     * True while the click handler waits in the background for the motion sensor or a pending play
     * before it starts playback.
     */
    public boolean restarting = false;

    /**
     * All three constructors inflate the same control layout attached to this view and then wire
     * it up through initView.
     */
    public FNPlayerView(Context context) {
        super(context);

        View view = LayoutInflater.from(context).inflate(LayoutRes.mc_ui_player_ctrl, this, true);
        initView(view);
    }

    public FNPlayerView(Context context, AttributeSet attrs) {
        super(context, attrs);

        View view = LayoutInflater.from(context).inflate(LayoutRes.mc_ui_player_ctrl, this, true);
        initView(view);
    }

    public FNPlayerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        View view = LayoutInflater.from(context).inflate(LayoutRes.mc_ui_player_ctrl, this, true);
        initView(view);
    }

    /**
     * Looks up the overlay widgets, hooks up their click and seek handlers, and puts the view into
     * the stopped state with every playback control hidden.
     */
    private void initView(View view) {
        controlLayout = (RelativeLayout) view.findViewById(IdRes.rl_ctrl);
        seekLayout = (RelativeLayout) view.findViewById(IdRes.rl_seek);
        subSeekLayout = (RelativeLayout) view.findViewById(IdRes.rl_subseek);
        thumbImage = (ImageView) view.findViewById(IdRes.img_thumb);
        playButton = (ImageView) view.findViewById(IdRes.img_play);
        subPlayButton = (ImageView) view.findViewById(IdRes.img_subplay);
        timeText = (TextView) view.findViewById(IdRes.txt_time);
        lengthText = (TextView) view.findViewById(IdRes.txt_length);
        settingsButton = (ImageView) view.findViewById(IdRes.img_settings);
        settingLayout = (PlayerSettingLayout) view.findViewById(IdRes.player_setting);
        scaleButton = (ImageView) view.findViewById(IdRes.img_scale);
        seekBar = (SeekBar) view.findViewById(IdRes.sb);

        // Button Click Listener
        settingsButton.setOnClickListener(clickListener);
        playButton.setOnClickListener(clickListener);
        subPlayButton.setOnClickListener(clickListener);
        scaleButton.setOnClickListener(clickListener);

        // Seek Bar
        seekBar.setEnabled(false);
        seekBar.setProgress(0);
        timeText.setText(formatTime(0));
        lengthText.setText(formatTime(0));
        // The seek bar works in whole seconds, as onProgress sets it; a user drag only restarts
        // the hide timer, and the actual seek happens on release.
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (fromUser) {
                    scheduleHide();
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Converts the seconds position back to milliseconds for the backend, for example
                // progress 45 becomes seekTo(45000); this dereferences player, so initPlayer must
                // have run first.
                player.seekTo(seekBar.getProgress() * 1000);
            }
        });

        // Controls stay hidden until a backend reports playing or paused; initPlayer is what shows
        // the play button again.
        playButton.setVisibility(View.GONE);
        subPlayButton.setVisibility(View.GONE);
        subSeekLayout.setVisibility(View.GONE);
        seekLayout.setVisibility(View.GONE);
        settingsButton.setVisibility(View.GONE);

        playerState = PlayerConstants.PlayerStatus.STATUS_STOP;
    }

    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Both play buttons share a three-way toggle: start when this view is stopped, pause
            // when the backend is playing, and resume otherwise.
            if (v.getId() == IdRes.img_play || v.getId() == IdRes.img_subplay) {
                // Start path: the listener is told first, then asked whether an earlier play is
                // still pending.
                if (isStopped()) {
                    boolean waitingPlay = false;
                    if (listener != null) {
                        listener.onPlayClicked();
                        waitingPlay = listener.hasPendingPlay();
                    }

                    // Plays at once only if neither the motion sensor nor the listener is busy;
                    // otherwise it waits on a worker thread.
                    if (!MotionSensor.isBusy() && !waitingPlay) {
                        // allow to play right away
                        getPlayPath();
                    } else {
                        // need to wait for previous action complete
                        restarting = true;
                        // Polls off the UI thread so the wait does not block input, then goes back
                        // to the UI thread to start playback.
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                // The loop runs for i from 0 to 15, so there are at most 16 checks
                                // with up to about 1.6 seconds of sleeping; after the last check
                                // playback starts even if still busy.
                                final int max = 15; // at most 16 waits of 100 ms
                                for (int i = 0; i <= max; i++) {
                                    if (MotionSensor.isBusy() || listener.hasPendingPlay()) {
                                        // wait task complete
                                        try {
                                            Thread.sleep(100);
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                    } else {
                                        break;
                                    }
                                }

                                // getPlayPath touches views and the backend, so it runs on the UI
                                // thread, and it clears restarting just before it starts.
                                AppContext.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        restarting = false;
                                        getPlayPath();
                                    }
                                });
                            }
                        }).start();
                    }
                } else if (player.isPlaying()) {
                    // The backend's own isPlaying chooses pause here, not playerState, so a view
                    // still in PREPARE resumes instead of pausing.
                    playButton.setImageResource(android.R.drawable.ic_media_play);
                    subPlayButton.setImageResource(android.R.drawable.ic_media_play);
                    player.pause();
                    if (listener != null) listener.onPauseClicked();
                } else {
                    // Paused backend: swap both icons to pause and resume, and the listener hears
                    // of it after the backend call.
                    playButton.setImageResource(android.R.drawable.ic_media_pause);
                    subPlayButton.setImageResource(android.R.drawable.ic_media_pause);

                    player.resume();
                    if (listener != null) listener.onResumeClicked();
                }
            } else if (v.getId() == IdRes.img_settings) {
                // check screen size is smaller than half when enter full screen mode
                DisplayMetrics displayMetrics = new DisplayMetrics();
                ((Activity)getContext())
                        .getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
                // The settings panel opens only when this view is at least half the screen height;
                // for example, a 1920-pixel-high screen with an 800-pixel view gives 800 < 960 and
                // shows the toast. The cast requires an Activity context.
                int mHeight = FNPlayerView.this.getHeight();
                if (mHeight < (displayMetrics.heightPixels / 2)) {
                    AppContext.showToast(StringRes.fn_msg_switch_to_full_screen, 0);
                } else {
                    // A second press on the settings button closes the panel.
                    if (settingLayout.isShown()) {
                        settingLayout.hide();
                    } else {
                        settingLayout.show(FNPlayerView.this);
                    }
                }
            } else if (v.getId() == IdRes.img_scale) {
                // Scaling is left entirely to the listener set through setOnScaleClickListener;
                // without one, the press does nothing.
                if (scaleClickListener != null) {
                    scaleClickListener.onClick(v);
                }
            }
        }
    };

    /**
     * Turns seconds into mm:ss, or into hh:mm:ss once an hour is reached; for example 125 gives
     * 02:05 and 3725 gives 01:02:05.
     */
    private String formatTime(int time) {
        int hr = time / 3600;
        int min = (time % 3600) / 60;
        int sec = (time % 3600) % 60;

        if (hr > 0) {
            return String.format("%02d:%02d:%02d", hr, min, sec);
        } else {
            return String.format("%02d:%02d", min, sec);
        }
    }

    /**
     * Drops any pending controls timeout.
     */
    private void cancelHide() {
        handler.removeMessages(0);
    }

    /**
     * isPlaying also counts PREPARE, so the 5-second timeout is armed while preparing too; any
     * other state only clears it.
     */
    private void scheduleHide() {
        if (isPlaying()) {
            // notify the listener after 5 seconds when playing
            handler.removeMessages(0);
            handler.sendEmptyMessageDelayed(0, 5000);
        } else {
            handler.removeMessages(0);
        }
    }

    /**
     * Backend callback for a pause: shows the play icon and controls, and cancels the timeout so
     * paused controls stay on screen.
     */
    @Override
    public void onPaused() {
        playButton.setImageResource(android.R.drawable.ic_media_play);
        subPlayButton.setImageResource(android.R.drawable.ic_media_play);

        // When the sub play button is enabled, the main play button is left as it is and control
        // goes through the sub controls.
        if (!AppConfig.subPlayEnabled) {
            playButton.setVisibility(View.VISIBLE);
        }
        subSeekLayout.setVisibility(View.VISIBLE);
        seekLayout.setVisibility(View.VISIBLE);
        if (AppConfig.settingsEnabled) settingsButton.setVisibility(View.VISIBLE);

        // onPlayPaused fires only on entering the pause state, so repeated pause callbacks don't
        // repeat it.
        if (playerState != PlayerConstants.PlayerStatus.STATUS_PAUSE) {
            playerState = PlayerConstants.PlayerStatus.STATUS_PAUSE;

            if (listener != null) listener.onPlayPaused();
        }
        cancelHide();
    }

    /**
     * Backend callback for playback start: it shows the pause controls, hides the thumbnail, and
     * may store and apply the VR display mode before it tells the listener.
     */
    @Override
    public void onPlaying(int mode) {
        // display control elements
        if (AppConfig.subPlayEnabled) {
            playButton.setVisibility(View.GONE);
            subPlayButton.setVisibility(View.VISIBLE);
        } else {
            playButton.setVisibility(View.VISIBLE);
        }
        playButton.setImageResource(android.R.drawable.ic_media_pause);
        subPlayButton.setImageResource(android.R.drawable.ic_media_pause);
        subSeekLayout.setVisibility(View.VISIBLE);
        seekLayout.setVisibility(View.VISIBLE);
        thumbImage.setVisibility(View.GONE);
        if (AppConfig.settingsEnabled) {
            // VR mode is stored and applied unless this is a 360 live backend with VR live
            // enabled; in that case the stored settings are left alone.
            if (playerType != PlayerType.PLAYER_360_LIVE || !AppConfig.vrLiveEnabled) {
                // A 360 live init's mode takes precedence over the mode the backend passes in;
                // applyVrMode then reads the value back from SettingsStore.
                if (vrMode != -1) {
                    SettingsStore.putInt("vr_display_mode", vrMode);
                } else {
                    SettingsStore.putInt("vr_display_mode", mode);
                }
                applyVrMode();
            }
            settingsButton.setVisibility(View.VISIBLE);
        }

        // onPlayStarted fires only on the transition into playing.
        if (playerState != PlayerConstants.PlayerStatus.STATUS_PLAYING) {
            playerState = PlayerConstants.PlayerStatus.STATUS_PLAYING;

            if (listener != null) listener.onPlayStarted();
        }
        // Runs after playerState becomes PLAYING so that scheduleHide arms the timeout.
        scheduleHide();
    }

    /**
     * Stop, reset and cancel all return the overlay to its idle look: zeroed seek bar and times,
     * play icon, player view hidden and thumbnail shown. They differ only in which listener hook
     * fires.
     */
    @Override
    public void onStopped() {

        seekBar.setEnabled(false);
        seekBar.setProgress(0);

        // display control elements
        timeText.setText(formatTime(0));
        lengthText.setText(formatTime(0));
        playButton.setImageResource(android.R.drawable.ic_media_play);
        subPlayButton.setImageResource(android.R.drawable.ic_media_play);
        playButton.setVisibility(View.VISIBLE);
        subSeekLayout.setVisibility(View.GONE);
        playerView.setVisibility(View.GONE);
        thumbImage.setVisibility(View.VISIBLE);
        if (AppConfig.settingsEnabled)  settingsButton.setVisibility(View.GONE);

        playerState = PlayerConstants.PlayerStatus.STATUS_STOP;

        if (listener != null) listener.onPlayStop();
        cancelHide(); // cancel hide event
    }

    /**
     * Also called from stop and stopInBackground when the stop came in during PREPARE, so the
     * overlay resets even if the backend sends no callback.
     */
    @Override
    public void onReset() {
        seekBar.setEnabled(false);
        seekBar.setProgress(0);

        // display control elements
        timeText.setText(formatTime(0));
        lengthText.setText(formatTime(0));
        playButton.setImageResource(android.R.drawable.ic_media_play);
        subPlayButton.setImageResource(android.R.drawable.ic_media_play);
        playButton.setVisibility(View.VISIBLE);
        subSeekLayout.setVisibility(View.GONE);
        playerView.setVisibility(View.GONE);
        thumbImage.setVisibility(View.VISIBLE);
        if (AppConfig.settingsEnabled)  settingsButton.setVisibility(View.GONE);

        playerState = PlayerConstants.PlayerStatus.STATUS_STOP;

        if (listener != null) listener.onPlayReset();
        cancelHide(); // cancel hide event
    }

    /**
     * Same idle reset as onStopped, reported as a cancel.
     */
    @Override
    public void onCancelled() {
        seekBar.setEnabled(false);
        seekBar.setProgress(0);

        // display control elements
        timeText.setText(formatTime(0));
        lengthText.setText(formatTime(0));
        playButton.setImageResource(android.R.drawable.ic_media_play);
        subPlayButton.setImageResource(android.R.drawable.ic_media_play);
        playButton.setVisibility(View.VISIBLE);
        subSeekLayout.setVisibility(View.GONE);
        playerView.setVisibility(View.GONE);
        thumbImage.setVisibility(View.VISIBLE);
        if (AppConfig.settingsEnabled)  settingsButton.setVisibility(View.GONE);

        playerState = PlayerConstants.PlayerStatus.STATUS_STOP;

        if (listener != null) listener.onPlayCancel();
        cancelHide(); // cancel hide event
    }

    /**
     * Converts the millisecond values to whole seconds for the seek bar and labels; for example,
     * length 90500 and progress 45200 give max 90 and position 45, shown as 00:45 / 01:30.
     */
    @Override
    public void onProgress(long progress, long length) {
        int total = (int) (length / 1000);
        int curr = (int) (progress / 1000);

        seekBar.setMax(total);
        // A zero length leaves seeking disabled, so streams with no known length cannot be
        // scrubbed.
        seekBar.setEnabled(length != 0);
        seekBar.setProgress(curr);
        // display time
        timeText.setText(formatTime(curr));
        lengthText.setText(formatTime(total));

        if (listener != null) listener.onPlayProgress(progress, length);
    }

    /**
     * Uses the backend's default mode.
     */
    public void initPlayer(PlayerType type, String rtsp) {
        initPlayer(type, PlayerConstants.DEFAULT_MODE, rtsp);
    }

    /**
     * Replaces any earlier backend with a new one for the given type and leaves this view in STOP
     * with the play button visible; call it before play. It does not stop the old backend, so a
     * caller switching streams stops first.
     */
    public void initPlayer(PlayerType type, int mode, String rtsp) {

        // A stored RTSP URL that contains "off" is cleared before the backends read settings.
        if (SettingsStore.getRtspUrl().contains("off")) {
            SettingsStore.setRtspUrl("");
        }
        String rtmpLink = SettingsStore.getRtmpLink();
        Logger.info("FNPlayerView", "initPlayer: playerMode = " + mode + ", rtsp = " + rtsp + ", rtmpLink = " + rtmpLink);
        // re-create player view
        if (playerView != null) {
            // The old backend view is removed so that only one rendering view sits under the
            // overlay.
            removeView(playerView);
        }
        playerType = type;
        // The six branches cover every PlayerType; the live types hide the control container, and
        // the 360 types also receive the stored RTMP link.
        if (type == PlayerType.PLAYER_LOCAL) {
            player = new LocalPlayer();
            controlLayout.setVisibility(View.VISIBLE);
        } else if (type == PlayerType.PLAYER_IJK_LIVE) {
            player = new IjkPlayer(getContext(), true); // live
            ((IjkPlayer) player).setUrl(rtsp);
            controlLayout.setVisibility(View.GONE);
        } else if (type == PlayerType.PLAYER_IJK) {
            player = new IjkPlayer(getContext(), false); // playback
            ((IjkPlayer) player).setUrl(rtsp);
            controlLayout.setVisibility(View.VISIBLE);
        } else if (type == PlayerType.PLAYER_360_LIVE) {
            this.vrMode = mode;
            player = new Player360(getContext(), true, rtsp, rtmpLink); // live
            controlLayout.setVisibility(View.GONE);
        } else if (type == PlayerType.PLAYER_360) {
            player = new Player360(getContext(), false, rtsp, rtmpLink); // playback
            controlLayout.setVisibility(View.VISIBLE);
        } else if (type == PlayerType.PLAYER_360_LOCAL) {
            player = new Player360(getContext(), false, rtsp, rtmpLink); // playback
            controlLayout.setVisibility(View.VISIBLE);
        }
        // The backend builds its own view and receives this object as its PlayerCallback, which is
        // how the state callbacks above reach this view.
        playerView = player.createView(getContext(), this);
        // Index 0 places the rendering view beneath the inflated controls, so the overlay stays on
        // top.
        addView(playerView, 0, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        playerState = PlayerConstants.PlayerStatus.STATUS_STOP;
        playButton.setVisibility(View.VISIBLE);
    }

    /**
     * Plays with no extra argument.
     */
    public boolean play(String url) {
        return play(url, null);
    }

    /**
     * Returns false only when no backend exists; otherwise it returns true at once and the real
     * start happens later on the UI thread.
     */
    public boolean play(final String path, final String extra) {
        if (player == null) return false;

        // PREPARE is set straight away, so isPlaying and isBusy report true before the backend has
        // started.
        playerState = PlayerConstants.PlayerStatus.STATUS_PREPARE;

        // Holding the lock here only orders the posting against a stop thread that already holds
        // it; the wait itself happens on the thread below.
        synchronized (lock) {
            AppContext.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (listener != null) listener.onPlayPrepare();

                    // Waits in the background, with no upper limit, until any stop or release in
                    // progress has cleared switching, so the new play never overlaps the old
                    // teardown.
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            // wait for player released
                            while (switching) {
                                try {
                                    Thread.sleep(100);
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                            }

                            // The deferred call uses whatever backend is in the field when it
                            // runs, then reveals the rendering view.
                            AppContext.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    player.play(path, extra);
                                    playerView.setVisibility(View.VISIBLE);
                                }
                            });
                        }
                    }).start();
                }
            });

            return true;
        }
    }

    /**
     * Maps a SettingsStore ControlMode ordinal to the VR library's interactive mode; an ordinal
     * that matches none of the three leaves ok false, but the listener is still notified.
     */
    public boolean setControlMode(Activity activity, int mode) {
        // return false when player instance not created
        if (player == null) return false;

        boolean ok = false;
        if (mode == SettingsStore.ControlMode.CONTROL_MOTION_WITH_TOUCH.ordinal())
            ok = player.setControlMode(activity, MDVRLibrary.INTERACTIVE_MODE_MOTION_WITH_TOUCH);
        else if (mode == SettingsStore.ControlMode.CONTROL_MOTION.ordinal())
            ok = player.setControlMode(activity, MDVRLibrary.INTERACTIVE_MODE_MOTION);
        else if (mode == SettingsStore.ControlMode.CONTROL_TOUCH.ordinal())
            ok = player.setControlMode(activity, MDVRLibrary.INTERACTIVE_MODE_TOUCH);
        if (listener != null) listener.onCommandSent();
        return ok;
    }

    /**
     * The listener is notified before the null check, so it hears of the command even when there
     * is no backend; the same holds for the forwarding methods below.
     */
    public boolean applySetting(int mode) {
        if (listener != null) listener.onCommandSent();
        if(player!=null)
            return player.applySetting((Activity) getContext(), mode);
        else
            return false;
    }

    /**
     * Passes the stored vr_settings value, default 0, to the backend as the direction, together
     * with the given mode.
     */
    public boolean applyVrSettings(int mode) {
        int direction = SettingsStore.getInt("vr_settings", 0);
        if (listener != null) listener.onCommandSent();
        if(player!=null)
            return player.applyVrSettings((Activity) getContext(), direction, mode);
        else
            return false;
    }

    /**
     * Forwards a touch with an explicit Activity; touchAt below does the same using this view's
     * context.
     */
    public boolean dispatchTouch(Activity activity, int offsetX, int offsetY) {
        if (listener != null) listener.onCommandSent();
        if(player!=null)
            return player.dispatchTouch(activity, offsetX, offsetY);
        else
            return false;
    }

    public boolean touchAt(int offsetX, int offsetY) {
        if (listener != null) listener.onCommandSent();
        if(player!=null)
            return player.dispatchTouch((Activity)getContext(), offsetX, offsetY);
        else
            return false;
    }

    /**
     * Tilt and zoom take their Activity from this view's context, so they require an Activity
     * host.
     */
    public boolean dispatchTilt(int offsetX, int offsetY) {
        if (listener != null) listener.onCommandSent();
        if(player!=null)
            return player.dispatchTilt((Activity)getContext(), offsetX, offsetY);
        else
            return false;
    }

    public boolean dispatchZoom(int offsetX, int offsetY) {
        if (listener != null) listener.onCommandSent();
        if(player!=null)
            return player.dispatchZoom((Activity)getContext(), offsetX, offsetY);
        else
            return false;
    }

    /**
     * Swipe and rotate take the Activity from the caller.
     */
    public boolean dispatchSwipe(Activity activity, int offsetX, int offsetY) {
        if (listener != null) listener.onCommandSent();
        if(player!=null)
            return player.dispatchSwipe(activity, offsetX, offsetY);
        else
            return false;
    }

    public boolean dispatchRotate(Activity activity, int offsetX, int offsetY) {
        if (listener != null) listener.onCommandSent();
        if(player!=null)
            return player.dispatchRotate(activity, offsetX, offsetY);
        else
            return false;
    }

    /**
     * Recenters the backend's view, with the usual command notification.
     */
    public boolean recenter() {
        if (listener != null) listener.onCommandSent();
        if(player!=null)
            return player.recenter((Activity) getContext());
        else
            return false;
    }

    /**
     * Returns an empty array, never null, when there is no backend.
     */
    public byte[] captureFrame() {
        if(player!=null)
            return player.captureFrame();
        else
            return new byte[0];
    }

    public boolean setMotionListener(VRMotionListener listener) {
        return player.setMotionListener(listener);
    }

    /**
     * Returns false when there is no backend instead of forwarding.
     */
    public boolean setVRListener(MDVRLibrary.IGestureListener listener) {
        return player != null && player.setVRListener(listener);
    }

    public void pause() {
        if (player != null) player.pause();
    }

    /**
     * True once initPlayer has made a backend.
     */
    public boolean isPrepared() {
        // Only records that a backend object exists; it says nothing about playback.
        return player != null;
    }

    public boolean isStopped() {
        return playerState == PlayerConstants.PlayerStatus.STATUS_STOP;
    }

    /**
     * PREPARE counts as playing, so a play that has been requested but not started already reads
     * as playing.
     */
    public boolean isPlaying() {
        return playerState == PlayerConstants.PlayerStatus.STATUS_PLAYING ||
                playerState == PlayerConstants.PlayerStatus.STATUS_PREPARE;
    }

    public boolean isPaused() {
        return playerState == PlayerConstants.PlayerStatus.STATUS_PAUSE;
    }

    public boolean isPreparing() {
        return playerState == PlayerConstants.PlayerStatus.STATUS_PREPARE;
    }

    public boolean isSwitching() {
        return switching;
    }

    /**
     * Busy means any non-stopped state of this view, or a stop or release still running in any
     * view, since switching is static.
     */
    public boolean isBusy() {
        return isPlaying() || isPaused() || isSwitching();
    }

    /**
     * Only the main seek layout decides whether controls count as shown.
     */
    public boolean isControlsShown() {
        return seekLayout.getVisibility() == VISIBLE;
    }

    public boolean isSubSeekShown() {
        return subSeekLayout.getVisibility() == VISIBLE;
    }

    /**
     * Show or hide controls
     * @param visible show controls if true, otherwise hide controls immediately
     */
    public void setControllerShown(boolean visible) {
        // While stopped, only the seek layout toggles, so the play button and settings stay as the
        // idle state left them.
        if (playerState != PlayerConstants.PlayerStatus.STATUS_STOP) {
            playButton.setVisibility((visible && !AppConfig.subPlayEnabled) ? VISIBLE : GONE);
            subSeekLayout.setVisibility(visible ? VISIBLE : GONE);
            if (AppConfig.settingsEnabled)
                settingsButton.setVisibility(visible ? VISIBLE : GONE);
        }

        // Restarts or clears the timeout according to the playing state; it runs before the
        // visibility change whichever way visible goes.
        scheduleHide();
        seekLayout.setVisibility(visible ? VISIBLE : GONE);
    }

    public boolean setAudio(boolean enable) {
        if (player != null) {
            return player.setAudio(enable);
        }
        return false;
    }

    public boolean getMotionSupport() {
        if (player != null) {
            return player.supportsMotion();
        }
        return false;
    }

    /**
     * Changes only the scale icon; the layout change itself is left to the caller.
     */
    public void setFullScreen(boolean fullScreen) {
        if (fullScreen) {
            scaleButton.setImageResource(DrawableRes.mc_file_btn_scale_down);
        } else {
            scaleButton.setImageResource(DrawableRes.mc_file_btn_scale_up);
        }
    }

    /**
     * Stops the backend on a worker thread and returns true; with no backend it returns false but
     * still runs the callback and the listener's error hook on the UI thread.
     */
    public boolean stop(final PlayCallback callback) {
        if (player == null) {
            // can not stop if no player instance
            AppContext.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (callback != null) callback.onFinished();
                    if (listener != null) listener.onPlayError();
                }
            });
            return false;
        }

        // STOP is set at once, before the backend has stopped, and the previous state is kept to
        // decide whether an overlay reset is needed.
        final PlayerConstants.PlayerStatus oldStatus = playerState;
        playerState = PlayerConstants.PlayerStatus.STATUS_STOP;
        final PlayerConstants oldPlayer = player;

        // Set on the calling thread, before the worker starts, so a play issued right after this
        // call already sees it and waits.
        switching = true;
        new Thread(new Runnable() {
            @Override
            public void run() {
                // wait for playing or prepare task if needed
                synchronized (lock) {
                    // Stops the backend captured at call time, so an initPlayer that replaces the
                    // field meanwhile is not affected; switching clears only after the stop
                    // returns.
                    oldPlayer.stop();
                    switching = false;

                    AppContext.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // A stop during PREPARE gets an explicit reset of the overlay;
                            // afterwards the callback runs, then the listener's error hook.
                            if (oldStatus == PlayerConstants.PlayerStatus.STATUS_PREPARE) {
                                onReset();
                            }
                            if (callback != null) callback.onFinished();
                            if (listener != null) listener.onPlayError();
                        }
                    });
                }
            }
        }).start();

        return true;
    }

    public boolean stop() {
        return stop(null);
    }

    /**
     * Like stop, but it releases the backend and sends no callback or listener hook; it returns
     * false when there is no backend.
     */
    public boolean stopInBackground() {
        if (player == null) {
            // can not stop if no player instance
            return false;
        }

        final PlayerConstants.PlayerStatus oldStatus = playerState;
        playerState = PlayerConstants.PlayerStatus.STATUS_STOP;
        final PlayerConstants oldPlayer = player;
        switching = true;

        new Thread(new Runnable() {
            @Override
            public void run() {
                // wait for playing or prepare task if needed
                synchronized (lock) {
                    // Release runs under the lock, and switching clears only afterwards, so a
                    // waiting play starts after the release is complete.
                    oldPlayer.release();
                    switching = false;

                    if (oldStatus == PlayerConstants.PlayerStatus.STATUS_PREPARE) {
                        AppContext.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                onReset();
                            }
                        });
                    }
                }
            }
        }).start();

        return true;
    }

    /**
     * Reads the stored VR display, fisheye, setting, direction and control values and forwards
     * them to the backend as gesture and setting commands; each forward fires onCommandSent, so
     * one call notifies the listener several times.
     */
    public void applyVrMode() {
        int vrDisplayMode
                = SettingsStore.getInt("vr_display_mode", 0);
        int vrFisheyesMode
                = SettingsStore.getInt("vr_fisheyes_mode", SettingsStore.FisheyeMode.MODE_360_VR.ordinal());
        int vrSetting
                = SettingsStore.getInt("vr_settings", 0);
        int vrDirection
                = SettingsStore.getInt("vr_direction", 0);
        int vrControlMode
                = SettingsStore.getInt("vr_control", 0);
        // The per-fisheye commands apply only for the three dewarp display modes with a non-normal
        // fisheye mode; every other combination falls back to applyVrSettings(1).
        if ((vrDisplayMode == SettingsStore.DewarpMode.MODE_SINGLE_FISHEYES.ordinal()
                || vrDisplayMode == SettingsStore.DewarpMode.MODE_HALF_DEWARP.ordinal()
                || vrDisplayMode == SettingsStore.DewarpMode.MODE_FULL_DEWARP.ordinal())
                && vrFisheyesMode != SettingsStore.FisheyeMode.MODE_NORMAL.ordinal()) {
            // Every fisheye branch passes direction and display mode in the offset parameters of a
            // tilt, zoom or touch call; only 360 VR applies the stored setting, and the others use
            // the default.
            if(vrFisheyesMode == SettingsStore.FisheyeMode.MODE_360_VR.ordinal() ) {
                dispatchTilt(vrDirection, vrDisplayMode);
                applySetting(vrSetting);
            } else if(vrFisheyesMode ==
                    SettingsStore.FisheyeMode.MODE_SEGMENTATION_4IN1.ordinal()) {
                dispatchTilt(vrDirection, vrDisplayMode);
                applySetting(PlayerConstants.DEFAULT_SETTING);
                recenter();
            } else if(vrFisheyesMode == SettingsStore.FisheyeMode.MODE_BALL.ordinal()) {
                dispatchZoom(vrDirection, vrDisplayMode);
                applySetting(PlayerConstants.DEFAULT_SETTING);
            } else if(vrFisheyesMode == SettingsStore.FisheyeMode.MODE_ASTEROID.ordinal()) {
                touchAt(vrDirection, vrDisplayMode);
                applySetting(PlayerConstants.DEFAULT_SETTING);
            }
        } else {
            applyVrSettings(1);
        }
        // The stored control mode is used only when the backend supports motion; otherwise touch
        // control is forced.
        if (getMotionSupport()) {
            setControlMode((Activity) getContext(), vrControlMode);
        } else {
            setControlMode((Activity) getContext(),
                    SettingsStore.ControlMode.CONTROL_TOUCH.ordinal());
        }
    }

    /**
     * Asks the listener for a path, which must not be null beforehand; a null path changes
     * nothing, and otherwise play starts and the icons switch to pause before any backend
     * callback.
     */
    public void getPlayPath() {
        String path = listener.getPlayPath();
        if (path != null) {
            play(path);
            if (AppConfig.subPlayEnabled) {
                playButton.setVisibility(View.GONE);
                subPlayButton.setVisibility(View.VISIBLE);
            }
            playButton.setImageResource(android.R.drawable.ic_media_pause);
            subPlayButton.setImageResource(android.R.drawable.ic_media_pause);
        }
    }

    public void setOnPlayerListener(PlayerListener listener) {
        this.listener = listener;
    }

    public void setOnScaleClickListener(View.OnClickListener listener) {
        scaleClickListener = listener;
    }

    public PlayerType getPlayerType() {
        return playerType;
    }

    public ImageView getThumbImage() {
        return thumbImage;
    }

    /**
     * initPlayer maps each value to a backend: LocalPlayer, IjkPlayer for live or playback, or
     * Player360 for live, playback or local.
     */
    public enum PlayerType {
        PLAYER_LOCAL,
        PLAYER_IJK,
        PLAYER_IJK_LIVE,
        PLAYER_360,
        PLAYER_360_LIVE,
        PLAYER_360_LOCAL,
    }

    /**
     * Callbacks from this view to its host; the on* hooks mirror state changes and clicks, while
     * the two query methods feed the play button flow.
     */
    public interface PlayerListener {
        void onPlayPaused();

        /**
         * Polled before and during the play button's wait; while it returns true, starting
         * playback is deferred for up to about 1.6 seconds.
         */
        boolean hasPendingPlay();

        void onPlayProgress(long progress, long length);

        void onPlayStop();

        void onPlayReset();

        void onPlayCancel();

        void onPlayStarted();

        void onPlayPrepare();

        void onPlayError();

        /**
         * Supplies the path for a play started from the buttons; returning null cancels that
         * start.
         */
        String getPlayPath();

        void onCommandSent();

        void onPlayClicked();

        void onResumeClicked();

        void onPauseClicked();

        void onControlsTimeout();
    }

    /**
     * Called on the UI thread once stop has finished, or at once when there was no backend.
     */
    public interface PlayCallback {
        void onFinished();
    }
}
