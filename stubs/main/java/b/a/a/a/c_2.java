// Stand-in for Play Billing's BillingClient (the abstract client the app holds).
package b.a.a.a;

public abstract class c_2 {
    /** Whether the client is connected to the billing service. */
    public abstract boolean a();

    /** Purchases of the given type that the store holds for this user. */
    public abstract j.a_2 a(String skuType);
}
