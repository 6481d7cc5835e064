/*
 * Covers the volume slider, the volume step buttons, call handling and the phone-state permission
 * flow on HomeActivity. setUp fixes the music volume at 5 before every launch, so the slider's
 * starting position is known. launch keeps the ActivityController so that tests can pause and
 * resume the activity. Outside volume changes are made by setting AudioManager and sending the
 * volume-changed broadcast, and call states through the shadow TelephonyManager. tearDown kills
 * the application's player and closes any server a test started.
 */
package com.pi.cfcr;

import static com.pi.cfcr.PlaybackTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.SeekBar;

import com.pi.cfcr.home.HomeActivity;
import com.pi.cfcr.player.IRadioPlayer;
import com.pi.cfcr.services.PlayerService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Volume and phone calls on the player screen, from HomeActivity through PlayerFragment and
 * PlayerControls. Robolectric's AudioManager, TelephonyManager and permission requests play the
 * device's part.
 */
@RunWith(RobolectricTestRunner.class)
public class PlayerScreenTest {
    /**
     * Every volume read and write in these tests goes to the music stream.
     */
    private static final int MUSIC = AudioManager.STREAM_MUSIC;

    private AudioManager audio;
    private TelephonyManager telephony;
    private ActivityController<HomeActivity> controller;
    private HomeActivity activity;
    /**
     * Set only by the call test that plays audio and otherwise null, which tearDown checks.
     */
    private StreamStandIn stream;

    @Before
    public void setUp() {
        audio = (AudioManager) RuntimeEnvironment.getApplication().getSystemService(Context.AUDIO_SERVICE);
        // Flag 0 shows no volume UI and plays no sound for the change.
        audio.setStreamVolume(MUSIC, 5, 0);
        telephony = (TelephonyManager) RuntimeEnvironment.getApplication().getSystemService(Context.TELEPHONY_SERVICE);
    }

    @After
    public void tearDown() {
        CFCRApplication.getInstance().getPlayer().killPlayer();
        if (stream != null) {
            stream.close();
        }
    }

    private HomeActivity launch() {
        controller = Robolectric.buildActivity(HomeActivity.class).setup();
        activity = controller.get();
        return activity;
    }

    private SeekBar slider() {
        return activity.findViewById(R.id.fp_volumeControl);
    }

    private void volumeChangedOutside(int volume) {
        audio.setStreamVolume(MUSIC, volume, 0);
        // The broadcast tells the activity about a change it did not make itself; idling the main
        // looper delivers it.
        activity.sendBroadcast(new Intent("android.media.VOLUME_CHANGED_ACTION"));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void theSliderShowsAndSetsTheMusicVolume() {
        launch();
        // Hardware volume keys on this screen control the music stream.
        assertEquals(MUSIC, activity.getVolumeControlStream());
        assertEquals(audio.getStreamMaxVolume(MUSIC), slider().getMax());
        assertEquals(5, slider().getProgress());

        // Setting the progress writes through to the stream, so the volume becomes 8; the minus
        // button then takes one step, from 8 to 7.
        slider().setProgress(8);
        assertEquals(8, audio.getStreamVolume(MUSIC));
        activity.findViewById(R.id.fp_decreaseVolume).performClick();
        assertEquals(7, audio.getStreamVolume(MUSIC));
        // An outside change to 2 moves the slider to 2.
        volumeChangedOutside(2);
        assertEquals(2, slider().getProgress());
    }

    @Test
    public void stepsStopAtMaxAndZero() {
        launch();
        int max = audio.getStreamMaxVolume(MUSIC);
        // Plus at the maximum leaves the volume at the maximum, and minus at 0 below leaves it at
        // 0, so the steps never leave the stream's range.
        slider().setProgress(max);
        activity.findViewById(R.id.fp_increaseVolume).performClick();
        assertEquals(max, audio.getStreamVolume(MUSIC));

        slider().setProgress(0);
        activity.findViewById(R.id.fp_decreaseVolume).performClick();
        assertEquals(0, audio.getStreamVolume(MUSIC));
    }

    @Test
    public void outsideChangesReachTheSliderOnlyWhileResumedAndResumingRereadsThem() {
        launch();
        // While the activity is paused, a change to 9 leaves the slider at 5; resuming reads the
        // volume again and shows 9.
        controller.pause();
        volumeChangedOutside(9);
        assertEquals(5, slider().getProgress());

        controller.resume();
        assertEquals(9, slider().getProgress());
    }

    @Test
    public void aCallPausesThePlayingStreamAndItsEndResumesIt() throws Exception {
        // Granted before launch, so the activity can listen for calls from the start.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        stream = new StreamStandIn(StreamStandIn.toneWav());
        launch();
        IRadioPlayer player = CFCRApplication.getInstance().getPlayer();
        activity.findViewById(R.id.fp_playControl).performClick();
        waitFor(() -> player.isPlaying());

        // Ringing pauses playback at once, with no waiting, and the play control shows again.
        shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_RINGING);
        assertFalse(player.isPlaying());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.fp_playControl).getVisibility());
        // Going off-hook keeps playback paused. The only recorded service start is CMD_START from
        // the first play, so pausing for the call sent no CMD_STOP.
        shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
        assertFalse(player.isPlaying());
        assertEquals(PlayerService.CMD_START, nextServiceAction());
        assertNull(nextServiceAction());

        // When the call ends, playback resumes without a click and the pause control shows again.
        shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_IDLE);
        waitFor(() -> player.isPlaying() && activity.findViewById(R.id.fp_pauseControl).getVisibility() == View.VISIBLE);
    }

    @Test
    public void aCallWhileNothingPlaysChangesNothing() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        launch();
        // A call that rings and ends with nothing playing leaves play showing and starts no
        // service.
        shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_RINGING);
        shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_IDLE);

        assertFalse(CFCRApplication.getInstance().getPlayer().isPlaying());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.fp_playControl).getVisibility());
        assertNull(nextServiceAction());
    }

    @Test
    public void eachPermissionOutcome() {
        // Each launch asks for the permission when it is not granted; granting it here registers a
        // telephony listener.
        answerPermission(launch(), PackageManager.PERMISSION_GRANTED);
        assertNotNull(shadowOf(telephony).getListener());

        // Denying shows the dialog explaining the denial.
        answerPermission(launch(), PackageManager.PERMISSION_DENIED);
        assertDialog(R.string.phone_rationale_denied);

        // With the rationale flag set, launch shows an explanation first and requests nothing; the
        // request goes out only when the positive button is pressed.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setShouldShowRequestPermissionRationale(Manifest.permission.READ_PHONE_STATE, true);
        launch();
        assertNull(shadowOf(activity).getLastRequestedPermission());
        assertDialog(R.string.phone_rationale_message).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Manifest.permission.READ_PHONE_STATE, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);

        launch();
        // The negative button on the explanation leads straight to the denial dialog.
        assertDialog(R.string.phone_rationale_message).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        assertDialog(R.string.phone_rationale_denied);
    }

    private static void answerPermission(HomeActivity activity, int result) {
        // Reads the request the launch made and answers it with one result for its one permission.
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(Manifest.permission.READ_PHONE_STATE, request.requestedPermissions[0]);
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[] {result});
    }

    private AlertDialog assertDialog(int message) {
        // Idles first so that a dialog posted to the main looper is showing before it is read.
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals(activity.getString(message), shadowOf(dialog).getMessage().toString());
        return dialog;
    }

    private static String nextServiceAction() {
        Intent intent = PlaybackTest.nextServiceIntent();
        // Null once no more service starts are recorded.
        return intent == null ? null : intent.getAction();
    }
}
