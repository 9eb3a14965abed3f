// Stand-in for Android's renderer where Robolectric's legacy graphics only records a drawing: a Canvas over a
// bitmap draws a bitmap through a matrix into it, each target pixel taking the source pixel that the inverse
// matrix maps it onto. Tests whose code scales frames this way (the TFLite trackers) add it with
// @Config(shadows = CanvasStandIn.class); Robolectric's native graphics lacks a build for Linux on Arm.
package host;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLegacyCanvas;
import org.robolectric.util.ReflectionHelpers;

@Implements(Canvas.class)
public class CanvasStandIn extends ShadowLegacyCanvas {
    @Implementation
    @Override
    protected void drawBitmap(Bitmap bitmap, Matrix matrix, Paint paint) {
        super.drawBitmap(bitmap, matrix, paint);
        Bitmap target = ReflectionHelpers.getField(this, "targetBitmap");
        Matrix inverse = new Matrix();
        if (target == null || !matrix.invert(inverse)) return;
        int w = target.getWidth(), h = target.getHeight(), sw = bitmap.getWidth(), sh = bitmap.getHeight();
        int[] src = new int[sw * sh], out = new int[w * h];
        bitmap.getPixels(src, 0, sw, 0, 0, sw, sh);
        target.getPixels(out, 0, w, 0, 0, w, h);
        float[] p = new float[2];
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                p[0] = x + 0.5f;
                p[1] = y + 0.5f;
                inverse.mapPoints(p);
                int sx = (int) Math.floor(p[0]), sy = (int) Math.floor(p[1]);
                if (sx >= 0 && sy >= 0 && sx < sw && sy < sh) out[y * w + x] = src[sy * sw + sx];
            }
        }
        target.setPixels(out, 0, w, 0, 0, w, h);
    }
}
