// Stand-in for protobuf-lite's RawMessageInfo: a message's default instance, info string and objects.
package b.b.a.b.i.f;

public final class tm {
    public final Object defaultInstance;
    public final String info;
    public final Object[] objects;

    public tm(Object defaultInstance, String info, Object[] objects) {
        this.defaultInstance = defaultInstance;
        this.info = info;
        this.objects = objects;
    }
}
