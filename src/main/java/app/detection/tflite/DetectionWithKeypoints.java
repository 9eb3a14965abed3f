/*
 * A Region that also carries parallel arrays of keypoint x and y coordinates. It keeps them in
 * step when the region is scaled and exposes them as points for tracking.
 */
package app.detection.tflite;

import android.graphics.PointF;

import app.tracking.tester.Region;
import app.tracking.tester.TrackState;

import java.util.ArrayList;
import java.util.List;

public class DetectionWithKeypoints extends Region implements TrackState.PointsProvider {

    public float[] xCoords, yCoords;

    @Override
    public void scale(float factor) {
        super.scale(factor);
        // Keypoints are scaled horizontally around the box center.
        float center = box.centerX();
        // Only x coordinates move: with factor 0.75 and center 0.5, x = 0.7 becomes 0.65.
        for (int j = 0; j < xCoords.length; j++) {
            xCoords[j] = center - (center - xCoords[j]) * factor;
        }
    }

    @Override
    public List<PointF> getPoints() {
        List<PointF> points = new ArrayList<>();
        // Assumes yCoords is at least as long as xCoords.
        for (int j = 0; j < xCoords.length; j++) {
            points.add(new PointF(xCoords[j], yCoords[j]));
        }
        return points;
    }
}
