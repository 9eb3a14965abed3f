// Stand-in for ML Kit's face detector options (FirebaseVisionFaceDetectorOptions): landmark, contour,
// classification and performance modes, tracking, minimum face size. The stand-in detector finds one face
// whatever they ask for, so it keeps none of them.
package b.b.b.o.b.f;

public class d_2 {
    public d_2(int landmarkMode, int contourMode, int classificationMode, int performanceMode,
               boolean trackingEnabled, float minFaceSize, Object unused) {
    }
}
