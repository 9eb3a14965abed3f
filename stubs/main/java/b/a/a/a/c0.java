// Stand-in for Play Billing's broadcast manager (context plus the purchases-updated receiver).
package b.a.a.a;

import android.content.Context;

public final class c0 {
    public final Context a;
    public final d0 b;

    public c0(Context context, k listener) {
        a = context;
        b = new d0(this, listener);
    }
}
