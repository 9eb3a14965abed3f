// Stand-in for Play Billing's Purchase (its JSON) and, nested, Purchase.PurchasesResult.
package b.a.a.a;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.List;

public class j {
    public final JSONObject c;

    public j(String json) throws JSONException {
        c = new JSONObject(json);
    }

    /** Purchase state: 1 purchased, 2 pending (JSON purchaseState 4). */
    public int a() {
        return c.optInt("purchaseState") == 4 ? 2 : 1;
    }

    public String b() {
        return c.optString("purchaseToken");
    }

    public String c() {
        return c.optString("productId");
    }

    public static class a_2 {
        public final List<j> a;
        public final g_2 b;

        public a_2(g_2 result, List<j> purchases) {
            b = result;
            a = purchases;
        }
    }
}
