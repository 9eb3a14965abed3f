// Stand-in for FirebaseRemoteConfigSettings and its builder (c: minimum fetch interval in seconds).
package b.b.b.q;

public final class h_2 {
    public final long a;

    public h_2(b_2 builder, Object unused) {
        a = builder.c;
    }

    public static final class b_2 {
        public long c = 43200L;
    }
}
