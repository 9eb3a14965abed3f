// Stand-in for Play Billing's ConsumeParams (a: purchase token, b: developer payload).
package b.a.a.a;

public final class h_2 {
    public String a;
    public String b;

    public h_2(Object unused) {
    }
}
