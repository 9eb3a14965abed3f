// Stand-in for Play Billing's PURCHASES_UPDATED receiver: passes the broadcast's response code to the listener.
package b.a.a.a;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public final class d0 extends BroadcastReceiver {
    public boolean b_4; // registered
    public final c0 c;
    public final k listener;

    public d0(c0 manager, k listener) {
        c = manager;
        this.listener = listener;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        g_2.a_2 result = g_2.a();
        result.a = intent.getIntExtra("RESPONSE_CODE", 6);
        listener.a(result.a(), null);
    }
}
