/*
 * Checks the live video from the drone's link to what uses it. Decoded frames reach a tracker as
 * YUV_420_888 images, and the decoded picture is drawn on screen. A lost packet becomes a dropped
 * unit and a keyframe request, and the video is released while the activity is paused. connect
 * starts the drone, adds any extra unit sinks and launches, returning only once decoding is under
 * way. Tests then move the drone's bright rectangle with setRect and watch the probes or the
 * views, reading probe fields from the test thread while frames keep arriving.
 */
package app.media.codec;

import static host.Host.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.media.Image;
import android.view.View;

import app.billing.Settings2;
import app.tracking.tester.Tracker;

import com.aldero.mimevex.MainActivity;
import com.aldero.mimevex.MimeVexApp;

import host.CanvasStandIn;
import host.DroneStandIn;
import host.Host;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The live video: received, reassembled, decoded, shown and handed to the tracker. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = CanvasStandIn.class)
public class VideoStreamTest {
    /** A tracker that finds the bright box in the Y plane of each frame it gets. */
    static class BoxProbe extends Tracker {
        /**
         * Bounding box of every luma byte above 200 in the last frame, exclusive at right and
         * bottom; null when no byte is that bright.
         */
        volatile Rect box;
        volatile int format;

        BoxProbe() {
            super(SelectMode.PROMINENT);
        }

        @Override
        public boolean isReady() {
            return true;
        }

        @Override
        public Object detect(Image image) {
            format = image.getFormat();
            Image.Plane y = image.getPlanes()[0];
            ByteBuffer buffer = y.getBuffer();
            Rect found = null;
            for (int row = 0; row < image.getHeight(); row++) {
                for (int col = 0; col < image.getWidth(); col++) {
                    // Each byte is reached through the plane's row and pixel strides, and & 0xff
                    // reads it unsigned: a luma of 235 is stored as the byte -21 and would fail
                    // the test without the mask.
                    if ((buffer.get(row * y.getRowStride() + col * y.getPixelStride()) & 0xff) > 200) {
                        if (found == null) {
                            found = new Rect(col, row, col + 1, row + 1);
                        } else {
                            // A bright pixel at column c widens the box to c + 1, so a 200-wide
                            // rectangle at 320 ends at 520.
                            found.union(col, row, col + 1, row + 1);
                        }
                    }
                }
            }
            return found;
        }

        @Override
        public void handleResult(Object result) {
            box = (Rect) result;
            // busy is cleared with each result; the box can follow a moved rectangle only because
            // later frames still reach detect.
            busy = false;
        }
    }

    /** A sink beside the app's that notes the NAL types it is handed. */
    static class TypeProbe implements NaluSink {
        /**
         * Copy-on-write, so the test can clear it, search it and take a subList while units keep
         * being added.
         */
        final List<Integer> types = new CopyOnWriteArrayList<>();

        @Override
        public void onNalu(NaluPacket packet) {
            types.add(packet.type);
        }

        @Override
        public boolean needsKeyframe() {
            // Never asking for a keyframe leaves the app's own sink as the only one that requests
            // them.
            return false;
        }
    }

    DroneStandIn drone;

    @After
    public void tearDown() {
        Host.stop(); // ends this app's watchdog and link, so that the next test's app has the drone to itself
    }

    MainActivity connect(NaluSink... sinks) throws Exception {
        drone = Host.start();
        // added before the link starts: the drone's sink set is not for changing while video flows
        MimeVexApp.instance.sessionController.listeners.addAll(Arrays.asList(sinks));
        MainActivity activity = Host.launch();
        // Returns only once a decoder exists and no longer waits for a keyframe, failing after
        // 5000 ms otherwise, so each test starts from decoded video.
        assertTrue("video decoded", waitFor(() -> activity.trackingView.decoder != null
                && !activity.trackingView.needsKeyframe(), 5000));
        return activity;
    }

    @Test
    public void framesReachTheTrackerAsImagesShowingTheRectangle() throws Exception {
        MainActivity activity = connect();
        drone.video.setRect(320, 180, 200, 120);
        BoxProbe probe = new BoxProbe();
        MimeVexApp.instance.setTracker(probe);
        // setRect takes x, y, width and height: (320, 180, 200, 120) must show up as Rect(320,
        // 180, 520, 300).
        assertTrue(waitFor(() -> new Rect(320, 180, 520, 300).equals(probe.box), 3000));
        assertEquals(ImageFormat.YUV_420_888, probe.format);

        drone.video.setRect(900, 500, 100, 80);
        assertTrue(waitFor(() -> new Rect(900, 500, 1000, 580).equals(probe.box), 3000));
        Host.run(1000);
        // The frame extractor's rate must be above zero after a further second of frames.
        assertTrue("frames handed on per second", MimeVexApp.instance.frameExtractor.fps > 0);

        MimeVexApp.instance.setTracker(null);
        Host.run(100); // a frame handed on just before lets its tracker finish it
        // frames is counted by the Tracker base class; it must stay the same for 500 ms once no
        // tracker is set.
        long frames = probe.frames;
        Host.run(500);
        assertEquals("no frames once the tracker is gone", frames, probe.frames);
    }

    @Test
    public void screenShowsTheDecodedPicture() throws Exception {
        MainActivity activity = connect();
        drone.video.setRect(160, 90, 320, 180);
        Host.run(1000);
        View root = activity.getWindow().getDecorView();
        // The decor view is measured and laid out at exactly 1280x720 so that drawing it into the
        // bitmap covers the whole window.
        root.measure(View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1280, 720);
        Bitmap screen = Bitmap.createBitmap(1280, 720, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(screen));
        View video = activity.trackingView;
        int[] at = new int[2];
        video.getLocationInWindow(at);
        // Scale from video pixels to the view: if the view is 640 wide, sx is 0.5 and video x 320
        // is sampled 160 px into it.
        float sx = video.getWidth() / 1280f, sy = video.getHeight() / 720f;
        // (320, 180) lies inside the rectangle set at (160, 90) with size 320x180; (800, 450) lies
        // outside it.
        int inside = screen.getPixel(at[0] + (int) (320 * sx), at[1] + (int) (180 * sy));
        int outside = screen.getPixel(at[0] + (int) (800 * sx), at[1] + (int) (450 * sy));
        // The low byte of the ARGB pixel is blue and the next is green; both above 200 counts as
        // bright, both below 40 as dark.
        assertTrue("rectangle bright", (inside & 0xff) > 200 && (inside >> 8 & 0xff) > 200);
        assertTrue("picture dark", (outside & 0xff) < 40 && (outside >> 8 & 0xff) < 40);
    }

    @Test
    public void lostPacketDropsTheUnitAndAsksForAKeyframe() throws Exception {
        // no periodic keyframe requests: only the loss asks for one
        Settings2.getInstance().setInt(Settings2.SettingKey.IFRAME_PERIOD, 60000);
        TypeProbe sink = new TypeProbe();
        MainActivity activity = connect(sink);
        Host.run(1500);
        // Keyframe requests counted before the loss; the count must rise after it.
        int requests = drone.count(0x25);
        // Cleared so that the index of type 88 below refers only to units after the loss.
        sink.types.clear();
        drone.video.losePacket();
        assertTrue(waitFor(() -> sink.types.contains(88), 1000));
        assertTrue("keyframe asked for", waitFor(() -> drone.count(0x25) > requests, 1000));
        int lost = sink.types.indexOf(88);
        // A type 5 unit must come after the 88, not merely appear somewhere in the list.
        assertTrue("then a keyframe", waitFor(() -> sink.types.subList(lost, sink.types.size()).contains(5), 1000));
        assertTrue(waitFor(() -> !activity.trackingView.needsKeyframe(), 1000));
    }

    @Test
    public void videoIsReleasedInTheBackgroundAndComesBack() throws Exception {
        MainActivity activity = connect();
        Host.controller.pause();
        // Four seconds after the pause, the decoder is released, the video's parent view is gone
        // and the keep-alive thread is cleared.
        Host.run(4000);
        assertNull(activity.trackingView.decoder);
        assertEquals(View.GONE, ((View) activity.trackingView.getParent()).getVisibility());
        assertNull(MimeVexApp.instance.sessionController.commands.keepAliveThread);

        Host.controller.resume();
        // Resuming brings the decoder back within five seconds and shows the parent view again.
        assertTrue("video back", waitFor(() -> activity.trackingView.decoder != null, 5000));
        assertEquals(View.VISIBLE, ((View) activity.trackingView.getParent()).getVisibility());
    }
}
