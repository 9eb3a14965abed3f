// Stand-in for ML Kit's vision entry point (FirebaseVision): the one instance, naming the Firebase app that its
// detectors run under.
package b.b.b.o.b;

public class a_2 {
    private static final a_2 instance = new a_2();

    public final String a_6 = "[DEFAULT]";

    public static a_2 a() {
        return instance;
    }
}
