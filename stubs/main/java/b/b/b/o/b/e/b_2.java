// Stand-in for ML Kit's vision image metadata (FirebaseVisionImageMetadata): width, height, rotation, format.
// The stand-in detectors read upright frames, so rotation is not kept.
package b.b.b.o.b.e;

public class b_2 {
    public static final int FORMAT_NV21 = 17;
    public final int width, height, format;

    public b_2(int width, int height, int rotation, int format, Object unused) {
        this.width = width;
        this.height = height;
        this.format = format;
    }
}
