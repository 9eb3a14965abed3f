// Stand-in for Play Billing's consume call: removes the purchase with the token from the stand-in store.
package b.a.a.a;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.concurrent.Callable;

public final class j0 implements Callable<Void> {
    public final d_2 client;
    public final h_2 params;
    public final i listener;

    public j0(d_2 client, h_2 params, i listener) {
        this.client = client;
        this.params = params;
        this.listener = listener;
    }

    @Override
    public Void call() throws Exception {
        final String token = params.a;
        boolean found = false;
        // Unlike the library, which asks the Play Store service to consume, this removes every
        // purchase with the token from the store d_2.store returns.
        synchronized (d_2.class) {
            JSONArray all = d_2.store(client.e);
            JSONArray kept = new JSONArray();
            for (int n = 0; n < all.length(); n++) {
                JSONObject purchase = all.getJSONObject(n);
                if (purchase.optString("purchaseToken").equals(token)) {
                    found = true;
                } else {
                    kept.put(purchase);
                }
            }
            d_2.save(client.e, kept);
        }
        final g_2 result = found ? z.m : z.of(8, "Item not owned.");
        client.post(() -> listener.a(result, token));
        return null;
    }
}
