/*
 * Manages one billing client. whenConnected builds a fresh client when none is ready, starts
 * binding to the store's billing service and runs a caller's action from the setup listener, or
 * runs it at once when the client is ready. Purchase updates arrive in a, checkPurchase queries
 * owned inapp items, and both pass each purchase to handlePurchase, which sets IS_P for a
 * purchased "recording" item and acknowledges it once. ConsumeAllTask, ConsumeTask and
 * PurchaseLauncher read client directly and expect whenConnected to have built it.
 */
package app.billing;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.text.TextUtils;

import b.a.a.a.c0;
import b.a.a.a.d0;
import b.a.a.a.d_2;
import b.a.a.a.k0;
import b.a.a.a.n0;
import b.a.a.a.z;
import b.a.a.b.a_2;

import com.aldero.mimevex.MimeVexApp;
import com.aldero.tellomea.R;

import java.text.SimpleDateFormat;
import java.util.List;

public class BillingManager implements b.a.a.a.k {

    /**
     * Null until whenConnected first runs; replaced by a new client each time setup is needed.
     */
    public b.a.a.a.c_2 client;
    /**
     * Set true only by the setup listener and reset before each rebuild; whenConnected skips setup
     * only while this is true and client.a() holds.
     */
    public boolean connected = false;

    static {
        new SimpleDateFormat("dd.MM.yyyy HH:mm");
    }

    // Runs the action at once if the billing client is ready, else connects first and runs it when set up
    public final void whenConnected(final Runnable action) {
        // A rebuild happens when there is no client, the client is not ready, or no setup listener
        // has run since the last rebuild.
        if(client==null || !client.a() || !connected) {
            connected = false;
            MimeVexApp context = MimeVexApp.instance;
            if (context == null) {
                throw new IllegalArgumentException("Please provide a valid Context.");
            }
            d_2 newClient = new d_2(null, true, 0, context, this, 0);
            client = newClient;
            // Runs for the setup result: marks the manager connected and runs action, logging
            // instead of rethrowing any exception it throws.
            b.a.a.a.e_2 stateListener = new b.a.a.a.e_2() {
                @Override
                public void a(b.a.a.a.g_2 result) {
                    connected = true;
                    try {
                        action.run();
                    } catch (Exception e) {
                        Logger.logThrowable("Util RunOnUiThread", e);
                    }
                }
            };
            b.a.a.a.g_2 result;
            if (newClient.a()) {
                a_2.a("BillingClient", "Service connection is valid. No need to re-initialize.");
                result = z.m;
            } else {
                // The log texts give state 1 as a connect already running and 3 as a closed
                // client; any other value starts a new bind.
                int state = newClient.a;
                if (state == 1) {
                    a_2.b("BillingClient", "Client is already in the process of connecting to billing service.");
                    result = z.d;
                } else if (state == 3) {
                    a_2.b("BillingClient",
                            "Client was already closed and can't be reused. Please create another instance.");
                    result = z.n;
                } else {
                    // The state is set to 1 before binding so a second start on this client is
                    // refused; it returns to 0 below if binding never begins.
                    newClient.a = 1;
                    c0 broadcastManager = newClient.d;
                    d0 receiver = broadcastManager.b;
                    Context receiverContext = broadcastManager.a;
                    IntentFilter filter = new IntentFilter("com.android.vending.billing.PURCHASES_UPDATED");
                    if (!receiver.b_4) {
                        receiverContext.registerReceiver(receiver.c.b, filter);
                        receiver.b_4 = true;
                    }
                    a_2.a("BillingClient", "Starting in-app billing setup.");
                    // The connection object is given stateListener; after a successful bindService
                    // this method returns without calling the listener itself.
                    newClient.i = newClient.new a_2(stateListener, null);
                    Intent intent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
                    intent.setPackage("com.android.vending");
                    List<ResolveInfo> list = newClient.e.getPackageManager().queryIntentServices(intent, 0);
                    if (list != null && !list.isEmpty()) {
                        // Only the first service answering the bind intent is tried, and only if
                        // it belongs to the store package and names a class.
                        ServiceInfo serviceInfo = list.get(0).serviceInfo;
                        if (serviceInfo != null) {
                            String packageName = serviceInfo.packageName;
                            String name = serviceInfo.name;
                            String message;
                            if ("com.android.vending".equals(packageName) && name != null) {
                                ComponentName componentName = new ComponentName(packageName, name);
                                Intent explicitIntent = new Intent(intent);
                                explicitIntent.setComponent(componentName);
                                explicitIntent.putExtra("playBillingLibraryVersion", newClient.b_4);
                                if (newClient.e.bindService(explicitIntent, newClient.i, 1)) {
                                    a_2.a("BillingClient", "Service was bonded successfully.");
                                    return;
                                }
                                message = "Connection to Billing service is blocked.";
                            } else {
                                message = "The device doesn't have valid Play Store.";
                            }
                            a_2.b("BillingClient", message);
                        }
                    }
                    // Reached when no service matched, the match failed the checks, or bindService
                    // returned false.
                    newClient.a = 0;
                    a_2.a("BillingClient", "Billing service unavailable on device.");
                    result = z.c;
                }
            }
            // Every path that did not start a bind ends here, so action runs and connected becomes
            // true whatever result was reached.
            stateListener.a(result);
        }
        else {
            try {
                action.run();
            } catch (Exception e) {
                Logger.logThrowable("Util RunOnUiThread", e);
            }
        }
    }

    @Override
    public void a(b.a.a.a.g_2 g_2, List<b.a.a.a.j> list) {
        String errText;
        switch(g_2.a) {
            case -3:
                errText = Util.format(R.string.bill_unavailable, g_2.a);
                break;
            case 0:
                if(list!=null)
                    for (b.a.a.a.j j : list) {
                        handlePurchase(j);
                    }
                return;
            case 1:
                errText = Util.format(R.string.bill_cancelled);
                break;
            case 2:
                errText = Util.format(R.string.bill_unavailable, g_2.a);
                break;
            case -1:
                errText = Util.format(R.string.bill_unavailable, g_2.a);
                break;
            case 7:
                Settings2.getInstance().set(Settings2.SettingKey.IS_P, true);
                return;
            default:
                errText = Util.format(R.string.bill_error, g_2.a);

        }
        Util.showToast(errText);
    }

    /**
     * Acts only on purchases whose c() equals "recording", ignoring case. State 1 sets IS_P, and
     * when the purchase JSON has acknowledged set to false it shows a thank-you dialog and sends
     * an acknowledge; a missing field counts as acknowledged. State 2 shows a pending toast; any
     * other state, such as 0, shows bill_error with "PurchaseState 0".
     */
    public final void handlePurchase(b.a.a.a.j purchase) {
        if("recording".equalsIgnoreCase(purchase.c())) {
            if(purchase.a()== 1) {
                Settings2.getInstance().set(Settings2.SettingKey.IS_P, true);
                if(!purchase.c.optBoolean("acknowledged", true)) {
                    Util.showOkDialog(R.string.app_name, R.string.bill_thank);
                    if(!purchase.c.optBoolean("acknowledged", true)) {
                        String purchaseToken = purchase.b();
                        b.a.a.a.a_2 ackParams = new b.a.a.a.a_2(null);
                        ackParams.a = null;
                        ackParams.b = purchaseToken;
                        b.a.a.a.c_2 billingClient = client;
                        BillingCallback callback = new BillingCallback(this);
                        d_2 clientImpl = (d_2) billingClient;
                        // The acknowledge results are not passed on
                        if (!clientImpl.a()) {
                            b.a.a.a.g_2 notReady = z.n;
                        } else if (TextUtils.isEmpty(ackParams.b)) {
                            a_2.b("BillingClient", "Please provide a valid purchase token.");
                            b.a.a.a.g_2 invalidToken = z.i;
                        } else if (!clientImpl.n) {
                            b.a.a.a.g_2 notSupported = z.b_4;
                        } else if (clientImpl.a(new k0(clientImpl, ackParams, callback), 30000L, new n0(callback)) == null) {
                            clientImpl.b();
                        }
                    }
                    Logger.logEvent("p_ack");
                }
            }
            else if(purchase.a()==2)
                Util.showToastResource(R.string.bill_pending);
            else
                Util.showToast(Util.format(R.string.bill_error, "PurchaseState "+ purchase.a()));
        }
    }

    // Runs ifP when the sku was purchased, else ifN
    public void checkPurchase(final String sku, final Runnable ifP, final Runnable ifN) {
        // client.a is called inside the action, so the client that whenConnected built or checked
        // is the one queried.
        whenConnected(new Runnable() {
            @Override
            public void run() {
                b.a.a.a.j.a_2 purchasesResult = client.a("inapp");
                if (purchasesResult.b.a == 0) {
                    boolean found = false;
                    // Every purchase with a matching sku goes to handlePurchase, not just the
                    // first.
                    for (b.a.a.a.j purchase : purchasesResult.a) {
                        if (sku.equals(purchase.c())) {
                            handlePurchase(purchase);
                            found = true;
                        }
                    }
                    Runnable next = found ? ifP : ifN;
                    if (next != null) {
                        Util.runOnUiThread(next);
                    }
                }
            }
        });
    }
}
