package app.tracking.tester;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.graphics.RectF;

import app.billing.Settings2;
import app.detection.tflite.PersonTracker;
import app.detection.tflite.TfLiteDetector;
import app.tracking.mlkit.MlKitFaceTracker;
import app.tracking.mlkit.MlKitObjectTracker;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The rules that tracking rests on: stored test scores, and how each select mode picks its target. */
@RunWith(RobolectricTestRunner.class)
public class TrackerRulesTest {
    private static final RectF SMALL = new RectF(.1f, .1f, .3f, .4f), LARGE = new RectF(.6f, .5f, .9f, .9f);

    private static List<Region> regions(RectF... boxes) {
        List<Region> list = new ArrayList<>();
        for (RectF box : boxes) {
            Region region = new Region();
            region.setBox(new RectF(box));
            region.score = 1;
            list.add(region);
        }
        return list;
    }

    @Test
    public void storedScoreGivesDeviceAndFps() {
        Settings2 settings = Settings2.getInstance();
        TrackerManager manager = new TrackerManager();
        settings.setString(Settings2.SettingKey.TT_TF_OBJECT1, "GPU:12.5");
        PersonTracker person = (PersonTracker) manager.createTracker(TrackerKind.TfPersonId);
        assertEquals(TfLiteDetector.Device.GPU, person.model.device);
        assertEquals(Tracker.SelectMode.ID, person.selectMode);
        assertEquals(12.5f, manager.getScore(person), 0);
        manager.saveScore(person, 7.5f);
        assertEquals("GPU:7.5", settings.getString(Settings2.SettingKey.TT_TF_OBJECT1));

        // An unreadable entry gives the default device and a score of 0.
        settings.setString(Settings2.SettingKey.TT_TF_OBJECT1, "junk");
        person = (PersonTracker) manager.createTracker(TrackerKind.TfPersonProminent);
        assertEquals(TfLiteDetector.Device.CPU_2, person.model.device);
        assertEquals(0, manager.getScore(person), 0);

        // ML Kit trackers have no device: their score is stored as ":fps".
        MlKitFaceTracker face = (MlKitFaceTracker) manager.createTracker(TrackerKind.MlFaceGroup);
        manager.saveScore(face, 9f);
        assertEquals(":9.0", settings.getString(Settings2.SettingKey.TT_ML_FACE));
        assertEquals(9f, manager.getScore(face), 0);
        assertEquals("", manager.getStoredName(MlKitFaceTracker.class));
    }

    @Test
    public void idModeSelectsByTapAndDrag() {
        Tracker tracker = new MlKitObjectTracker();
        tracker.updateTracks(regions(SMALL, LARGE));
        assertNull(tracker.target);
        TrackState small = tracker.trackedObjects.get(0), large = tracker.trackedObjects.get(1);

        tracker.selectRegion(new RectF(.7f, .6f, .7f, .6f));
        assertSame(large, tracker.target);
        tracker.selectRegion(new RectF(.05f, .05f, .35f, .6f));
        assertSame(small, tracker.target);
        // A drag that covers no track counts as a tap at its centre.
        tracker.selectRegion(new RectF(.91f, .91f, .99f, .99f));
        assertSame(large, tracker.target);

        // The selection stays on its track as the track moves.
        tracker.updateTracks(regions(SMALL, new RectF(.55f, .5f, .85f, .9f)));
        assertSame(large, tracker.target);
        assertEquals(.7f, tracker.target.bounds.centerX(), 1e-4);

        // Outside ID mode a selection changes nothing.
        tracker.byId = false;
        tracker.selectRegion(new RectF(.2f, .2f, .2f, .2f));
        assertSame(large, tracker.target);
    }

    @Test
    public void prominentTakesLargestAndGroupTakesAll() {
        Tracker prominent = new MlKitFaceTracker(Tracker.SelectMode.PROMINENT);
        prominent.updateTracks(regions(SMALL, LARGE));
        assertEquals(LARGE, prominent.target.bounds);
        // threshold 0.2 over a width of 0.3: the target is too close to follow.
        assertEquals(.2f / .3f, prominent.target.baseline, 1e-4);

        Tracker group = new MlKitFaceTracker(Tracker.SelectMode.GROUP);
        group.updateTracks(regions(SMALL, LARGE));
        RectF all = group.target.bounds;
        assertEquals("Group", group.target.label);
        assertEquals(.1f, all.left, 1e-4);
        assertEquals(.1f, all.top, 1e-4);
        assertEquals(.9f, all.right, 1e-4);
        assertEquals(.9f, all.bottom, 1e-4);
    }
}
