/*
 * Consumes one purchase by token: run builds the consume parameters, schedules the work on the
 * manager's client and shows "Consumed" plus the listener's string when the result code is 0.
 */
package app.billing;

import b.a.a.a.d_2;
import b.a.a.a.i0;
import b.a.a.a.j0;
import b.a.a.a.z;

public class ConsumeTask implements Runnable {
    public final BillingManager manager;
    public final String purchaseToken;

    public ConsumeTask(BillingManager manager, String purchaseToken) {
        this.manager = manager;
        this.purchaseToken = purchaseToken;
    }

    @Override
    public void run() {
        String purchaseToken = this.purchaseToken;
        b.a.a.a.h_2 consumeParams = new b.a.a.a.h_2(null);
        consumeParams.a = purchaseToken;
        consumeParams.b = null;
        b.a.a.a.c_2 client = manager.client;
        // Failures give no feedback; only code 0 shows a toast.
        b.a.a.a.i listener = new b.a.a.a.i() {
            @Override
            public void a(b.a.a.a.g_2 result, String s) {
                if(result.a==0) {
                    Util.showToast("Consumed " + s);
                }
            }
        };
        d_2 clientImpl = (d_2) client;
        b.a.a.a.g_2 result;
        if (!clientImpl.a()) {
            result = z.n;
        } else {
            // A non-null return means the work was scheduled, so run leaves; otherwise the result
            // of clientImpl.b() goes to the listener.
            if (clientImpl.a(new j0(clientImpl, consumeParams, listener), 30000L, new i0(listener)) != null) {
                return;
            }
            result = clientImpl.b();
        }
        listener.a(result, null);
    }
}
