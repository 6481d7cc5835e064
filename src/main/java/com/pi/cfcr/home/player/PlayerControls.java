/*
 * Finds the player screen's play and pause buttons, buffering indicator, volume step buttons and
 * volume slider inside a container view. It switches which of the first three is visible for the
 * buffering, playing and stopped states. The slider's progress stands for the stream volume, and
 * the step buttons only move that progress by one.
 */
package com.pi.cfcr.home.player;

import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;

import com.pi.cfcr.R;

public class PlayerControls {

    public final View bufferingIndicator;

    public final ImageView playControl;
    public final ImageView pauseControl;
    public final View increaseVolume;
    public final View decreaseVolume;
    public final SeekBar volumeSlider;

    public PlayerControls(View container, int streamVolume, int maxVolume) {
        playControl = container.findViewById(R.id.fp_playControl);
        pauseControl = container.findViewById(R.id.fp_pauseControl);
        bufferingIndicator = container.findViewById(R.id.fp_buffering);
        increaseVolume = container.findViewById(R.id.fp_increaseVolume);
        decreaseVolume = container.findViewById(R.id.fp_decreaseVolume);
        volumeSlider = container.findViewById(R.id.fp_volumeControl);

        // Max is set before the first progress because setProgress clamps to the current range.
        volumeSlider.setMax(maxVolume);

        setVolume(streamVolume);
    }

    /**
     * Hides play and pause so only the indicator shows. Each of the three state methods leaves
     * exactly one of these three views visible.
     */
    public void startBuffering() {
        playControl.setVisibility(View.INVISIBLE);
        pauseControl.setVisibility(View.INVISIBLE);
        bufferingIndicator.setVisibility(View.VISIBLE);
    }

    public void startPlaying() {
        playControl.setVisibility(View.INVISIBLE);
        pauseControl.setVisibility(View.VISIBLE);
        bufferingIndicator.setVisibility(View.INVISIBLE);
    }

    public void stopPlaying() {
        playControl.setVisibility(View.VISIBLE);
        pauseControl.setVisibility(View.INVISIBLE);
        bufferingIndicator.setVisibility(View.INVISIBLE);
    }

    public void setVolume(int streamVolume) {
        volumeSlider.setProgress(streamVolume);
    }

    public void increaseVolume() {
        // Routed through setProgress, which clamps to 0..max, so stepping at either end changes
        // nothing. For example, with max 15 and progress 15, the request for 16 stays at 15.
        setVolume(volumeSlider.getProgress() + 1);
    }

    public void decreaseVolume() {
        setVolume(volumeSlider.getProgress() - 1);
    }
}
