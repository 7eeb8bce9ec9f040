/*
 * Keeps the recorder, the player and the recording flag as shared state. The record button
 * alternates between starting a new AudioRecorder and stopping it, and each stop creates a fresh
 * AudioPlayer on the result and reveals the play button. While recording, updateProgress reposts
 * itself through the handler every 100 ms, and each stop path removes that callback. The
 * microphone permission is requested when the view is built; a refusal brings up a dialog that
 * either asks again or leaves the screen.
 */
package com.zenlavik.fnmulticam.editing.fragment;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.zenlavik.fnmulticam.AppContext;
import com.zenlavik.fnmulticam.DrawableRes;
import com.zenlavik.fnmulticam.IdRes;
import com.zenlavik.fnmulticam.LayoutRes;
import com.zenlavik.fnmulticam.StringRes;
import com.zenlavik.fnmulticam.fragment.editing.player.AudioPlayer;
import com.zenlavik.fnmulticam.fragment.editing.player.AudioRecorder;
import com.zenlavik.fnmulticam.launch.BaseFragment;
import com.zenlavik.fnmulticam.launch.FragmentNavigator;
import com.zenlavik.fnmulticam.widget.FNActionBar;
import com.zenlavik.fnmulticam.widget.MessageDialog;
import com.fusionnextinc.fnediting.EditingType;
import com.fusionnextinc.fnediting.item.MusicItem;
import com.fusionnextinc.fnediting.item.EditingItem;

import java.util.ArrayList;

import app.device.Logger;
import app.device.ViewScaler;

/**
 * Records audio to AppContext.recordPath and shows the live amplitude as progress. The confirm
 * button passes the recording to EditingFragment as one MusicItem.
 */
public class RecorderFragment extends BaseFragment implements AudioPlayer.AudioPlayerListener {
    /**
     * Request code matched in onRequestPermissionsResult.
     */
    private static final int FRAGMENT_PERMISSION = 0;

    private ViewScaler screenHelper;
    private Button recordButton;
    private Button playButton;
    private ProgressBar progressBar;

    private AudioRecorder recorder;
    private AudioPlayer player;

    private EditingType editingType;
    private EditingFragment.EditingStatus status;
    /**
     * True from a successful recorder.start until a stop. The confirm button and onDestroyView
     * stop the recorder only when this flag is set.
     */
    private boolean recording = false;

    /**
     * Open recorder fragment
     *
     * @param editingType editing type
     * @param status      editing status
     */
    public static void open(EditingType editingType, EditingFragment.EditingStatus status, boolean animate) {
        RecorderFragment recorderFragment = new RecorderFragment();
        recorderFragment.editingType = editingType;
        recorderFragment.status = status;
        FragmentNavigator.show(recorderFragment, true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(LayoutRes.mc_fragment_recorder, container, false);
        screenHelper.scaleViewTree(view);
        bindViews(view);
        bindClickListeners();

        // The request is made only when RECORD_AUDIO is not granted; the answer is handled in
        // onRequestPermissionsResult.
        int permissionGranted = PackageManager.PERMISSION_GRANTED;
        if (ContextCompat.checkSelfPermission(requireActivity(), Manifest.permission.RECORD_AUDIO) != permissionGranted) {
            String[] permissionsDenied = missingPermissions(requireContext());
            if (permissionsDenied.length != 0) {
                ActivityCompat.requestPermissions(requireActivity(), permissionsDenied, FRAGMENT_PERMISSION);
            }
        }
        return view;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        screenHelper = new ViewScaler(requireActivity(), 1080, 1920, 0);
    }

    /**
     * Called again after every stop, which replaces the listeners. The center button's listener
     * does nothing.
     */
    private void setupActionBar(String title, int leftButton, int centerButton, int rightButton) {
        getActionBar().setTitle(title, null);
        getActionBar().setListener((FNActionBar.ActionBarListener) null, false);
        getActionBar().setLeftButton(leftButton, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                RecorderFragment.this.onBackPressedAction();
            }
        });

        getActionBar().setCenterButton(centerButton, new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });

        // Needs a recorder, so recording must have started at least once. Before that, there is
        // nothing to pass on.
        getActionBar().setRightButton(rightButton, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (recorder == null) {
                    return;
                }
                // Stopping first finishes the file and halts the amplitude polling before the path
                // is handed on.
                if (recording) {
                    recorder.stop();
                    handler.removeCallbacks(progressUpdater);
                }
                ArrayList<EditingItem> audioClipList = new ArrayList<>();
                MusicItem clip = new MusicItem();
                clip.setPath(recorder.getPath());
                audioClipList.add(clip);
                EditingFragment.open(audioClipList, editingType, status, true);
                // Cleared after the hand-off so that a later onDestroyView does not stop the
                // recorder a second time.
                recording = false;
                getActionBar().reset();
            }
        });
    }

    private void bindViews(View view) {
        progressBar = view.findViewById(IdRes.audio_progressbar);
        recordButton = view.findViewById(IdRes.btn_record_stop);
        playButton = view.findViewById(IdRes.btn_play);

        // The play button stays hidden until a recording has been stopped, which is when player is
        // created.
        recordButton.setVisibility(View.VISIBLE);
        playButton.setVisibility(View.GONE);
        // 100 is the top of the range that updateProgress maps the amplitude into.
        progressBar.setMax(100);

        getActionBar().reset();
        setupActionBar(getString(StringRes.fn_action_bar_record_title), DrawableRes.mc_editing_btn_actionbar_back, 0, DrawableRes.mc_editing_btn_actionbar_determine);
    }

    /**
     * Returns RECORD_AUDIO when it is not granted, otherwise an empty array.
     */
    private String[] missingPermissions(Context context) {
        ArrayList<String> permissionsDenied = new ArrayList<>();
        int permissionGranted = PackageManager.PERMISSION_GRANTED;
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) != permissionGranted)
            permissionsDenied.add(Manifest.permission.RECORD_AUDIO);
        return permissionsDenied.toArray(new String[permissionsDenied.size()]);
    }

    private void stopPlayback() {
        if (player != null) {
            player.stop();
        }
    }

    /**
     * Each start creates a new AudioRecorder on the same AppContext.recordPath, replacing the
     * previous recorder.
     */
    private void toggleRecording() {
        if (!recording) {
            recorder = new AudioRecorder(AppContext.recordPath);
            try {
                recorder.start();
            } catch (IllegalStateException e) {
                // nothing is recorded, so there is nothing to play or pass on
                recorder = null;
                playButton.setVisibility(View.GONE);
                return;
            }
            recordButton.setText(getString(StringRes.fn_function_bar_music_record_stop_title));
            playButton.setVisibility(View.GONE);
            recording = true;
            updateProgress();
        } else {
            // This branch runs only while recording, so recorder is the one started in the branch
            // above.
            recorder.stop();
            recordButton.setText(getString(StringRes.fn_function_bar_music_record_record_title));
            playButton.setVisibility(View.VISIBLE);
            // A new player is made on each stop, loaded with the finished file and reporting to
            // this fragment.
            player = new AudioPlayer(requireContext(), this);
            player.setSource(recorder.getPath());
            recording = false;
            // Stops the polling loop and clears the bar so the last level is not left showing.
            handler.removeCallbacks(progressUpdater);
            progressBar.setProgress(0);
            setupActionBar(getString(StringRes.fn_action_bar_record_title), DrawableRes.mc_editing_btn_actionbar_back, 0, DrawableRes.mc_editing_btn_actionbar_determine);
        }
    }

    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Both buttons share this listener, and the view id picks the action. The play branch
            // can only run after a stop has created player, because that is when the play button
            // is shown.
            int id = v.getId();
            if (id == IdRes.btn_record_stop) {
                toggleRecording();
            } else if (id == IdRes.btn_play) {
                // Play starts the recording from its beginning; a second press stops it.
                if (player.isPlaying()) {
                    stopPlayback();
                } else {
                    player.play();
                }
            }
        }
    };

    private void bindClickListeners() {
        recordButton.setOnClickListener(clickListener);
        playButton.setOnClickListener(clickListener);
    }

    /**
     * Handler() binds to the Looper of the thread that creates the fragment, and progressUpdater
     * runs there.
     */
    private final Handler handler = new Handler();
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            updateProgress();
        }
    };

    // Maps the recorder amplitude (up to 32767) onto the 0..100 progress range
    private void updateProgress() {
        // Runs only when a recorder exists; after a failed start recorder is null, so nothing is
        // posted.
        if (recorder != null) {
            // For example, an amplitude of 16384 gives 50.0 and a progress of 50. Any amplitude up
            // to 327.67, which gives 1 or less, shows 0.
            double volume = recorder.getAmplitude() / 327.67;
            progressBar.setProgress(volume > 1 ? (int) volume : 0);
            // Reposts itself, so polling continues every 100 ms until removeCallbacks is called.
            handler.postDelayed(progressUpdater, 100);
        }
    }

    /**
     * The player callbacks only log; the play button's state is not changed when playback ends or
     * fails.
     */
    @Override
    public void onAudioCompletion() {
        Logger.debug("RecorderFragment", "onAudioCompletion");
    }

    @Override
    public void onAudioPlaying() {
        Logger.debug("RecorderFragment", "onAudioPlaying");
    }

    @Override
    public void onAudioPause() {
        Logger.debug("RecorderFragment", "onAudioPause");
    }

    @Override
    public void onAudioError() {
        Logger.debug("RecorderFragment", "onAudioError");
    }

    @Override
    public void onBackPressedAction() {
        super.onBackPressedAction();
    }

    @Override
    public void onDestroyView() {
        // Removing the callback first keeps updateProgress from touching the progress bar after
        // the view is gone. An active recording is stopped so the recorder is not left running.
        handler.removeCallbacks(progressUpdater);
        if (recording) {
            recorder.stop();
            recording = false;
        }
        super.onDestroyView();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // A grant returns at once. Otherwise, if the permission is still missing, a dialog that
        // cannot be cancelled offers either to ask again with the same request code, which brings
        // the answer back here, or to leave the screen.
        switch (requestCode) {
            case FRAGMENT_PERMISSION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    return;
                }
                final String[] permissions_denied = missingPermissions(requireContext());
                if (permissions_denied.length != 0) {
                    final MessageDialog dialog = new MessageDialog(requireActivity());
                    dialog.setTitle(getString(StringRes.fn_msg_error_permission_denied));
                    dialog.setMessage(getString(StringRes.fn_msg_need_mic_permission));
                    dialog.setCancelable(false);
                    dialog.setPositiveButton(getString(StringRes.btn_confirm), new MessageDialog.DialogButtonListener() {

                        @Override
                        public void onClick(MessageDialog dialog, int buttonType) {
                            ActivityCompat.requestPermissions(RecorderFragment.this.requireActivity(), permissions_denied, FRAGMENT_PERMISSION);
                        }
                    }, true);

                    dialog.setNegativeButton(getString(StringRes.btn_cancel), new MessageDialog.DialogButtonListener() {

                        @Override
                        public void onClick(MessageDialog dialog, int buttonType) {
                            onBackPressedAction();
                        }
                    }, true);

                    dialog.show();
                }
                break;
            default:
                break;
        }
    }
}
