// Stand-in for Play Billing's buy-intent call (replace form): no store sells here, so BILLING_UNAVAILABLE.
package b.a.a.a;

import android.os.Bundle;

import java.util.concurrent.Callable;

public final class r implements Callable<Bundle> {
    public r(d_2 client, f_2 params, String sku) {
    }

    @Override
    public Bundle call() {
        return z.bundle(z.c);
    }
}
