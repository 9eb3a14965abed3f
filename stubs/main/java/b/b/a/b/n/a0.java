// Stand-in for the Play services task implementation: completes once with a result or an exception and hands it
// to each success or failure listener on that listener's executor, also to listeners added after completion.
package b.b.a.b.n;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;

public class a0<TResult> extends f_2<TResult> {
    private boolean complete;
    private TResult result;
    private Exception exception;
    private final List<Runnable> pending = new ArrayList<>();

    public a0<TResult> a(Executor executor, d_2<? super TResult> listener) {
        return listen(() -> {
            if (exception == null) executor.execute(() -> listener.a(result));
        });
    }

    public a0<TResult> a(Executor executor, c_2 listener) {
        return listen(() -> {
            if (exception != null) executor.execute(() -> listener.a(exception));
        });
    }

    public void setResult(TResult value) {
        finish(value, null);
    }

    public void setException(Exception e) {
        finish(null, e);
    }

    private synchronized a0<TResult> listen(Runnable delivery) {
        if (complete) delivery.run(); else pending.add(delivery);
        return this;
    }

    private synchronized void finish(TResult value, Exception e) {
        if (complete) throw new IllegalStateException("Task is already complete");
        complete = true;
        result = value;
        exception = e;
        for (Runnable delivery : pending) delivery.run();
        pending.clear();
    }
}
