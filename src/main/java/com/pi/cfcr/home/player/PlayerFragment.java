/*
 * Player screen that links the shared radio player, the music stream volume and phone call state
 * to the PlayerControls views. onCreateView fetches the player, builds the controls from the
 * stream's current and maximum volume, wires the click and slider listeners, and starts the
 * phone-state permission flow. Player callbacks switch the visible control. A volume broadcast
 * receiver, registered only between onResume and onPause, keeps the slider in step with volume
 * changed elsewhere. Once the permission is granted, calls pause playback and resume it
 * afterwards.
 */
package com.pi.cfcr.home.player;

import android.Manifest;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.os.Bundle;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.Nullable;
import androidx.annotation.VisibleForTesting;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.pi.cfcr.CFCRApplication;
import com.pi.cfcr.R;
import com.pi.cfcr.player.IRadioPlayer;

public class PlayerFragment extends Fragment {
    private static final String TAG = "PlayerFragment";
    private static final String VOLUME_CHANGE_FILTER = "android.media.VOLUME_CHANGED_ACTION";

    /**
     * Every volume read, write and hardware-key mapping here uses this stream, so the slider and
     * the volume keys act on the same volume.
     */
    private final int STREAM_ID = AudioManager.STREAM_MUSIC;

    private IRadioPlayer player;
    private PlayerControls playerControls;
    private AudioManager audioManager;
    /**
     * True only while playback was paused by an incoming or active call, so only that pause is
     * undone when the call ends.
     */
    private boolean resumePlaying = false;

    /**
     * Registered in a field initializer because AndroidX requires result launchers to be
     * registered before the fragment is created.
     */
    private final ActivityResultLauncher<String> requestPermissionLauncher =
            registerForActivityResult(new ActivityResultContracts.RequestPermission(), isGranted -> {
                if (isGranted) {
                    callStateListener();
                } else {
                    showPhoneStatePermissionDenied();
                }
            });

    /**
     * Reports from the player replace the optimistic state set in the click handlers, for example
     * turning the buffering indicator into the pause control once playback starts.
     */
    private final IRadioPlayer.OnPlayerChange onPlayerChange = new IRadioPlayer.OnPlayerChange() {
        @Override
        public void onStart() {
            playerControls.startPlaying();
        }

        @Override
        public void onStop() {
            playerControls.stopPlaying();
        }

        @Override
        public void onError() {
            playerControls.stopPlaying();
            showErrorDialog();
        }
    };

    private final BroadcastReceiver onVolumeChanged = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            updateVolume();
        }
    };

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View fragment = inflater.inflate(R.layout.fragment_player, container, false);

        // Order matters: initPlayerControls calls player.isPlaying, so the player must exist
        // first. The listeners and player callbacks use playerControls, so the controls must be
        // built before them.
        initPlayer();
        initPlayerControls(fragment);
        initListeners(playerControls);
        initCallListener();

        return fragment;
    }

    private void initPlayer() {
        player = CFCRApplication.getInstance().getPlayer();
        player.setOnPlayerChangeListener(onPlayerChange);
    }

    private void initPlayerControls(View fragment) {
        // While this activity is in front, hardware volume keys adjust the music stream instead of
        // the default stream.
        requireActivity().setVolumeControlStream(STREAM_ID);
        audioManager = (AudioManager) requireActivity().getSystemService(Context.AUDIO_SERVICE);
        int maxVolume = audioManager.getStreamMaxVolume(STREAM_ID);
        int streamVolume = audioManager.getStreamVolume(STREAM_ID);
        playerControls = new PlayerControls(fragment, streamVolume, maxVolume);

        updatePlayerControls();
    }

    @Override
    public void onResume() {
        super.onResume();

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(VOLUME_CHANGE_FILTER);

        // Registered here and unregistered in onPause, so changes made while the screen was paused
        // are missed. The next two calls re-read the volume and the playing state to catch up.
        requireActivity().registerReceiver(onVolumeChanged, intentFilter);
        updateVolume();
        updatePlayerControls();
    }

    @Override
    public void onPause() {
        super.onPause();

        requireActivity().unregisterReceiver(onVolumeChanged);
    }

    private void initListeners(PlayerControls controls) {
        controls.playControl.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Shows the buffering indicator right away; onStart from the player later swaps it
                // for the pause control.
                playerControls.startBuffering();
                player.togglePlay();
            }
        });

        controls.pauseControl.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The play control shows at once instead of waiting for the player's onStop.
                playerControls.stopPlaying();
                player.togglePlay();
            }
        });

        controls.decreaseVolume.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                playerControls.decreaseVolume();
            }
        });

        controls.increaseVolume.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                playerControls.increaseVolume();
            }
        });

        controls.volumeSlider.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Called for programmatic progress changes as well as touches, since fromUser is
                // ignored. The step buttons and the broadcast-driven updateVolume therefore also
                // reach the stream, all through setProgress.
                audioManager.setStreamVolume(STREAM_ID, seekBar.getProgress(), 0);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });
    }

    private void initCallListener() {
        // Three outcomes: already granted starts listening; a previous denial shows the
        // explanation dialog first; otherwise the system request is launched directly.
        if (ContextCompat.checkSelfPermission(requireContext(), Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
            callStateListener();
        } else if (shouldShowRequestPermissionRationale(Manifest.permission.READ_PHONE_STATE)) {
            showRequestPhoneRationale();
        } else {
            requestPermissionLauncher.launch(Manifest.permission.READ_PHONE_STATE);
        }
    }

    // Pauses playback during a call and resumes it once the call is over
    private final PhoneStateListener phoneStateListener = new PhoneStateListener() {
        @Override
        public void onCallStateChanged(int state, String incomingNumber) {
            // Trace: playing when a call rings, so playback is toggled off and the flag is set.
            // Answering (OFFHOOK) finds isPlaying false and does nothing. Hanging up (IDLE)
            // toggles playback back on and clears the flag. If playback was stopped before the
            // call, the flag stays false and nothing resumes.
            switch (state) {
                case TelephonyManager.CALL_STATE_OFFHOOK:
                case TelephonyManager.CALL_STATE_RINGING:
                    if (player.isPlaying()) {
                        player.togglePlayWithoutStoppingService();
                        resumePlaying = true;
                    }
                    break;
                case TelephonyManager.CALL_STATE_IDLE:
                    if (resumePlaying) {
                        player.togglePlayWithoutStoppingService();
                        resumePlaying = false;
                    }
                    break;
            }
        }
    };

    private void callStateListener() {
        TelephonyManager telephony = (TelephonyManager) requireActivity().getSystemService(Context.TELEPHONY_SERVICE);
        // Call-state events go to phoneStateListener from here on; this is reached only once the
        // permission is granted.
        telephony.listen(phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
    }

    private void showRequestPhoneRationale() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.phone_rationale_title);
        builder.setMessage(R.string.phone_rationale_message);
        // Declining the explanation leads straight to the denied dialog without asking the system.
        builder.setNegativeButton(R.string.phone_rationale_dismiss, (dialog, which) -> {
            dialog.dismiss();
            showPhoneStatePermissionDenied();
        });
        // Accepting goes to the same launcher, whose result callback then starts listening or
        // shows the denied dialog.
        builder.setPositiveButton(android.R.string.ok, (dialog, which) -> requestPermissionLauncher.launch(Manifest.permission.READ_PHONE_STATE));
        builder.show();
    }

    private void showPhoneStatePermissionDenied() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.phone_rationale_title);
        builder.setMessage(R.string.phone_rationale_denied);
        builder.setPositiveButton(android.R.string.ok, (dialog, which) -> dialog.dismiss());
        builder.show();
    }

    private void showErrorDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.streaming_error_title);
        builder.setMessage(R.string.streaming_error_message);
        builder.setPositiveButton(android.R.string.ok, (dialog, which) -> dialog.dismiss());
        builder.show();
    }

    private void updateVolume() {
        // Reads the live stream level so the slider follows volume changes made outside this
        // screen.
        int streamVolume = audioManager.getStreamVolume(STREAM_ID);
        playerControls.setVolume(streamVolume);
    }

    private void updatePlayerControls() {
        // Brings the visible control in line with the shared player's real state, for example when
        // the screen is rebuilt while a stream is already playing.
        if (player.isPlaying()) {
            playerControls.startPlaying();
        } else {
            playerControls.stopPlaying();
        }
    }

    /**
     * Lets tests reach the controls built in onCreateView; it returns null before that has run.
     */
    @VisibleForTesting
    public PlayerControls hook_getPlayerControls() {
        return playerControls;
    }
}
