/*
 * Delayed task that clears the keep-screen-on flag once the activity's keepScreenOnUntil has
 * passed; it reads the deadline when it runs, not when it was posted.
 */
package app.billing;

import android.view.WindowManager;

public class ScreenFlagClearer implements Runnable {
    public ScreenFlagClearer(ActivityBase activity) {
        this.activity = activity;
    }

    public final ActivityBase activity;

    @Override
    public void run() {
        // Zero means the drone reconnected after this task was posted, so the screen stays on.
        if (activity.keepScreenOnUntil == 0)
            return;

        // A later disconnect pushes the deadline past now, so an older task skips the clear and
        // leaves it to the newer one.
        if (System.currentTimeMillis() >= activity.keepScreenOnUntil)
            Util.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                }
            });
    }
}
