/*
 * Streams audio from one URL through a Media3 ExoPlayer tuned for a live stream, and reports
 * start, stop and error to a single optional OnPlayerChange listener. When playing, togglePlay
 * releases the player and stops PlayerService; otherwise it builds a fresh player, plays and
 * starts the service. togglePlayWithoutStoppingService only stops the existing player or plays it
 * again, so it depends on togglePlay having built one. The player field stays null until
 * initPlayer runs and again after killPlayer, and isPlaying treats null as not playing.
 */
package com.pi.cfcr.player;

import android.content.Context;
import android.net.Uri;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.OptIn;
import androidx.media3.common.C;
import androidx.media3.common.MediaItem;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.common.util.UnstableApi;
import androidx.media3.exoplayer.DefaultLoadControl;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory;
import androidx.media3.exoplayer.upstream.DefaultAllocator;

import com.pi.cfcr.services.PlayerService;

import java.lang.ref.WeakReference;

import timber.log.Timber;

/**
 * RadioPlayer class to handle audio streaming
 */
public class RadioPlayer implements IRadioPlayer {

    private static final String TAG = "RadioPlayer";
    /**
     * Buffer times in milliseconds: the player keeps between 6 and 16 seconds of audio buffered,
     * starts once 1 second is loaded, and resumes after a stall once 3 seconds are loaded.
     */
    final int MAX_BUFFER_DURATION = 16_000;
    final int MIN_BUFFER_DURATION = 6_000;
    final int MIN_PLAYBACK_RESUME_BUFFER = 3_000;
    final int MIN_PLAYBACK_START_BUFFER = 1_000;

    /**
     * Host app context
     */
    private final WeakReference<Context> weakContext;

    /**
     * URL to the streaming file
     */
    private final String streamingUrl;

    /**
     * on player change callback
     */
    private @Nullable OnPlayerChange onChangeCallback;

    /**
     * Android {@link ExoPlayer} main player
     */
    @Nullable private ExoPlayer player;

    /**
     * Create a new instance of {@link RadioPlayer}
     * @param context      - host context
     * @param streamingUrl - input url to the streaming file
     */
    public RadioPlayer(@NonNull Context context, @NonNull String streamingUrl) {
        this.weakContext = new WeakReference<>(context);
        this.streamingUrl = streamingUrl;
    }

    /**
     * Initializes internal player
     */
    private void initPlayer() {
        DefaultAllocator allocator = new DefaultAllocator(true, 16);

        // Because time thresholds take priority over the byte target, buffering stops on the
        // durations above rather than on the amount of memory used.
        @OptIn(markerClass = UnstableApi.class)
        DefaultLoadControl loadControl = new DefaultLoadControl.Builder()
                .setAllocator(allocator)
                .setBufferDurationsMs(
                        MIN_BUFFER_DURATION,
                        MAX_BUFFER_DURATION,
                        MIN_PLAYBACK_START_BUFFER,
                        MIN_PLAYBACK_RESUME_BUFFER
                )
                .setTargetBufferBytes(DefaultLoadControl.DEFAULT_TARGET_BUFFER_BYTES)
                .setPrioritizeTimeOverSizeThresholds(true)
                .build();

        // For a live stream, playback aims to stay 5000 ms behind the live edge.
        @OptIn(markerClass = UnstableApi.class)
        DefaultMediaSourceFactory mediaSource =
                new DefaultMediaSourceFactory(weakContext.get())
                        .setLiveTargetOffsetMs(5000);

        player = new ExoPlayer.Builder(weakContext.get())
                .setMediaSourceFactory(mediaSource)
                .setLoadControl(loadControl)
                .build();
        // Keeps the CPU awake during playback so the stream continues with the screen off.
        player.setWakeMode(C.WAKE_MODE_LOCAL);
        player.addListener(radioPlayerListener);
    }

    /**
     * Kill the player
     */
    @Override
    public void killPlayer() {
        // Stopping first gives the listener an onStop before the release. A player that exists but
        // is not playing is released without any callback.
        if (isPlaying()) {
            stop();
        }
        if (player == null) {
            return;
        }
        player.release();
        player = null;
    }

    /**
     * Toggle playing
     */
    @Override
    public void togglePlay() {
        if (isPlaying()) {
            this.killPlayer();
            // The service is stopped only after the player has been released.
            PlayerService.stop(this.weakContext.get());
            return;
        }
        // A player that exists but is not playing (paused, buffering or failed) is released before
        // initPlayer builds the next one; initPlayer must run before play, because play uses
        // player with no null check.
        this.killPlayer();
        this.initPlayer();
        this.play();

        PlayerService.start(this.weakContext.get());
    }

    @Override
    public void togglePlayWithoutStoppingService() {
        // stop keeps the ExoPlayer instead of releasing it, so the next call can play it again.
        if (isPlaying()) {
            this.stop();
            return;
        }
        this.play();
    }

    /**
     * Sets the on start playing callback
     * @param onChangeCallback - callback to set
     */
    @Override
    public void setOnPlayerChangeListener(@NonNull OnPlayerChange onChangeCallback) {
        this.onChangeCallback = onChangeCallback;
    }

    @Override
    public boolean isPlaying() {
        // The null check lets callers ask at any time, including before initPlayer or after
        // killPlayer.
        return player != null && player.isPlaying();
    }

    /**
     * Start playing audio
     */
    private void play() {
        try {
            @OptIn(markerClass = UnstableApi.class)
            MediaItem mediaItem = MediaItem.fromUri(Uri.parse(this.streamingUrl));
            player.setMediaItem(mediaItem);
            player.prepare();
            player.setPlayWhenReady(true);
        } catch (Exception e) {
            // Failures are logged as warnings and not thrown, so togglePlay still goes on to start
            // the service.
            Timber.tag(RadioPlayer.TAG).w(e);
        }
    }

    /**
     * Stops player and invoke callback
     */
    private void stop() {
        // Callers reach this only after isPlaying returned true, which guarantees player is not
        // null.
        this.player.stop();
        if (this.onChangeCallback != null) {
            this.onChangeCallback.onStop();
        }
    }

    private final Player.Listener radioPlayerListener = new Player.Listener() {
        @Override
        public void onIsPlayingChanged(boolean isPlaying) {
            Player.Listener.super.onIsPlayingChanged(isPlaying);
            // Only the switch to playing is reported; stops are reported by stop(), so a pause the
            // player makes on its own produces no onStop.
            if (isPlaying) {
                if (onChangeCallback != null) {
                    onChangeCallback.onStart();
                }
            }
        }

        @Override
        public void onPlayerError(@NonNull PlaybackException error) {
            Player.Listener.super.onPlayerError(error);
            if (onChangeCallback != null) {
                onChangeCallback.onError();
            }
        }
    };
}
