/*
 * Base tracker that feeds camera frames through a TfLiteDetector. detect converts a YUV_420_888
 * Image to ARGB pixels, scales it into the model-sized bitmap and returns that bitmap;
 * handleResult runs the model on it, clears busy and passes the regions to updateTracks. The
 * constructor calls model.execute to allocate output buffers and sizes a FrameBuffer to the model.
 * detect reuses the same FrameBuffer for every frame of an unchanged size, so a result handled
 * after the next detect would see the newer frame.
 */
package app.detection.tflite;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Point;
import android.media.Image;

import app.billing.Logger;
import app.media.codec.FrameBuffer;
import app.tracking.tester.Region;
import app.tracking.tester.Tracker;

import java.nio.ByteBuffer;
import java.util.List;

public abstract class TfTracker extends Tracker {
    public FrameBuffer converter;
    public TfLiteDetector model;

    public TfTracker(TfLiteDetector model, SelectMode selectMode) {
        super(selectMode);

        // A null model, as PlaceholderTracker passes, throws here; the exception is logged and
        // converter stays null.
        try {
            this.model = model;

            // prepare buffers
            model.execute();

            Point c = new Point(model.width, model.height);
            converter = new FrameBuffer(c.x, c.y, false);
        } catch (Exception e) {
            e.printStackTrace();
            Logger.logThrowable("TfTracker", e);
        }
    }

    @Override
    public void handleResult(Object results) {
        Bitmap bitmap = (Bitmap) results;
        List<Region> regions = model.recognizeImage(bitmap);

        // busy is cleared before updateTracks, once inference for this frame has finished.
        busy = false;

        updateTracks(regions);
    }

    @Override
    public Object detect(Image image) {
        // A frame of another size than the buffers' gets buffers of its own size.
        if (converter.frameBitmap.getWidth() != image.getWidth() || converter.frameBitmap.getHeight() != image.getHeight())
            converter = new FrameBuffer(image.getWidth(), image.getHeight(), model.width, model.height, false);
        FrameBuffer frame = converter;
        int pixels[] = frame.pixels;

        byte[][] yuvBytes = {null, null, null};

        // Each plane is copied whole into its own array sized to the buffer's capacity; these
        // arrays are allocated afresh on every call.
        Image.Plane[] planes = image.getPlanes();
        for (int c = 0; c < planes.length; c += 1) {
            ByteBuffer buffer = planes[c].getBuffer();
            if (yuvBytes[c] == null)
                yuvBytes[c] = new byte[buffer.capacity()];
            buffer.get(yuvBytes[c]);
        }

        final byte[] yuv = yuvBytes[0];
        final byte[] u = yuvBytes[1];
        final byte[] v = yuvBytes[2];

        final int width = image.getWidth();
        final int height = image.getHeight();


        int yRowStride = planes[0].getRowStride();
        // The U and V planes are both read with plane 1's row and pixel strides.
        final int uvRowStride = planes[1].getRowStride();
        final int uvPixelStride = planes[1].getPixelStride();


        int yp = 0;

        // YUV_420_888 to ARGB conversion in 10-bit fixed point
        for (int j = 0; j < height; j++) {
            int pY = yRowStride * j;
            // Chroma is subsampled 2x2: the pixel at column 5, row 3 reads the chroma row 1 and
            // the chroma column 2, so its offset is uvRowStride + 2 * uvPixelStride.
            int pUV = uvRowStride * (j >> 1);

            for (int i = 0; i < width; i++) {
                int uv_offset = pUV + (i >> 1) * uvPixelStride;

                int yValue = 0xff & yuv[pY + i];
                int uValue = 0xff & u[uv_offset];
                int vValue = 0xff & v[uv_offset];

                // Luma below 16 is clamped to 0; the coefficients are scaled by 1024, matching the
                // 10-bit fixed point.
                int y1192 = yValue - 16;
                if (y1192 < 0) y1192 = 0;
                int r = (1192 * y1192 + 1634 * (vValue - 128));
                int g = (1192 * y1192 - 833 * (vValue - 128) - 400 * (uValue - 128));
                int b = (1192 * y1192 + 2066 * (uValue - 128));
                // 262143 is 2^18 - 1, which is 8 integer bits plus 10 fraction bits; for Y=235 and
                // U=V=128 all three channels come to 261048, below the cap.
                if (r > 262143) r = 262143; else if (r < 0) r = 0;
                if (g > 262143) g = 262143; else if (g < 0) g = 0;
                if (b > 262143) b = 262143; else if (b < 0) b = 0;
                // The shifts move bits 10 to 17 of each channel into their ARGB byte: for 261048
                // each channel becomes 254, giving opaque near-white.
                pixels[yp++] = (0xff000000 | ((r << 6) & 0xff0000) | ((g >> 2) & 0xff00) | ((b >> 10) & 0xff));
            }
        }

        // A stride of width matches the packed pixel array; frameBitmap's size equals the image's
        // because of the size check at the top.
        frame.frameBitmap.setPixels(frame.pixels, 0, width, 0, 0, width, height);
        // scaleMatrix draws the full frame into the model-sized bitmap that the detector consumes.
        new Canvas(frame.scaledBitmap).drawBitmap(frame.frameBitmap, frame.scaleMatrix, null);
        return frame.scaledBitmap;
    }

    @Override
    public String describeTarget() {
        // Prefixes the detector's device to the base description.
        return model.device + " " + super.describeTarget();
    }
}
