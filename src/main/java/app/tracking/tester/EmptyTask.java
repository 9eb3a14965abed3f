/*
 * Shared Runnable singleton whose run does nothing.
 */
package app.tracking.tester;

public final class EmptyTask implements Runnable {
    public static final EmptyTask INSTANCE = new EmptyTask();

    private EmptyTask() {
    }

    @Override
    public final void run() {
    }
}
