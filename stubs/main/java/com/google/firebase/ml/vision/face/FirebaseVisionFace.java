// Stand-in for ML Kit's detected face (FirebaseVisionFace): boundingBox is its box in image pixels.
package com.google.firebase.ml.vision.face;

import android.graphics.Rect;

public class FirebaseVisionFace {
    public final Rect boundingBox;

    public FirebaseVisionFace(Rect box) {
        boundingBox = box;
    }
}
