/*
 * Merges stick input from several controllers into one shared StickState and turns button actions
 * into drone commands. The listener's onAxisChanged keeps one StickState per controller, shapes
 * each axis through a dead zone, an exponential curve and a rate limit, then copies the changed
 * state into muxState and hands it to an active session. applyState attaches a session, which must
 * be a FollowController because it is cast to one, and detachSession releases it. computeInput
 * then yields the state to fly with: tracker-driven session output or muxState, rotated for
 * headless flight when armed. Listeners added in the constructor disarm and detach the session on
 * flight-state events and push the low-battery threshold to the drone.
 */
package app.control;

import app.billing.EventDispatcher;
import app.billing.Logger;
import app.billing.Settings2;
import app.billing.Util;
import app.drone.DroneAction;
import app.drone.DroneState;
import app.drone.TelloDrone;
import app.drone.TrackedDevice;
import app.drone.command.link.Command;
import app.tracking.tester.Tracker;

import com.aldero.mimevex.MimeVexApp;
import com.aldero.tellomea.R;

import java.util.HashMap;
import java.util.Map;

// Handle input to StickState (needs to go through Followme / Orbiting)
// Intercept DroneActions from controllers
public class InputHandler {

    /**
     * In headless mode, the bearing that pitch and roll are rotated towards when heading lock
     * gives none; it is subtracted from drone.heading the same way as the degree bearing computed
     * under heading lock.
     */
    public double targetYaw = 0;

    /**
     * The single merged stick state: the controller whose input last changed is copied here, and
     * computeInput returns it when no session is active. Its override and locked flags are pushed
     * into every controller's state on each axis event.
     */
    public StickState muxState = new StickState("InputMuxer");
    /**
     * One StickState per controller, created on that controller's first axis event and keyed by
     * the controller itself, so its equals and hashCode decide which entry is used.
     */
    public Map<DroneController, StickState> inputStates = new HashMap<>();
    public TelloDrone drone;
    /**
     * The onscreen controller; changes from any other controller are merged only while one of its
     * last values is nonzero.
     */
    public OnscreenController inputSource;
    public ControlSource session;
    /**
     * Headless rotation in computeInput applies only while this is true; attaching a session,
     * FLYING and BATTERY_LOW all clear it.
     */
    public boolean armed;
    /**
     * When set, the headless bearing points from the phone's estimated position to the drone's, as
     * long as they are more than 0.5 apart.
     */
    public boolean headingLock = false;

    public DroneController.ControllerListener inputListener = new DroneController.ControllerListener() {
        @Override
        public void onButtonChanged(DroneController originator, DroneAction event, boolean returning) {
            // Null actions are ignored, and so is every action while Util.enabled is false.
            if (event == null || !Util.enabled) return;

            String msg = null;
            // Actions flagged enabled need a connected command link and immediate ones need the
            // drone in the air; failing either shows a toast instead of running the action.
            if (event.enabled && !drone.commands.isConnected()) msg = "Connect to Tello first";
            else if (event.immediate && !drone.flying) msg = "Only available inflight";
            else {
                boolean handled = true;
                switch (event) {
                    // Toggles on flight state: on the ground it takes off, through a confirm
                    // dialog running TakeoffTask when CONFIRM_TAKEOFF is set; in the air it sends
                    // LAND unless isMotorsOn() reports true, in which case the motors are stopped
                    // instead.
                    case TAKEOFF_LAND:
                        if (!drone.flying) {
                            if (Settings2.getInstance().getBoolean(Settings2.SettingKey.CONFIRM_TAKEOFF)) {
                                Runnable task = new TakeoffTask(InputHandler.this);
                                Util.showConfirm(R.string.confirm, R.string.confirm_takeoff, task, null);
                            } else {
                                drone.commands.sendCommand(Command.TAKEOFF, null);
                            }
                        } else {
                            if (!drone.isMotorsOn()) {
                                drone.commands.sendSingleByteCommand(Command.LAND, (byte) 0x00);
                                // The FLYMODE handler compares against this time to skip
                                // auto-cancel for 5000 ms after a landing request.
                                drone.landTime = System.currentTimeMillis();
                            } else {
                                drone.stopMotors();
                            }
                        }
                        break;
                    case SHUTTER:
                        // Recording only toggles when the IS_P setting is true; otherwise only a
                        // toast is shown.
                        if (Settings2.getInstance().getBoolean(Settings2.SettingKey.IS_P)) {
                            drone.setRecording(!drone.isRecording());
                        } else {
                            Util.showToast("To enable video recording please purchase the Recording Add-On!");
                        }
                        break;
                    // Same pattern as TAKEOFF_LAND, with throw takeoff through ThrowTakeoffTask
                    // and hand landing.
                    case THROW_TAKEOFF_HAND_LAND:
                        if (!drone.flying) {
                            if (Settings2.getInstance().getBoolean(Settings2.SettingKey.CONFIRM_TAKEOFF)) {
                                Runnable task = new ThrowTakeoffTask(InputHandler.this);
                                Util.showConfirm(R.string.confirm, R.string.confirm_takeoff_palm, task, null);
                            } else {
                                drone.commands.sendCommand(Command.THROW_TAKEOFF, null);
                            }
                        } else {
                            if (!drone.isMotorsOn()) {
                                drone.commands.sendCommand(Command.LAND_HAND, null);
                                drone.landTime = System.currentTimeMillis();
                            } else {
                                drone.stopMotors();
                            }
                        }
                        break;
                    case PANIC:
                        // The session is dropped first so it no longer feeds stick values, then
                        // the motors are cut if on.
                        detachSession();
                        if (drone.isMotorsOn()) {
                            drone.stopMotors();
                        }
                        break;
                    // Any other action is only logged with a stack trace; the user sees nothing.
                    default:
                        handled = false;
                }
                if (!handled)
                    Logger.logStackTrace("InputMuxer", "unhandled TelloAction " + event);
            }
            if (msg != null) Util.showToast(msg);
        }

        @Override
        public void onAxisChanged(DroneController originator, AxisSettings event, float value) {
            StickState input = inputStates.get(originator);
            if (input == null && originator != null) {
                input = new StickState(originator.getClass().getSimpleName());
                inputStates.put(originator, input);
            }
            // The mux override flag is mirrored into this controller's state; a change in that
            // flag alone counts as a change, so the state is merged again even with no axis value.
            boolean overridden = muxState.isOverridden();
            boolean input_changed = false;
            if (input.imploded != overridden) {
                input.imploded = overridden;
                input_changed = true;
            }
            input.locked = muxState.locked;
            if (event != null && event.axis != null) {
                boolean imploded = input.imploded;
                // Dead zone is in percent: overridden input uses trimOffset, normal input uses
                // deadZone. With deadZone 10, value 0.05 becomes 0 and value 0.55 becomes (0.55 −
                // 0.1) / 0.9 = 0.5, so full deflection still reaches 1.
                float deadZone = imploded ? event.trimOffset : event.deadZone;
                float input_value = value;
                if (deadZone > 0) {
                    deadZone /= 100;
                    if (value > 0) {
                        input_value = value < deadZone ? 0 : (value - deadZone) / (1 - deadZone);
                    } else {
                        input_value = value > -deadZone ? 0 : (value + deadZone) / (1 - deadZone);
                    }
                }
                double input_axis = input_value;
                // Curve is exp(|k·x|)·x·r, which keeps the sign of x. With k = 1, r = 1 and x =
                // 0.5 the result is about 1.6487 × 0.5 ≈ 0.824.
                if (imploded) input_axis = Math.exp(Math.abs(event.sensitivityFactor * input_axis)) * input_axis * event.sensitivityResponse;
                else input_axis = Math.exp(Math.abs(event.expoFactor    * input_axis)) * input_axis * event.expoResponse;
                // Rate limit in percent: minLimit while overridden, else defaultRate while locked,
                // else maxLimit. Example: curve output 0.5 with max 80 gives 0.5 × 80 / 100 = 0.4,
                // negated if reversed.
                float max = imploded ? event.minLimit : input.locked ? event.defaultRate : event.maxLimit;
                float axis_value = (float) input_axis * max / 100 * (event.reversed ? -1 : 1);
                // Each setter gets the raw stick value and the shaped value and reports whether
                // anything changed; the result is OR-ed with any change from the override flag
                // above.
                switch (event.axis) {
                    case YAW:
                        input_changed = input.setYaw(value, axis_value) | input_changed;
                        break;
                    case THROTTLE:
                        input_changed = input.setThrottle(value, axis_value) | input_changed;
                        break;
                    case ROLL:
                        input_changed = input.setRoll(value, axis_value) | input_changed;
                        break;
                    case PITCH:
                        input_changed = input.setPitch(value, axis_value) | input_changed;
                        break;
                }
            }
            if (input_changed) {
                if (originator != inputSource) {
                    // Other controllers only pass while the onscreen sticks have input
                    boolean userInput = false;
                    // Stops at the first nonzero onscreen value; if all are zero the change is
                    // dropped and muxState keeps its previous values.
                    for (int i = 0; !userInput && i < inputSource.lastValues.size(); i++) {
                        userInput = inputSource.lastValues.valueAt(i).floatValue() != 0;
                    }
                    if (!userInput) return;
                }
                // The whole merged state is replaced, so the last controller to change wins; the
                // session only receives it while active.
                muxState.copyFrom(input);
                if (session != null && session.active) session.applyState(muxState);
            }
        }
    };

    /**
     * Registers one listener on the drone's state events and one on settings changes; both act on
     * this handler's drone and session.
     */
    public InputHandler(TelloDrone newDrone) {
        drone = newDrone;

        // React to flight state changes
        drone.events.listeners.add(
                new EventDispatcher.Listener<TelloDrone, DroneState.StateEvent>() {
                    @Override
                    public void onEvent(TelloDrone source, DroneState.StateEvent event) {
                        // FLYING fires on takeoff and landing alike: takeoff starts recording if
                        // AUTO_RECORD is set, landing logs an event, and both disarm and drop the
                        // session.
                        switch (event) {
                            case FLYING:
                                if (drone.flying) {
                                    if (Settings2.getInstance().getBoolean(Settings2.SettingKey.AUTO_RECORD))
                                        drone.setRecording(true);
                                } else {
                                    Logger.logEvent("f_e");
                                }
                                armed = false;
                                detachSession();
                                break;
                            // Low battery disarms, drops the session and stops recording.
                            case BATTERY_LOW:
                                armed = false;
                                detachSession();
                                drone.setRecording(false);
                            break;
                            // While the motors are on, within 5000 ms of landTime or with
                            // AUTOCANCEL_LANDING off, only the session is detached; otherwise the
                            // motors are stopped. Example: landing requested at t and FLYMODE at t
                            // + 3000 gives detach only.
                            case FLYMODE:
                                if (drone.isMotorsOn()) {
                                    boolean motor_delay = System.currentTimeMillis() - drone.landTime < 5000;
                                    if (!motor_delay && Settings2.getInstance().getBoolean(Settings2.SettingKey.AUTOCANCEL_LANDING)) {
                                        drone.stopMotors();
                                    } else {
                                        detachSession();
                                    }
                                }
                                break;
                        }
                    }
                }
        );

        // Only LOW_BATT_THRESH acts; its int value is narrowed to a byte by the cast before
        // sending, and other keys are ignored.
        Settings2.getInstance().listeners.listeners.add(
                new EventDispatcher.Listener() {
                    @Override
                    public void onEvent(Object source, Object event) {
                        Settings2 settings = (Settings2) source;
                        Settings2.SettingKey key = (Settings2.SettingKey) event;
                        switch (key) {
                            case LOW_BATT_THRESH:
                                drone.commands.sendSingleByteCommand(Command.SET_LOWBATT, (byte) settings.getInt(key));
                                break;
                        }
                    }
                }
        );
    }

    /**
     * Attaches a session in a fixed order: disarm and detach the previous one, hand the new one
     * the current merged sticks, hold it not ready for 1000 ms through EnableUpdateTask, start
     * app-wide session recording with pendingReset if it is not already running, then mark it
     * active and notify with true. A null argument changes nothing.
     */
    public void applyState(ControlSource newControls) {
        if (newControls != null) {
            armed = false;
            detachSession();
            session = newControls;
            newControls.applyState(muxState);
            // Hold back control for a moment after the session starts
            ((FollowController) session).ready = false;
            Util.runDelayed(new EnableUpdateTask((FollowController) session), 1000);
            if (!MimeVexApp.instance.sessionController.isRecording()) {
                MimeVexApp.instance.sessionController.setRecording(true);
                ((FollowController) this.session).pendingReset = true;
            }
            session.active = true;
            session.notifier.dispatch(true);
        }
    }

    /**
     * Deactivates the session only if it is active, but always clears the field; returns whether a
     * deactivation happened.
     */
    public boolean detachSession() {
        boolean detached = false;
        if (session != null && session.active) {
            detached = true;
            session.deactivate();
        }
        session = null;
        return detached;
    }

    /**
     * With an active session, updates the follow controller's virtual sticks from the tracker
     * target through its PIDs and returns session.state; otherwise returns muxState. When armed
     * and headless, a rotated copy is returned instead and the source state is left unchanged.
     */
    public StickState computeInput(boolean headless) {
        StickState input;
        if (session != null && session.active) {
            FollowController follow = (FollowController) session;
            StickState virtual = follow.state;
            Tracker tracker = follow.tracker;
            boolean tracking = false;
            // tracking stays false without a tracker or target, which zeroes all axes and
            // deactivates the session below; an expired target still counts as tracking, so the
            // session stays on.
            if (tracker != null) {
                follow.target = tracker.target;
                if (follow.target != null) {
                    tracking = true;
                    if (!follow.target.isExpired()) {
                        // Scale corrections down while the subject appears small
                        float size = follow.target.baseline;
                        // Example: baseline 0.9 gives 0.9 / 1.8 = 0.5; any baseline of 1.8 or more
                        // gives 1.
                        follow.sizeFactor = size < 1.8F ? Math.min(size, 1.8F) / 1.8F : 1.0F;
                        follow.lost = false;
                        // LOCK is yaw only, FOLLOW is yaw or strafe plus optional distance,
                        // ORBIT is orbit.
                        switch (follow.followState) {
                            case LOCK: {
                                // The error is the negated horizontal offset of the target.
                                float yaw = follow.yawPid.update(-follow.target.getNormalizedX());
                                virtual.setYaw(yaw, yaw);
                                break;
                            }
                            case FOLLOW: {
                                // Yaw tracking takes precedence over roll tracking, and roll is
                                // zeroed while it runs.
                                if (follow.yawTracking) {
                                    virtual.setRoll(0, 0);
                                    float yaw = follow.yawPid.update(-follow.target.getNormalizedX());
                                    virtual.setYaw(yaw, yaw);
                                } else {
                                    virtual.setYaw(0, 0);
                                    if (follow.rollTracking) {
                                        float roll = follow.rollPid.update(-follow.target.getNormalizedX() * follow.sizeFactor);
                                        virtual.setRoll(roll, roll);
                                    } else {
                                        virtual.setRoll(0, 0);
                                    }
                                }
                                if (follow.pitchTracking) {
                                    // A referenceSize of 0 means unset, so the first tracked
                                    // baseline is captured and held. The error is the relative
                                    // size change: reference 2.0 and baseline 1.5 give (2.0 − 1.5)
                                    // / 2.0 = 0.25. Turning pitch tracking off resets it, so the
                                    // next enable captures afresh.
                                    if (follow.referenceSize == 0) {
                                        follow.referenceSize = follow.target.baseline;
                                    }
                                    float reference = follow.referenceSize;
                                    float pitch = follow.pitchPid.update((reference - follow.target.baseline) / reference);
                                    virtual.setPitch(pitch, pitch);
                                } else {
                                    virtual.setPitch(0, 0);
                                    follow.referenceSize = 0;
                                }
                                break;
                            }
                            case ORBIT: {
                                float yaw = follow.yawPid.update(-follow.target.getNormalizedX());
                                virtual.setYaw(yaw, yaw);
                                // Captures the reference the same way as FOLLOW, but ORBIT never
                                // resets it.
                                if (follow.referenceSize == 0) {
                                    follow.referenceSize = follow.target.baseline;
                                }
                                float reference = follow.referenceSize;
                                float pitch = follow.pitchPid.update((reference - follow.target.baseline) / reference);
                                virtual.setPitch(pitch, pitch);
                                if (follow.ready) {
                                    // Ramp the orbit roll towards a tenth of the requested orbit speed
                                    float target = follow.orbitSpeed;
                                    float roll = follow.orbitRoll;
                                    // Steps by 0.01 per call: orbitSpeed 0.5 with roll 0.03
                                    // compares 0.5 against 0.3 and raises roll to 0.04. Until
                                    // ready is set, about 1000 ms after attaching, roll is held at
                                    // 0.
                                    float scaled = 10.0F * roll;
                                    if (target > scaled) {
                                        follow.orbitRoll = roll + 0.01F;
                                    } else if (target < scaled) {
                                        follow.orbitRoll = roll - 0.01F;
                                    }
                                } else {
                                    follow.orbitRoll = 0;
                                }
                                float roll = follow.orbitRoll;
                                virtual.setRoll(roll, roll);
                                break;
                            }
                        }
                        // Height tracking applies in every mode, and its error is scaled by
                        // the size factor.
                        if (follow.throttleTracking) {
                            float throttle = follow.throttlePid.update(follow.target.getNormalizedY() * follow.sizeFactor);
                            virtual.setThrottle(throttle, throttle);
                        } else {
                            virtual.setThrottle(0, 0);
                        }
                    } else if (!follow.lost) {
                        virtual.pitch = 0;
                        virtual.pitchRaw = 0;
                        virtual.rollRaw = 0;
                        virtual.roll = 0;
                        virtual.yawRaw = 0;
                        virtual.yaw = 0;
                        virtual.throttle = 0;
                        virtual.throttleRaw = 0;
                        follow.lost = true;
                        Util.playTone(false);
                    }
                    // Applied after the clearing above, so terrain following still works while the
                    // target is lost.
                    if (follow.terrainTracking) {
                        // Reads the terrain PID output without updating it, and overrides any
                        // throttle set by tracking.
                        float throttle = follow.terrainPid.output;
                        virtual.setThrottle(throttle, throttle);
                    }
                }
            }
            if (!tracking) {
                virtual.pitch = 0;
                virtual.pitchRaw = 0;
                virtual.rollRaw = 0;
                virtual.roll = 0;
                virtual.yawRaw = 0;
                virtual.yaw = 0;
                virtual.throttle = 0;
                virtual.throttleRaw = 0;
                follow.deactivate();
            }
            // follow and session are the same object, so this is the virtual state written above.
            input = session.state;
        } else {
            input = muxState;
        }
        if (armed && headless) {
            double heading = drone.heading;
            double target_yaw;
            // offset is the planar distance between the phone and drone estimates; above 0.5 the
            // bearing is atan2 from phone to drone in degrees, so Drone − Phone = (1, 1) gives
            // 45°.
            if (headingLock) {
                double TOLERANCE = 0.5;
                double offset = 0;
                TrackedDevice phoneDevice = TrackedDevice.PHONE;
                TrackedDevice droneDevice = TrackedDevice.DRONE;
                if (droneDevice != null) {
                    TrackedDevice.PositionSample Phone = phoneDevice.estimate();
                    TrackedDevice.PositionSample Drone = droneDevice.estimate();
                    if (Drone != null && !Phone.sameXY(Drone))
                        offset = Math.hypot(Drone.x - Phone.x, Drone.y - Phone.y);
                }
                if (offset > TOLERANCE) {
                    target_yaw = 0;
                    phoneDevice = TrackedDevice.PHONE;
                    droneDevice = TrackedDevice.DRONE;
                    if (droneDevice != null) {
                        TrackedDevice.PositionSample Phone = phoneDevice.estimate();
                        TrackedDevice.PositionSample Drone = droneDevice.estimate();
                        if (Drone != null && !Phone.sameXY(Drone))
                            target_yaw = Math.toDegrees(Math.atan2(Drone.y - Phone.y, Drone.x - Phone.x));
                    }
                } else target_yaw = targetYaw;
            } else target_yaw = targetYaw;

            // Rotate pitch / roll by the bearing difference
            float p = (float) (target_yaw - heading);
            // A copy is rotated so muxState and the session state keep their unrotated values.
            StickState copy = new StickState("Sub:" + input.label);
            copy.copyFrom(input);
            copy.imploded = input.isOverridden();
            float strafe = input.getRoll();
            float forward = input.getPitch();
            // 0° is pure forward and 90° pure right. Magnitude is the larger absolute component,
            // not the hypotenuse, so a full diagonal keeps 1 and rotates to about 0.707 on each
            // axis at p = 0. With p = 90, pure forward becomes pure strafe.
            float bearing = (float) Math.toDegrees(Math.atan2(strafe, forward));
            float input_value = Math.max(Math.abs(strafe), Math.abs(forward));
            float fwd = (float) Math.cos(Math.toRadians(bearing + p)) * input_value;
            float str = (float) Math.sin(Math.toRadians(bearing + p)) * input_value;
            copy.setPitch(fwd, fwd);
            copy.setRoll(str, str);
            input = copy;
        }
        return input;
    }
}
