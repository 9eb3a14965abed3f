// Stand-in for ML Kit's detected object (FirebaseVisionObject): box a_6 in image pixels, confidence c (null
// without classification), tracking id d.
package b.b.b.o.b.g;

import android.graphics.Rect;

public class a_2 {
    public final Rect a_6;
    public final Float c;
    public final Integer d;

    public a_2(Rect box, Float confidence, Integer trackingId) {
        a_6 = box;
        c = confidence;
        d = trackingId;
    }
}
