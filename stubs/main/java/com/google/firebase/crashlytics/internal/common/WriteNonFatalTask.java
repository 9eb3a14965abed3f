// Stand-in for Crashlytics' non-fatal report task: writes the report to the Android log.
package com.google.firebase.crashlytics.internal.common;

import android.util.Log;

import java.util.Date;

public final class WriteNonFatalTask implements Runnable {
    public final CrashlyticsController controller;
    public final Date date;
    public final Throwable error;
    public final Thread thread;

    public WriteNonFatalTask(CrashlyticsController controller, Date date, Throwable error, Thread thread) {
        this.controller = controller;
        this.date = date;
        this.error = error;
        this.thread = thread;
    }

    @Override
    public void run() {
        // Only logs the error here, whereas Crashlytics itself stores non-fatal reports for later
        // upload.
        Log.e("FirebaseCrashlytics", "Non-fatal on thread " + thread.getName() + " at " + date, error);
    }
}
