// Stand-in for ML Kit's face detector options (FirebaseVisionFaceDetectorOptions). The stand-in detector finds one
// face whatever the modes ask for.
package b.b.b.o.b.f;

public class d_2 {
    public final int landmarkMode, contourMode, classificationMode, performanceMode;
    public final boolean trackingEnabled;
    public final float minFaceSize;

    public d_2(int landmarkMode, int contourMode, int classificationMode, int performanceMode,
               boolean trackingEnabled, float minFaceSize, Object unused) {
        this.landmarkMode = landmarkMode;
        this.contourMode = contourMode;
        this.classificationMode = classificationMode;
        this.performanceMode = performanceMode;
        this.trackingEnabled = trackingEnabled;
        this.minFaceSize = minFaceSize;
    }
}
