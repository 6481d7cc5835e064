/*
 * Checks that Timber calls reach Bugsnag with the right severity. Setup launches HomeActivity so
 * the app plants its tree, uproots trees left by earlier tests, and registers a callback that
 * records each event Bugsnag builds. The after-hook removes that callback so events from later
 * tests don't reach this instance's list.
 */
package com.pi.cfcr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.bugsnag.android.Bugsnag;
import com.bugsnag.android.Event;
import com.bugsnag.android.OnErrorCallback;
import com.bugsnag.android.Severity;
import com.pi.cfcr.home.HomeActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import timber.log.Timber;

/**
 * Timber logs from the started app reach the real Bugsnag client, seen through a callback of its
 * own; its servers are out of reach, so the client keeps what it made.
 */
@RunWith(RobolectricTestRunner.class)
public class ErrorReportingTest {
    private final List<Event> events = new ArrayList<>();
    /**
     * events.add returns true, so the callback lets each event go on as Bugsnag would send it.
     */
    private final OnErrorCallback recorder = event -> events.add(event);

    @Before
    public void start() {
        Robolectric.buildActivity(HomeActivity.class).setup();
        // Timber and Bugsnag are static and outlive each test's app: keep only this app's tree.
        List<Timber.Tree> trees = Timber.forest();
        // Keeps only the last tree in the forest; with a single tree the sublist is empty and
        // nothing is uprooted.
        for (Timber.Tree older : trees.subList(0, trees.size() - 1)) {
            Timber.uproot(older);
        }
        Bugsnag.addOnError(recorder);
    }

    @After
    public void removeRecorder() {
        Bugsnag.removeOnError(recorder);
    }

    @Test
    public void anErrorWithAThrowableReachesBugsnag() {
        IllegalStateException failure = new IllegalStateException("stream gone");

        Timber.e(failure, "playback failed");

        // Exactly one event is expected: a second tree still planted would report the same call
        // again.
        assertEquals(1, events.size());
        assertSame(failure, events.get(0).getOriginalError());
        assertEquals(Severity.ERROR, events.get(0).getSeverity());
        assertEquals("production", events.get(0).getApp().getReleaseStage());
    }

    @Test
    public void eachLevelKeepsItsSeverityAndNothingGoesWithoutAThrowable() {
        Exception failure = new Exception("x");
        Timber.w(failure);
        Timber.i(failure);
        Timber.e("no throwable");
        Timber.w("no throwable");
        Timber.i("no throwable");
        Timber.d(failure);
        Timber.v(failure);
        Timber.wtf(failure);

        // Of the eight calls, only the warning and info calls that carry a throwable produce
        // events. Calls without a throwable, and the debug, verbose and wtf calls, produce none,
        // and the two events arrive in call order.
        assertEquals(2, events.size());
        assertEquals(Severity.WARNING, events.get(0).getSeverity());
        assertEquals(Severity.INFO, events.get(1).getSeverity());
        assertTrue(events.stream().allMatch(event -> event.getOriginalError() == failure));
    }
}
