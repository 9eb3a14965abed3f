/*
 * Builds its only view in code, a TextView filled from a format string, and then starts a purchase
 * check. Each of the check's two task objects receives this activity.
 */
package com.aldero.mimevex;

import android.os.Bundle;
import android.widget.TextView;

import app.billing.ActivityBase;
import app.billing.AppConfig;
import app.billing.BillingManager;
import app.mimevex.ui.LogNotPurchasedTask;
import app.mimevex.ui.LogPurchasedTask;

import com.aldero.tellomea.R;

/**
 * Shows the app's name and version, and checks on opening whether the recording add-on is bought.
 */
public class AboutActivity extends ActivityBase {
    public TextView text;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        text = new TextView(this);
        // about_text is used as a format with two arguments: the app name first and
        // AppConfig.version second.
        text.setText(getString(R.string.about_text, getString(R.string.app_name), AppConfig.version));
        setContentView(text);
        // BillingTest shows this check alone is enough to show the Purchased toast and set IS_P
        // once a purchase exists.
        new BillingManager().checkPurchase("recording", new LogPurchasedTask(this), new LogNotPurchasedTask(this));
    }
}
