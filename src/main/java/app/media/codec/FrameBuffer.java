package app.media.codec;

import android.graphics.Bitmap;
import android.graphics.Matrix;

/**
 * Buffers for turning one 1280x720 video frame into a model-sized bitmap: the frame's ARGB pixels,
 * the frame as a bitmap, the scaled bitmap and the matrix that maps the first onto the second.
 */
public class FrameBuffer {
    public final int[] pixels = new int[1280 * 720];
    public final Bitmap frameBitmap = Bitmap.createBitmap(1280, 720, Bitmap.Config.ARGB_8888);
    public final Bitmap scaledBitmap;
    public final Matrix scaleMatrix = new Matrix();

    /**
     * keepAspect scales both axes alike, by the larger factor, so the frame fills the bitmap and
     * its edges are cut off; otherwise each axis is stretched on its own.
     */
    public FrameBuffer(int width, int height, boolean keepAspect) {
        scaledBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        float scaleX = width / 1280f, scaleY = height / 720f;
        if (keepAspect) {
            scaleX = scaleY = Math.max(scaleX, scaleY);
        }
        scaleMatrix.setScale(scaleX, scaleY);
    }
}
