/*
 * Runnable that shows a "Not Purchased" toast; its AboutActivity argument is ignored.
 */
package app.mimevex.ui;

import app.billing.Util;

import com.aldero.mimevex.AboutActivity;

public class LogNotPurchasedTask implements Runnable {
    public LogNotPurchasedTask(AboutActivity aboutActivity) {
    }

    @Override
    public void run() {
        Util.showToast("Not Purchased");
    }
}
