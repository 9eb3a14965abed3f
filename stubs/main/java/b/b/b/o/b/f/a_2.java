// Stand-in for ML Kit's detected face (FirebaseVisionFace): a_6 is its box in image pixels.
package b.b.b.o.b.f;

import android.graphics.Rect;

public class a_2 {
    public final Rect a_6;

    public a_2(Rect box) {
        a_6 = box;
    }
}
