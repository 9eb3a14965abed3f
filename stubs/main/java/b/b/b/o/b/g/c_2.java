// Stand-in for ML Kit's object detector options (FirebaseVisionObjectDetectorOptions): mode, multiple objects,
// classification.
package b.b.b.o.b.g;

public class c_2 {
    public final int mode;
    public final boolean multipleObjects, classification;

    public c_2(int mode, boolean multipleObjects, boolean classification, Object unused) {
        this.mode = mode;
        this.multipleObjects = multipleObjects;
        this.classification = classification;
    }
}
