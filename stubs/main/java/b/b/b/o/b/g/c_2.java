// Stand-in for ML Kit's object detector options (FirebaseVisionObjectDetectorOptions): mode, multiple objects,
// classification. The stand-in detector reports one object; classification gives it a confidence.
package b.b.b.o.b.g;

public class c_2 {
    public final boolean classification;

    public c_2(int mode, boolean multipleObjects, boolean classification, Object unused) {
        this.classification = classification;
    }
}
