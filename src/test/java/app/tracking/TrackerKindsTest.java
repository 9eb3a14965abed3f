/*
 * Runs each kind that TrackerManager.createTracker builds on synthetic frames and checks the
 * target it picks. frame builds a dark YUV 4:2:0 frame with one bright rectangle. feed hands it to
 * a tracker and drains the main looper so the results are in place before the asserts. Bounds are
 * compared as fractions of the frame, centre and height within 0.02.
 */
package app.tracking;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.RectF;
import android.os.Looper;

import app.media.codec.FrameExtractor;
import app.tracking.tester.Tracker;
import app.tracking.tester.TrackerKind;
import app.tracking.tester.TrackerManager;

import host.CanvasStandIn;

import java.nio.ByteBuffer;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Each kind that createTracker builds finds a bright rectangle in the frames it gets, as the video shows it. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = CanvasStandIn.class)
public class TrackerKindsTest {

    /** A dark 1280x720 YUV 4:2:0 frame with a bright rectangle, as the decoder hands it on. */
    public static FrameExtractor.Frame frame(int x, int y, int w, int h) {
        return frame(1280, 720, x, y, w, h);
    }

    static FrameExtractor.Frame frame(int width, int height, int x, int y, int w, int h) {
        // Three separate planes: luma at full size, U and V at a quarter each (230400 bytes for
        // 1280x720). Row strides are width, width/2 and width/2, with pixel stride 1.
        byte[] luma = new byte[width * height], u = new byte[width * height / 4], v = new byte[width * height / 4];
        Arrays.fill(luma, (byte) 16);
        // Luma is 16 everywhere and 235 inside the rectangle; x + w and y + h must stay within the
        // frame or Arrays.fill throws. Chroma 128 keeps the picture grey.
        for (int row = y; row < y + h; row++) Arrays.fill(luma, row * width + x, row * width + x + w, (byte) 235);
        Arrays.fill(u, (byte) 128);
        Arrays.fill(v, (byte) 128);
        return new FrameExtractor.Frame(width, height, new ByteBuffer[]{ByteBuffer.wrap(luma), ByteBuffer.wrap(u),
                ByteBuffer.wrap(v)}, new int[]{width, width / 2, width / 2}, new int[]{1, 1, 1});
    }

    /** Feeds one frame and lets ML Kit's listeners (main thread) run. */
    public static void feed(Tracker tracker, FrameExtractor.Frame frame) {
        tracker.processFrame(frame);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void everyKindFindsTheRectangleAsTarget() {
        TrackerManager manager = new TrackerManager();
        for (TrackerKind kind : TrackerKind.values()) {
            Tracker tracker = manager.createTracker(kind);
            // TfPose is the one kind for which createTracker returns null.
            if (kind == TrackerKind.TfPose) {
                assertNull(tracker);
                continue;
            }
            assertNotNull(kind.name(), tracker);
            // Persons stand taller than wide; OaTracker takes objects, which the model finds wide.
            boolean wide = kind == TrackerKind.TfObject1;
            // Others get a 160x240 rectangle at (500, 200), centre (580/1280, 320/720), about
            // (0.453, 0.444), height 0.333; TfObject1 gets 480x120 at (300, 200).
            int x = wide ? 300 : 500, y = 200, w = wide ? 480 : 160, h = wide ? 120 : 240;
            feed(tracker, frame(x, y, w, h));
            assertEquals(kind.name(), 1, tracker.trackedObjects.size());
            assertEquals(kind.name(), kind.selectMode, tracker.selectMode);
            float cx = (x + w / 2f) / 1280, cy = (y + h / 2f) / 720;
            if (tracker.selectMode == Tracker.SelectMode.ID) {
                assertNull(kind.name(), tracker.target);
                // An ID-mode tracker picks nothing by itself; a zero-size region at the
                // rectangle's centre selects it.
                tracker.selectRegion(new RectF(cx, cy, cx, cy));
            }
            assertNotNull(kind.name(), tracker.target);
            assertEquals(kind.name(), cx, tracker.target.bounds.centerX(), 0.02f);
            assertEquals(kind.name(), cy, tracker.target.bounds.centerY(), 0.02f);
            assertEquals(kind.name(), (float) h / 720, tracker.target.bounds.height(), 0.02f);
            // Width is only bounded above, allowing 0.02 over w/1280.
            assertTrue(kind.name(), tracker.target.bounds.width() <= (float) w / 1280 + 0.02f);

            // The target follows the rectangle and the tracker takes the next frame.
            feed(tracker, frame(x + 40, y, w, h));
            // Moving the rectangle 40 px shifts the centre by 40/1280, about 0.031.
            assertEquals(kind.name(), cx + 40f / 1280, tracker.target.bounds.centerX(), 0.02f);
            tracker.stop();
        }
    }

    @Test
    public void aFrameOfAnotherSizeIsReadAtItsSizeOrLeavesTheTrackerReadyForTheNext() {
        TrackerManager manager = new TrackerManager();
        Tracker person = manager.createTracker(TrackerKind.TfPersonProminent);
        feed(person, frame(960, 720, 400, 200, 160, 240));
        // The 960-wide frame is read at its own width: the rectangle's centre 480 gives 0.5.
        assertEquals(480 / 960f, person.target.bounds.centerX(), 0.02f);
        person.stop();
        // ML Kit's trackers read 1280x720 only: their detection fails, and the next frame is taken.
        for (TrackerKind kind : new TrackerKind[]{TrackerKind.MlObject, TrackerKind.MlFaceProminent}) {
            Tracker tracker = manager.createTracker(kind);
            feed(tracker, frame(960, 720, 400, 200, 160, 240));
            feed(tracker, frame(500, 200, 160, 240));
            // The 1280x720 frame after the failed one still yields one tracked object.
            assertEquals(kind.name(), 1, tracker.trackedObjects.size());
            tracker.stop();
        }
    }
}
