// Stand-in for Play Billing's BillingFlowParams.
package b.a.a.a;

public final class f_2 {
    public String a; // developer id
    public String b; // account id
    public String c; // sku to replace
    public String d; // old sku purchase token
    public String e; // obfuscated profile id
    public int f;    // proration mode
    public l g;      // the sku details to buy
    public boolean h; // vr purchase flow
}
