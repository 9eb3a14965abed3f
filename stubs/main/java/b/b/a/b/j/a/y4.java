// Stand-in for the Firebase measurement service object that hands out its event logger t6.
package b.b.a.b.j.a;

public final class y4 {
    private final t6 events = new t6();

    public t6 n() {
        return events;
    }
}
