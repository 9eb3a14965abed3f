// Stand-in for ML Kit's object detector options (FirebaseVisionObjectDetectorOptions): mode, multiple objects,
// classification. The stand-in detector reports one object; classification gives it a confidence.
package com.google.firebase.ml.vision.objects;

public class FirebaseVisionObjectDetectorOptions {
    public static final int STREAM_MODE = 1, SINGLE_IMAGE_MODE = 2;

    public final boolean classification;

    public FirebaseVisionObjectDetectorOptions(int mode, boolean multipleObjects, boolean classification, Object unused) {
        this.classification = classification;
    }
}
