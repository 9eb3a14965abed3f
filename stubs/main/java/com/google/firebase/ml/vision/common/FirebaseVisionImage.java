// Stand-in for ML Kit's vision image (FirebaseVisionImage) made from an NV21 byte buffer and its metadata. The
// stand-in detectors find what they report here: the box around the image's bright pixels (luma of 128 or more).
package com.google.firebase.ml.vision.common;

import android.graphics.Rect;

public class FirebaseVisionImage {
    public final byte[] bytes;
    public final FirebaseVisionImageMetadata metadata;

    public FirebaseVisionImage(byte[] bytes, FirebaseVisionImageMetadata metadata) {
        this.bytes = bytes;
        this.metadata = metadata;
    }

    /**
     * Returns the box around the bright pixels (right and bottom exclusive) and their count in
     * count[0], or null when none is bright. Throws IllegalArgumentException on input it can't read.
     */
    public Rect brightBox(int[] count) {
        int w = metadata.width, h = metadata.height;
        if (metadata.format != FirebaseVisionImageMetadata.IMAGE_FORMAT_NV21)
            throw new IllegalArgumentException("Unsupported image format " + metadata.format);
        if (bytes == null || w <= 0 || h <= 0 || bytes.length < w * h * 3 / 2)
            throw new IllegalArgumentException("Image buffer does not hold a " + w + "x" + h + " NV21 frame");
        Rect box = null;
        count[0] = 0;
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                if ((bytes[y * w + x] & 0xff) < 128) continue;
                count[0]++;
                if (box == null) box = new Rect(x, y, x + 1, y + 1);
                else box.union(x, y, x + 1, y + 1);
            }
        }
        return box;
    }
}
