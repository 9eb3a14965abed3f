/*
 * Builds trackers for each TrackerKind and benchmarks them. runTest runs every candidate for three
 * seconds on a background thread, keeps the fastest instance per class and saves it as a
 * "device:fps" string under that class's setting key. That stored string feeds back in two ways:
 * createTracker reads the device part to choose the TfLite device, and showResults reads the fps
 * part to sort classes into passed, reduced and failed. TEST_PERFORMED_FOR holds 2 once a run
 * completes and 0 when a re-run is requested, while testRunning blocks overlapping runs.
 */
package app.tracking.tester;

import android.app.ProgressDialog;
import android.os.Build;

import app.billing.Logger;
import app.billing.Settings2;
import app.billing.Util;
import app.tracking.mlkit.MlKitFaceTracker;
import app.tracking.mlkit.MlKitObjectTracker;
import app.detection.tflite.LocalizerTracker;
import app.detection.tflite.OaTracker;
import app.detection.tflite.PersonTracker;
import app.detection.tflite.PlaceholderTracker;
import app.detection.tflite.ScaledTracker;
import app.detection.tflite.TfLiteDetector;

import com.aldero.mimevex.MimeVexApp;
import com.aldero.mimevex.tracking.TrackingView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

// creates trackers and runs the tracker performance test
public class TrackerManager {

    /**
     * Set at the start of runTest and cleared on both its success and failure paths; while it is
     * set, further runTest calls return at once.
     */
    public boolean testRunning = false;

    public Tracker createTracker(TrackerKind kind) {
        try {
            // Tf kinds pass their own selectMode, while the ML Kit face kinds each fix one mode in
            // code.
            switch (kind) {
                case MlFaceProminent:
                    return new MlKitFaceTracker(Tracker.SelectMode.PROMINENT);
                case MlFaceId:
                    return new MlKitFaceTracker(Tracker.SelectMode.ID);
                case MlFaceGroup:
                    return new MlKitFaceTracker(Tracker.SelectMode.GROUP);
                case MlObject:
                    return new MlKitObjectTracker();


                case TfFaceProminent:
                case TfFaceGroup:
                case TfFaceId: {
                    // stored device, CPU_2 if none or unknown
                    TfLiteDetector.Device device = TfLiteDetector.Device.CPU_2;
                    try {
                        device = TfLiteDetector.Device.valueOf(getStoredName(ScaledTracker.class));
                    } catch (Exception ignore) { }
                    return new ScaledTracker(kind.selectMode, device);
                }

                case TfPersonGroup:
                case TfPersonId:
                case TfPersonProminent: {
                    TfLiteDetector.Device device = TfLiteDetector.Device.CPU_2;
                    try {
                        device = TfLiteDetector.Device.valueOf(getStoredName(PersonTracker.class));
                    } catch (Exception ignore) { }
                    return new PersonTracker(kind.selectMode, device);
                }

                case TfObject1: {
                    TfLiteDetector.Device device = TfLiteDetector.Device.CPU_2;
                    try {
                        device = TfLiteDetector.Device.valueOf(getStoredName(OaTracker.class));
                    } catch (Exception ignore) { }
                    return new OaTracker(kind.selectMode, device);
                }
                case TfObject2: {
                    TfLiteDetector.Device device = TfLiteDetector.Device.CPU_2;
                    try {
                        device = TfLiteDetector.Device.valueOf(getStoredName(LocalizerTracker.class));
                    } catch (Exception ignore) { }
                    return new LocalizerTracker(kind.selectMode, device);
                }
                default:
                    return null;
            }
        } catch (Exception e) {
            // Any construction failure is logged and turned into a null result, so callers must
            // check for null, as showResults does.
            Logger.logThrowable("TrackerManager", e);
        }
        return null;
    }


    public void saveScore(Tracker tracker, float score) {
        Settings2.SettingKey key = getSettingKey(tracker.getClass());

        // Only these four classes record a device. For the others the stored value starts with the
        // colon, e.g. ":14.3", and getStoredName later yields an empty name.
        String modelName = "";
        if (tracker instanceof PlaceholderTracker) {
            modelName = ((PlaceholderTracker) tracker).model.device.toString();
        } else if (tracker instanceof PersonTracker) {
            modelName = ((PersonTracker) tracker).model.device.toString();
        } else if (tracker instanceof ScaledTracker) {
            modelName = ((ScaledTracker) tracker).model.device.toString();
        } else if (tracker instanceof LocalizerTracker) {
            modelName = ((LocalizerTracker) tracker).model.device.toString();
        }

        Settings2 settings = Settings2.getInstance();
        // OaTracker and PersonTracker map to the same key, so whichever is saved last replaces the
        // other's entry.
        settings.setString(key, modelName + ":" + score);

    }

    public float getScore(Tracker tracker) {
        try {
            Settings2.SettingKey key = getSettingKey(tracker.getClass());
            Settings2 settings = Settings2.getInstance();

            String storedData = settings.getString(key);
            // Without a colon indexOf gives -1 and the whole string is parsed. Anything unparsable
            // falls to the catch and scores 0, which showResults treats as a total failure.
            int sepIndex = storedData.indexOf(":");
            String data = storedData.substring(sepIndex + 1);

            return Float.parseFloat(data);
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * Returns null for any class not listed here; OaTracker and PersonTracker share a key.
     */
    public final Settings2.SettingKey getSettingKey(Class clazz) {
        Settings2.SettingKey key = null;
        if (clazz == ScaledTracker.class) {
            key = Settings2.SettingKey.TT_TF_FACE;
        } else if (clazz == MlKitFaceTracker.class) {
            key = Settings2.SettingKey.TT_ML_FACE;
        } else if (clazz == MlKitObjectTracker.class) {
            key = Settings2.SettingKey.TT_ML_OBJECT;
        } else if (clazz == LocalizerTracker.class) {
            key = Settings2.SettingKey.TT_TF_OBJECT2;
        } else if (clazz == OaTracker.class || clazz == PersonTracker.class) {
            key = Settings2.SettingKey.TT_TF_OBJECT1;
        } else if (clazz == PlaceholderTracker.class) {
            key = Settings2.SettingKey.TT_TF_POSE;
        }

        return key;
    }


    public void runTest(TrackingView displayView) {
        if (testRunning) { return; }

        testRunning = true;
        // The dialog is shown on the calling thread and cannot be cancelled, so it stays until the
        // background work dismisses it on either path.
        ProgressDialog progressDialog = new ProgressDialog(displayView.getContext());
        progressDialog.setMax(100);
        progressDialog.setTitle("Testing");
        progressDialog.setCancelable(false);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.show();

        Util.postBackground(() -> {
            ArrayList<Tracker> trackers = new ArrayList<>();
            try {
                // The only candidates are one PersonTracker per device plus one ML Kit face
                // tracker, so a run stores new scores for just those two classes.
                for (TfLiteDetector.Device device : TfLiteDetector.Device.values()) {
                    trackers.add(new PersonTracker(Tracker.SelectMode.PROMINENT, device));
                }
                trackers.add(new MlKitFaceTracker(Tracker.SelectMode.PROMINENT));

                Map<Tracker, Float> testResults = new HashMap<>();
                Map<Class, Tracker> bestResults = new HashMap<>();

                // Each tracker gets three steps, one per second. With four trackers the step is
                // 100 / 12 ≈ 8.33, so tracker 2 at second 1 shows (6 + 1) * 8.33 ≈ 58.
                float progressStep = (float) 100 / (trackers.size() * 3);

                int i = 0;
                for (Tracker tracker : trackers) {
                    // The tracker is attached to both the view and the app for the timed window,
                    // and its frames count is read once the window ends.
                    displayView.setDisplayFlags(true, false, false, false);
                    displayView.setTracker(tracker);
                    MimeVexApp.instance.setTracker(tracker);

                    int elapsed = 0;
                    long start = System.currentTimeMillis();

                    // three seconds each
                    while (elapsed < 3) {
                        try {
                            progressDialog.setProgress((int) ((i * 3 + elapsed) * progressStep));
                            Thread.sleep(50);
                            // Elapsed counts whole seconds, so the loop polls every 50 ms until
                            // three full seconds have passed; an interrupted sleep is ignored and
                            // polling goes on.
                            elapsed = (int) ((System.currentTimeMillis() - start) / 1000);
                        } catch (Exception ignore) { }
                    }

                    // The frame count is divided by the nominal three seconds, so 42 frames give
                    // 14.0.
                    float fps = (float) tracker.frames / 3;
                    testResults.put(tracker, fps);
                    // Keeps the instance with the highest fps for each class, so for PersonTracker
                    // the fastest device is the one saveScore records and createTracker later
                    // picks.
                    if ((bestResults.get(tracker.getClass()) == null) || (fps > testResults.get(bestResults.get(tracker.getClass())))) {
                        bestResults.put(tracker.getClass(), tracker);
                    }

                    // The tracker is detached from the app and the view before the
                    // next one is attached.
                    tracker.stop();
                    MimeVexApp.instance.setTracker((Tracker) null);

                    displayView.setTracker(null);
                    displayView.setDisplayFlags(false, false, false, false);
                    displayView.lastTrack = null;
                    displayView.postInvalidate();

                    i++;
                }

                progressDialog.dismiss();
                // Scores are saved only after the whole loop, so a failure part-way leaves
                // previously stored scores untouched.
                for (Tracker tracker : bestResults.values()) {
                    saveScore(tracker, testResults.get(tracker));
                }

                // marks the test as done
                Settings2.getInstance().setInt(Settings2.SettingKey.TEST_PERFORMED_FOR, 2);

                testRunning = false;
                // The re-run callback starts this same method again with the same view.
                showResults(() -> runTest(displayView));
            } catch (Throwable e) {
                testRunning = false;
                Logger.logThrowable("TrackerManager", e);
                // A failed run takes its dialog and its trackers with it.
                progressDialog.dismiss();
                // Trackers that the loop already stopped are skipped through their stopped flag.
                for (Tracker tracker : trackers) {
                    if (!tracker.stopped) tracker.stop();
                }
                MimeVexApp.instance.setTracker((Tracker) null);
                displayView.setTracker(null);
            }
        });

    }

    public boolean hasTestResults() {
        // True only after a completed runTest, which writes 2; clearResults and the result
        // dialog's re-run button write 0.
        return Settings2.getInstance().getInt(Settings2.SettingKey.TEST_PERFORMED_FOR) == 2;
    }

    /** Clears the test marker, then runs the re-run, as showResults' re-run button does. */
    public void clearResults(Runnable rerun) {
        Settings2.getInstance().setInt(Settings2.SettingKey.TEST_PERFORMED_FOR, 0);
        rerun.run();
    }

    /**
     * Returns the text before the colon in the class's stored score. It gives an empty string when
     * the value starts with the colon, and null when the value has no colon or cannot be read,
     * because substring then throws.
     */
    public final String getStoredName(Class clazz) {
        String name = null;

        try {
            Settings2.SettingKey key = getSettingKey(clazz);
            Settings2 settings = Settings2.getInstance();

            String storedData = settings.getString(key);
            int sepIndex = storedData.indexOf(":");
            name = storedData.substring(0, sepIndex);
        } catch (Exception ignore) { }

        return name;
    }

    /**
     * Builds one tracker per kind only to learn its class. Kinds flagged tracking are skipped
     * unless expert mode is on, and so are classes with no stored score.
     */
    public void showResults(Runnable rerun) {
        boolean expert = Settings2.getInstance().getBoolean(Settings2.SettingKey.EXPERT);

        HashMap<Class, String> passed = new HashMap<>();
        HashMap<Class, String> reduced = new HashMap<>();
        HashMap<Class, String> failed = new HashMap<>();
        boolean fatal = false;

        try {
            // Several kinds build the same class and so look up the same score; the containsKey
            // check below keeps only the first line per class.
            for (TrackerKind kind : TrackerKind.values()) {
                if (!expert && kind.tracking) { continue; }

                Tracker tracker = createTracker(kind);
                if (tracker != null) {
                    // Built only to learn its class, so it is released at once.
                    tracker.stop();
                    Class clazz = tracker.getClass();
                    String displayName = "";
                    if (clazz == PersonTracker.class) { displayName = "Tf Person"; }
                    if (clazz == LocalizerTracker.class) { displayName = "Tf Object 2"; }
                    if (clazz == OaTracker.class) { displayName = "Tf Object 1"; }
                    if (clazz == PlaceholderTracker.class) { displayName = "Tf Pose"; }
                    if (clazz == ScaledTracker.class) { displayName = "TF Face"; }
                    if (clazz == MlKitFaceTracker.class) { displayName = "ML Face"; }
                    if (clazz == MlKitObjectTracker.class) { displayName = "ML Object"; }

                    float fps = getScore(tracker);

                    String deviceName = getStoredName(tracker.getClass());
                    // A class the test run did not measure has no stored score and is left out.
                    if (deviceName == null) { continue; }

                    Map<Class, String> targetDict;
                    // Bands: 11 fps or more passes, 6 up to 11 is reduced and below 6 fails. For
                    // example, 8.5 fps lands in reduced, and exactly 0 also sets fatal for the
                    // warning in the report.
                    if (fps >= 11) {
                        targetDict = passed;
                    } else if (fps >= 6) {
                        targetDict = reduced;
                    } else {
                        if (fatal || (fps == 0)) {
                            fatal = true;
                            targetDict = failed;
                        } else {
                            targetDict = failed;
                        }
                    }

                    if (!targetDict.containsKey(tracker.getClass())) {
                        // Lines read like "Tf Person CPU_2: 14.0fps ". An empty device name leaves
                        // a space before the colon.
                        targetDict.put(clazz,
                                displayName + (deviceName != null ? " " + deviceName + ": " : ": ")
                                        + String.format("%.1ffps ", fps));
                    }


                }
            }

        } catch (Exception e) {
            Logger.logThrowable("TrackerManager", e);
        }


        // Each section lists its lines in HashMap order, which is unsorted, or None when it is
        // empty.
        StringBuffer sb = new StringBuffer();
        sb.append(String.valueOf(Build.MANUFACTURER).toUpperCase() + " " + Build.MODEL + "\n");
        if (fatal) {
            sb.append("\nAt least one of the trackers failed completely with 0fps. Please re-run the tests. \nIf it still fails please select a different video codec in the settings!\n");
        }
        sb.append("\nPassed:");
        if (passed.size() == 0) {
            sb.append("\nNone");
        } else {
            for (String value : passed.values()) {
                sb.append("\n");
                sb.append(value);
            }
        }
        sb.append("\n\nReduced Performance:");
        if (reduced.size() == 0) {
            sb.append("\nNone");
        } else {
            for (String value : reduced.values()) {
                sb.append("\n");
                sb.append(value);
            }
        }
        sb.append("\n\nFailed:");
        if (failed.size() == 0) {
            sb.append("\nNone");
        } else {
            for (String value : failed.values()) {
                sb.append("\n");
                sb.append(value);
            }
        }

        // The re-run button resets the marker before calling rerun, so hasTestResults reads false
        // until the new run completes.
        Util.showAlert("Test Results", sb.toString(), "Re-Run Test", () -> {
            // force a retest
            Settings2.getInstance().setInt(Settings2.SettingKey.TEST_PERFORMED_FOR, 0);
            rerun.run();
        }, EmptyTask.INSTANCE);

    }


}
