/*
 * Adapts ML Kit face detection to the Tracker flow. detect converts a camera Image to NV21 bytes
 * wrapped with fixed 1280x720 metadata. handleResult creates the detector on first use, submits
 * the image, and on the main thread turns each face's pixel box into a normalized Region with
 * score 1 and id 1 before calling updateTracks. Both listeners clear the shared busy flag so
 * another frame can be taken. stop closes and nulls the detector so the next handleResult builds a
 * new one.
 */
package app.tracking.mlkit;

import android.graphics.ImageFormat;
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
import com.google.firebase.ml.vision.face.FirebaseVisionFace;
import com.google.firebase.ml.vision.face.FirebaseVisionFaceDetector;
import com.google.firebase.ml.vision.face.FirebaseVisionFaceDetectorOptions;

import java.util.ArrayList;
import java.util.List;

public class MlKitFaceTracker extends Tracker {
    public FirebaseVisionFaceDetectorOptions options;
    public FirebaseVisionFaceDetector detector;
    public FirebaseVisionImageMetadata frameSize;
    public FirebaseVision mlKit;

    public MlKitFaceTracker(SelectMode mode) {
        super(mode);
        // Built with the constants NO_LANDMARKS, NO_CONTOURS, NO_CLASSIFICATIONS and FAST.
        options = new FirebaseVisionFaceDetectorOptions(FirebaseVisionFaceDetectorOptions.NO_LANDMARKS,
                FirebaseVisionFaceDetectorOptions.NO_CONTOURS, FirebaseVisionFaceDetectorOptions.NO_CLASSIFICATIONS,
                FirebaseVisionFaceDetectorOptions.FAST, false, 0.4f, null);
        mlKit = FirebaseVision.getInstance();
        Preconditions.checkArgument(true);
        Preconditions.checkArgument(true, "Image buffer height should be positive.");
        Preconditions.checkArgument(true, "Image buffer width should be positive.");
        Preconditions.checkArgument(true);
        // 1280x720 frames, image format 17 (NV21)
        frameSize = new FirebaseVisionImageMetadata(1280, 720, 0, ImageFormat.NV21, null);
        threshold = 0.2f;
    }

    @Override
    public String describeTarget() {
        return "ML Face " + super.describeTarget();
    }

    @Override
    public String modeName() {
        // Switches on the ordinal, so the declaration order of SelectMode decides the text; any
        // ordinal above 2 yields "?".
        switch (selectMode.ordinal()) {
            case 0:
                return "Tracking most prominent face in view";
            case 1:
                return "Tracking group of faces";
            case 2:
                return "Please select face to track";
        }
        return "?";
    }

    @Override
    public void stop() {
        super.stop();
        // The catch also absorbs the exception thrown when no detector has been created yet.
        try {
            detector.close();
        } catch(Exception ignore) {
        }
        detector = null;
    }

    @Override
    public void handleResult(Object result) {
        FirebaseVisionImage image = (FirebaseVisionImage) result;
        // Created on first use and again after stop has nulled it.
        if (detector == null) {
            Preconditions.checkNotNull(options, "Please provide a valid FirebaseVisionFaceDetectorOptions");
            detector = FirebaseVisionFaceDetector.create(mlKit.appName, options);
        }

        Task<List<FirebaseVisionFace>> detection =
                detector.detectInImage(image);

        OnSuccessListener detectionListener =
                new OnSuccessListener() {
                    @Override
                    public void onSuccess(Object result) {
                        List<FirebaseVisionFace> detections = (List<FirebaseVisionFace>) result;
                        try {
                            // busy is cleared before the regions are built, so it is already false
                            // even if the conversion throws and only gets logged.
                            busy = false;
                            List<Region> regions = new ArrayList<>();
                            if (detections!=null) {
                                for (final FirebaseVisionFace face : detections) {
                                    Region region = new Region();
                                    // Boxes are divided by the fixed 1280 by 720 frame size that
                                    // matches the metadata; for example, left 320 and top 180
                                    // become 0.25 and 0.25.
                                    region.setBox(new RectF(
                                            (float)face.boundingBox.left/1280f,
                                            (float)face.boundingBox.top/720f,
                                            (float)face.boundingBox.right/1280f,
                                            (float)face.boundingBox.bottom/720f
                                    ));
                                    region.label = "Face";
                                    region.score = 1f;
                                    region.id = 1;
                                    regions.add(region);
                                }
                            }
                            updateTracks(regions);
                        } catch (Exception e) {
                            Logger.logThrowable("MlKitFaceTracker", e);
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
                        // Failures are only logged, and no regions are passed on for this frame;
                        // the next frame is taken.
                        busy = false;
                        Logger.logError("MlKitFaceTracker", "detect failed", e);
                    }
        };

        detection
                .addOnFailureListener(TaskExecutors.MAIN_THREAD, detectionFailed);
    }

    @Override
    public Object detect(Image image) {
        // The metadata stays 1280x720 whatever the actual image size is.
        byte[] bytes = YuvConverter.toNv21(image);
        return new FirebaseVisionImage(bytes, frameSize);
    }

    @Override
    public boolean isReady() {
        return false;
    }

    @Override
    public String toString() {
        return "MlKitFaceTracker " + selectMode;
    }
}
