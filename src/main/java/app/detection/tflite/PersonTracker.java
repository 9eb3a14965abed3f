/*
 * Tracker that runs an SsdDetector limited to labels starting with 'p', with threshold 0.25; it
 * reports ready and prefixes "TfPerson" to the target description.
 */
package app.detection.tflite;

import app.tracking.tester.Tracker;

import java.io.IOException;

public class PersonTracker extends TfTracker {

    public PersonTracker(Tracker.SelectMode selectMode, TfLiteDetector.Device device) throws IOException {
        super(new SsdDetector(device), selectMode);
        ((SsdDetector) model).allowedInitials = "p";
        threshold = 0.25f;
    }

    @Override
    public String describeTarget() {
        return "TfPerson " + super.describeTarget();
    }

    @Override
    public boolean isReady() {
        return true;
    }
}
