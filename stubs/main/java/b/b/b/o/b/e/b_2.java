// Stand-in for ML Kit's vision image metadata (FirebaseVisionImageMetadata): width, height, rotation, format.
package b.b.b.o.b.e;

public class b_2 {
    public static final int FORMAT_NV21 = 17;
    public final int width, height, rotation, format;

    public b_2(int width, int height, int rotation, int format, Object unused) {
        this.width = width;
        this.height = height;
        this.rotation = rotation;
        this.format = format;
    }
}
