// Stand-in for Firebase's ConfigGetParameterHandler: reads keys and values from its activated (a) and default (b) caches.
package b.b.b.q.m;

import android.util.Log;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

public final class l {
    public final e a;
    public final e b;

    public l(e activated, e defaults) {
        a = activated;
        b = defaults;
    }

    public static Set<String> a(e cache) {
        Set<String> keys = new HashSet<>();
        f_2 container = cache.c;
        if (container != null) {
            for (Iterator<String> it = container.c.keys(); it.hasNext(); ) {
                keys.add(it.next());
            }
        }
        return keys;
    }

    public static String a(e cache, String key) {
        f_2 container = cache.c;
        return container == null ? null : container.c.optString(key, null);
    }

    public static void a(String key, String type) {
        Log.w("FirebaseRemoteConfig", "No value of type '" + type + "' exists for parameter key '" + key + "'.");
    }
}
