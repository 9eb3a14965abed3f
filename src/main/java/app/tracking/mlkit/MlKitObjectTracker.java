package app.tracking.mlkit;

import com.google.android.gms.common.internal.Preconditions;

import android.graphics.PointF;
import android.graphics.RectF;
import android.media.Image;

import app.billing.Logger;
import app.billing.YuvConverter;
import app.tracking.tester.Region;
import app.tracking.tester.Tracker;
import app.tracking.tester.Tracker.SelectMode;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskExecutors;

import java.util.ArrayList;
import java.util.List;

/**
 * Tracks objects the user picks by id. Unlike the face tracker, it normalizes boxes by the
 * measured frame size.
 */
public class MlKitObjectTracker extends Tracker {
    public b.b.b.o.b.g.c_2 options;
    public b.b.b.o.b.g.b_2 detector;
    public b.b.b.o.b.e.b_2 frameMetadata;
    public b.b.b.o.b.a_2 mlKit;
    public PointF frameSize;

    public MlKitObjectTracker() {
        // This tracker always runs in SelectMode.ID.
        super(SelectMode.ID);
        options = new b.b.b.o.b.g.c_2(1, true, true, null);
        mlKit = b.b.b.o.b.a_2.a();
        Preconditions.checkArgument(true);
        Preconditions.checkArgument(true, "Image buffer height should be positive.");
        Preconditions.checkArgument(true, "Image buffer width should be positive.");
        Preconditions.checkArgument(true);
        // 1280x720 frames, image format 17 (NV21)
        frameMetadata = new b.b.b.o.b.e.b_2(1280, 720, 0, 17, null);
        // This threshold is higher than the face tracker's 0.2.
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
        b.b.b.o.b.e.a_2 image = (b.b.b.o.b.e.a_2) result;
        if (detector == null) {
            // The detector is created lazily on the first result, and again after every stop.
            detector = b.b.b.o.b.g.b_2.a(mlKit.a_6, options);
        }

        Task<List<b.b.b.o.b.g.a_2>> detection =
                detector.a(image);

        OnSuccessListener detectionListener =
                new OnSuccessListener() {
                    @Override
                    public void onSuccess(Object result) {
                        List<b.b.b.o.b.g.a_2> detections = (List<b.b.b.o.b.g.a_2>) result;
                        try {
                            List<Region> regions = new ArrayList<>();
                            if (detections!=null) {
                                for (final b.b.b.o.b.g.a_2 object : detections) {
                                    Region region = new Region();
                                    // This divides by the size recorded in the latest detect call.
                                    // For example, right 960 on a 1280 wide frame gives 0.75.
                                    region.setBox(new RectF(
                                            (float)object.a_6.left/frameSize.x,
                                            (float)object.a_6.top/frameSize.y,
                                            (float)object.a_6.right/frameSize.x,
                                            (float)object.a_6.bottom/frameSize.y
                                    ));
                                    region.label = "Object";
                                    // A missing confidence becomes score 0.
                                    region.score = object.c==null ? 0 : object.c;
                                    // The detector's per-object id is kept as the region id.
                                    region.id = object.d;
                                    regions.add(region);
                                }
                            }
                            // busy is cleared only after all regions are built. If building them
                            // throws, busy keeps its value.
                            busy = false;
                            updateTracks(regions);
                        } catch (Exception e) {
                            Logger.logThrowable("MlKitObjectTracker", e);
                        }
                    }
                };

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
        b.b.b.o.b.e.a_2 mlKitImage = new b.b.b.o.b.e.a_2(bytes, frameMetadata);
        // This records the real frame size, which the result callback uses to normalize boxes.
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
