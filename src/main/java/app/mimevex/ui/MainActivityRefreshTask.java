package app.mimevex.ui;

import com.aldero.mimevex.MainActivity;

public class MainActivityRefreshTask implements Runnable {

    public final MainActivity activity;

    public MainActivityRefreshTask(MainActivity mainActivity) {
        this.activity = mainActivity;
    }

    @Override
    public void run() {
        // Re-runs the performance test after a tracker tested too slow.
        MainActivity.requestPerformanceTestFor(activity, false);
    }
}
