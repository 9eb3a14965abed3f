/*
 * Each constructor adds the view as a sink of the app's drone. onNalu gates each unit, feeds it to
 * the codec and drains all ready output. showFrame reads the layout from the last reported format,
 * render makes a half-size bitmap, and onDraw on the UI thread stretches it over the view. The
 * bitmap is shared between the two threads under this object's monitor.
 */
package app.media.codec;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.util.AttributeSet;
import android.view.View;

import app.billing.Logger;
import app.drone.TelloDrone;

import com.aldero.mimevex.MimeVexApp;

import java.nio.ByteBuffer;

/**
 * Decodes the drone's H.264 stream (1280x720) with a MediaCodec, draws the newest frame to fill
 * the view and hands each frame to the app's frame extractor. It takes the NAL units on the video
 * receiver's thread and decodes them there. The decoder is made at the first SPS; after a lost
 * unit, pictures are dropped until the next IDR, since they refer to what was lost.
 */
public class VideoDecoderView extends View implements NaluSink {
    public volatile MediaCodec decoder;

    /**
     * Starts true, so only parameter sets and an IDR reach the codec before the first IDR.
     */
    private boolean waitForKeyframe = true;
    /**
     * Null until the codec reports a format change; until then showFrame assumes 1280x720 with
     * stride equal to width.
     */
    private MediaFormat outputFormat;
    private final MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
    private final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
    private final Matrix scale = new Matrix();
    private Bitmap frame;
    private int[] pixels;

    public VideoDecoderView(Context context) {
        super(context);
        register();
    }

    public VideoDecoderView(Context context, AttributeSet attrs) {
        super(context, attrs);
        register();
    }

    public VideoDecoderView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        register();
    }

    private void register() {
        TelloDrone drone = MimeVexApp.instance.sessionController;
        drone.listeners.add(this);
        // Raises the drone's keyframe request at once, as dropUntilKeyframe does, because
        // waitForKeyframe already starts true.
        drone.keyframeRequested = true;
    }

    @Override
    public boolean needsKeyframe() {
        return waitForKeyframe;
    }

    @Override
    public void onNalu(NaluPacket nalu) {
        int type = nalu.type;
        // The types follow H.264: 7 is an SPS, 8 a PPS and 5 an IDR slice. Without a decoder even
        // a PPS is dropped.
        if (type == 88 || (decoder == null && type != 7)) {
            // a unit with a lost packet, or pictures before the decoder has its parameter sets
            dropUntilKeyframe();
            return;
        }
        // While waiting, other slices are skipped quietly, because the request was raised when the
        // wait began.
        if (waitForKeyframe && type != 5 && type != 7 && type != 8) {
            return;
        }
        try {
            if (decoder == null) {
                MediaCodec codec = MediaCodec.createDecoderByType("video/avc");
                // No output surface is given, so pictures come back in ByteBuffers for drain; SPS
                // and PPS arrive as codec-config input.
                codec.configure(MediaFormat.createVideoFormat("video/avc", 1280, 720), null, null, 0);
                codec.start();
                decoder = codec;
            }
            MediaCodec codec = decoder;
            // Waits up to 10 ms; with no free buffer the unit is lost, which breaks the reference
            // chain like a lost packet.
            int index = codec.dequeueInputBuffer(10000);
            if (index < 0) {
                dropUntilKeyframe();
                return;
            }
            ByteBuffer input = codec.getInputBuffer(index);
            // The size is read before put, because put moves nalu.data's position up to its limit.
            int size = nalu.data.remaining();
            input.clear();
            input.put(nalu.data);
            boolean parameterSet = type == 7 || type == 8;
            codec.queueInputBuffer(index, 0, size, System.nanoTime() / 1000,
                    parameterSet ? MediaCodec.BUFFER_FLAG_CODEC_CONFIG : 0);
            // Only an IDR ends the wait; parameter sets are fed to the codec but keep it.
            if (type == 5) {
                waitForKeyframe = false;
            }
            drain(codec);
        } catch (Exception e) {
            // also a decoder released meanwhile: the next SPS makes a new one
            Logger.logThrowable("VideoDecoderView", e);
            try {
                decoder.release();
            } catch (Exception ignored) {
            }
            decoder = null;
            dropUntilKeyframe();
        }
    }

    private void dropUntilKeyframe() {
        waitForKeyframe = true;
        MimeVexApp.instance.sessionController.keyframeRequested = true;
    }

    private void drain(MediaCodec codec) {
        int index;
        // A timeout of 0 never blocks. Other negative codes, such as a buffers-changed notice, are
        // passed over and the loop asks again.
        while ((index = codec.dequeueOutputBuffer(info, 0)) != MediaCodec.INFO_TRY_AGAIN_LATER) {
            if (index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                outputFormat = codec.getOutputFormat();
            } else if (index >= 0) {
                if (info.size > 0 && (info.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) == 0) {
                    showFrame(codec.getOutputBuffer(index));
                }
                // The buffer is released without rendering, since there is no surface; a buffer
                // that is never released stays out of the codec's pool.
                codec.releaseOutputBuffer(index, false);
            }
        }
    }

    /** Wraps the output buffer as a YUV_420_888 image, draws it and offers it to the extractor. */
    private void showFrame(ByteBuffer output) {
        MediaFormat format = outputFormat;
        int width = get(format, MediaFormat.KEY_WIDTH, 1280);
        int height = get(format, MediaFormat.KEY_HEIGHT, 720);
        int stride = get(format, MediaFormat.KEY_STRIDE, width);
        int sliceHeight = get(format, MediaFormat.KEY_SLICE_HEIGHT, height);
        boolean semiPlanar = get(format, MediaFormat.KEY_COLOR_FORMAT, 0)
                == MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar;
        // The Frame views the codec's buffer uncopied, so render and offer must run before drain
        // releases it; offer copies it first.
        ByteBuffer data = output.duplicate();
        data.position(info.offset).limit(info.offset + info.size);
        data = data.slice();
        // This is the size of the luma plane, where chroma begins: 1280x720 with no stride keys
        // gives 921600.
        int chroma = stride * sliceHeight;
        ByteBuffer[] planes;
        int[] rowStrides, pixelStrides;
        if (semiPlanar) {
            // Semi-planar data interleaves U and V after luma, with V one byte after U and both at
            // pixel stride 2. Each slice is chroma/2 - 1 bytes long, so V ends at the area's end.
            planes = new ByteBuffer[]{plane(data, 0, chroma), plane(data, chroma, chroma / 2 - 1),
                    plane(data, chroma + 1, chroma / 2 - 1)};
            rowStrides = new int[]{stride, stride, stride};
            pixelStrides = new int[]{1, 2, 2};
        } else {
            // Any other color format is read as planar: U, then V, each a quarter of luma, e.g.
            // 230400 bytes at stride 640.
            int quarter = chroma / 4;
            planes = new ByteBuffer[]{plane(data, 0, chroma), plane(data, chroma, quarter),
                    plane(data, chroma + quarter, quarter)};
            rowStrides = new int[]{stride, stride / 2, stride / 2};
            pixelStrides = new int[]{1, 1, 1};
        }
        FrameExtractor.Frame image = new FrameExtractor.Frame(width, height, planes, rowStrides, pixelStrides);
        render(image);
        // This runs on the receiver's thread, so the redraw is posted instead of calling
        // invalidate.
        postInvalidate();
        MimeVexApp.instance.frameExtractor.offer(image);
    }

    private static int get(MediaFormat format, String key, int fallback) {
        return format != null && format.containsKey(key) ? format.getInteger(key) : fallback;
    }

    private static ByteBuffer plane(ByteBuffer data, int offset, int length) {
        ByteBuffer plane = data.duplicate();
        // Both are clamped to the limit, because going past it would throw; a short output yields
        // a short or empty plane.
        plane.position(Math.min(offset, data.limit()));
        plane.limit(Math.min(offset + length, data.limit()));
        return plane.slice();
    }

    /** Converts the frame at half its size (BT.601) into the bitmap that onDraw shows. */
    private void render(FrameExtractor.Frame image) {
        // Every second luma sample in each direction pairs one-to-one with the half-size chroma,
        // so 1280x720 becomes 640x360.
        int w = image.getWidth() / 2, h = image.getHeight() / 2;
        android.media.Image.Plane[] p = image.getPlanes();
        ByteBuffer y = p[0].getBuffer(), u = p[1].getBuffer(), v = p[2].getBuffer();
        int yStride = p[0].getRowStride(), uvStride = p[1].getRowStride(), uvPixel = p[1].getPixelStride();
        if (pixels == null || pixels.length != w * h) {
            pixels = new int[w * h];
        }
        for (int row = 0; row < h; row++) {
            for (int col = 0; col < w; col++) {
                // Fixed point with 10 fraction bits (1192/1024 ≈ 1.164): Y 235 with neutral chroma
                // gives 219*1192 = 261048, which clamp turns into 254.
                int luma = Math.max(0, (y.get(2 * row * yStride + 2 * col) & 0xff) - 16) * 1192;
                int cb = (u.get(row * uvStride + col * uvPixel) & 0xff) - 128;
                int cr = (v.get(row * uvStride + col * uvPixel) & 0xff) - 128;
                int r = clamp(luma + 1634 * cr), g = clamp(luma - 833 * cr - 400 * cb), b = clamp(luma + 2066 * cb);
                pixels[row * w + col] = 0xff000000 | (r << 16) | (g << 8) | b;
            }
        }
        // Shared with onDraw on the UI thread; the bitmap is made again only when the frame size
        // changes.
        synchronized (this) {
            if (frame == null || frame.getWidth() != w || frame.getHeight() != h) {
                frame = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
            }
            frame.setPixels(pixels, 0, w, 0, 0, w, h);
        }
    }

    private static int clamp(int value) {
        return Math.min(255, Math.max(0, value >> 10));
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        synchronized (this) {
            if (frame != null) {
                // Each axis is stretched on its own, so the picture takes the view's aspect ratio.
                scale.setScale(getWidth() / (float) frame.getWidth(), getHeight() / (float) frame.getHeight());
                canvas.drawBitmap(frame, scale, paint);
            }
        }
    }
}
