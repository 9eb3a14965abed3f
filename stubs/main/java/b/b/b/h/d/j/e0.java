// Stand-in for Crashlytics' core: its start time and its report controller.
package b.b.b.h.d.j;

public final class e0 {
    public final long d = System.currentTimeMillis();
    public final s g = new s();
}
