/*
 * Forwards throwables logged through Timber at ERROR, WARN and INFO to Bugsnag, each with the
 * matching severity. Messages without a throwable, and every other priority, are not reported.
 */
package com.pi.cfcr.logging;

import android.util.Log;

import com.bugsnag.android.Bugsnag;
import com.bugsnag.android.Severity;

import timber.log.Timber;

public class BugsnagTree extends Timber.Tree {
    @Override
    protected void log(int priority, String tag, String message, Throwable throwable) {
        if (priority == Log.ERROR) {
            if (throwable != null) {
                // Returning true from the callback keeps the report, so Bugsnag sends it.
                Bugsnag.notify(throwable, e -> {
                    e.setSeverity(Severity.ERROR);
                    return true;
                });
            }
        } else if (priority == Log.INFO) {
            if (throwable != null) {
                Bugsnag.notify(throwable, e -> {
                    e.setSeverity(Severity.INFO);
                    return true;
                });
            }

        } else if (priority == Log.WARN) {
            if (throwable != null) {
                Bugsnag.notify(throwable, e -> {
                    e.setSeverity(Severity.WARNING);
                    return true;
                });
            }
        }

    }
}
