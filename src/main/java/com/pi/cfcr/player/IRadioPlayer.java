package com.pi.cfcr.player;

import androidx.annotation.NonNull;

/**
 * Radio player interface
 */
public interface IRadioPlayer {
    /**
     * Kill the player properly
     */
    void killPlayer();

    /**
     * Toggle play
     */
    void togglePlay();

    /**
     * Toggle play without stopping the foreground service
     */
    void togglePlayWithoutStoppingService();

    /**
     * Set the listener for player state changes
     * @param onPlayerChange - listener
     */
    void setOnPlayerChangeListener(@NonNull OnPlayerChange onPlayerChange);

    /**
     * @return is player playing
     */
    boolean isPlaying();

    /**
     * Interface definition for a callback to be invoked when there is a change on the player
     */
    interface OnPlayerChange {
        /**
         * Called when the player starts playing
         */
        void onStart();

        /**
         * Called when the player have stopped
         */
        void onStop();

        /**
         * Called when the player has encountered a problem
         */
        void onError();
    }
}
