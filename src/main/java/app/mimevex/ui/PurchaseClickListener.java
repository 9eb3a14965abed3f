/*
 * Asks the user to confirm a purchase when the preference is clicked; the fragment argument is
 * unused.
 */
package app.mimevex.ui;

import androidx.preference.Preference;

import app.billing.BillingManager;
import app.billing.PurchaseLauncher;
import app.billing.Util;

import com.aldero.mimevex.SettingsActivity;
import com.aldero.tellomea.R;

public class PurchaseClickListener implements Preference.OnPreferenceClickListener {
    public PurchaseClickListener(SettingsActivity.PreferenceFragment owner) {
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
        // On confirm, a new BillingManager is created and a PurchaseLauncher for "recording" is
        // queued through whenConnected; no action is given for declining.
        Util.showConfirm(R.string.app_name, R.string.asktopurchase,
                () -> {
                    BillingManager billingManager = new BillingManager();
                    billingManager.whenConnected(new PurchaseLauncher(billingManager, "recording"));
                }, null);
        return true;
    }
}
