// Stand-in for Play Billing's acknowledge time-out (the listener has no called member, so it is only logged).
package b.a.a.a;

public final class n0 implements Runnable {
    public final b_2 listener;

    public n0(b_2 listener) {
        this.listener = listener;
    }

    @Override
    public void run() {
        b.a.a.b.a_2.b("BillingClient", "Acknowledge timed out.");
    }
}
