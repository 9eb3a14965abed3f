// Stand-in for the Play services task executors (TaskExecutors): a runs listeners on the main thread.
package b.b.a.b.n;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.Executor;

public final class h_2 {
    public static final Executor a = command -> new Handler(Looper.getMainLooper()).post(command);
}
