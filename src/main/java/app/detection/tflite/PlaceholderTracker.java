/*
 * Tracker with no model or select mode whose isReady is always false; only subclasses and package
 * code can construct it.
 */
package app.detection.tflite;

public class PlaceholderTracker extends TfTracker {
    @Override
    public boolean isReady() {
        return false;
    }

    protected PlaceholderTracker() {
        super(null, null);
    }
}
