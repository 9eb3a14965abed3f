/*
 * Tracker that runs a LocalizerDetector and sets the inherited threshold to 0.5; isReady always
 * returns false.
 */
package app.detection.tflite;

import app.tracking.tester.Tracker;

import java.io.IOException;

public class LocalizerTracker extends TfTracker {
    public LocalizerTracker(Tracker.SelectMode selectMode, TfLiteDetector.Device device) throws IOException {
        super(new LocalizerDetector(device), selectMode);
        threshold = 0.5f;
    }

    @Override
    public boolean isReady() {
        return false;
    }
}
