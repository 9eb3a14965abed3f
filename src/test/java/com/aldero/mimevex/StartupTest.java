/*
 * Walks the app's start-up on a freshly started host for each test: EULA first, then the storage
 * permission request, then the purchase-info dialog, or the permission request alone once the EULA
 * is accepted. Other tests check that closing MainActivity removes every listener it added, the
 * retry dialog after a denied permission, PID defaults served by remote config, that the logger
 * writes only when WRITE_LOG is set, and the double back press. The helpers read the latest
 * alert's message and answer the latest permission request in one step.
 */
package com.aldero.mimevex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.PackageManager;

import app.billing.Logger;
import app.billing.Settings2;
import app.billing.Util;
import app.control.PidController;

import com.aldero.tellomea.R;

import host.Host;

import java.nio.file.Files;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Issue 8: the start-up sequence, remote-config defaults, the log file and the back press. */
@RunWith(RobolectricTestRunner.class)
public class StartupTest {

    @Before
    public void setUp() throws Exception {
        Host.start();
    }

    @After
    public void tearDown() {
        Host.stop(); // ends this app's watchdog loop
    }

    /**
     * Strings are resolved through the app instance, so expected text comes from the same
     * resources the activity uses.
     */
    private static String text(int id) {
        return MimeVexApp.instance.getString(id);
    }

    private static CharSequence latestDialogMessage() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Returns null when no alert has been shown, so a missing dialog fails the equality check
        // rather than throwing.
        return dialog == null ? null : shadowOf(dialog).getMessage();
    }

    /** Answers the last permission request, storage granted or denied. */
    private static ShadowActivity.PermissionsRequest answerPermissions(MainActivity main, boolean grant) {
        ShadowActivity.PermissionsRequest request = shadowOf(main).getLastRequestedPermission();
        assertNotNull(request);
        // Every requested permission gets the same answer, and the request code is passed back
        // unchanged so MainActivity matches the reply to its request.
        int[] results = new int[request.requestedPermissions.length];
        Arrays.fill(results, grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
        main.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
        return request;
    }

    @Test
    public void firstStartShowsEulaThenPurchaseInfo() throws Exception {
        MainActivity main = Host.launch();
        ShadowActivity.IntentForResult eula = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(EulaActivity.class.getName(), eula.intent.getComponent().getClassName());
        assertEquals(87, eula.requestCode);

        // create() is enough to reach the accept button; the screen does not need to be resumed.
        EulaActivity screen = Robolectric.buildActivity(EulaActivity.class, eula.intent).create().get();
        screen.acceptButton.performClick();
        // Delivers the EULA screen's result to MainActivity as the reply to request 87.
        shadowOf(main).receiveResult(eula.intent, shadowOf(screen).getResultCode(), null);
        assertFalse(Settings2.getInstance().getBoolean(Settings2.SettingKey.SHOW_EULA));

        // Granting storage lets start-up go on; after 300 ms the purchase-info dialog is the
        // latest alert.
        answerPermissions(main, true);
        Host.run(300);
        assertEquals(text(R.string.informtopurchase), latestDialogMessage());
    }

    @Test
    public void laterStartSkipsEula() {
        Settings2.getInstance().set(Settings2.SettingKey.SHOW_EULA, false);
        MainActivity main = Host.launch();
        assertEquals(1, shadowOf(main).getNextStartedActivityForResult().requestCode); // permissions, no EULA
        assertNotNull(shadowOf(main).getLastRequestedPermission());
    }

    @Test
    public void aClosedMainActivityLeavesNoListenerOnTheDroneOrTheSettings() {
        Settings2.getInstance().set(Settings2.SettingKey.SHOW_EULA, false);
        // Listener counts are taken before launch, so after pause, stop and destroy they must
        // return to exactly these numbers.
        int drone = MimeVexApp.instance.sessionController.events.listeners.size();
        int settings = Settings2.getInstance().listeners.listeners.size();
        Host.launch();
        Host.controller.pause().stop().destroy();
        assertEquals(drone, MimeVexApp.instance.sessionController.events.listeners.size());
        assertEquals(settings, Settings2.getInstance().listeners.listeners.size());
    }

    @Test
    public void deniedStoragePermissionOffersRetry() throws Exception {
        Settings2.getInstance().set(Settings2.SettingKey.SHOW_EULA, false);
        MainActivity main = Host.launch();
        // Denying storage shows the privilege-info dialog, whose buttons are tested in turn below.
        ShadowActivity.PermissionsRequest first = answerPermissions(main, false);
        assertEquals(text(R.string.dialog_privilege_info), latestDialogMessage());

        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.run(50);
        assertNotSame(first, shadowOf(main).getLastRequestedPermission()); // Yes asks again
        assertFalse(main.isFinishing());

        answerPermissions(main, false);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        Host.run(50);
        assertTrue(main.isFinishing()); // No finishes
    }

    @Test
    public void remoteConfigServesPidDefaults() {
        // These are remote-config defaults: yaw in mode N gets gainP 0.9, minOutput -0.7 and
        // outputFilter 0.3.
        PidController yaw = PidController.load(PidController.Axis.YAW, PidController.Mode.N);
        assertEquals(0.9f, yaw.gainP, 1e-6f);
        assertEquals(-0.7f, yaw.minOutput, 1e-6f);
        assertEquals(0.3f, yaw.outputFilter, 1e-6f);
        PidController pitch = PidController.load(PidController.Axis.PITCH, PidController.Mode.D);
        assertEquals(1f, pitch.maxOutput, 1e-6f);
        // No update hint without an "ev" value, so the app stays enabled; "ap" is off.
        assertEquals("false", MimeVexApp.instance.getRemoteConfigValue("ap"));
        assertTrue(Util.enabled);
    }

    @Test
    public void loggedErrorReachesLogFileOnlyWithWriteLog() throws Exception {
        Logger.writer = null; // statics outlive each test's app
        Logger.logFile = null;
        // Without WRITE_LOG, no log file is created.
        Logger.logError("Probe", "not written", new IllegalStateException("off"));
        assertNull(Logger.logFile);

        Settings2.getInstance().set(Settings2.SettingKey.WRITE_LOG, true);
        Logger.logError("Probe", "engine stalled", new IllegalStateException("cause here"));
        // With WRITE_LOG set, the file is created in the video directory. Each entry reads
        // "tag:message", then a line with the exception's simple name and its message.
        assertEquals(Util.getVideoDirectory(), Logger.logFile.getParentFile());
        String log = new String(Files.readAllBytes(Logger.logFile.toPath()));
        assertTrue(log, log.contains("Probe:engine stalled\nIllegalStateException: cause here"));
        assertFalse(log.contains("not written"));
    }

    @Test
    public void doubleBackPressMovesTaskToBack() {
        Settings2.getInstance().set(Settings2.SettingKey.SHOW_EULA, false);
        MainActivity main = Host.launch();
        // The first press only shows the toast and records the time of the press.
        main.onBackPressed();
        assertEquals(text(R.string.back_press_again), ShadowToast.getTextOfLatestToast());
        assertFalse(shadowOf(main).isTaskMovedToBack());

        main.lastBackPress = System.currentTimeMillis() - 700; // too slow: a new first press
        main.onBackPressed();
        assertFalse(shadowOf(main).isTaskMovedToBack());

        // A second press right after the first falls within the window and moves the task to the
        // back.
        main.onBackPressed();
        assertTrue(shadowOf(main).isTaskMovedToBack());
    }
}
