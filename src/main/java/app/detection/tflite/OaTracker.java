/*
 * Tracker that runs an SsdDetector limited to labels starting with 'o' or 'a', with threshold 0.5;
 * isReady always returns false.
 */
package app.detection.tflite;

import app.tracking.tester.Tracker;

import java.io.IOException;

public class OaTracker extends TfTracker {
    public OaTracker(Tracker.SelectMode selectMode, TfLiteDetector.Device device) throws IOException {
        super(new SsdDetector(device), selectMode);
        ((SsdDetector) model).allowedInitials = "oa";
        threshold = 0.5f;
    }
    
    @Override
    public boolean isReady() {
        return false;
    }
}
