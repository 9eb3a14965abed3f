/*
 * A PID controller whose gains, output limits and smoothing factors are parsed from a text
 * definition, looked up by axis and gain set in local settings with remote config as fallback.
 * Each update call takes the error from the setpoint and the wall-clock time since the previous
 * call. It sums a proportional term, an anti-windup integral and a filtered derivative, then
 * smooths and clamps the total, keeping each term for display. reset returns it to its state
 * before the first update.
 */
package app.control;

import app.billing.Settings2;
import app.billing.Util;

import com.aldero.mimevex.MimeVexApp;

public class PidController {

    public float gainP;
    public float gainI;
    public float gainD;
    public float minOutput = -Float.MAX_VALUE;
    public float maxOutput = Float.MAX_VALUE;

    public float outputFilter;
    public float derivFilter;

    public String label;
    public Axis axis;
    public float setpoint;

    public float outP;
    public float outI;
    public float outD;
    public float output;

    public long lastTimeMillis = 0;
    public float lastError = 0;
    public float integral = 0;
    public float scale = 1f;

    public float lastInput;
    public boolean saturated;

    public enum Axis {
        YAW, THROTTLE, ROLL, PITCH, TERRAIN
    }

    public enum Mode {
        N, D
    }

    /**
     * The setting name is built from the enums, for example "PID_YAW_D"; Enum.valueOf throws
     * IllegalArgumentException if no SettingKey has that name, and a blank local value falls back
     * to remote config.
     */
    public static PidController load(Axis axis, Mode mode) {
        PidController controller = null;
        String settingName = "PID_" + axis + "_" + mode;
        Settings2.SettingKey key = Settings2.SettingKey.valueOf(settingName);

        String def = Settings2.getInstance().getString(key);
        if (def == null || def.trim().length() == 0) {
            def = MimeVexApp.instance.getRemoteConfigValue(settingName);
        }
        if (def != null) {
            controller = new PidController();
            controller.axis = axis;
            controller.label = axis + "_" + mode;
            controller.configure(def);
        }
        return controller;
    }

    /**
     * Time is wall-clock, so the first call after construction or reset has timeDelta 0: the
     * integral does not grow and the derivative keeps outD. For example, gainP 0.5, setpoint 0 and
     * input 0.4 give a P term of -0.2 at scale 1.
     */
    public float update(float input) {
        long now = System.currentTimeMillis();

        lastInput = input;
        float error = setpoint - input;
        float timeDelta = lastTimeMillis == 0 ? 0f : (now - lastTimeMillis) / 1000f; // in seconds

        // proportional error
        float pResult = gainP * error * scale;

        // integral (summed error over time)
        float iResult = 0;
        if (gainI != 0) {
            // While the last output was saturated, the integral grows only when the error's sign
            // differs from the integral's, which lets it unwind but not wind further.
            if (!saturated || Math.signum(error) != Math.signum(integral)) {
                // clamp the integral at the output max/min since larger values cannot help
                integral += (error * timeDelta * scale);
                float clampedIntegral = gainI * integral;

                if (clampedIntegral > maxOutput) {
                    clampedIntegral = maxOutput;
                } else if (clampedIntegral < minOutput) {
                    clampedIntegral = minOutput;
                }
                // Stores the clamped contribution back as a raw integral; for example, gainI 2,
                // max 1 and integral 0.8 give 1.6, which is clamped to 1 and stored as 0.5.
                integral = clampedIntegral / gainI;
            }
            iResult = gainI * integral;
        } else {
            integral = 0;
        }

        // derivative (change in error over time)
        float dResult = outD;
        if (timeDelta != 0) {
            float change = error - lastError;
            float rawDerivative = change / timeDelta;
            dResult = gainD * rawDerivative * scale;

            if (derivFilter != 0) {
                // For example, with derivFilter 0.25, outD 0.4 and a new term of 0.8, the result
                // is 0.1 + 0.6 = 0.7.
                dResult = outD * derivFilter + (dResult * (1f - derivFilter));
            }
        }

        // sum for total pid
        float result = pResult + iResult + dResult;

        // Saturation is judged on the unfiltered sum and is read by the next update's integral
        // step.
        saturated = result > maxOutput || result < minOutput;

        if (outputFilter != 0) {
            // Blends with the previous output before clamping; for example, OF 0.5, previous 0.2
            // and new 0.6 give 0.4.
            result = output * outputFilter + (result * (1f - outputFilter));
        }

        if (result > maxOutput) {
            result = maxOutput;
        } else if (result < minOutput) {
            result = minOutput;
        }

        this.lastTimeMillis = now;
        this.lastError = error;
        this.outP = pResult;
        this.outI = iResult;
        this.outD = dResult;
        this.output = result;

        return output;
    }

    public String describe() {
        // %S upper-cases the first three label characters; each value is multiplied by 100 and
        // truncated, so an output of 0.456 shows as 45.
        return Util.format("%S %d (%d %d %d)", label.substring(0, 3),
                (int) (output * 100f),
                (int) (outP * 100f),
                (int) (outI * 100f),
                (int) (outD * 100f));
    }

    public final void configure(String def) {
        // Each value is the text after its key up to the next space, for a definition shaped like
        // "P:0.5 I:0.1 D:0.02 MAX:1 MIN:-1 OF:0 DF:0.3 ".
        gainP = Util.parseFloatBetween(def, "P:", " ");
        gainI = Util.parseFloatBetween(def, "I:", " ");
        gainD = Util.parseFloatBetween(def, "D:", " ");
        maxOutput = Util.parseFloatBetween(def, "MAX:", " ");
        minOutput = Util.parseFloatBetween(def, "MIN:", " ");
        // 0 to 1 factor how much of previous output to use
        outputFilter = Util.parseFloatBetween(def, "OF:", " ");
        // 0 to 1 factor how much of previous derivative to use, derivFilter = 0 has no smoothing
        derivFilter = Util.parseFloatBetween(def, "DF:", " ");
    }

    public void reset() {
        // Gains, limits, setpoint and scale are kept; only the running state is cleared.
        outP = 0;
        outI = 0;
        outD = 0;
        output = 0;

        // 0, as before the first update, so the next update takes no derivative of the error
        // against the cleared lastError, and no derivative kick.
        lastTimeMillis = 0;
        lastError = 0;
        integral = 0;
    }

    @Override
    public String toString() {
        return Util.format("%s P:%.1f I:%.1f D:%.1f DF:%.1f OF:%.1f [%.1f-%.1f]", label, gainP, gainI, gainD, derivFilter, outputFilter, minOutput, maxOutput);
    }
}
