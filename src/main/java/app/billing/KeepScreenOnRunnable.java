/*
 * Runnable that adds the keep-screen-on window flag to its activity; ActivityBase posts it on the
 * UI thread when the drone connects.
 */
package app.billing;

import android.view.WindowManager;

public class KeepScreenOnRunnable implements Runnable {
    public KeepScreenOnRunnable(ActivityBase activity) {
        this.activity = activity;
    }

    public final ActivityBase activity;

    @Override
    public void run() {
        activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }
}
