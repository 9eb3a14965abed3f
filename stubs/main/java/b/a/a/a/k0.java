// Stand-in for Play Billing's acknowledge call: marks the purchase with the token acknowledged in the stand-in store.
package b.a.a.a;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.concurrent.Callable;

public final class k0 implements Callable<Void> {
    public final d_2 client;
    public final a_2 params;
    public final b_2 listener;

    public k0(d_2 client, a_2 params, b_2 listener) {
        this.client = client;
        this.params = params;
        this.listener = listener;
    }

    @Override
    public Void call() throws Exception {
        // The library reports to the listener; this never calls it, only marks matching purchases
        // acknowledged.
        synchronized (d_2.class) {
            JSONArray all = d_2.store(client.e);
            for (int n = 0; n < all.length(); n++) {
                JSONObject purchase = all.getJSONObject(n);
                if (purchase.optString("purchaseToken").equals(params.b)) {
                    purchase.put("acknowledged", true);
                }
            }
            d_2.save(client.e, all);
        }
        return null;
    }
}
