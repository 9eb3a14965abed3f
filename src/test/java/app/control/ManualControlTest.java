/*
 * Runs MainActivity against a DroneStandIn through host.Host. It checks which stick values reach
 * the drone object and which buttons are selected or shown. push and release feed synthetic touch
 * events to a JoystickView. go starts a face tracker on the drone video's rectangle and presses
 * Go, and manual reports whether the app is back to manual flight. Every test stops host.Host
 * afterwards.
 */
package app.control;

import static host.Host.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import app.billing.Settings2;
import app.billing.Settings2.SettingKey;
import app.tracking.tester.Tracker;
import app.tracking.tester.TrackerKind;

import com.aldero.mimevex.MainActivity;
import com.aldero.mimevex.MimeVexApp;
import com.aldero.mimevex.controller.JoystickView;
import com.aldero.tellomea.R;

import host.DroneStandIn;
import host.Host;


import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Issue 5 through MainActivity and the drone stand-in: the sticks, the buttons, and Follow / Orbit / Lock. */
@RunWith(RobolectricTestRunner.class)
public class ManualControlTest {
    DroneStandIn drone;
    MainActivity main;

    @After
    public void tearDown() {
        Host.stop();
    }

    void connect() throws Exception {
        drone = Host.start();
        main = Host.launch();
        // Waits up to 5 s for the command link to report connected before any stick is pushed.
        assertTrue("connected", waitFor(() -> MimeVexApp.instance.sessionController.commands.isConnected(), 5000));
    }

    static void touch(View view, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        // The event is built with metaState 0 and recycled right after dispatch, because nothing
        // keeps it.
        MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    /** Puts a finger on the stick and pushes it fully by (dx, dy), each -1..1 (y down). */
    static void push(JoystickView stick, float dx, float dy) {
        // The finger goes down at the centre, then moves to the centre plus (dx, dy) times
        // circleRadius. For dx 1 and dy -1 that is one radius right and one radius up, a full push
        // to the top right. The finger stays down until release.
        touch(stick, MotionEvent.ACTION_DOWN, stick.centerX, stick.centerY);
        touch(stick, MotionEvent.ACTION_MOVE, stick.centerX + dx * stick.circleRadius, stick.centerY + dy * stick.circleRadius);
    }

    static void release(JoystickView stick) {
        touch(stick, MotionEvent.ACTION_UP, stick.centerX, stick.centerY);
    }

    /** The last stick packet the stand-in got, as roll, pitch, throttle, yaw. */
    boolean sticks(float roll, float pitch, float throttle, float yaw) {
        // Each axis must be within 0.01 of the expected value. Callers wrap this in waitFor
        // because packets arrive later.
        return Math.abs(drone.roll - roll) < .01 && Math.abs(drone.pitch - pitch) < .01
                && Math.abs(drone.throttle - throttle) < .01 && Math.abs(drone.yaw - yaw) < .01;
    }

    @Test
    public void sticksDriveTheStickPacketsAsTheControllerModeSays() throws Exception {
        connect();
        JoystickView left = main.findViewById(R.id.joyL), right = main.findViewById(R.id.joyR);
        // Mode 2 (the default): left stick yaw and throttle, right stick roll and pitch; up is positive.
        push(left, 1, -1);
        // The left stick pushed right and up gives a throttle of 1 and a yaw of 1, with roll and
        // pitch at 0.
        assertTrue("mode 2 left", waitFor(() -> sticks(0, 0, 1, 1), 1000));
        release(left);
        push(right, 1, -1);
        assertTrue("mode 2 right", waitFor(() -> sticks(1, 1, 0, 0), 1000));
        release(right);
        assertTrue("released", waitFor(() -> sticks(0, 0, 0, 0), 1000));

        // Mode 1 swaps the axes between sticks. Left pushed up and left gives pitch 1 and yaw -1.
        // Right pushed down and left gives roll -1 and throttle -1.
        Settings2.getInstance().setInt(SettingKey.CONTROLLER_MODE, 1);
        push(left, -1, -1);
        assertTrue("mode 1 left", waitFor(() -> sticks(0, 1, 0, -1), 1000));
        release(left);
        push(right, -1, 1);
        assertTrue("mode 1 right", waitFor(() -> sticks(-1, 0, -1, 0), 1000));
        // This gesture ends with ACTION_CANCEL rather than ACTION_UP, and it must still bring
        // every axis back to 0.
        touch(right, MotionEvent.ACTION_CANCEL, right.centerX, right.centerY);
        assertTrue("a cancelled gesture releases the stick", waitFor(() -> sticks(0, 0, 0, 0), 1000));
    }

    @Test
    public void controlAndModeButtonsSelectAsMainActivitySays() throws Exception {
        // There is no connect() here; the buttons are checked on the activity alone.
        main = Host.launch();
        main.startTracking(main.performanceTest.createTracker(TrackerKind.MlFaceProminent));
        // Starting a tracker selects Follow and the yaw, pitch and throttle buttons, and shows
        // Roll.
        assertTrue(main.followButton.isSelected());
        assertTrue(main.yawButton.isSelected() && main.pitchButton.isSelected() && main.throttleButton.isSelected());
        assertEquals(View.VISIBLE, main.rollButton.getVisibility());

        main.findViewById(R.id.btnControlRoll).performClick();
        assertTrue(main.rollButton.isSelected());
        assertFalse("roll and yaw exclude each other", main.yawButton.isSelected());
        main.findViewById(R.id.btnControlTerrain).performClick();
        assertTrue(main.terrainButton.isSelected());
        assertFalse("terrain and altitude exclude each other", main.throttleButton.isSelected());
        main.findViewById(R.id.btnControlPitch).performClick();
        assertFalse("distance toggles", main.pitchButton.isSelected());

        // Orbit deselects Follow, hides Roll, shows the orbit direction buttons and sets the speed
        // to 1.
        main.findViewById(R.id.btnOrbit).performClick();
        assertTrue(main.orbitButton.isSelected() && !main.followButton.isSelected());
        assertEquals(View.INVISIBLE, main.rollButton.getVisibility());
        assertEquals(View.VISIBLE, main.orbitRightButton.getVisibility());
        assertEquals(1, main.orbitSpeed);
        main.findViewById(R.id.btnOrbitLeft).performClick();
        assertEquals("speed 0 is skipped", -1, main.orbitSpeed);
        assertTrue(main.orbitLeftButton.isSelected());
        assertEquals("Left - Speed 1", main.orbitSpeedText.getText().toString());
        for (int i = 0; i < 8; i++) main.findViewById(R.id.btnOrbitLeft).performClick();
        // From -1, eight more presses would give -9 with no limit. The expected -6 shows that the
        // speed stops at -6 on the left side.
        assertEquals(-6, main.orbitSpeed);

        // Spotlight deselects Orbit, hides its buttons, sets the speed to 0 and sets trackingMode
        // to LOCK.
        main.findViewById(R.id.btnSpotlight).performClick();
        assertTrue(main.spotlightButton.isSelected() && !main.orbitButton.isSelected());
        assertEquals(View.INVISIBLE, main.orbitRightButton.getVisibility());
        assertEquals(0, main.orbitSpeed);
        assertEquals(FollowController.FollowState.LOCK, main.trackingMode);
    }

    /** Starts a face tracker on the stand-in's rectangle and presses Go; returns the follow controller. */
    FollowController go(int x) throws Exception {
        // x is the rectangle's first argument. go(900) yaws the drone right, so 900 lies right of
        // the picture centre.
        drone.video.setRect(x, 260, 160, 200);
        Tracker tracker = main.performanceTest.createTracker(TrackerKind.MlFaceProminent);
        main.startTracking(tracker);
        assertTrue("target", waitFor(() -> tracker.target != null, 3000));
        // btnRight is the Go button. Pressing it must attach the FollowController to the
        // dispatcher and change the text to Stop.
        main.findViewById(R.id.btnRight).performClick();
        FollowController follow = main.followController;
        assertTrue(follow != null && follow.active);
        assertSame(follow, MimeVexApp.instance.dispatcher.session);
        assertSame(tracker, follow.tracker);
        assertEquals("Stop", main.rightButton.getText().toString());
        return follow;
    }

    /** The session is gone and MainActivity is back to manual flight. */
    boolean manual() {
        // Manual requires all four conditions. The dispatcher has no active session,
        // followController is null, the right button reads Go, and the left stick is visible.
        ControlSource session = MimeVexApp.instance.dispatcher.session;
        return (session == null || !session.active) && main.followController == null
                && "Go".contentEquals(main.rightButton.getText())
                && main.findViewById(R.id.joyL).getVisibility() == View.VISIBLE;
    }

    @Test
    public void goFollowsLockPassesTheUserSticksAndALostTargetReturnsToManual() throws Exception {
        connect();
        FollowController follow = go(900);
        assertEquals(FollowController.FollowState.FOLLOW, follow.followState);
        // Follow hides the left stick.
        assertEquals(View.GONE, main.findViewById(R.id.joyL).getVisibility());
        assertTrue("yaws right toward a target right of centre", waitFor(() -> drone.yaw > .1, 2000));

        main.findViewById(R.id.btnSpotlight).performClick();
        assertEquals(FollowController.FollowState.LOCK, follow.followState);
        JoystickView right = main.findViewById(R.id.joyR);
        assertEquals(View.VISIBLE, right.getVisibility());
        // In Lock the right stick stays visible. Its up-left push, which is roll -1 and pitch 1 in
        // mode 2, reaches the drone unchanged.
        push(right, -1, -1);
        assertTrue("lock passes the user's roll and pitch",
                waitFor(() -> Math.abs(drone.roll + 1) < .01 && Math.abs(drone.pitch - 1) < .01, 1000));
        release(right);

        // An empty rectangle leaves the tracker nothing to find. The loss then has up to 6 s to
        // detach the session.
        drone.video.setRect(0, 0, 0, 0);
        assertTrue("lost target detaches", waitFor(this::manual, 6000));
        assertFalse(follow.active);
        assertTrue("manual sticks again", waitFor(() -> sticks(0, 0, 0, 0), 1000));
    }

    @Test
    public void flightStatusBatteryLowAndMotorsOnDetachTheSession() throws Exception {
        connect();
        go(600);
        // Each change to the drone's state must end the session within 2 s. go() runs again each
        // time because the previous session was detached.
        drone.flying = true;
        assertTrue("flight status", waitFor(this::manual, 2000));

        go(600);
        drone.flyMode = 12;
        assertTrue("motors on", waitFor(this::manual, 2000));

        // last: its way back to false would be a change of its own, which detaches too
        go(600);
        drone.batteryLow = true;
        assertTrue("battery low", waitFor(this::manual, 2000));
    }
}
