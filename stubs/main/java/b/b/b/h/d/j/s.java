// Stand-in for Crashlytics' report controller: holds the background worker that writes its reports.
package b.b.b.h.d.j;

public final class s {
    public final h f = new h();
}
