// Stand-in for Crashlytics' background worker: runs report tasks one after another off the caller's thread.
package b.b.b.h.d.j;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class h {
    private final ExecutorService executor = Executors.newSingleThreadExecutor(r -> {
        Thread thread = new Thread(r, "crash-reports");
        thread.setDaemon(true);
        return thread;
    });

    public void a(Runnable task) {
        executor.execute(task);
    }
}
