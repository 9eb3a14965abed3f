// Stand-in for ML Kit's object detector (FirebaseVisionObjectDetector): reports the frame's bright region as one
// object, its confidence the share of bright pixels in its box (with classification on), and a tracking id that
// stays while the object overlaps the previous frame's; fails the task on input it can't read or after close().
package com.google.firebase.ml.vision.objects;

import android.graphics.Rect;

import com.google.firebase.ml.vision.common.FirebaseVisionImage;

import com.google.android.gms.tasks.CompletableTask;
import com.google.android.gms.tasks.Task;

import java.io.Closeable;
import java.util.ArrayList;
import java.util.List;

public class FirebaseVisionObjectDetector implements Closeable {
    public final FirebaseVisionObjectDetectorOptions options;
    private boolean closed;
    private Rect last;
    private int trackingId;

    private FirebaseVisionObjectDetector(FirebaseVisionObjectDetectorOptions options) {
        this.options = options;
    }

    public static FirebaseVisionObjectDetector create(String app, FirebaseVisionObjectDetectorOptions options) {
        return new FirebaseVisionObjectDetector(options);
    }

    public synchronized Task<List<FirebaseVisionObject>> processImage(FirebaseVisionImage image) {
        CompletableTask<List<FirebaseVisionObject>> task = new CompletableTask<>();
        try {
            if (closed) throw new IllegalStateException("Object detector is closed");
            List<FirebaseVisionObject> objects = new ArrayList<>();
            int[] count = new int[1];
            Rect box = image.brightBox(count);
            if (box != null) {
                if (last == null || !Rect.intersects(last, box)) trackingId++;
                Float confidence = options.classification ? (float) count[0] / (box.width() * box.height()) : null;
                objects.add(new FirebaseVisionObject(box, confidence, trackingId));
            }
            last = box;
            task.setResult(objects);
        } catch (RuntimeException e) {
            task.setException(e);
        }
        return task;
    }

    @Override
    public void close() {
        closed = true;
    }
}
