/*
 * Tests two recording paths of the app driven by Host. The shutter button writes the drone's video
 * to a .h264 file only when the "recording" purchase is present. The menu's screen recording goes
 * through the system capture dialog. The drone tests call Host.start before Host.launch, tap with
 * real touch events, advance time with Host.run, then read the session controller, the video
 * directory and the latest toast. The screen test instead answers started activities with shadow
 * results and checks the app's MediaRecorder, virtual display and file.
 */
package app.media.codec;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityOptions;
import android.content.Intent;
import android.media.projection.IMediaProjection;
import android.media.projection.IMediaProjectionCallback;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import app.billing.Util;

import com.aldero.mimevex.MainActivity;
import com.aldero.mimevex.MimeVexApp;
import com.aldero.tellomea.R;

import host.Host;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.ShadowToast;

/** Recording the drone's video on the phone (the paid add-on) and recording the screen. */
@RunWith(RobolectricTestRunner.class)
public class RecordingTest {
    /** The system's screen-capture grant, as the capture dialog hands it back. */
    static class Projection extends IMediaProjection.Stub {
        /**
         * Set only by stop(); the screen test's last assertion reads it to see that ending the
         * recording also ended the grant.
         */
        volatile boolean stopped;

        public void start(IMediaProjectionCallback callback) {}
        public void stop() { stopped = true; }
        public boolean canProjectAudio() { return false; }
        /**
         * Reports video capture only, keeps no callbacks, task or cookie, and passes virtual
         * display flags back unchanged.
         */
        public boolean canProjectVideo() { return true; }
        public boolean canProjectSecureVideo() { return false; }
        public int applyVirtualDisplayFlags(int flags) { return flags; }
        public void registerCallback(IMediaProjectionCallback callback) {}
        public void unregisterCallback(IMediaProjectionCallback callback) {}
        public ActivityOptions.LaunchCookie getLaunchCookie() { return null; }
        public int getTaskId() { return 0; }
        public void setLaunchCookie(ActivityOptions.LaunchCookie cookie) {}
        public void setTaskId(int taskId) {}
        public boolean isValid() { return true; }
        public void notifyVirtualDisplayCreated(int displayId) {}
    }

    @After
    public void tearDown() {
        Host.stop(); // ends this app's watchdog and link, so that the next test's app has the drone to itself
    }

    static void tap(View button) {
        long now = SystemClock.uptimeMillis();
        // Down and up share one downTime and land at (5, 5) in the view's own coordinates, 50 ms
        // apart, so the button gets a finger-like touch sequence rather than a direct
        // performClick.
        button.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 5, 5, 0));
        button.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 5, 5, 0));
    }

    static File[] videos() {
        // listFiles gives null when the directory is missing or unreadable; the empty array lets a
        // test assert a count of 0 instead of failing on null.
        File[] files = Util.getVideoDirectory().listFiles((dir, name) -> name.endsWith(".h264"));
        return files == null ? new File[0] : files;
    }

    @Test
    public void shutterRecordsTheStreamFromTheFirstKeyframe() throws Exception {
        Host.start();
        // Without this purchase the shutter only shows a toast, as the next test checks.
        b.a.a.a.d_2.addPurchase(MimeVexApp.instance, "recording"); // the billing stand-in's test hook
        MainActivity activity = Host.launch();
        Host.run(2000);
        tap(activity.findViewById(R.id.btnShutter));
        Host.run(1500);
        assertTrue(MimeVexApp.instance.sessionController.isRecording());
        // A packet is dropped while recording, so one unit arrives incomplete; the unit-length
        // loop below shows it was not written.
        Host.drone.video.losePacket();
        Host.run(500);
        tap(activity.findViewById(R.id.btnShutter));
        Host.run(300);
        assertFalse(MimeVexApp.instance.sessionController.isRecording());

        File[] files = videos();
        assertEquals(1, files.length);
        byte[] bytes = Files.readAllBytes(files[0].toPath());
        // The file must open at a start code with header 0x67, whose low five bits give type 7.
        // That 14-byte unit is followed at offset 14 by type 8 (0x68, 8 bytes) and at 22 by type 5
        // (0x65), so nothing from before the first keyframe group is kept.
        assertArrayEquals(new byte[]{0, 0, 0, 1, 0x67}, Arrays.copyOf(bytes, 5));
        assertArrayEquals(new byte[]{0, 0, 0, 1, 0x68}, Arrays.copyOfRange(bytes, 14, 19));
        assertArrayEquals(new byte[]{0, 0, 0, 1, 0x65}, Arrays.copyOfRange(bytes, 22, 27));
        // whole units only: the one that lost a packet is left out
        int start = 0;
        // Each start code found at i closes the unit that began at start, and reaching the end
        // closes the last one; i begins at 4 to skip the opening start code.
        for (int i = 4; i <= bytes.length; i++) {
            if (i == bytes.length || (bytes[i] == 0 && bytes[i + 1] == 0 && bytes[i + 2] == 0 && bytes[i + 3] == 1)) {
                int type = bytes[start + 4] & 0x1f, length = i - start;
                // Expected sizes by type: 7 is 14 bytes, 8 is 8, 5 is 4000 and any other 2000. For
                // example, the unit at offset 22 with header 0x65 is type 5 and must end at 4022;
                // a unit cut short by the lost packet would fail here.
                assertEquals("unit of type " + type, type == 7 ? 14 : type == 8 ? 8 : type == 5 ? 4000 : 2000, length);
                start = i;
            }
        }
        long size = bytes.length;
        Host.run(500);
        // After 500 more ms the file is no longer than the size read above, so nothing is appended
        // once the shutter has stopped the recording.
        assertEquals("closed when recording stops", size, files[0].length());
    }

    @Test
    public void shutterWithoutTheAddOnOnlyShowsThePurchaseMessage() throws Exception {
        Host.start();
        MainActivity activity = Host.launch();
        Host.run(2000);
        tap(activity.findViewById(R.id.btnShutter));
        Host.run(1000);
        assertEquals("To enable video recording please purchase the Recording Add-On!",
                ShadowToast.getTextOfLatestToast());
        assertFalse(MimeVexApp.instance.sessionController.isRecording());
        // Not a single .h264 file is created.
        assertEquals(0, videos().length);
    }

    @Test
    public void screenRecordingActionStartsAndStopsARecording() throws Exception {
        // Host.start is not called; only the activity is launched.
        MainActivity activity = Host.launch();
        MimeVexApp app = MimeVexApp.instance;
        Projection projection = new Projection();
        // The Projection's binder goes in under the platform's projection extra, as the capture
        // dialog's result carries it.
        Intent grant = new Intent()
                .putExtra("android.media.projection.extra.EXTRA_MEDIA_PROJECTION", projection.asBinder());

        activity.findViewById(R.id.btnMenu).performClick();
        // The menu click starts an activity; answering it with result code 25 and no data leads to
        // the capture intent checked next.
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivity(), 25, null);
        Intent capture = shadowOf(activity).getNextStartedActivity();
        assertEquals(app.projectionManager.createScreenCaptureIntent().getComponent(), capture.getComponent());
        shadowOf(activity).receiveResult(capture, Activity.RESULT_OK, grant);
        Host.run(500);
        // After the grant and 500 ms the recorder is recording, a virtual display exists, the file
        // name starts with screen_ and the on-screen indicator is visible.
        assertNotNull(app.mediaRecorder);
        assertEquals(ShadowMediaRecorder.STATE_RECORDING, shadowOf(app.mediaRecorder).getState());
        assertNotNull(app.virtualDisplay);
        assertTrue(app.recordingFile.getName().startsWith("screen_"));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.txtScreenRec).getVisibility());

        activity.findViewById(R.id.btnMenu).performClick();
        // The same menu answer a second time stops it: the recorder field is cleared and the
        // grant's stop() has been called.
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivity(), 25, null);
        Host.run(500);
        assertNull(app.mediaRecorder);
        assertTrue(projection.stopped);
    }
}
