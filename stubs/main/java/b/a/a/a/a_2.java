// Stand-in for Play Billing's AcknowledgePurchaseParams (a: developer payload, b: purchase token).
package b.a.a.a;

public final class a_2 {
    public String a;
    public String b;

    public a_2(Object unused) {
    }
}
