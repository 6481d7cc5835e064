/*
 * Application subclass that starts Bugsnag error reporting when the process launches and holds one
 * lazily created radio player for the streaming address. The player is reached through a static
 * accessor so that screens share it.
 */
package com.pi.cfcr;

import android.app.Application;

import com.bugsnag.android.Bugsnag;
import com.bugsnag.android.Configuration;
import com.pi.cfcr.logging.BugsnagTree;
import com.pi.cfcr.player.IRadioPlayer;
import com.pi.cfcr.player.RadioPlayer;

import timber.log.Timber;

public class CFCRApplication extends Application {
    private static CFCRApplication instance;

    private IRadioPlayer player;

    @Override
    public void onCreate() {
        super.onCreate();
        initializeLogging();

        // Set last in onCreate, so getInstance returns null until the application has been
        // created.
        instance = this;
    }

    private void initializeLogging() {
        initializeBugsnag();
    }

    private void initializeBugsnag() {
        Configuration bugsnagConfiguration = Configuration.load(this);
        bugsnagConfiguration.setReleaseStage(BuildConfig.BUGSNAG_ENVIRONMENT);
        Bugsnag.start(this, bugsnagConfiguration);
        // Planted only after Bugsnag.start, once the client exists.
        Timber.plant(new BugsnagTree());
    }

    public IRadioPlayer getPlayer() {
        // Created on the first request and reused afterwards, so every caller drives the same
        // player and sees its playing state.
        if (player == null) {
            player = new RadioPlayer(this, BuildConfig.STREAMING_URL);
        }

        return player;
    }

    public static CFCRApplication getInstance() {
        return instance;
    }
}
