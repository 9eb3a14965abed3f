/*
 * Base activity that keeps the window in immersive full screen, ties the keep-screen-on flag to
 * the drone's connection state, and pauses or resumes app-wide resources with the activity
 * lifecycle. onCreate hides the system UI, hides it again whenever the fullscreen bit is cleared,
 * and subscribes to the session controller's CONNECTION events; onDestroy removes that same
 * listener. onPause disables the app and starts a release thread, and onResume undoes this.
 * keepScreenOnUntil is shared with ScreenFlagClearer, and systemUiFlags with SystemUiHider.
 */
package app.billing;

import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import app.drone.DroneState;
import app.drone.TelloDrone;
import app.mimevex.ui.ReleaseResourcesTask;

import com.aldero.mimevex.MimeVexApp;

public class ActivityBase extends androidx.appcompat.app.AppCompatActivity implements Alertable {
    public Toast toast;
    /**
     * Wall-clock deadline in milliseconds after which ScreenFlagClearer may clear the
     * keep-screen-on flag; 0 means connected, and a pending clearer then does nothing.
     */
    public long keepScreenOnUntil;
    /**
     * Held so that onDestroy removes the exact listener instance that onCreate added.
     */
    public EventDispatcher.Listener<TelloDrone, DroneState.StateEvent> connectionListener;
    /**
     * The delayed check in hideSystemUi compares the decor view's visibility against this whole
     * value, so any bit that differs causes a second apply.
     */
    public int systemUiFlags = View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
            | View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
            | View.SYSTEM_UI_FLAG_LOW_PROFILE;

    /**
     * Applies the flags on the UI thread, then checks again after 500 ms and reapplies them if the
     * system has altered them in the meantime.
     */
    public void hideSystemUi() {
        Util.runOnUiThread(new SystemUiHider(this));
        Util.runDelayed(new Runnable() {
            @Override
            public void run() {
                // This is exact equality, not a mask test, so a single extra or missing bit counts
                // as not immersive.
                boolean immersiveSet = (getWindow().getDecorView().getSystemUiVisibility() == systemUiFlags);
                if (!immersiveSet)
                    Util.runOnUiThread(new SystemUiHider(ActivityBase.this));
            }
        }, 500);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        hideSystemUi();
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

        getWindow().getDecorView().setOnSystemUiVisibilityChangeListener
                (new View.OnSystemUiVisibilityChangeListener() {
                    @Override
                    public void onSystemUiVisibilityChange(int visibility) {
                        // Only a cleared fullscreen bit triggers a re-hide, so other visibility
                        // changes do not start a loop of hides.
                        if ((visibility & View.SYSTEM_UI_FLAG_FULLSCREEN) == 0)
                            hideSystemUi();
                    }
                });


        // The array argument subscribes this listener to CONNECTION events alone; the check below
        // also ignores any other event.
        getApp().sessionController.events.addListener(connectionListener = new EventDispatcher.Listener<TelloDrone, DroneState.StateEvent>() {
            @Override
            public void onEvent(TelloDrone drone, DroneState.StateEvent data) {
                if (data == DroneState.StateEvent.CONNECTION) {
                    // keep the screen on while connected, release it a minute after the connection drops
                    if (drone.commands.isConnected()) {
                        Util.runOnUiThread(new KeepScreenOnRunnable(ActivityBase.this));
                        // Resetting to 0 makes any clearer posted by an earlier disconnect return
                        // without touching the flag.
                        keepScreenOnUntil = 0;
                    } else {
                        // On a disconnect at time t, the deadline is t + 60000 and the clearer is
                        // posted with a delay of about 60000 ms, so it runs at or just after the
                        // deadline.
                        keepScreenOnUntil = System.currentTimeMillis() + 60*1000;
                        Util.runDelayed(new ScreenFlagClearer(ActivityBase.this), keepScreenOnUntil - System.currentTimeMillis());
                    }
                }
            }
        }, new DroneState.StateEvent[]{DroneState.StateEvent.CONNECTION});
    }

    @Override
    public void onPause() {
        super.onPause();

        MimeVexApp app = getApp();
        // Marks the app disabled; onResume tests this flag to decide whether to restore resources.
        app.enabled = false;

        // A release thread starts only when none is recorded, so repeated pauses do not start
        // duplicates.
        if (app.releaseThread == null) {
            app.releaseThread = new Thread(new ReleaseResourcesTask(app));
            app.releaseThread.start();
        }

        Util.dismissDialog();
    }

    @Override
    public void onDestroy() {
        // The drone outlives this activity, so the activity's listener goes with it.
        getApp().sessionController.events.listeners.remove(connectionListener);
        super.onDestroy();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus)
            hideSystemUi();
    }

    @Override
    public void onResume() {
        super.onResume();

        MimeVexApp app = getApp();
        // Runs only while app.enabled is false, as onPause leaves it, so a resume without a pause
        // skips the restore steps.
        if (!app.enabled) {
            app.enabled = true;

            // Interrupts the release task that onPause started, so it can stop releasing resources
            // that are about to be used again.
            if (app.releaseThread != null)
                app.releaseThread.interrupt();

            app.startWatchdog();

            // Reopens the command channel by clearing its closed flag.
            app.sessionController.commands.closed = false;
        }

        // The setting chooses between drawing into the display cutout (short edges) and never
        // doing so; the mode exists only on API 28 and up.
        boolean useNotch = Settings2.getInstance().getBoolean(Settings2.SettingKey.SCREEN_USE_NOTCH);

        // Any Throwable is swallowed, so a failure leaves the window's existing cutout mode in
        // place.
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                WindowManager.LayoutParams lp = getWindow().getAttributes();
                lp.layoutInDisplayCutoutMode = useNotch
                        ? WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES
                        : WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_NEVER;
                getWindow().setAttributes(lp);
            }
        } catch (Throwable ignored) {

        }
    }

    /**
     * Cancels the previous toast before anything else, so passing null just clears the current
     * toast.
     */
    public void showToast(final String message) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (toast != null)
                    toast.cancel();

                if (message == null)
                    return;

                // Skips showing the toast when the activity's context is no longer alive.
                if (!Util.isContextAlive(ActivityBase.this))
                    return;

                toast = Toast.makeText(ActivityBase.this, message, Toast.LENGTH_LONG);
                // Places the toast at the top centre, 100 px down from the edge.
                toast.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, 100);
                // From Android 11 on (target 30+) a text toast has no view of its own to style.
                TextView v = toast.getView() == null ? null : toast.getView().findViewById(android.R.id.message);
                if (v != null) {
                    v.setTextSize(15);
                    v.setPadding(5, 5, 5, 5);
                }
                toast.show();
            }
        });
    }

    @Override
    public void attachBaseContext(Context newBase) {
        // Wraps the base context with the user's chosen language before the activity uses it.
        super.attachBaseContext(Util.setUserLanguage(newBase));
    }

    public MimeVexApp getApp() {
        // The cast requires the application class to be MimeVexApp.
        return (MimeVexApp) getApplication();
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        return super.dispatchKeyEvent(event);
    }

    @Override
    public boolean dispatchGenericMotionEvent(MotionEvent motionEvent) {
        return super.dispatchGenericMotionEvent(motionEvent);
    }
}
