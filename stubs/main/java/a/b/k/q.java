// Stand-in for the static helpers the code calls on a.b.k.q: argument checks and running a callable on an executor.
package a.b.k;

import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;

public final class q {
    public static void a(boolean expression) {
        if (!expression) {
            throw new IllegalArgumentException();
        }
    }

    public static void a(boolean expression, Object message) {
        if (!expression) {
            throw new IllegalArgumentException(String.valueOf(message));
        }
    }

    public static <T> T b(T reference, Object message) {
        if (reference == null) {
            throw new NullPointerException(String.valueOf(message));
        }
        return reference;
    }

    /** Runs the callable on the executor; the future holds its result. */
    public static <T> Future<T> a(Executor executor, Callable<T> callable) {
        FutureTask<T> task = new FutureTask<>(callable);
        executor.execute(task);
        return task;
    }

    /** A future already completed with the result. */
    public static <T> Future<T> c(T result) {
        return CompletableFuture.completedFuture(result);
    }
}
