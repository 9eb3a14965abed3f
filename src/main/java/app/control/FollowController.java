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

    public Tracker session;

    public float fpsScale;

    public TrackState settings;

    public int orbitIndex = 0;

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

    public float terrainRef;

    public boolean landing;

    public boolean ready = false;

    public float terrainOffset = 0f;
    public float lockOffset;
    public float orbitRoll;
    public boolean lost;

    public boolean yawLocked;

    public boolean hovering;
    public boolean ascending;

    public boolean pendingReset = false;

    public EventDispatcher.Listener<TelloDrone, DroneState.StateEvent> terrainListener;

    public FollowController(Tracker session) {
        this.session = session;

        // Picks the D gain set when the tracker session is ready, otherwise N.
        mode = session.isReady() ? PidController.Mode.D : PidController.Mode.N;

        throttlePid = PidController.load(PidController.Axis.THROTTLE, mode);
        yawPid = PidController.load(PidController.Axis.YAW, mode);
        pitchPid = PidController.load(PidController.Axis.PITCH, mode);
        rollPid = PidController.load(PidController.Axis.ROLL, mode);

        terrainPid = PidController.load(PidController.Axis.TERRAIN, mode);
        // respond to FPS change
        session.listeners.listeners.add(new EventDispatcher.Listener<Tracker, Tracker.TrackerEvent>() {
            @Override
            public void onEvent(Tracker source, Tracker.TrackerEvent event) {
                switch (event) {
                    case UPDATE_FPS:
                        // Caps fps at 11 and normalises: 5.5 fps gives 0.5, 11 or more gives 1.
                        fpsScale = Math.min(11f, session.fps) / 11f;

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
                // a single drone event, matched by its ordinal, feeds terrain tracking
                if (event.ordinal() == 12 && terrainTracking) {
                    // 0 means no reference yet; applyState clears it whenever terrain tracking
                    // toggles.
                    if (terrainRef == 0) {
                        terrainRef = source.altitude;
                    }

                    // Clamps the drift from the reference to ±1.5 and maps it to -1..1; 0.75 above
                    // reference feeds 0.5.
                    float delta = Math.max(-1.5f, Math.min(1.5f, source.altitude - terrainRef));
                    float norm = delta / 1.5f;
                    terrainPid.update(norm);
                }
            }
        });
    }

    @Override
    public void applyState(StickState state) {
        // Only in LOCK does user roll and pitch pass through; other states ignore it.
        if (followState == FollowState.LOCK) {
            this.state.setRoll(state.getRoll(), state.getRoll());
            this.state.setPitch(state.getPitch(), state.getPitch());
        }
    }

    public void applyState(FollowState followState, boolean terrainTracking, boolean ascending, boolean yawLocked, boolean hovering, boolean landing, int orbitIndex) {
        this.followState = followState;

        // LOCK and ORBIT override the flag arguments; FOLLOW uses them as passed.
        switch (followState) {
            case LOCK:
                state.setRoll(0, 0);
                state.setPitch(0, 0);
                ascending = true;
                yawLocked = true;
                hovering = false;
                terrainTracking = false;
                landing = false;
                break;
            case FOLLOW:
                // handled below
                break;
            case ORBIT:
                // Changing orbit index restarts lockOffset from 0.
                if (orbitIndex != this.orbitIndex) {
                    lockOffset = 0;
                    this.orbitIndex = orbitIndex;
                }
                ascending = true;
                yawLocked = true;
                hovering = true;
                terrainTracking = false;
                landing = false;
                break;
        }

        // Each flag resets its own PID only when it changes, so repeated calls with the same flags
        // keep the loops' accumulated state.
        if (this.hovering != hovering) {
            lockOffset = 0;
            pitchPid.reset();
            this.hovering = hovering;
        }

        if (this.terrainTracking != terrainTracking) {
            terrainRef = 0;
            this.terrainTracking = terrainTracking;
            terrainPid.reset();
        }

        if (this.landing != landing) {
            this.landing = landing;
            this.rollPid.reset();
        }

        if (this.ascending != ascending) {
            if (settings != null) {
                // Float.MIN_VALUE is the smallest positive float, not a negative one.
                session.minSize = Float.MIN_VALUE;
            }

            this.ascending = ascending;
            throttlePid.reset();
        }

        if (this.yawLocked != yawLocked) {
            this.yawLocked = yawLocked;
            yawPid.reset();
        }
    }

    @Override
    public void deactivate() {
        // Notifies only on the active-to-inactive transition, so repeated calls send one
        // notification.
        if (this.active) {
            this.active = false;
            this.notifier.dispatch(false);
        }
        // The drone's events no longer feed this controller.
        MimeVexApp.instance.sessionController.events.listeners.remove(terrainListener);


        // Stops recording once per pending reset, then clears the flag.
        if (pendingReset) {
            MimeVexApp.instance.sessionController.setRecording(false);
            pendingReset = false;
        }
    }

    public enum FollowState {
        LOCK, FOLLOW, ORBIT
    }
}
