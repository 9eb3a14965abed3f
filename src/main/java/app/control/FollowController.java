/*
 * Loads per-axis PID controllers with one gain set, chosen by whether the tracker was ready at
 * construction. Two listeners keep them current: tracker FPS updates rescale the yaw controller's
 * stored outputs, and drone position events feed altitude deviation into the terrain controller
 * while terrain tracking is on. The seven-argument applyState decides which axes track. It resets
 * an axis's controller and references only when that axis's flag changes. deactivate detaches the
 * drone listener and stops session recording once if a reset is pending.
 */
package app.control;

import app.billing.EventDispatcher;
import app.drone.DroneState;
import app.drone.TelloDrone;
import app.tracking.tester.Tracker;
import app.tracking.tester.TrackState;

import com.aldero.mimevex.MimeVexApp;

/**
 * Control source that holds per-axis PID controllers for following a tracked target.
 */
public class FollowController extends ControlSource {

    public Tracker tracker;

    /**
     * Tracker frame rate divided by 11 and capped at 1, so the yaw scale is 1 at 11 fps or more;
     * it stays 0 until the first UPDATE_FPS event.
     */
    public float fpsScale;

    public TrackState target;

    public int orbitSpeed = 0;

    public boolean sessionStarted = false;

    public PidController.Mode mode = PidController.Mode.N;

    public PidController throttlePid;
    public PidController rollPid;
    public PidController yawPid;
    public PidController pitchPid;
    public PidController terrainPid;

    public FollowState followState;

    public float terrainMax = 0;

    public boolean terrainTracking;

    /**
     * Altitude captured on the first position event after terrain tracking turns on; 0 means it
     * has not been captured yet.
     */
    public float terrainRef;

    public boolean rollTracking;

    /**
     * Set true by EnableUpdateTask.
     */
    public boolean ready = false;

    public float sizeFactor = 0f;
    /**
     * Cleared to 0 when the orbit speed changes or pitch tracking toggles.
     */
    public float referenceSize;
    public float orbitRoll;
    public boolean lost;

    public boolean yawTracking;

    public boolean pitchTracking;
    public boolean throttleTracking;

    /**
     * When set, deactivate stops session recording and clears this flag, so the stop happens once.
     */
    public boolean pendingReset = false;

    /**
     * Kept so deactivate can remove the same listener instance from the session events.
     */
    public EventDispatcher.Listener<TelloDrone, DroneState.StateEvent> terrainListener;

    public FollowController(Tracker tracker) {
        this.tracker = tracker;

        // Picks the D gain set when the tracker is ready, otherwise N.
        mode = tracker.isReady() ? PidController.Mode.D : PidController.Mode.N;

        // load returns null when neither settings nor remote config supply a definition for the
        // axis and mode.
        throttlePid = PidController.load(PidController.Axis.THROTTLE, mode);
        yawPid = PidController.load(PidController.Axis.YAW, mode);
        pitchPid = PidController.load(PidController.Axis.PITCH, mode);
        rollPid = PidController.load(PidController.Axis.ROLL, mode);

        terrainPid = PidController.load(PidController.Axis.TERRAIN, mode);
        // respond to FPS change
        tracker.listeners.listeners.add(new EventDispatcher.Listener<Tracker, Tracker.TrackerEvent>() {
            @Override
            public void onEvent(Tracker source, Tracker.TrackerEvent event) {
                switch (event) {
                    case UPDATE_FPS:
                        // For example, 22 fps gives min(11, 22) / 11 = 1, and 5.5 fps gives 0.5.
                        fpsScale = Math.min(11f, tracker.fps) / 11f;

                        // adjust pid output
                        yawPid.output = yawPid.output / yawPid.scale * fpsScale;
                        yawPid.outP = yawPid.outP / yawPid.scale * fpsScale;
                        yawPid.outI = yawPid.outI / yawPid.scale * fpsScale;
                        yawPid.outD = yawPid.outD / yawPid.scale * fpsScale;
                        yawPid.scale = fpsScale;
                        break;
                }
            }
        });
        MimeVexApp.instance.sessionController.events.listeners.add(terrainListener = new EventDispatcher.Listener<TelloDrone, DroneState.StateEvent>() {
            @Override
            public void onEvent(TelloDrone source, DroneState.StateEvent event) {
                // position events feed terrain tracking
                if (event == DroneState.StateEvent.POSITION && terrainTracking) {
                    // 0 means no reference yet; applyState clears it whenever terrain tracking
                    // toggles.
                    if (terrainRef == 0) {
                        // If the captured altitude is itself 0, the reference stays unset and the
                        // next event captures again.
                        terrainRef = source.altitude;
                    }

                    // The deviation is clamped to ±1.5 and scaled to -1..1; for example, 1.0 above
                    // the reference gives 0.667, and 3.0 above is clamped to 1.5 and gives 1.0.
                    float delta = Math.max(-1.5f, Math.min(1.5f, source.altitude - terrainRef));
                    float norm = delta / 1.5f;
                    terrainPid.update(norm);
                }
            }
        });
    }

    @Override
    public void applyState(StickState state) {
        if (followState == FollowState.LOCK) {
            this.state.setRoll(state.getRoll(), state.getRoll());
            this.state.setPitch(state.getPitch(), state.getPitch());
        }
    }

    /**
     * The flag parameters shadow the fields. The switch overwrites the parameters for LOCK and
     * ORBIT, FOLLOW keeps the caller's values, and the blocks after the switch commit each
     * parameter to its field only when it differs.
     */
    public void applyState(FollowState followState, boolean terrainTracking, boolean throttleTracking, boolean yawTracking, boolean pitchTracking, boolean rollTracking, int orbitSpeed) {
        this.followState = followState;

        switch (followState) {
            case LOCK:
                // Locking zeroes roll and pitch and tracks only throttle and yaw; from then on the
                // StickState overload feeds roll and pitch from the sticks.
                state.setRoll(0, 0);
                state.setPitch(0, 0);
                throttleTracking = true;
                yawTracking = true;
                pitchTracking = false;
                terrainTracking = false;
                rollTracking = false;
                break;
            case FOLLOW:
                // handled below
                break;
            // orbitSpeed is stored only here; LOCK and FOLLOW ignore that argument.
            case ORBIT:
                // Changing orbit speed restarts referenceSize from 0.
                if (orbitSpeed != this.orbitSpeed) {
                    referenceSize = 0;
                    this.orbitSpeed = orbitSpeed;
                }
                throttleTracking = true;
                yawTracking = true;
                pitchTracking = true;
                terrainTracking = false;
                rollTracking = false;
                break;
        }

        // Each block acts only on a change, so repeating the same call keeps the integral and the
        // references, while a toggle resets that axis's controller so it starts without stale
        // integral or derivative history.
        if (this.pitchTracking != pitchTracking) {
            referenceSize = 0;
            pitchPid.reset();
            this.pitchTracking = pitchTracking;
        }

        if (this.terrainTracking != terrainTracking) {
            // Clearing terrainRef makes the next position event capture a fresh altitude
            // reference.
            terrainRef = 0;
            this.terrainTracking = terrainTracking;
            terrainPid.reset();
        }

        if (this.rollTracking != rollTracking) {
            this.rollTracking = rollTracking;
            this.rollPid.reset();
        }

        if (this.throttleTracking != throttleTracking) {
            if (target != null) {
                tracker.minSize = Float.MIN_VALUE;
            }

            this.throttleTracking = throttleTracking;
            throttlePid.reset();
        }

        if (this.yawTracking != yawTracking) {
            this.yawTracking = yawTracking;
            yawPid.reset();
        }
    }

    @Override
    public void deactivate() {
        // The notifier receives false only on the transition out of active, so a second call does
        // not dispatch again.
        if (this.active) {
            this.active = false;
            this.notifier.dispatch(false);
        }
        // The drone's events no longer feed this controller.
        MimeVexApp.instance.sessionController.events.listeners.remove(terrainListener);


        if (pendingReset) {
            MimeVexApp.instance.sessionController.setRecording(false);
            pendingReset = false;
        }
    }

    public enum FollowState {
        LOCK, FOLLOW, ORBIT
    }
}
