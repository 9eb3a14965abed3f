// Stand-in for ML Kit's face detector options (FirebaseVisionFaceDetectorOptions): landmark, contour,
// classification and performance modes, tracking, minimum face size. The stand-in detector finds one face
// whatever they ask for, so it keeps none of them.
package com.google.firebase.ml.vision.face;

public class FirebaseVisionFaceDetectorOptions {
    public static final int NO_LANDMARKS = 1, ALL_LANDMARKS = 2;
    public static final int NO_CONTOURS = 1, ALL_CONTOURS = 2;
    public static final int NO_CLASSIFICATIONS = 1, ALL_CLASSIFICATIONS = 2;
    public static final int FAST = 1, ACCURATE = 2;

    public FirebaseVisionFaceDetectorOptions(int landmarkMode, int contourMode, int classificationMode, int performanceMode,
               boolean trackingEnabled, float minFaceSize, Object unused) {
    }
}
