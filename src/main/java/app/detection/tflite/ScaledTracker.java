/*
 * Tracker that wraps a BlazeFaceDetector and sets the inherited threshold to 0.2; isReady always
 * returns false.
 */
package app.detection.tflite;

import app.tracking.tester.Tracker;

import java.io.IOException;

public class ScaledTracker extends TfTracker {
    public ScaledTracker(Tracker.SelectMode selectMode, TfLiteDetector.Device device) throws IOException {
        super(new BlazeFaceDetector(device), selectMode);
        threshold = 0.2f;
    }

    @Override
    public boolean isReady() {
        return false;
    }
}
