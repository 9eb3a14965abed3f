// Stand-in for ML Kit's face detector (FirebaseVisionFaceDetector): reports the box of the frame's bright region
// as the one face, or none on a dark frame; fails the task on input it can't read or after close().
package b.b.b.o.b.f;

import android.graphics.Rect;

import com.google.android.gms.tasks.CompletableTask;
import com.google.android.gms.tasks.Task;

import java.io.Closeable;
import java.util.ArrayList;
import java.util.List;

public class c_2 implements Closeable {
    private boolean closed;

    public static c_2 a(String app, d_2 options) {
        return new c_2();
    }

    public Task<List<a_2>> a(b.b.b.o.b.e.a_2 image) {
        CompletableTask<List<a_2>> task = new CompletableTask<>();
        try {
            if (closed) throw new IllegalStateException("Face detector is closed");
            List<a_2> faces = new ArrayList<>();
            Rect box = image.brightBox(new int[1]);
            if (box != null) faces.add(new a_2(box));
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
