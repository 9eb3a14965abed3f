/*
 * Starts a purchase of one inapp sku. run queries the sku's details with a 30000 ms timeout; the
 * listener checks the response code, picks the details whose productId equals sku and builds
 * launch parameters with only those details set. It then validates them against the client's
 * feature flags, asks the service for a buy intent within 5000 ms and starts ProxyBillingActivity
 * from the current activity. Outcomes are shown as toasts: bill_starting on success,
 * bill_unavailable or bill_error otherwise, while launch code 7 sets IS_P instead.
 */
package app.billing;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import b.a.a.a.d_2;
import b.a.a.a.e0;
import b.a.a.a.g0;
import b.a.a.a.z;

import com.android.billingclient.api.ProxyBillingActivity;
import com.aldero.mimevex.MimeVexApp;
import com.aldero.tellomea.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

public class PurchaseLauncher implements Runnable {
    public final BillingManager manager;
    public final String sku;

    public PurchaseLauncher(BillingManager manager, String sku) {
        this.manager = manager;
        this.sku = sku;
    }

    @Override
    public void run() {
        ArrayList<String> skuList = new ArrayList<>();
        skuList.add(sku);
        // arrayList, a copy of skuList, is the list actually sent with the details query.
        ArrayList<String> arrayList = new ArrayList<>(skuList);
        b.a.a.a.c_2 client = manager.client;
        // Handles the details result: codes -3, -1, 6 and 2 show bill_unavailable with the code,
        // any other nonzero code shows bill_error such as "SKUDetails: 5", and only 0 goes on to
        // the launch.
        b.a.a.a.m listener = new b.a.a.a.m() {
            @Override
            public void a(b.a.a.a.g_2 result, List<b.a.a.a.l> list) {
                String errText=null;
                switch(result.a) {
                    case -3:
                    case -1:
                    case 6:
                    case 2:
                        errText = Util.format(R.string.bill_unavailable, result.a);
                        break;
                    case 0:
                        break;
                    default:
                        String err = "SKUDetails: " + result.a;
                        errText = Util.format(R.string.bill_error, err);
                }
                if(errText!=null) {
                    Util.showToast(errText);
                    return;
                }

                b.a.a.a.l skuDetails = null;
                // The list is read without a null check, so on code 0 it must be non-null; the
                // first entry whose productId equals sku is taken.
                for (b.a.a.a.l l : list) {
                    if(sku.equals(l.b.optString("productId"))) {
                        skuDetails = l;
                        break;
                    }
                }

                // Without matching details nothing can be launched, so the user is told to check
                // for an app update.
                if(skuDetails==null) {
                    Util.showToast(Util.format(R.string.bill_error, "Check for App Update!"));
                    return;
                }

                // Every optional launch field stays null or 0 and h is false, so only the details
                // in g shape the request below.
                b.a.a.a.f_2 skuDetailsParams = new b.a.a.a.f_2();
                String developerId = null;
                skuDetailsParams.a = developerId;
                String accountId = null;
                skuDetailsParams.b = accountId;
                String obfuscatedProfileId = null;
                skuDetailsParams.e = obfuscatedProfileId;
                String skuToReplace = null;
                skuDetailsParams.c = skuToReplace;
                String oldSkuPurchaseToken = null;
                skuDetailsParams.d = oldSkuPurchaseToken;
                int prorationMode = 0;
                skuDetailsParams.f = prorationMode;

                skuDetailsParams.g = skuDetails;
                skuDetailsParams.h = false;

                b.a.a.a.c_2 billingClient = manager.client;
                // The purchase screen is started from the app's current activity, which must be
                // non-null when this listener runs.
                final Activity activity = MimeVexApp.instance.currentActivity;
                d_2 clientImpl = (d_2) billingClient;

                // Launch the billing flow; every result but success is also passed to the client
                b.a.a.a.g_2 launchResult;
                boolean launched = false;
                // Checks run in order and the first failure wins: client not ready, null sku id,
                // null type, unsupported subscriptions, unsupported replacement, then extras the
                // client can't take. For example details without "type" give z.l even if later
                // checks would fail too.
                if (!clientImpl.a()) {
                    launchResult = z.n;
                } else {
                    b.a.a.a.l selected = skuDetailsParams.g;
                    String skuType = selected == null ? null : selected.b.optString("type");
                    String skuId = selected == null ? null : selected.b.optString("productId");
                    boolean hasRewardToken = selected != null && selected.b.has("rewardToken");
                    boolean isReplace = skuDetailsParams.c != null;
                    if (skuId == null) {
                        b.a.a.b.a_2.b("BillingClient", "Please fix the input params. SKU can't be null.");
                        launchResult = z.k;
                    } else if (skuType == null) {
                        b.a.a.b.a_2.b("BillingClient", "Please fix the input params. SkuType can't be null.");
                        launchResult = z.l;
                    } else if (skuType.equals("subs") && !clientImpl.j) {
                        // Reached only when the details report type "subs" and flag j is off.
                        b.a.a.b.a_2.b("BillingClient", "Current client doesn't support subscriptions.");
                        launchResult = z.p;
                    } else if (isReplace && !clientImpl.k) {
                        b.a.a.b.a_2.b("BillingClient", "Current client doesn't support subscriptions update.");
                        launchResult = z.q;
                    } else if ((skuDetailsParams.h || skuDetailsParams.b != null || skuDetailsParams.a != null
                            || skuDetailsParams.e != null || skuDetailsParams.f != 0 || skuDetailsParams.g.a() != null)
                            && !clientImpl.l || hasRewardToken && !clientImpl.l) {
                        // With h, a, b, e and f unset above, this is reached only for a non-null
                        // g.a() or a reward token on a client without flag l.
                        b.a.a.b.a_2.b("BillingClient", "Current client doesn't support extra params for buy intent.");
                        launchResult = z.h;
                    } else {
                        b.a.a.b.a_2.a("BillingClient",
                                "Constructing buy intent for " + skuId + ", item type: " + skuType);
                        // With flag l the buy intent call carries an extras Bundle; without it one
                        // of two other callables is chosen by isReplace.
                        Callable callable;
                        if (clientImpl.l) {
                            boolean enablePendingPurchases = clientImpl.n;
                            boolean pendingPurchasesSupported = clientImpl.r;
                            String libraryVersion = clientImpl.b_4;
                            // Each extra is added only when set, so a default request carries the
                            // library version plus any pending-purchase, skuDetailsToken, package
                            // name and account entries that apply.
                            Bundle extraParams = new Bundle();
                            extraParams.putString("playBillingLibraryVersion", libraryVersion);
                            int mode = skuDetailsParams.f;
                            if (mode != 0) {
                                extraParams.putInt("prorationMode", mode);
                            }
                            if (!TextUtils.isEmpty(skuDetailsParams.b)) {
                                extraParams.putString("accountId", skuDetailsParams.b);
                            }
                            if (!TextUtils.isEmpty(skuDetailsParams.e)) {
                                extraParams.putString("obfuscatedProfileId", skuDetailsParams.e);
                            }
                            if (skuDetailsParams.h) {
                                extraParams.putBoolean("vr", true);
                            }
                            if (!TextUtils.isEmpty(skuDetailsParams.c)) {
                                extraParams.putStringArrayList("skusToReplace",
                                        new ArrayList<>(Arrays.asList(new String[]{skuDetailsParams.c})));
                            }
                            if (!TextUtils.isEmpty(skuDetailsParams.d)) {
                                extraParams.putString("oldSkuPurchaseToken", skuDetailsParams.d);
                            }
                            if (!TextUtils.isEmpty(skuDetailsParams.a)) {
                                extraParams.putString("developerId", skuDetailsParams.a);
                            }
                            if (enablePendingPurchases && pendingPurchasesSupported) {
                                extraParams.putBoolean("enablePendingPurchases", true);
                            }
                            // selected is non-null here because skuId was checked above, and
                            // optString returns an empty string for a missing key, so an absent
                            // token is skipped.
                            if (!selected.b.optString("skuDetailsToken").isEmpty()) {
                                extraParams.putString("skuDetailsToken", selected.b.optString("skuDetailsToken"));
                            }
                            if (!TextUtils.isEmpty(selected.a())) {
                                extraParams.putString("skuPackageName", selected.a());
                            }
                            // The f and g values are sent only with a reward token and only when
                            // nonzero.
                            if (hasRewardToken) {
                                extraParams.putString("rewardToken", selected.b.optString("rewardToken"));
                                int childDirected = clientImpl.f;
                                if (childDirected != 0) {
                                    extraParams.putInt("childDirected", childDirected);
                                }
                                int underAgeOfConsent = clientImpl.g;
                                if (underAgeOfConsent != 0) {
                                    extraParams.putInt("underAgeOfConsent", underAgeOfConsent);
                                }
                            }
                            if (!TextUtils.isEmpty(clientImpl.t)) {
                                extraParams.putString("accountName", clientImpl.t);
                            }
                            // Version 9 when n is set, else 7 when h is set, else 6; h is false
                            // here, so a client without n asks for version 6.
                            int apiVersion = clientImpl.n ? 9 : skuDetailsParams.h ? 7 : 6;
                            callable = new b.a.a.a.s(clientImpl, apiVersion, skuId, skuType, extraParams);
                        } else {
                            callable = isReplace ? new b.a.a.a.r(clientImpl, skuDetailsParams, skuId)
                                    : new b.a.a.a.u(clientImpl, skuId, skuType);
                        }
                        // The buy intent work gets 5000 ms both to be scheduled and in future.get;
                        // a timeout or cancel yields z.o, any other exception z.n.
                        Future future = clientImpl.a(callable, 5000L, null);
                        try {
                            Bundle buyIntentBundle = (Bundle) future.get(5000L, TimeUnit.MILLISECONDS);
                            // A nonzero code from the bundle is wrapped with its debug message
                            // into launchResult, so the toast below shows that code.
                            int responseCode = b.a.a.b.a_2.b(buyIntentBundle, "BillingClient");
                            String debugMessage = b.a.a.b.a_2.a(buyIntentBundle, "BillingClient");
                            if (responseCode != 0) {
                                b.a.a.b.a_2.b("BillingClient",
                                        "Unable to buy item, Error response code: " + responseCode);
                                b.a.a.a.g_2.a_2 resultBuilder = b.a.a.a.g_2.a();
                                resultBuilder.a = responseCode;
                                resultBuilder.b = debugMessage;
                                launchResult = resultBuilder.a();
                            } else {
                                Intent intent = new Intent(activity, ProxyBillingActivity.class);
                                intent.putExtra("result_receiver", clientImpl.u);
                                intent.putExtra("BUY_INTENT",
                                        (PendingIntent) buyIntentBundle.getParcelable("BUY_INTENT"));
                                activity.startActivity(intent);
                                launchResult = z.m;
                                launched = true;
                            }
                        } catch (TimeoutException | CancellationException e) {
                            b.a.a.b.a_2.b("BillingClient",
                                    "Time out while launching billing flow: ; for sku: " + skuId + "; try to reconnect");
                            launchResult = z.o;
                        } catch (Exception e) {
                            b.a.a.b.a_2.b("BillingClient",
                                    "Exception while launching billing flow: ; for sku: " + skuId + "; try to reconnect");
                            launchResult = z.n;
                        }
                    }
                }
                if (!launched) {
                    clientImpl.a(launchResult);
                }

                String errText2=null;

                // Codes -3, -1 and 2 show bill_unavailable; 0 shows bill_starting; 7 sets IS_P and
                // returns without a toast; others show bill_error, e.g. "launchBillingFlow: 4".
                // Unlike the details switch, code 6 lands in default here.
                switch(launchResult.a) {
                    case -3:
                    case -1:
                    case 2:
                        errText2 = Util.format(R.string.bill_unavailable, launchResult.a);
                        break;
                    case 0:
                        break;
                    case 7:
                        Settings2.getInstance().set(Settings2.SettingKey.IS_P, true);
                        return;
                    default:
                        String err2 = "launchBillingFlow: " + launchResult.a;
                        errText2 = Util.format(R.string.bill_error, err2);
                }
                if(errText2!=null)
                    Util.showToast(errText2);
                else
                    Util.showToastResource(R.string.bill_starting);
            }
        };
        // The details query: z.n if the client is not ready, otherwise the query is scheduled with
        // a 30000 ms timeout.
        d_2 clientImpl = (d_2) client;
        b.a.a.a.g_2 result;
        if(!clientImpl.a()) {
            result = z.n;
        }
        else if(TextUtils.isEmpty("inapp")) {
            b.a.a.b.a_2.b("BillingClient", "Please fix the input params. SKU type can't be empty.");
            result = z.g;
        }
        else {
            // A non-null return means the query was scheduled and run leaves; otherwise the result
            // of clientImpl.b() goes to the listener.
            if (clientImpl.a(new e0(clientImpl, "inapp", arrayList, null, listener), 30000L, new g0(listener)) != null) {
                return;
            }
            result = clientImpl.b();
        }
        // Every unscheduled path reaches the listener with a null list; the listener reads the
        // list only on code 0.
        listener.a(result, null);
    }
}
