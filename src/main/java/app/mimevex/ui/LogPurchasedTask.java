/*
 * Runnable that shows a "Purchased" toast; its AboutActivity argument is ignored.
 */
package app.mimevex.ui;

import app.billing.Util;

import com.aldero.mimevex.AboutActivity;

public class LogPurchasedTask implements Runnable {
    public LogPurchasedTask(AboutActivity aboutActivity) {
    }

    @Override
    public void run() {
        Util.showToast("Purchased");
    }
}
