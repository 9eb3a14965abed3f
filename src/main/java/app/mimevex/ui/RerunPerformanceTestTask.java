/*
 * Runnable that calls MainActivity.requestPerformanceTestFor on the stored activity with false as
 * its second argument.
 */
package app.mimevex.ui;

import com.aldero.mimevex.MainActivity;

public class RerunPerformanceTestTask implements Runnable {

    public final MainActivity activity;

    public RerunPerformanceTestTask(MainActivity mainActivity) {
        this.activity = mainActivity;
    }

    @Override
    public void run() {
        MainActivity.requestPerformanceTestFor(activity, false);
    }
}
