// Stand-in for ML Kit's face detector (FirebaseVisionFaceDetector): reports the box of the frame's bright region
// as the one face, or none on a dark frame; fails the task on input it can't read or after close().
package com.google.firebase.ml.vision.face;

import android.graphics.Rect;

import com.google.firebase.ml.vision.common.FirebaseVisionImage;

import com.google.android.gms.tasks.CompletableTask;
import com.google.android.gms.tasks.Task;

import java.io.Closeable;
import java.util.ArrayList;
import java.util.List;

public class FirebaseVisionFaceDetector implements Closeable {
    private boolean closed;

    public static FirebaseVisionFaceDetector create(String app, FirebaseVisionFaceDetectorOptions options) {
        return new FirebaseVisionFaceDetector();
    }

    public Task<List<FirebaseVisionFace>> detectInImage(FirebaseVisionImage image) {
        CompletableTask<List<FirebaseVisionFace>> task = new CompletableTask<>();
        try {
            if (closed) throw new IllegalStateException("Face detector is closed");
            List<FirebaseVisionFace> faces = new ArrayList<>();
            Rect box = image.brightBox(new int[1]);
            if (box != null) faces.add(new FirebaseVisionFace(box));
            task.setResult(faces);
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
