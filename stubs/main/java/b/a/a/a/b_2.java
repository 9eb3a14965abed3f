// Stand-in for Play Billing's AcknowledgePurchaseResponseListener (the app calls none of its members).
package b.a.a.a;

public interface b_2 {
}
