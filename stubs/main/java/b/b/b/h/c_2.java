// Stand-in for FirebaseCrashlytics: the entry point to the crash-report core e0.
package b.b.b.h;

import b.b.b.h.d.j.e0;

public final class c_2 {
    private static c_2 instance;

    public final e0 a = new e0();

    public static synchronized c_2 a() {
        if (instance == null) {
            instance = new c_2();
        }
        return instance;
    }
}
