// Stand-in for Play Billing's SKU details time-out: reports SERVICE_TIMEOUT.
package b.a.a.a;

public final class g0 implements Runnable {
    public final m listener;

    public g0(m listener) {
        this.listener = listener;
    }

    @Override
    public void run() {
        listener.a(z.o, null);
    }
}
