// Stand-in for the Play services Tasks helpers that Firebase remote config runs: call runs a callable on an
// executor, forResult gives a result at once. Here each gives a future that holds the result.
package com.google.android.gms.tasks;

import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;

public final class Tasks {
    /** Runs the callable on the executor; the future holds its result. */
    public static <T> Future<T> call(Executor executor, Callable<T> callable) {
        FutureTask<T> task = new FutureTask<>(callable);
        executor.execute(task);
        return task;
    }

    /** A future already completed with the result. */
    public static <T> Future<T> forResult(T result) {
        return CompletableFuture.completedFuture(result);
    }
}
