/*
 * Checks BillingManager's purchase check and purchase flow for the "recording" product, with and
 * without a resolvable billing service. check() reports which of its two actions ran, and
 * awaitToast polls the main looper for toast text. installStore registers the service so that
 * binding can succeed. The IS_P setting is asserted as the visible sign of an unlock.
 */
package app.billing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.os.Looper;

import androidx.preference.PreferenceFragmentCompat;

import com.aldero.mimevex.AboutActivity;
import com.aldero.mimevex.MimeVexApp;
import com.aldero.mimevex.SettingsActivity;
import com.aldero.tellomea.R;

import java.util.concurrent.atomic.AtomicReference;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Issue 8: buying the recording add-on and checking for it, against the billing stand-in. */
@RunWith(RobolectricTestRunner.class)
public class BillingTest {

    @After
    public void tearDown() {
        host.Host.stop(); // the screens' watchdog would otherwise talk to the next test's drone
    }

    /**
     * Runs the tasks already posted to the paused main looper, so posted callbacks and toasts get
     * their turn.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the toast shows text, for at most two seconds. */
    private static String awaitToast(String prefix) throws InterruptedException {
        // Two hundred rounds with a 10 ms sleep give about two seconds. After that the latest
        // toast is returned anyway, so a failing assertEquals shows whatever text was last shown.
        for (int i = 0; i < 200; i++) {
            idle();
            String text = ShadowToast.getTextOfLatestToast();
            if (text != null && text.startsWith(prefix)) return text;
            Thread.sleep(10);
        }
        return ShadowToast.getTextOfLatestToast();
    }

    /** Makes the Play Store's billing service resolve and bind, as on a phone with the store. */
    private static void installStore() {
        // Registers a resolve result for the billing BIND intent aimed at com.android.vending, so
        // the app's package manager finds that service. The first two tests run without it.
        ResolveInfo info = new ResolveInfo();
        info.serviceInfo = new ServiceInfo();
        info.serviceInfo.packageName = "com.android.vending";
        info.serviceInfo.name = "BillingService";
        Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
        shadowOf(MimeVexApp.instance.getPackageManager()).addResolveInfoForIntent(bind, info);
    }

    private static String check(BillingManager manager) {
        // Starts at "none", so a check that runs neither action before idle() returns shows up as
        // "none" rather than as either result.
        AtomicReference<String> ran = new AtomicReference<>("none");
        manager.checkPurchase("recording", () -> ran.set("purchased"), () -> ran.set("not purchased"));
        idle();
        return ran.get();
    }

    @Test
    public void unpaidCheckRunsNotPurchasedAction() {
        // With no store registered, the check runs the not-purchased action and IS_P stays false.
        assertEquals("not purchased", check(new BillingManager()));
        assertFalse(Settings2.getInstance().getBoolean(Settings2.SettingKey.IS_P));
    }

    @Test
    public void buyActionConfirmsThenEndsInUnavailableMessage() throws Exception {
        SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        PreferenceFragmentCompat fragment =
                (PreferenceFragmentCompat) activity.getSupportFragmentManager().findFragmentById(android.R.id.content);
        fragment.findPreference("buy").performClick();
        idle();
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.asktopurchase), shadowOf(confirm).getMessage());
        // Accepting the confirmation starts the purchase. With no store, the expected toast is
        // bill_unavailable formatted with -1, and nothing is unlocked.
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals(Util.format(R.string.bill_unavailable, -1), awaitToast("Billing"));
        assertFalse(Settings2.getInstance().getBoolean(Settings2.SettingKey.IS_P));
    }

    @Test
    public void addedPurchaseUnlocksAndConsumeAllTaskConsumesIt() throws Exception {
        installStore();
        // The purchase is added after installStore and before AboutActivity runs its own check on
        // creation.
        b.a.a.a.d_2.addPurchase(MimeVexApp.instance, "recording");
        Robolectric.buildActivity(AboutActivity.class).setup();
        assertEquals("Purchased", awaitToast("Purchased"));
        assertTrue(Settings2.getInstance().getBoolean(Settings2.SettingKey.IS_P));

        BillingManager manager = new BillingManager();
        assertEquals("purchased", check(manager));
        // After ConsumeAllTask runs and its "Consumed " toast appears, the same manager's next
        // check runs the not-purchased action.
        new ConsumeAllTask(manager, "recording").run();
        assertTrue(awaitToast("Consumed ").startsWith("Consumed "));
        assertEquals("not purchased", check(manager));
    }

    @Test
    public void pendingPurchaseDoesNotUnlock() throws Exception {
        Robolectric.buildActivity(AboutActivity.class).setup();
        // The purchase JSON goes straight to handlePurchase. Its purchaseState leads to the
        // bill_pending toast, and IS_P stays false.
        new BillingManager().handlePurchase(new b.a.a.a.j("{\"productId\":\"recording\",\"purchaseState\":4}"));
        assertEquals(Util.getString(R.string.bill_pending), awaitToast("Your purchase"));
        assertFalse(Settings2.getInstance().getBoolean(Settings2.SettingKey.IS_P));
    }
}
