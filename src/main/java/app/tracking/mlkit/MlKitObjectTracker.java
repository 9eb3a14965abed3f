/*
 * Adapts the ML Kit object detector in stream mode to the Tracker flow, always in ID select mode.
 * detect converts a camera Image to NV21 with fixed 1280x720 metadata and records the image's real
 * size in frameSize. handleResult creates the detector on first use and submits the image. On the
 * main thread it converts each object's box into a Region normalized by frameSize, with
 * classification confidence as score and the tracking id as id, then calls updateTracks. Failures
 * clear busy and are logged, and stop closes and nulls the detector.
 */
package app.tracking.mlkit;

import android.graphics.ImageFormat;
import android.graphics.PointF;
import android.graphics.RectF;
import android.media.Image;

import app.billing.Logger;
import app.billing.YuvConverter;
import app.tracking.tester.Region;
import app.tracking.tester.Tracker;
import app.tracking.tester.Tracker.SelectMode;

import com.google.android.gms.common.internal.Preconditions;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskExecutors;
import com.google.firebase.ml.vision.FirebaseVision;
import com.google.firebase.ml.vision.common.FirebaseVisionImage;
import com.google.firebase.ml.vision.common.FirebaseVisionImageMetadata;
import com.google.firebase.ml.vision.objects.FirebaseVisionObject;
import com.google.firebase.ml.vision.objects.FirebaseVisionObjectDetector;
import com.google.firebase.ml.vision.objects.FirebaseVisionObjectDetectorOptions;

import java.util.ArrayList;
import java.util.List;

public class MlKitObjectTracker extends Tracker {
    public FirebaseVisionObjectDetectorOptions options;
    public FirebaseVisionObjectDetector detector;
    public FirebaseVisionImageMetadata frameMetadata;
    public FirebaseVision mlKit;
    /**
     * Written by detect and read when a result arrives, so boxes are normalized by the size of the
     * most recently detected image.
     */
    public PointF frameSize;

    public MlKitObjectTracker() {
        super(SelectMode.ID);
        // Uses STREAM_MODE with the two boolean options both set to true.
        options = new FirebaseVisionObjectDetectorOptions(FirebaseVisionObjectDetectorOptions.STREAM_MODE, true, true, null);
        mlKit = FirebaseVision.getInstance();
        Preconditions.checkArgument(true);
        Preconditions.checkArgument(true, "Image buffer height should be positive.");
        Preconditions.checkArgument(true, "Image buffer width should be positive.");
        Preconditions.checkArgument(true);
        // 1280x720 frames, image format 17 (NV21)
        frameMetadata = new FirebaseVisionImageMetadata(1280, 720, 0, ImageFormat.NV21, null);
        threshold = 0.5f;
    }

    @Override
    public String describeTarget() {
        return "ML Object " + super.describeTarget();
    }

    @Override
    public String modeName() {
        return "Please select object to track";
    }

    @Override
    public void stop() {
        super.stop();
        try {
            detector.close();
        } catch(Exception ignore) {
        }
        detector = null;
    }

    @Override
    public void handleResult(Object result) {
        FirebaseVisionImage image = (FirebaseVisionImage) result;
        if (detector == null) {
            // Created on first use and again after stop has nulled it.
            detector = FirebaseVisionObjectDetector.create(mlKit.appName, options);
        }

        Task<List<FirebaseVisionObject>> detection =
                detector.processImage(image);

        OnSuccessListener detectionListener =
                new OnSuccessListener() {
                    @Override
                    public void onSuccess(Object result) {
                        List<FirebaseVisionObject> detections = (List<FirebaseVisionObject>) result;
                        try {
                            List<Region> regions = new ArrayList<>();
                            if (detections!=null) {
                                for (final FirebaseVisionObject object : detections) {
                                    Region region = new Region();
                                    region.setBox(new RectF(
                                            (float)object.boundingBox.left/frameSize.x,
                                            (float)object.boundingBox.top/frameSize.y,
                                            (float)object.boundingBox.right/frameSize.x,
                                            (float)object.boundingBox.bottom/frameSize.y
                                    ));
                                    region.label = "Object";
                                    // A missing classification confidence is scored as 0.
                                    region.score = object.classificationConfidence==null ? 0 : object.classificationConfidence;
                                    region.id = object.trackingId;
                                    regions.add(region);
                                }
                            }
                            // Unlike the face tracker, busy is cleared only after every object has
                            // been converted; an exception while building regions skips this line
                            // and updateTracks and is only logged.
                            busy = false;
                            updateTracks(regions);
                        } catch (Exception e) {
                            Logger.logThrowable("MlKitObjectTracker", e);
                        }
                    }
                };

        // Both listeners run on the main thread, so updateTracks and the writes to busy happen
        // there.
        detection
                .addOnSuccessListener(TaskExecutors.MAIN_THREAD, detectionListener);

        OnFailureListener detectionFailed =
                new OnFailureListener() {
                    @Override
                    public void onFailure(Exception e) {
                        // The next frame is taken.
                        busy = false;
                        Logger.logError("MlKitObjectTracker", "detect failed", e);
                    }
        };

        detection
                .addOnFailureListener(TaskExecutors.MAIN_THREAD, detectionFailed);
    }

    @Override
    public Object detect(Image image) {
        byte[] bytes = YuvConverter.toNv21(image);
        FirebaseVisionImage mlKitImage = new FirebaseVisionImage(bytes, frameMetadata);
        // The recorded size comes from the image itself, while the metadata passed to ML Kit stays
        // fixed at 1280x720.
        this.frameSize = new PointF(image.getWidth(), image.getHeight());
        return mlKitImage;
    }

    @Override
    public boolean isReady() {
        return true;
    }

    @Override
    public String toString() {
        return "MlKitObjectTracker";
    }
}
