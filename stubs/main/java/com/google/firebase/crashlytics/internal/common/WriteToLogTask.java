// Stand-in for Crashlytics' log-line task: writes the line, with its ms since start, to the Android log.
package com.google.firebase.crashlytics.internal.common;

import android.util.Log;

public final class WriteToLogTask implements Runnable {
    public final CrashlyticsController controller;
    public final long elapsed;
    public final String line;

    public WriteToLogTask(CrashlyticsController controller, long elapsed, String line) {
        this.controller = controller;
        this.elapsed = elapsed;
        this.line = line;
    }

    @Override
    public void run() {
        Log.i("FirebaseCrashlytics", elapsed + " " + line);
    }
}
