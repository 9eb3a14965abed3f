// Stand-in for FirebaseApp: the default app and its component container (which holds the remote-config component).
package b.b.b;

import b.b.b.q.k;

import java.util.HashMap;
import java.util.Map;

public final class c_2 {
    private static c_2 instance;

    public final a_2 d = new a_2();

    private c_2() {
        d.components.put(k.class, new k());
    }

    public static synchronized c_2 e() {
        if (instance == null) {
            instance = new c_2();
        }
        return instance;
    }

    /** Checks that the app is not deleted: the stand-in app is never deleted. */
    public void a() {
    }

    /** The component container. */
    public static final class a_2 {
        final Map<Class<?>, Object> components = new HashMap<>();

        public <T> T a(Class<T> type) {
            return type.cast(components.get(type));
        }
    }
}
