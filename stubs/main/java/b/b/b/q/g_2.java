// Stand-in for FirebaseRemoteConfig with no server: it serves the defaults it is given; fetch and activate change nothing.
package b.b.b.q;

import b.b.b.q.m.e;
import b.b.b.q.m.l;

import java.util.concurrent.Executor;

public final class g_2 {
    public final Executor b_4;
    public final e e = new e();   // defaults
    public final e d = new e();   // activated values: none without a server
    public final l g = new l(d, e);
    public volatile h_2 c;        // settings

    g_2(Executor executor) {
        b_4 = executor;
    }

    /** The value of key: the activated one, else the default, else "". */
    public String a(String key) {
        String value = l.a(g.a, key);
        if (value == null) {
            value = l.a(g.b, key);
        }
        if (value == null) {
            l.a(key, "String");
            return "";
        }
        return value;
    }

    /** Fetch and activate: there is no server, so nothing is fetched and nothing changes. */
    public void a() {
    }
}
