// Stand-in for ML Kit's vision entry point (FirebaseVision): the one instance, naming the Firebase app that its
// detectors run under.
package com.google.firebase.ml.vision;

public class FirebaseVision {
    private static final FirebaseVision instance = new FirebaseVision();

    public final String appName = "[DEFAULT]";

    public static FirebaseVision getInstance() {
        return instance;
    }
}
