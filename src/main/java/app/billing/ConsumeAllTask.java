/*
 * Consumes every owned inapp purchase of one sku: run reads the purchases from the manager's
 * client and, for each one whose c() equals sku, shows a toast and schedules a ConsumeTask with
 * its token through whenConnected.
 */
package app.billing;

import com.aldero.tellomea.R;

public class ConsumeAllTask implements Runnable {
    public final BillingManager manager;
    public final String sku;

    public ConsumeAllTask(BillingManager manager, String sku) {
        this.manager = manager;
        this.sku = sku;
    }

    // Consume all purchases of sku
    @Override
    public void run() {
        // Reads manager.client directly, so the client must already exist; a nonzero response code
        // does nothing.
        b.a.a.a.j.a_2 purchasesResult = manager.client.a("inapp");
        if(purchasesResult.b.a==0) {
            for (b.a.a.a.j purchase : purchasesResult.a) {
                if (sku.equals(purchase.c())) {
                    BillingManager billingManager = manager;
                    String purchaseToken = purchase.b();
                    Util.showToast("Consuming...");
                    billingManager.whenConnected(new ConsumeTask(billingManager, purchaseToken));
                } else {
                    Util.showToast(Util.format(R.string.bill_error, "SKU not found"));
                }
            }
        }
    }
}
