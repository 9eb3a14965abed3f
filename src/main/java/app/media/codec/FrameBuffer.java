package app.media.codec;

import android.graphics.Bitmap;
import android.graphics.Matrix;

/**
 * Buffers for turning one video frame of a given size into a model-sized bitmap: the frame's ARGB
 * pixels, the frame as a bitmap, the scaled bitmap and the matrix that maps the first onto the
 * second.
 */
public class FrameBuffer {
    public final int[] pixels;
    public final Bitmap frameBitmap;
    public final Bitmap scaledBitmap;
    public final Matrix scaleMatrix = new Matrix();

    /** For the drone's 1280x720 frames. */
    public FrameBuffer(int width, int height, boolean keepAspect) {
        this(1280, 720, width, height, keepAspect);
    }

    /**
     * keepAspect scales both axes alike, by the larger factor, so the frame fills the bitmap and
     * its edges are cut off; otherwise each axis is stretched on its own.
     */
    public FrameBuffer(int frameWidth, int frameHeight, int width, int height, boolean keepAspect) {
        pixels = new int[frameWidth * frameHeight];
        frameBitmap = Bitmap.createBitmap(frameWidth, frameHeight, Bitmap.Config.ARGB_8888);
        scaledBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        float scaleX = width / (float) frameWidth, scaleY = height / (float) frameHeight;
        if (keepAspect) {
            scaleX = scaleY = Math.max(scaleX, scaleY);
        }
        scaleMatrix.setScale(scaleX, scaleY);
    }
}
