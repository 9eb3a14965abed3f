/*
 * Runnable that applies the activity's systemUiFlags to its decor view; hideSystemUi posts it on
 * the UI thread.
 */
package app.billing;

public class SystemUiHider implements Runnable {
    public SystemUiHider(ActivityBase activity) {
        this.activity = activity;
    }

    public final ActivityBase activity;

    @Override
    public void run() {
        activity.getWindow().getDecorView().setSystemUiVisibility(activity.systemUiFlags);
    }
}
