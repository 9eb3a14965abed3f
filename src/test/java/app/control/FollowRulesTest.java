/*
 * Calls InputHandler.computeInput directly, with a face tracker whose target is set by hand. setUp
 * gives each test a target centred at x 0.5 and a FollowController for that tracker. attach
 * switches the controller on and hands it to the app's dispatcher. Each test then changes the
 * target, the controller's state or the clock, and reads the sticks that computeInput returns.
 */
package app.control;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.graphics.RectF;

import app.tracking.mlkit.MlKitFaceTracker;
import app.tracking.tester.TrackState;
import app.tracking.tester.Tracker;

import com.aldero.mimevex.MimeVexApp;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The rules of InputHandler.computeInput for an attached FollowController, on the app's own input handler. */
@RunWith(RobolectricTestRunner.class)
public class FollowRulesTest {
    InputHandler input;
    Tracker tracker;
    FollowController follow;

    @Before
    public void setUp() {
        // This is the app's own dispatcher, not a new InputHandler, so session and muxState are
        // the objects the app itself uses.
        input = MimeVexApp.instance.dispatcher;
        tracker = new MlKitFaceTracker(Tracker.SelectMode.PROMINENT);
        tracker.target = target(.5f, .2f);
        follow = new FollowController(tracker);
    }

    /** A fresh target centred at x with the given width and a baseline of 2. */
    static TrackState target(float x, float width) {
        // The horizontal bounds are x ± width/2 and the vertical bounds are fixed at 0.4 to 0.6.
        // For x 0.5 and width 0.2 that gives 0.4 to 0.6, a box centred in the picture.
        TrackState t = new TrackState();
        t.setBounds(new RectF(x - width / 2, .4f, x + width / 2, .6f));
        t.baseline = 2;
        return t;
    }

    void attach(FollowController.FollowState state, int orbitSpeed) {
        // The second and sixth arguments are false and the three between them are true. Later
        // tests turn off the fourth, which a comment calls rotate, and the fifth, which an
        // assertion calls distance.
        follow.applyState(state, false, true, true, true, false, orbitSpeed);
        input.applyState(follow);
        assertSame(follow, input.session);
        assertTrue(follow.active);
    }

    @Test
    public void orbitRollRampsTowardATenthOfTheOrbitSpeedOnceReady() throws InterruptedException {
        attach(FollowController.FollowState.ORBIT, -3);
        // Until ready is set, five calls in a row all give a roll of 0.
        for (int i = 0; i < 5; i++) assertEquals("held back at first", 0, input.computeInput(false).getRoll(), 0);
        for (int i = 0; i < 40 && !follow.ready; i++) host.Host.run(50); // Util.runDelayed runs on Robolectric's clock
        assertTrue("ready after a second", follow.ready);
        // A new target is set after the wait, because the lost-target test shows that a target
        // last seen a second earlier yields zero sticks.
        tracker.target = target(.5f, .2f);
        // Roll moves 0.01 per call toward a tenth of the orbit speed; for a speed of -3 that goal
        // is -0.3. Unchecked, 43 calls would reach -0.43, but the last assertion expects -0.3, so
        // the ramp stops at the goal.
        assertEquals(-.01f, input.computeInput(false).getRoll(), 1e-4);
        assertEquals(-.02f, input.computeInput(false).getRoll(), 1e-4);
        for (int i = 0; i < 40; i++) input.computeInput(false);
        assertEquals(-.3f, input.computeInput(false).getRoll(), .011);
    }

    @Test
    public void followDistanceLatchesTheSizeAndHeightTrackingFollowsTheTarget() {
        attach(FollowController.FollowState.FOLLOW, 0);
        // The first call with distance on gives a pitch of 0 and stores the target's baseline, 2,
        // as referenceSize.
        assertEquals(0, input.computeInput(false).getPitch(), 0);
        assertEquals("reference size latched", 2, follow.referenceSize, 0);
        tracker.target.baseline = 2.5f; // the target got narrower: farther away
        assertTrue("closes in", input.computeInput(false).getPitch() > 0);
        tracker.target.setBounds(new RectF(.4f, .7f, .6f, .9f)); // low in the picture
        // Bounds of 0.7 to 0.9 put the box below the vertical centre, and the throttle goes
        // negative.
        assertTrue("descends", input.computeInput(false).getThrottle() < 0);

        follow.applyState(FollowController.FollowState.FOLLOW, false, true, true, false, false, 0);
        assertEquals("distance off drops the reference", 0, follow.referenceSize, 0);
        // With the reference dropped, pitch is 0 even though the baseline is still 2.5.
        assertEquals(0, input.computeInput(false).getPitch(), 0);
    }

    @Test
    public void aLoopResetByItsToggleTakesNoDerivativeKick() throws InterruptedException {
        attach(FollowController.FollowState.FOLLOW, 0);
        tracker.target = target(.8f, .2f);
        input.computeInput(false);
        follow.applyState(FollowController.FollowState.FOLLOW, false, true, false, true, false, 0); // rotate off
        follow.applyState(FollowController.FollowState.FOLLOW, false, true, true, true, false, 0); // and on: yaw reset
        // The 20 ms pause lets time pass before the next call, so a derivative left over from the
        // target at x 0.8 would show in yawPid.outD.
        Thread.sleep(20);
        input.computeInput(false);
        assertEquals(0, follow.yawPid.outD, 0);
    }

    @Test
    public void aLostTargetStopsTheSticksThenDetaches() {
        attach(FollowController.FollowState.FOLLOW, 0);
        tracker.target = target(.8f, .2f);
        assertTrue(input.computeInput(false).getYaw() > 0);
        tracker.target.lastSeenMillis -= 1000; // expired, not yet dropped
        StickState sticks = input.computeInput(false);
        assertEquals(0, sticks.getYaw(), 0);
        // An expired target that is still set drops the sticks to zero, while the controller stays
        // active and marks itself lost.
        assertTrue(follow.lost && follow.active);

        tracker.target = null;
        // Only a null target detaches the controller. After that, computeInput returns the
        // muxState object itself.
        assertEquals(0, input.computeInput(false).getYaw(), 0);
        assertFalse("detached", follow.active);
        assertSame("manual input again", input.muxState, input.computeInput(false));
    }
}
