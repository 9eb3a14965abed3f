// Stand-in for Play Billing's SKU details query: the stand-in store offers no products, so it answers OK with none.
package b.a.a.a;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

public final class e0 implements Callable<Void> {
    public final d_2 client;
    public final String skuType;
    public final List<String> skus;
    public final m listener;

    public e0(d_2 client, String skuType, List<String> skus, Object unused, m listener) {
        this.client = client;
        this.skuType = skuType;
        this.skus = skus;
        this.listener = listener;
    }

    @Override
    public Void call() {
        final List<l> details = new ArrayList<>();
        client.post(() -> listener.a(z.m, details));
        return null;
    }
}
