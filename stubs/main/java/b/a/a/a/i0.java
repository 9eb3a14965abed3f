// Stand-in for Play Billing's consume time-out: reports SERVICE_TIMEOUT.
package b.a.a.a;

public final class i0 implements Runnable {
    public final i listener;

    public i0(i listener) {
        this.listener = listener;
    }

    @Override
    public void run() {
        listener.a(z.o, null);
    }
}
