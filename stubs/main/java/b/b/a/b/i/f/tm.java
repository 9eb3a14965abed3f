// Stand-in for protobuf-lite's RawMessageInfo: a message's default instance, info string and objects.
package b.b.a.b.i.f;

public final class tm {
    public final Object a;
    public final String b;
    public final Object[] c;

    public tm(Object defaultInstance, String info, Object[] objects) {
        a = defaultInstance;
        b = info;
        c = objects;
    }
}
