// Stand-in for ML Kit's vision image metadata (FirebaseVisionImageMetadata): width, height, rotation, format.
// The stand-in detectors read upright frames, so rotation is not kept.
package com.google.firebase.ml.vision.common;

import android.graphics.ImageFormat;

public class FirebaseVisionImageMetadata {
    public static final int IMAGE_FORMAT_NV21 = ImageFormat.NV21;
    public final int width, height, format;

    public FirebaseVisionImageMetadata(int width, int height, int rotation, int format, Object unused) {
        this.width = width;
        this.height = height;
        this.format = format;
    }
}
