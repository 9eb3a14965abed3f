// Stand-in for ML Kit's object detector (FirebaseVisionObjectDetector): reports the frame's bright region as one
// object, its confidence the share of bright pixels in its box (with classification on), and a tracking id that
// stays while the object overlaps the previous frame's; fails the task on input it can't read or after close().
package b.b.b.o.b.g;

import android.graphics.Rect;

import com.google.android.gms.tasks.CompletableTask;
import com.google.android.gms.tasks.Task;

import java.io.Closeable;
import java.util.ArrayList;
import java.util.List;

public class b_2 implements Closeable {
    public final c_2 options;
    private boolean closed;
    private Rect last;
    private int trackingId;

    private b_2(c_2 options) {
        this.options = options;
    }

    public static b_2 a(String app, c_2 options) {
        return new b_2(options);
    }

    public synchronized Task<List<a_2>> a(b.b.b.o.b.e.a_2 image) {
        CompletableTask<List<a_2>> task = new CompletableTask<>();
        try {
            if (closed) throw new IllegalStateException("Object detector is closed");
            List<a_2> objects = new ArrayList<>();
            int[] count = new int[1];
            Rect box = image.brightBox(count);
            if (box != null) {
                if (last == null || !Rect.intersects(last, box)) trackingId++;
                Float confidence = options.classification ? (float) count[0] / (box.width() * box.height()) : null;
                objects.add(new a_2(box, confidence, trackingId));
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
