// Stand-in for Play Billing's buy-intent call (extra params form): no store sells here, so BILLING_UNAVAILABLE.
package b.a.a.a;

import android.os.Bundle;

import java.util.concurrent.Callable;

public final class s implements Callable<Bundle> {
    public s(d_2 client, int apiVersion, String sku, String skuType, Bundle extraParams) {
    }

    @Override
    public Bundle call() {
        return z.bundle(z.c);
    }
}
