// Stand-in for Play Billing's PurchasesUpdatedListener.
package b.a.a.a;

import java.util.List;

public interface k {
    void a(g_2 result, List<j> purchases);
}
