/*
 * Drives the settings store and screens through a running MainActivity and checks that each change
 * reaches the store, the live app or the drone. Every test starts a host in setUp and stops it in
 * tearDown, and most launch with the EULA already accepted. The helper next consumes the oldest
 * activity started for a result and checks its request code and class, so its calls must follow
 * the order in which the app started activities. openSettings builds SettingsActivity from the
 * intent the menu button sent under request code 29.
 */
package com.aldero.mimevex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import androidx.preference.ListPreference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.SeekBarPreference;

import app.billing.AppConfig;
import app.billing.Settings2;
import app.billing.Settings2.SettingKey;
import app.control.PidController;
import app.mimevex.ui.PidDialog;

import com.aldero.tellomea.R;

import host.DroneStandIn;
import host.Host;

import java.util.List;
import java.util.Locale;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Issue 3: the settings store and screen, About, Manual, EULA and PID tuning, through MainActivity. */
@RunWith(RobolectricTestRunner.class)
public class SettingsScreensTest {
    /**
     * The same singleton instance that the app reads, so a write here is seen by the running
     * MainActivity and its listeners.
     */
    private final Settings2 settings = Settings2.getInstance();

    @Before
    public void setUp() throws Exception {
        Host.start();
    }

    @After
    public void tearDown() {
        Host.stop(); // ends this app's watchdog and link, so that the next test's app has the drone to itself
    }

    /**
     * With SHOW_EULA cleared before launch, MainActivity does not start EulaActivity under request
     * 87, so the settings helpers reach the main screen directly.
     */
    private MainActivity launchAfterEula() {
        settings.set(SettingKey.SHOW_EULA, false);
        return Host.launch();
    }

    /**
     * A request code of -1 is what a plain startActivity records, which the About and Manual
     * checks rely on.
     */
    private static Intent next(Activity activity, int requestCode, Class<?> target) {
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(requestCode, started.requestCode);
        assertEquals(target.getName(), started.intent.getComponent().getClassName());
        return started.intent;
    }

    private static SettingsActivity.PreferenceFragment openSettings(MainActivity main) {
        main.findViewById(R.id.btnMenu).performClick();
        // setup() runs the full create, start and resume sequence, so the preference fragment is
        // attached before it is looked up.
        SettingsActivity screen = Robolectric.buildActivity(SettingsActivity.class, next(main, 29, SettingsActivity.class)).setup().get();
        return (SettingsActivity.PreferenceFragment) screen.getSupportFragmentManager().findFragmentById(android.R.id.content);
    }

    @Test
    public void changedPreferenceReachesSettingsAndTheApp() {
        MainActivity main = launchAfterEula();
        assertEquals(View.GONE, main.debugText.getVisibility());
        PreferenceFragmentCompat screen = openSettings(main);

        // The click toggles the stored boolean, and the running MainActivity shows its debug text
        // without being relaunched.
        screen.findPreference("SHOW_DEBUG").performClick();
        assertTrue(settings.getBoolean(SettingKey.SHOW_DEBUG));
        assertEquals(View.VISIBLE, main.debugText.getVisibility());

        // The mode list stores ints, which the app reads back as such.
        ((ListPreference) screen.findPreference("CONTROLLER_MODE")).setValue("1");
        // The list value is the string "1", yet the store holds the int 1.
        assertEquals(1, settings.getInt(SettingKey.CONTROLLER_MODE));
        // A change from code reaches the app as well.
        settings.set(SettingKey.EXPERT, true);
        assertTrue(main.expertMode);
    }

    @Test
    public void lowBatteryThresholdFromTheScreenReachesTheDrone() throws Exception {
        MainActivity main = launchAfterEula();
        // Polls for up to 100 steps of 100 ms of host time, stopping as soon as the drone has
        // received its first packet of the watched type.
        for (int i = 0; i < 100 && Host.drone.count(0x1055) == 0; i++)
            Host.run(100);
        assertEquals(10, Host.drone.received(0x1055).get(0).payload[0]); // the default, sent on connecting
        ((SeekBarPreference) openSettings(main).findPreference("LOW_BATT_THRESH")).setValue(25);
        // Gives the app 300 ms to send the new value; only the last packet is checked, because
        // earlier ones still carry the default 10.
        Host.run(300);
        List<DroneStandIn.Packet> sent = Host.drone.received(0x1055);
        assertEquals(25, sent.get(sent.size() - 1).payload[0]);
    }

    @Test
    public void languageSettingAppliesToEachScreen() {
        launchAfterEula();
        // The locale is set after launch, so ManualActivity, built next, has to pick it up when it
        // is created.
        settings.setString(SettingKey.LOCALE, "de");
        try {
            ManualActivity manual = Robolectric.buildActivity(ManualActivity.class).setup().get();
            assertEquals("de", manual.getResources().getConfiguration().getLocales().get(0).getLanguage());
        } finally {
            // The default locale is global to the JVM, so it is restored even when the assertion
            // fails, keeping later tests in the US locale.
            Locale.setDefault(Locale.US);
        }
    }

    @Test
    public void actionRowsReturnTheirOptionAndMainActivityActs() throws Exception {
        MainActivity main = launchAfterEula();
        // The row order matches result codes 23, 24 and 25, so rows[i] must return 23 + i.
        String[] rows = {"about", "rerun_test", "screen_recording"};
        for (int i = 0; i < rows.length; i++) {
            // Settings is reopened each round, because each row click finishes the screen.
            PreferenceFragmentCompat screen = openSettings(main);
            screen.findPreference(rows[i]).performClick();
            assertEquals(23 + i, shadowOf(screen.getActivity()).getResultCode());
            assertTrue(screen.getActivity().isFinishing());
        }

        // Replays the Settings result for About under request 29; MainActivity then opens About
        // with a plain start, hence -1 below.
        main.onActivityResult(29, 23, null);
        next(main, -1, AboutActivity.class);

        // Rerunning the performance test needs decoded video: this waits up to 8 s for a decoder
        // with no keyframe still pending.
        assertTrue("video", Host.waitFor(() -> main.trackingView.decoder != null && !main.trackingView.needsKeyframe(), 8000));
        // With TEST_PERFORMED_FOR at 2, result 24 resets it to 0 and starts the test again;
        // results are awaited for up to 30 s.
        settings.setInt(SettingKey.TEST_PERFORMED_FOR, 2);
        main.onActivityResult(29, 24, null);
        Host.run(400);
        assertEquals(0, settings.getInt(SettingKey.TEST_PERFORMED_FOR));
        assertTrue("the test ran again", Host.waitFor(main.performanceTest::hasTestResults, 30000));

        main.onActivityResult(29, 25, null);
        // Result 25 makes MainActivity start another activity for a result under request code 98.
        assertEquals(98, shadowOf(main).getNextStartedActivityForResult().requestCode);
    }

    @Test
    public void eulaAcceptAndDecline() {
        // SHOW_EULA is not cleared here, so the launch starts EulaActivity under request 87.
        MainActivity main = Host.launch();
        Intent eula = next(main, 87, EulaActivity.class);

        // Two screens are built from the one intent, so accept and decline are each tested on a
        // fresh EulaActivity.
        EulaActivity accept = Robolectric.buildActivity(EulaActivity.class, eula).setup().get();
        accept.acceptButton.performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(accept).getResultCode());
        assertTrue(accept.isFinishing());
        assertTrue(!settings.getBoolean(SettingKey.SHOW_EULA));

        EulaActivity decline = Robolectric.buildActivity(EulaActivity.class, eula).setup().get();
        decline.declineButton.performClick();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(decline).getResultCode());
        assertTrue(decline.isFinishing());
        // Feeding back a cancel under 87 finishes MainActivity, so declining the EULA ends the
        // app.
        main.onActivityResult(87, Activity.RESULT_CANCELED, null);
        assertTrue(main.isFinishing());
    }

    @Test
    public void aboutShowsVersionAndNotPurchased() throws Exception {
        launchAfterEula();
        AboutActivity about = Robolectric.buildActivity(AboutActivity.class).setup().get();
        assertTrue(about.text.getText().toString().contains(AppConfig.version));
        // The purchase check reports by toast after a delay; no purchase has been added, so it
        // reads "Not Purchased".
        Host.run(300);
        assertEquals("Not Purchased", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void manualOpens() {
        MainActivity main = launchAfterEula();
        main.openManual(null);
        ManualActivity manual = Robolectric.buildActivity(ManualActivity.class, next(main, -1, ManualActivity.class)).setup().get();
        assertEquals(main.getString(R.string.manual_text), manual.text.getText().toString());
    }

    @Test
    public void pidDialogStoresGainAndResetRestoresDefault() {
        MainActivity main = launchAfterEula();
        // With EXPERT on, openManual shows the PID dialog instead of starting ManualActivity as in
        // manualOpens.
        settings.set(SettingKey.EXPERT, true);
        main.openManual(null);
        PidDialog dialog = (PidDialog) ShadowDialog.getLatestDialog();
        // The gain at opening is the baseline for the steps and the reset below.
        float gainP = dialog.pidSettings.gainP;

        TextView p = dialog.findViewById(R.id.txtP);
        long t = SystemClock.uptimeMillis();
        // A touch at the field's right edge in its own coordinates raises gainP by 0.05. The new
        // value is written to PID_YAW_N as text starting "P:", which PidController.load then reads
        // back.
        p.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, p.getLeft() + p.getWidth(), 1, 0));
        assertEquals(gainP + 0.05f, dialog.pidSettings.gainP, 1e-4);
        assertTrue(settings.getString(SettingKey.PID_YAW_N).startsWith("P:"));
        assertEquals(gainP + 0.05f, PidController.load(PidController.Axis.YAW, PidController.Mode.N).gainP, 1e-4);
        // A tap just left of the field's middle, as the dialog's window hands it on, steps down.
        shadowOf(Looper.getMainLooper()).idle(); // the dialog's window is laid out
        int[] at = new int[2];
        // The field's position in the window turns the tap into decor-view coordinates, so this
        // second tap goes through the window's own touch dispatch.
        p.getLocationInWindow(at);
        dialog.getWindow().getDecorView().dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN,
                at[0] + p.getWidth() / 2f - 2, at[1] + 1, 0));
        assertEquals(gainP, dialog.pidSettings.gainP, 1e-4);

        // Reset empties PID_YAW_N and returns the dialog to the gain it showed when it opened.
        dialog.findViewById(R.id.btnReset).performClick();
        assertEquals("", settings.getString(SettingKey.PID_YAW_N));
        assertEquals(gainP, dialog.pidSettings.gainP, 1e-4);
    }
}
