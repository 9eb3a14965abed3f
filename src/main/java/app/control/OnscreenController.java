/*
 * Turns two onscreen joysticks into axis values for the DroneController base and rebuilds its key
 * and axis bindings when the controller-mode setting changes. Each stick's move and release
 * callbacks store the position and pass it to setAxisValue under two MotionEvent axis codes, left
 * on X/Y and right on Z/RZ; the bindings built in the settings listener map those codes to drone
 * axes. setMode only changes visibility, and the mode it stores takes effect on bindings at the
 * next CONTROLLER_MODE event. Equality is limited to this exact class.
 */
package app.control;

import android.view.MotionEvent;
import android.view.View;

import app.billing.EventDispatcher;
import app.billing.Settings2;
import app.drone.DroneAction;

import com.aldero.mimevex.controller.JoystickView;

import java.util.Objects;

// OnscreenController represents JoystickViews onscreen
public class OnscreenController extends DroneController {
    /**
     * HIDDEN hides both sticks, NORMAL shows both, LOCK_MODE shows only the right stick and binds
     * it to pitch and roll.
     */
    public enum JoystickMode { HIDDEN, NORMAL, LOCK_MODE }

    /**
     * Mirrors the AUTOHIDE_JOYSTICKS setting.
     */
    public boolean autoHide;
    /**
     * Last stick positions, set on every move and reset to 0 on release.
     */
    public float leftStickX = 0;
    public float leftStickY = 0;
    public float rightStickX = 0;
    public float rightStickY = 0;
    /**
     * Passed to setDraw on both views at construction and after every move of either stick.
     */
    public boolean drawJoysticks = true;
    public JoystickView leftJoystick;
    public JoystickView rightJoystick;
    public JoystickMode mode = JoystickMode.NORMAL;
    /**
     * The listener registered in the constructor for AUTOHIDE_JOYSTICKS and CONTROLLER_MODE.
     */
    public EventDispatcher.Listener settingsListener;

    public OnscreenController(JoystickView left, JoystickView right) {
        super("Onscreen");
        leftJoystick = left;
        rightJoystick = right;
        left.addListener(
            new JoystickView.JoystickListener() {
                @Override
                public void onStickMoved(JoystickView stick, float x, float y) {
                    // Both axes of the stick are reported on every move, even if only one changed.
                    leftStickX = x;
                    leftStickY = y;
                    setAxisValue(MotionEvent.AXIS_X, leftStickX);
                    setAxisValue(MotionEvent.AXIS_Y, leftStickY);
                    System.currentTimeMillis();
                    leftJoystick.setDraw(drawJoysticks);
                    rightJoystick.setDraw(drawJoysticks);
                }

                @Override
                public void onStickReleased(JoystickView stick) {
                    // Release reports zero on both axes, so letting go returns that stick to
                    // neutral.
                    leftStickX = 0;
                    leftStickY = 0;
                    setAxisValue(MotionEvent.AXIS_X, leftStickX);
                    setAxisValue(MotionEvent.AXIS_Y, leftStickY);
                    System.currentTimeMillis();
                }
            }
        );
        right.addListener(
            new JoystickView.JoystickListener() {
                @Override
                public void onStickMoved(JoystickView stick, float x, float y) {
                    rightStickX = x;
                    rightStickY = y;
                    setAxisValue(MotionEvent.AXIS_Z, rightStickX);
                    setAxisValue(MotionEvent.AXIS_RZ, rightStickY);
                    System.currentTimeMillis();
                    leftJoystick.setDraw(drawJoysticks);
                    rightJoystick.setDraw(drawJoysticks);
                }

                @Override
                public void onStickReleased(JoystickView stick) {
                    rightStickX = 0;
                    rightStickY = 0;
                    setAxisValue(MotionEvent.AXIS_Z, rightStickX);
                    setAxisValue(MotionEvent.AXIS_RZ, rightStickY);
                    System.currentTimeMillis();
                }
            }
        );
        Settings2.getInstance().listeners.addListener(
            settingsListener = new EventDispatcher.Listener() {
                @Override
                public void onEvent(Object sender, Object data) {
                    Settings2 settings = (Settings2) sender;
                    Settings2.SettingKey key = (Settings2.SettingKey) data;
                    switch (key) {
                        case AUTOHIDE_JOYSTICKS:
                            autoHide = settings.getBoolean(key);
                            break;
                        case CONTROLLER_MODE:
                            // Bindings and axes are cleared and rebuilt from scratch. Both key
                            // bindings are stored under their priority, and the takeoff one
                            // carries THROW_TAKEOFF_HAND_LAND as a second action.
                            bindings.clear();
                            axes.clear();
                            KeyBinding takeoffBinding = new KeyBinding(2105, DroneAction.TAKEOFF_LAND, DroneAction.THROW_TAKEOFF_HAND_LAND);
                            bindings.put(takeoffBinding.priority, takeoffBinding);
                            KeyBinding shutterBinding = new KeyBinding(2103, DroneAction.SHUTTER, null);
                            bindings.put(shutterBinding.priority, shutterBinding);
                            AxisSettings roll;
                            // LOCK_MODE ignores the setting's value: pitch and roll come from the
                            // right stick, and throttle and yaw get channel -1.
                            if (mode == JoystickMode.LOCK_MODE) {
                                AxisSettings throttle = new AxisSettings(AxisSettings.DroneAxis.THROTTLE, -1);
                                axes.put(throttle.channel, throttle);
                                AxisSettings yaw = new AxisSettings(AxisSettings.DroneAxis.YAW, -1);
                                axes.put(yaw.channel, yaw);
                                AxisSettings pitch = new AxisSettings(AxisSettings.DroneAxis.PITCH, MotionEvent.AXIS_RZ);
                                axes.put(pitch.channel, pitch);
                                roll = new AxisSettings(AxisSettings.DroneAxis.ROLL, MotionEvent.AXIS_Z);
                            } else {
                                // Mode 1: left X yaw, left Y pitch, right X roll, right Y
                                // throttle. Mode 2: left X yaw, left Y throttle, right X roll,
                                // right Y pitch. Mode 3: left X roll, left Y pitch, right X yaw,
                                // right Y throttle. Mode 4: left X roll, left Y throttle, right X
                                // yaw, right Y pitch.
                                switch (Settings2.getInstance().getInt(Settings2.SettingKey.CONTROLLER_MODE)) {
                                    case 1: {
                                        AxisSettings throttle = new AxisSettings(AxisSettings.DroneAxis.THROTTLE, MotionEvent.AXIS_RZ);
                                        axes.put(throttle.channel, throttle);
                                        AxisSettings yaw = new AxisSettings(AxisSettings.DroneAxis.YAW, MotionEvent.AXIS_X);
                                        axes.put(yaw.channel, yaw);
                                        AxisSettings pitch = new AxisSettings(AxisSettings.DroneAxis.PITCH, MotionEvent.AXIS_Y);
                                        axes.put(pitch.channel, pitch);
                                        roll = new AxisSettings(AxisSettings.DroneAxis.ROLL, MotionEvent.AXIS_Z);
                                        break;
                                    }
                                    case 2: {
                                        AxisSettings throttle = new AxisSettings(AxisSettings.DroneAxis.THROTTLE, MotionEvent.AXIS_Y);
                                        axes.put(throttle.channel, throttle);
                                        AxisSettings yaw = new AxisSettings(AxisSettings.DroneAxis.YAW, MotionEvent.AXIS_X);
                                        axes.put(yaw.channel, yaw);
                                        AxisSettings pitch = new AxisSettings(AxisSettings.DroneAxis.PITCH, MotionEvent.AXIS_RZ);
                                        axes.put(pitch.channel, pitch);
                                        roll = new AxisSettings(AxisSettings.DroneAxis.ROLL, MotionEvent.AXIS_Z);
                                        break;
                                    }
                                    case 3: {
                                        AxisSettings throttle = new AxisSettings(AxisSettings.DroneAxis.THROTTLE, MotionEvent.AXIS_RZ);
                                        axes.put(throttle.channel, throttle);
                                        AxisSettings yaw = new AxisSettings(AxisSettings.DroneAxis.YAW, MotionEvent.AXIS_Z);
                                        axes.put(yaw.channel, yaw);
                                        AxisSettings pitch = new AxisSettings(AxisSettings.DroneAxis.PITCH, MotionEvent.AXIS_Y);
                                        axes.put(pitch.channel, pitch);
                                        roll = new AxisSettings(AxisSettings.DroneAxis.ROLL, MotionEvent.AXIS_X);
                                        break;
                                    }
                                    case 4: {
                                        AxisSettings throttle = new AxisSettings(AxisSettings.DroneAxis.THROTTLE, MotionEvent.AXIS_Y);
                                        axes.put(throttle.channel, throttle);
                                        AxisSettings yaw = new AxisSettings(AxisSettings.DroneAxis.YAW, MotionEvent.AXIS_Z);
                                        axes.put(yaw.channel, yaw);
                                        AxisSettings pitch = new AxisSettings(AxisSettings.DroneAxis.PITCH, MotionEvent.AXIS_RZ);
                                        axes.put(pitch.channel, pitch);
                                        roll = new AxisSettings(AxisSettings.DroneAxis.ROLL, MotionEvent.AXIS_X);
                                        break;
                                    }
                                    // Any other value returns with the two key bindings and no
                                    // axes at all.
                                    default:
                                        return;
                                }
                            }
                            // Roll is added here for every branch that reaches this point.
                            axes.put(roll.channel, roll);
                    }
                }
            }, Settings2.SettingKey.AUTOHIDE_JOYSTICKS, Settings2.SettingKey.CONTROLLER_MODE
        );
        leftJoystick.setDraw(drawJoysticks);
        rightJoystick.setDraw(drawJoysticks);
    }

    /**
     * Changes only visibility; bindings follow the new mode after the next CONTROLLER_MODE event.
     */
    public void setMode(JoystickMode newMode) {
        mode = newMode;
        switch (newMode) {
            case HIDDEN:
                leftJoystick.setVisibility(View.GONE);
                rightJoystick.setVisibility(View.GONE);
                break;
            case NORMAL:
                leftJoystick.setVisibility(View.VISIBLE);
                rightJoystick.setVisibility(View.VISIBLE);
                break;
            case LOCK_MODE:
                leftJoystick.setVisibility(View.GONE);
                rightJoystick.setVisibility(View.VISIBLE);
                break;
        }
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        // Only an exact OnscreenController can be equal, then the base class decides; a subclass
        // instance never is.
        if (obj != null && OnscreenController.class == obj.getClass()) return super.equals(obj);
        return false;
    }

    @Override
    public int hashCode() {
        // Built from super.hashCode() and a fixed string, so it depends only on what the base
        // class hashes.
        return Objects.hash(super.hashCode(), "MyHashy");
    }
}
