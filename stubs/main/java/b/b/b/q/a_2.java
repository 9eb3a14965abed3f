// Stand-in for FirebaseRemoteConfig's no-op continuation after the defaults are stored.
package b.b.b.q;

public final class a_2 {
    public static final a_2 a_6 = new a_2();
}
