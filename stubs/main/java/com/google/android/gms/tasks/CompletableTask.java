// Stand-in for the Play services task implementation (internal to the library, so named here by what it does):
// completes once with a result or an exception and hands it to each success or failure listener on that
// listener's executor, also to listeners added after completion.
package com.google.android.gms.tasks;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;

public class CompletableTask<TResult> extends Task<TResult> {
    private boolean complete;
    private TResult result;
    private Exception exception;
    private final List<Runnable> pending = new ArrayList<>();

    @Override
    public CompletableTask<TResult> addOnSuccessListener(Executor executor, OnSuccessListener<? super TResult> listener) {
        return listen(() -> {
            if (exception == null) executor.execute(() -> listener.onSuccess(result));
        });
    }

    @Override
    public CompletableTask<TResult> addOnFailureListener(Executor executor, OnFailureListener listener) {
        return listen(() -> {
            if (exception != null) executor.execute(() -> listener.onFailure(exception));
        });
    }

    public void setResult(TResult value) {
        finish(value, null);
    }

    public void setException(Exception e) {
        finish(null, e);
    }

    private synchronized CompletableTask<TResult> listen(Runnable delivery) {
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
