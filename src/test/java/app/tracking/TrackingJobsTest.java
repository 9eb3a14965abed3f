/*
 * Exercises tracking on the running app. It covers the performance test and the scores it stores,
 * the track dialog and the kind it starts, and the rerun offer for a low score. It also covers
 * selecting a target by tap or drag, the too-close warning and cancelling. connect writes the
 * settings first, then starts the drone with an optional rectangle, launches and waits for decoded
 * video; latestDialog and touch then drive and inspect the UI.
 */
package app.tracking;

import static host.Host.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import app.billing.Settings2;
import app.billing.Settings2.SettingKey;
import app.mimevex.ui.TrackSelectDialogFragment;
import app.tracking.mlkit.MlKitFaceTracker;
import app.tracking.tester.TrackState;
import app.tracking.tester.Tracker;
import app.tracking.tester.TrackerKind;

import com.aldero.mimevex.MainActivity;
import com.aldero.mimevex.MimeVexApp;

import host.CanvasStandIn;
import host.DroneStandIn;
import host.Host;


import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The tracker jobs on the live video of the drone stand-in: test, choice, selection, warning, cancel. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = CanvasStandIn.class)
public class TrackingJobsTest {
    DroneStandIn drone;
    MainActivity activity;

    @After
    public void tearDown() {
        Host.stop();
    }

    /**
     * Connects with the video running; tested: as after a performance test with the given ML face score; rect: the
     * picture's rectangle (x, y, w, h) from the first frame on, so that no frame shows another.
     */
    void connect(String faceScore, int... rect) throws Exception {
        Settings2 settings = Settings2.getInstance();
        settings.set(SettingKey.SHOW_EULA, false);
        // connect(null) stores no scores, and the performance test then waits for the app's offer
        // to run one.
        if (faceScore != null) {
            settings.setInt(SettingKey.TEST_PERFORMED_FOR, 2);
            settings.setString(SettingKey.TT_ML_FACE, faceScore);
            settings.setString(SettingKey.TT_TF_OBJECT1, "CPU_2:20.0");
        }
        drone = Host.start();
        // Any other number of values leaves the drone's picture as it is, as connect(":20.0")
        // does.
        if (rect.length == 4) drone.video.setRect(rect[0], rect[1], rect[2], rect[3]);
        activity = Host.launch();
        // Waits up to 8000 ms for the link, a decoder and no pending keyframe.
        assertTrue("connected, video decoded", waitFor(() -> MimeVexApp.instance.sessionController.connected
                && activity.trackingView.decoder != null && !activity.trackingView.needsKeyframe(), 8000));
    }

    static AlertDialog latestDialog(String text) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Only a dialog that is still showing and whose message contains the text counts;
        // String.valueOf turns a missing message into "null" instead of throwing.
        return dialog != null && dialog.isShowing() && String.valueOf(shadowOf(dialog).getMessage()).contains(text)
                ? dialog : null;
    }

    static void touch(View view, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        // x and y are fractions of the view: 0.22 on a view 1000 px wide is 220 px. The event is
        // recycled once dispatched.
        MotionEvent event = MotionEvent.obtain(now, now, action, x * view.getWidth(), y * view.getHeight(), 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    @Test
    public void performanceTestStoresScoresAndShowsResults() throws Exception {
        connect(null);
        Settings2 settings = Settings2.getInstance();
        settings.set(SettingKey.EXPERT, true); // the results list every kind
        assertTrue("test offered", waitFor(() -> latestDialog("performance") != null, 5000));
        latestDialog("performance").getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The test itself is given up to 30 seconds.
        assertTrue("test done", waitFor(() -> activity.performanceTest.hasTestResults(), 30000));
        String person = settings.getString(SettingKey.TT_TF_OBJECT1), face = settings.getString(SettingKey.TT_ML_FACE);
        // A TfObject1 score is a backend (CPU_1 to CPU_3, GPU or NNAPI), a colon and a positive
        // rate, as in CPU_2:20.0; the ML face score has an empty backend, as in :20.0.
        assertTrue(person, person.matches("(CPU_[123]|GPU|NNAPI):[0-9.]+") && Float.parseFloat(person.split(":")[1]) > 0);
        assertTrue(face, face.matches(":[0-9.]+") && Float.parseFloat(face.substring(1)) > 0);
        assertTrue("results shown", waitFor(() -> latestDialog("Passed:") != null, 2000));
        // Even with EXPERT on, ML Object is absent because it was not tested, so no kind is
        // reported as failing completely.
        assertNull("an untested kind is left out", latestDialog("ML Object"));
        assertNull("so none failed with 0fps", latestDialog("failed completely"));
        assertNull("no tracker left running", MimeVexApp.instance.tracker);
    }

    @Test
    public void trackDialogListsTheKindsAndStartsTheChosenOne() throws Exception {
        connect(":20.0");
        activity.leftButtonPress(activity.leftButton);
        Host.run(200);
        TrackSelectDialogFragment fragment = (TrackSelectDialogFragment) activity.getSupportFragmentManager()
                .findFragmentByTag("trackeringtypedialog");
        AlertDialog dialog = (AlertDialog) fragment.getDialog();
        ListView list = dialog.getListView();
        // Without EXPERT, five kinds are listed, with MlFaceId at position 1.
        assertEquals("kinds without the expert ones", 5, list.getCount());
        assertEquals(TrackerKind.MlFaceId.label, list.getItemAtPosition(1));
        // Choosing item 1 and confirming starts an MlKitFaceTracker in ID mode, which asks the
        // user to pick a face and turns the left button into Cancel.
        list.performItemClick(null, 1, 1);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Host.run(200);

        Tracker tracker = MimeVexApp.instance.tracker;
        assertTrue(tracker instanceof MlKitFaceTracker);
        assertEquals(Tracker.SelectMode.ID, tracker.selectMode);
        assertEquals("Please select face to track", ShadowToast.getTextOfLatestToast());
        assertEquals("Cancel", activity.leftButton.getText().toString());
        assertEquals(View.VISIBLE, activity.followButton.getVisibility());
        assertTrue("it tracks the video", waitFor(() -> tracker.trackedObjects.size() == 1, 3000));
    }

    @Test
    public void lowScoreOffersARerunInsteadOfStarting() throws Exception {
        // A stored face score of 4.0 in place of 20.0.
        connect(":4.0");
        Settings2.getInstance().set(SettingKey.EXPERT, true);
        activity.leftButtonPress(activity.leftButton);
        Host.run(200);
        AlertDialog dialog = (AlertDialog) ((TrackSelectDialogFragment) activity.getSupportFragmentManager()
                .findFragmentByTag("trackeringtypedialog")).getDialog();
        assertEquals("expert mode lists every kind", TrackerKind.values().length, dialog.getListView().getCount());
        // Confirming without choosing an item brings up the rerun offer, and no tracker is set.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertTrue(waitFor(() -> latestDialog("re-run the test") != null, 1000));
        assertNull(MimeVexApp.instance.tracker);
    }

    @Test
    public void tapOrDragOnTheVideoSelectsTheTarget() throws Exception {
        // The rectangle at (200, 180) with size 160x240 has its centre at 280/1280 = 0.219 and
        // 300/720 = 0.417, so the tap at (0.22, 0.42) lands on it.
        connect(":20.0", 200, 180, 160, 240);
        Tracker tracker = activity.performanceTest.createTracker(TrackerKind.TfPersonId);
        activity.startTracking(tracker);
        assertTrue(waitFor(() -> tracker.trackedObjects.size() == 1, 3000));
        assertNull("nothing chosen before the user picks", tracker.target);
        TrackState first = tracker.trackedObjects.get(0);

        View view = activity.trackingView;
        touch(view, MotionEvent.ACTION_DOWN, .22f, .42f);
        touch(view, MotionEvent.ACTION_UP, .22f, .42f);
        assertSame(first, tracker.target);

        // The rectangle moves to x 800; its centre 880/1280 = 0.6875 lies inside the drag from
        // (0.6, 0.2) to (0.8, 0.8), so the drag picks this object and not the first.
        drone.video.setRect(800, 180, 160, 240);
        assertTrue(waitFor(() -> tracker.trackedObjects.size() == 2, 3000));
        touch(view, MotionEvent.ACTION_DOWN, .6f, .2f);
        touch(view, MotionEvent.ACTION_MOVE, .7f, .5f);
        touch(view, MotionEvent.ACTION_UP, .8f, .8f);
        assertFalse(tracker.target == first);
        assertEquals(880 / 1280f, tracker.target.bounds.centerX(), .02f);
    }

    @Test
    public void wideTargetShowsTooClose() throws Exception {
        connect(":20.0");
        // A 600x300 rectangle brings up "Too close!"; the 100x120 one after it hides the message
        // again.
        drone.video.setRect(340, 200, 600, 300);
        activity.startTracking(activity.performanceTest.createTracker(TrackerKind.MlFaceProminent));
        assertTrue(waitFor(() -> activity.messageText.getVisibility() == View.VISIBLE
                && "Too close!".equals(activity.messageText.getText().toString()), 3000));
        drone.video.setRect(600, 300, 100, 120);
        assertTrue(waitFor(() -> activity.messageText.getVisibility() != View.VISIBLE, 3000));
    }

    @Test
    public void cancelStopsTheTrackerAndRestoresTheButtons() throws Exception {
        connect(":20.0");
        Tracker tracker = activity.performanceTest.createTracker(TrackerKind.TfPersonProminent);
        activity.startTracking(tracker);
        // A prominent-mode tracker picks its target by itself, without any selection.
        assertTrue(waitFor(() -> tracker.target != null, 3000));
        // The left button reads Cancel while tracking, so pressing it stops the tracker, clears
        // the app's tracker, restores the Track label and hides the four action buttons.
        activity.leftButtonPress(activity.leftButton);
        Host.run(200);
        assertTrue(tracker.stopped);
        assertNull(MimeVexApp.instance.tracker);
        assertEquals("Track", activity.leftButton.getText().toString());
        for (View button : new View[]{activity.rightButton, activity.followButton, activity.orbitButton,
                activity.spotlightButton}) {
            assertEquals(View.GONE, button.getVisibility());
        }
    }
}
