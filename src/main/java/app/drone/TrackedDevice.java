/*
 * Keeps a position estimate for a device. Each recorded sample is optionally averaged over a
 * recent time window and stored as last; for tracked devices it is also compared with the previous
 * sample to give a velocity. estimate extrapolates last along that velocity for tracked devices
 * and returns last unchanged for fixed ones. PHONE is tracked with a 2000 ms window, HOME is
 * fixed, and DRONE is tracked without smoothing. PositionSample is an immutable point with a
 * timestamp whose equality ignores the time.
 */
package app.drone;

import app.billing.Util;

import java.util.Objects;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

public class TrackedDevice {

    public static final TrackedDevice PHONE;

    public static final TrackedDevice HOME;

    public static final TrackedDevice DRONE;

    static {
        PHONE = new TrackedDevice("Phone", true);
        PHONE.windowMillis = 2000;

        HOME = new TrackedDevice("Home", false);

        DRONE = new TrackedDevice("Drone", true);
    }

    public PositionSample last;

    /**
     * The last extrapolated sample, reset to last on each record and refreshed by estimate.
     */
    public PositionSample predicted;

    /**
     * Filled only when windowMillis is above 0, and kept in arrival order so prune can drop from
     * the head.
     */
    public Queue<PositionSample> history = new ConcurrentLinkedQueue<>();

    public int windowMillis = 0;

    public double velocityX;

    public double velocityY;

    public double velocityZ;

    public String name;

    public boolean tracked;

    public TrackedDevice(String name, boolean tracked) {
        this.name = name;
        this.last = PositionSample.ORIGIN;
        this.tracked = tracked;
    }

    public final void record(PositionSample position) {
        if (tracked) {
            // prev starts as ORIGIN at time 0, so the first sample's elapsed time is the whole
            // clock value and its velocity comes out near 0.
            PositionSample prev = this.last;
            // update history
            boolean smooth = windowMillis > 0;
            if (smooth) {
                history.add(position);
                prune();
                // The averaged sample is timestamped now, not at the raw sample's time.
                position = averageOver(windowMillis);
            }
            last = position;

            // update predicted
            predicted = new PositionSample(last.x, last.y, last.z, System.currentTimeMillis());

            // update velocity
            PositionSample lastPos = last;
            double elapsed = lastPos.time - prev.time;

            if (elapsed > 20) {
                // For example, a previous x of 0 at 1000 ms and a new x of 2 at 1500 ms give a
                // scalar of 2 and vX 4 per second; gaps of 20 ms or less zero the velocity.
                double scalar = 1000d / elapsed;
                double vX = (lastPos.x - prev.x) * scalar;
                double vY = (lastPos.y - prev.y) * scalar;
                double vZ = (lastPos.z - prev.z) * scalar;

                velocityX = vX;
                velocityY = vY;
                velocityZ = vZ;
            } else {
                velocityX = velocityY = velocityZ = 0;
            }
        } else {
            // update history
            boolean smooth = windowMillis > 0;
            if (smooth) {
                history.add(position);
                prune();
                position = averageOver(windowMillis);
            }
            last = position;
        }
    }

    @Override
    public String toString() {
        String descr = tracked ? "%S %S %.2fm/s" : "%S %S Fixed";
        return Util.format(descr, name != null ? name : "?", estimate(), Math.hypot(velocityX, velocityY));
    }

    public PositionSample estimate() {
        if (tracked) {
            // The comparison binds as predicted == null || (older than 10 ms && last newer than 5
            // s), so after 5 s without samples the last prediction is returned frozen. For
            // example, last x 10, vX 2 and 500 ms elapsed give x 11.
            if (predicted == null || System.currentTimeMillis() > predicted.time + 10 && System.currentTimeMillis() < last.time + 5000) {
                double x = last.x + velocityX * ((double) System.currentTimeMillis() - last.time) / 1000d;
                double y = last.y + velocityY * ((double) System.currentTimeMillis() - last.time) / 1000d;
                double z = last.z + velocityZ * ((double) System.currentTimeMillis() - last.time) / 1000d;
                predicted = new PositionSample(x, y, z);
            }
            return predicted;
        } else {
            return last;
        }
    }

    public final PositionSample averageOver(int ms) {
        long threshold = System.currentTimeMillis() - ms;
        int count = 0;
        double x = 0;
        double y = 0;
        double z = 0;
        for (PositionSample sample : history) {
            // Mean of the samples newer than the window start; with none, last is returned as is.
            if (sample.time > threshold) {
                count++;
                x += sample.x;
                y += sample.y;
                z += sample.z;
            }
        }
        return count == 0 ? last : new PositionSample(x / count, y / count, z / count);
    }

    public final void prune() {
        long cutoff = System.currentTimeMillis() - windowMillis;
        while (true) {
            PositionSample sample = history.peek();
            if (sample == null) {
                return;
            } else if (sample.time < cutoff) {
                history.remove();
            } else {
                return;
            }
        }
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        TrackedDevice that = (TrackedDevice) o;
        // Compares the current estimates, so for tracked devices the result can change as time
        // passes; hashCode uses the same estimate.
        return Objects.equals(estimate(), that.estimate());
    }

    @Override
    public int hashCode() {
        return Objects.hash(estimate());
    }

    public static class PositionSample {

        public static final PositionSample ORIGIN = new PositionSample(0, 0, 0, 0);

        public final double x;
        public final double y;
        public final double z;
        public final long time;

        public PositionSample(double x, double y, double z) {
            long now = System.currentTimeMillis();
            this.x = x;
            this.y = y;
            this.z = z;
            this.time = now;
        }

        public PositionSample(double x, double y, double z, long time) {
            this.x = x;
            this.y = y;
            this.z = z;
            this.time = time;
        }

        public boolean sameXY(PositionSample estimate) {
            // Exact double comparison of x and y, ignoring z and time.
            return this.x == estimate.x && this.y == estimate.y;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            PositionSample that = (PositionSample) o;
            // Time is left out, so samples at the same point taken at different times are equal,
            // matching hashCode.
            return Double.compare(that.x, x) == 0 &&
                    Double.compare(that.y, y) == 0 &&
                    Double.compare(that.z, z) == 0;
        }

        @Override
        public int hashCode() {
            return Objects.hash(x, y, z);
        }

        @Override
        public String toString() {
            // Prints x, y and z labelled N, E and A with two decimals.
            return Util.format("N:%.2f E:%.2f A:%.2f", x, y, z);
        }
    }
}
