// Stand-in for Play Billing's BillingClientImpl: no Play Store here, so the user owns only what a test adds.
package b.a.a.a;

import android.content.ComponentName;
import android.content.Context;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.ResultReceiver;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/**
 * The store's purchases live in the app's private preferences (file "billing_stand_in"), which
 * start empty: the user has bought nothing. Only a test's own call to {@link #addPurchase} adds one.
 * The client connects only where a billing service resolves and binds (none on a plain host).
 */
public class d_2 extends c_2 {
    static final ExecutorService executor = Executors.newCachedThreadPool(r -> {
        Thread thread = new Thread(r, "billing");
        thread.setDaemon(true);
        return thread;
    });

    public int a; // 0 disconnected, 1 connecting, 2 connected, 3 closed
    public String b_4;
    public c0 d;
    public Context e;
    public int f;
    public int g;
    public a_2 i;
    public boolean j, k, l, n, r;
    public String t;
    public ResultReceiver u;
    public final k listener;
    public final Handler h = new Handler(Looper.getMainLooper());

    public d_2(String version, boolean enablePendingPurchases, int childDirected, Context context, k listener,
               int underAgeOfConsent) {
        this.b_4 = version != null ? version : "stand-in";
        this.r = enablePendingPurchases;
        this.f = childDirected;
        this.g = underAgeOfConsent;
        this.e = context.getApplicationContext();
        this.listener = listener;
        this.d = new c0(e, listener);
        this.u = new ResultReceiver(h) {
            @Override
            protected void onReceiveResult(int code, Bundle data) {
                g_2.a_2 result = g_2.a();
                result.a = code;
                listener.a(result.a(), null);
            }
        };
    }

    /** Test hook: the user buys sku (purchased, not yet acknowledged). */
    public static void addPurchase(Context context, String sku) {
        try {
            JSONObject purchase = new JSONObject();
            purchase.put("productId", sku);
            purchase.put("purchaseToken", sku + "." + System.nanoTime());
            purchase.put("purchaseState", 0);
            purchase.put("acknowledged", false);
            JSONArray all = store(context);
            all.put(purchase);
            save(context, all);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    static synchronized JSONArray store(Context context) throws JSONException {
        SharedPreferences prefs = context.getSharedPreferences("billing_stand_in", Context.MODE_PRIVATE);
        return new JSONArray(prefs.getString("purchases", "[]"));
    }

    static synchronized void save(Context context, JSONArray purchases) {
        context.getSharedPreferences("billing_stand_in", Context.MODE_PRIVATE).edit()
                .putString("purchases", purchases.toString()).commit();
    }

    @Override
    public boolean a() {
        return a == 2;
    }

    @Override
    public j.a_2 a(String skuType) {
        List<j> purchases = new ArrayList<>();
        try {
            JSONArray all = store(e);
            for (int n = 0; n < all.length(); n++) {
                purchases.add(new j(all.getJSONObject(n).toString()));
            }
        } catch (JSONException ex) {
            return new j.a_2(z.n, null);
        }
        return new j.a_2(z.m, purchases);
    }

    /** Runs the call off the UI thread; onTimeout runs on the UI thread if it has not ended in time. */
    public Future a(Callable call, long timeoutMs, final Runnable onTimeout) {
        final Future future = executor.submit(call);
        if (onTimeout != null) {
            h.postDelayed(() -> {
                if (!future.isDone()) {
                    future.cancel(true);
                    onTimeout.run();
                }
            }, timeoutMs);
        }
        return future;
    }

    /** The result for a call that could not be scheduled. */
    public g_2 b() {
        return z.n;
    }

    /** Hands a flow's result to the purchases listener on the UI thread. */
    public void a(final g_2 result) {
        h.post(() -> listener.a(result, null));
    }

    /** Posts a result to the UI thread. */
    void post(Runnable action) {
        h.post(action);
    }

    /** The connection to the billing service; it reports OK to the state listener once bound. */
    public class a_2 implements ServiceConnection {
        public final e_2 stateListener;

        public a_2(e_2 stateListener, Object unused) {
            this.stateListener = stateListener;
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            a = 2;
            j = k = l = n = true;
            stateListener.a(z.m);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            a = 0;
        }
    }
}
