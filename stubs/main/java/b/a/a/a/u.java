// Stand-in for Play Billing's buy-intent call (plain form): no store sells here, so BILLING_UNAVAILABLE.
package b.a.a.a;

import android.os.Bundle;

import java.util.concurrent.Callable;

public final class u implements Callable<Bundle> {
    public u(d_2 client, String sku, String skuType) {
    }

    @Override
    public Bundle call() {
        return z.bundle(z.c);
    }
}
