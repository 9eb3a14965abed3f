// Stand-in for ML Kit's detected object (FirebaseVisionObject): its box in image pixels, its classification
// confidence (null without classification), its tracking id.
package com.google.firebase.ml.vision.objects;

import android.graphics.Rect;

public class FirebaseVisionObject {
    public final Rect boundingBox;
    public final Float classificationConfidence;
    public final Integer trackingId;

    public FirebaseVisionObject(Rect box, Float confidence, Integer trackingId) {
        boundingBox = box;
        classificationConfidence = confidence;
        this.trackingId = trackingId;
    }
}
