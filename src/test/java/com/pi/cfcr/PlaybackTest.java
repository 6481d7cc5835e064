/*
 * Drives playback end to end. Each test opens HomeActivity against a StreamStandIn that serves a
 * chosen file, clicks the controls, and builds PlayerService by hand from the intent the activity
 * asked to start, because Robolectric records service starts without running them. waitFor lets
 * the player's background threads make progress by idling the main looper and sleeping between
 * checks. The after-hook kills the player held by CFCRApplication and closes the server, since the
 * player belongs to the application and not to the activity.
 */
package com.pi.cfcr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.view.View;

import com.pi.cfcr.home.HomeActivity;
import com.pi.cfcr.player.IRadioPlayer;
import com.pi.cfcr.services.PlayerService;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.time.Duration;
import java.util.function.BooleanSupplier;

/**
 * Play, stop, stream errors and the service's life, from HomeActivity through the real RadioPlayer
 * and PlayerService, against the stream stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {
    /**
     * Null until open runs; tearDown checks for this because one test never opens a stream.
     */
    private StreamStandIn stream;
    private HomeActivity activity;

    @After
    public void tearDown() {
        // The player is reached through the application, so this also covers the test that builds
        // no activity.
        CFCRApplication.getInstance().getPlayer().killPlayer();
        if (stream != null) {
            stream.close();
        }
    }

    /**
     * The server comes first: StreamStandIn's constructor returns only once a socket connects, so
     * the activity always meets a listening server.
     */
    private void open(File streamed) throws Exception {
        stream = new StreamStandIn(streamed);
        activity = Robolectric.buildActivity(HomeActivity.class).setup().get();
    }

    private boolean showing(int id) {
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    /**
     * Moves the clock on, with real time for the player's threads, until the condition holds. The
     * main thread sees the player's state change only when its looper runs, so the state that the
     * check saw holds for whatever the test does next before it idles again: Robolectric's
     * AudioTrack plays all it is given at once, so the stream flips between playing and buffering.
     */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Runs at most 400 rounds, each advancing looper time by 50 ms and sleeping 10 ms of real
        // time. That is up to 20 s on the looper clock and about 4 s of real time before the final
        // check decides.
        for (int i = 0; i < 400 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(10);
        }
        // Checks once more so that a condition still false after the last round fails the test.
        assertTrue(condition.getAsBoolean());
    }

    static Intent nextServiceIntent() {
        // Each call takes the next recorded start, so successive calls return the start and stop
        // intents in order, and null once none remain.
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
    }

    private ServiceController<PlayerService> playAndStartService() throws Exception {
        open(StreamStandIn.toneWav());
        activity.findViewById(R.id.fp_playControl).performClick();
        // Buffering shows right after the click, before any audio has arrived.
        assertTrue(showing(R.id.fp_buffering));
        Intent start = nextServiceIntent();
        assertEquals(PlayerService.CMD_START, start.getAction());
        // Built from the recorded intent so that onStartCommand sees CMD_START, with start id 1.
        ServiceController<PlayerService> service = Robolectric.buildService(PlayerService.class, start).create().startCommand(0, 1);
        // Waits on both the UI and the player, because the pause control shows only once the main
        // looper delivers the player's start.
        waitFor(() -> showing(R.id.fp_pauseControl) && CFCRApplication.getInstance().getPlayer().isPlaying());
        return service;
    }

    private static int wifiLocks() {
        WifiManager wifi = (WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE);
        // Counts the wifi locks held right now: 1 while the service runs and 0 after it is
        // destroyed.
        return shadowOf(wifi).getActiveLockCount();
    }

    @Test
    public void playShowsPauseAndRunsTheServiceInTheForeground() throws Exception {
        PlayerService service = playAndStartService().get();

        assertFalse(showing(R.id.fp_playControl));
        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertEquals(service.getString(R.string.service_notification_title), notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(service.getString(R.string.service_notification_message), notification.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(R.drawable.ic_launcher, notification.getSmallIcon().getResId());
        // Tapping the notification reopens HomeActivity.
        assertEquals(HomeActivity.class.getName(),
                shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
        assertEquals(1, wifiLocks());
    }

    @Test
    public void pauseShowsPlayReleasesThePlayerAndStopsTheService() throws Exception {
        ServiceController<PlayerService> service = playAndStartService();

        activity.findViewById(R.id.fp_pauseControl).performClick();

        assertTrue(showing(R.id.fp_playControl));
        assertFalse(CFCRApplication.getInstance().getPlayer().isPlaying());
        Intent stop = nextServiceIntent();
        assertEquals(PlayerService.CMD_STOP, stop.getAction());
        // The stop intent that pause produced is delivered with start id 2. The service then stops
        // itself, and destroying it gives back the wifi lock.
        service.withIntent(stop).startCommand(0, 2);
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        service.destroy();
        assertEquals(0, wifiLocks());
    }

    @Test
    public void aStreamThatIsNotAudioShowsPlayAndTheErrorDialog() throws Exception {
        // One hundred lines of text are served as audio/mpeg, so the connection succeeds but the
        // content cannot be played.
        open(StreamStandIn.write("not-audio.txt", "This is not a radio stream.\n".repeat(100).getBytes()));

        activity.findViewById(R.id.fp_playControl).performClick();
        waitFor(() -> ShadowAlertDialog.getLatestDialog() != null);

        assertTrue(showing(R.id.fp_playControl));
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.streaming_error_message), shadowOf(dialog).getMessage().toString());

        // Trying again replaces the failed player: each ExoPlayer has a playback thread until it
        // is released.
        dialog.dismiss();
        activity.findViewById(R.id.fp_playControl).performClick();
        // A dialog other than the dismissed one shows that the second attempt failed as well.
        waitFor(() -> ShadowAlertDialog.getLatestDialog() != dialog);
        // Exactly one ExoPlayer playback thread is left, which belongs to the replacement player.
        waitFor(() -> Thread.getAllStackTraces().keySet().stream()
                .filter(thread -> thread.getName().equals("ExoPlayer:Playback")).count() == 1);
    }

    @Test
    public void removingTheTaskStopsTheServiceWhoseEndKillsThePlayer() throws Exception {
        ServiceController<PlayerService> service = playAndStartService();

        // Removing the task makes the service stop itself. Destroying it then ends playback,
        // brings back the play control and returns the wifi lock.
        service.get().onTaskRemoved(null);
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        service.destroy();

        assertFalse(CFCRApplication.getInstance().getPlayer().isPlaying());
        assertTrue(showing(R.id.fp_playControl));
        assertEquals(0, wifiLocks());
    }

    @Test
    public void aNullCommandDoesNothingAndAnIdlePlayerDiesQuietly() {
        IRadioPlayer player = CFCRApplication.getInstance().getPlayer();
        // A one-element array lets the anonymous listener set a flag that the test reads
        // afterwards.
        boolean[] stopped = {false};
        player.setOnPlayerChangeListener(new IRadioPlayer.OnPlayerChange() {
            public void onStart() { }
            public void onStop() { stopped[0] = true; }
            public void onError() { }
        });
        // Created but not started, so the onStartCommand call below is the only command it gets.
        ServiceController<PlayerService> service = Robolectric.buildService(PlayerService.class).create();

        service.get().onStartCommand(null, 0, 1);
        assertFalse(shadowOf(service.get()).isStoppedBySelf());
        service.destroy();

        assertFalse(player.isPlaying());
        assertFalse(stopped[0]);
    }
}
