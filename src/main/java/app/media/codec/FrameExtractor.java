package app.media.codec;

import android.graphics.ImageFormat;
import android.media.Image;

import app.billing.Logger;
import app.tracking.tester.Tracker;

import java.nio.ByteBuffer;

/**
 * Hands decoded video frames to the running tracker on a thread of its own. A frame that arrives
 * while the tracker is busy is skipped, and only the newest frame waits, so the tracker never lags
 * behind the video. fps counts the frames handed on over the last second.
 */
public class FrameExtractor implements Runnable {
    public volatile Tracker frameListener;
    public volatile int fps;

    private Frame pending;
    private Thread worker;
    private int handedOn;
    private long countStart = System.currentTimeMillis();

    /**
     * Called by the decoder for each decoded frame. The image is valid only during this call, so
     * it is copied before the worker gets it.
     */
    public void offer(Image image) {
        Tracker tracker = frameListener;
        if (tracker == null || tracker.busy) {
            return;
        }
        Frame copy = Frame.copyOf(image);
        synchronized (this) {
            pending = copy;
            if (worker == null) {
                worker = new Thread(this, "FrameExtractor");
                worker.start();
            }
            notifyAll();
        }
    }

    @Override
    public void run() {
        Thread self = Thread.currentThread();
        while (true) {
            Frame frame;
            synchronized (this) {
                while (pending == null && worker == self) {
                    try {
                        wait();
                    } catch (InterruptedException ignored) {
                    }
                }
                if (worker != self) {
                    return;
                }
                frame = pending;
                pending = null;
            }
            Tracker tracker = frameListener;
            if (tracker != null && !tracker.busy) {
                try {
                    tracker.processFrame(frame);
                } catch (Exception e) {
                    Logger.logThrowable("FrameExtractor", e);
                }
                handedOn++;
            }
            long now = System.currentTimeMillis();
            if (now - countStart >= 1000) {
                fps = (int) (handedOn * 1000L / (now - countStart));
                handedOn = 0;
                countStart = now;
            }
        }
    }

    /** Stops the worker; the next frame offered starts a new one. */
    public synchronized void release() {
        worker = null;
        pending = null;
        fps = 0;
        notifyAll();
    }

    /** A YUV_420_888 image over plain buffers: Y, U and V planes with their strides. */
    public static class Frame extends Image {
        private final int width, height;
        private final Plane[] planes = new Plane[3];
        private final long timestamp = System.nanoTime();

        public Frame(int width, int height, ByteBuffer[] buffers, int[] rowStrides, int[] pixelStrides) {
            this.width = width;
            this.height = height;
            for (int i = 0; i < 3; i++) {
                final ByteBuffer buffer = buffers[i];
                final int rowStride = rowStrides[i], pixelStride = pixelStrides[i];
                planes[i] = new Plane() {
                    @Override
                    public int getRowStride() {
                        return rowStride;
                    }

                    @Override
                    public int getPixelStride() {
                        return pixelStride;
                    }

                    @Override
                    public ByteBuffer getBuffer() {
                        return buffer;
                    }
                };
            }
        }

        /** Copies any YUV_420_888 image into planar Y, U, V buffers of its own (I420). */
        public static Frame copyOf(Image image) {
            int w = image.getWidth(), h = image.getHeight();
            Plane[] src = image.getPlanes();
            byte[] y = new byte[w * h];
            ByteBuffer yIn = src[0].getBuffer();
            int yStride = src[0].getRowStride();
            for (int row = 0; row < h; row++) {
                ByteBuffer line = yIn.duplicate();
                line.position(row * yStride);
                line.get(y, row * w, w);
            }
            byte[][] uv = new byte[2][(w / 2) * (h / 2)];
            for (int p = 0; p < 2; p++) {
                ByteBuffer in = src[p + 1].getBuffer();
                int rowStride = src[p + 1].getRowStride(), pixelStride = src[p + 1].getPixelStride();
                int i = 0;
                for (int row = 0; row < h / 2; row++) {
                    for (int col = 0; col < w / 2; col++) {
                        uv[p][i++] = in.get(row * rowStride + col * pixelStride);
                    }
                }
            }
            return new Frame(w, h, new ByteBuffer[]{ByteBuffer.wrap(y), ByteBuffer.wrap(uv[0]), ByteBuffer.wrap(uv[1])},
                    new int[]{w, w / 2, w / 2}, new int[]{1, 1, 1});
        }

        @Override
        public int getFormat() {
            return ImageFormat.YUV_420_888;
        }

        @Override
        public int getWidth() {
            return width;
        }

        @Override
        public int getHeight() {
            return height;
        }

        @Override
        public long getTimestamp() {
            return timestamp;
        }

        @Override
        public int getTransform() {
            return 0;
        }

        @Override
        public int getScalingMode() {
            return 0;
        }

        @Override
        public Plane[] getPlanes() {
            return planes;
        }

        @Override
        public void close() {
        }
    }
}
