/*
 * An empty b_2 implementation; its constructor ignores the manager.
 */
package app.billing;

public class BillingCallback implements b.a.a.a.b_2 {
    public BillingCallback(BillingManager manager) {
    }
}
