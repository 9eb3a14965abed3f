// Stand-in for Crashlytics' log-line task: writes the line, with its ms since start, to the Android log.
package b.b.b.h.d.j;

import android.util.Log;

public final class k implements Runnable {
    public final s controller;
    public final long elapsed;
    public final String line;

    public k(s controller, long elapsed, String line) {
        this.controller = controller;
        this.elapsed = elapsed;
        this.line = line;
    }

    @Override
    public void run() {
        Log.i("FirebaseCrashlytics", elapsed + " " + line);
    }
}
