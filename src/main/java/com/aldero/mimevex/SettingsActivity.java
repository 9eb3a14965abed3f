/*
 * Hosts a preference fragment that fills the activity's content area from R.xml.preferences and
 * attaches listeners to five keys. Each listener receives the fragment itself. selectOption is the
 * static way to end the activity with a chosen option as its result code.
 */
package com.aldero.mimevex;

import android.os.Bundle;

import androidx.preference.PreferenceFragmentCompat;

import app.billing.ActivityBase;
import app.mimevex.ui.AboutClickListener;
import app.mimevex.ui.NoOpPreferenceListener;
import app.mimevex.ui.PurchaseClickListener;
import app.mimevex.ui.RerunTestClickListener;
import app.mimevex.ui.ScreenRecordingClickListener;

import com.aldero.tellomea.R;

/**
 * The settings screen. Its rows write the default SharedPreferences, which Settings2 reads; the
 * action rows return their option to MainActivity (request 29) as the result code.
 */
public class SettingsActivity extends ActivityBase {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Replacing into android.R.id.content puts the fragment in the root container, which is
        // also where BillingTest looks it up by that id.
        getSupportFragmentManager().beginTransaction().replace(android.R.id.content, new PreferenceFragment()).commit();
    }

    /**
     * The option itself is the result code, not RESULT_OK with extras, so a caller must read
     * resultCode to learn which row was chosen.
     */
    public static void selectOption(SettingsActivity activity, int option) {
        activity.setResult(option);
        activity.finish();
    }

    public static class PreferenceFragment extends PreferenceFragmentCompat {
        @Override
        public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
            // Each key below must exist in this XML. findPreference returns null for a missing
            // key, and the chained setter call would then throw.
            setPreferencesFromResource(R.xml.preferences, rootKey);
            findPreference("LOCALE").setOnPreferenceChangeListener(new NoOpPreferenceListener(this));
            findPreference("about").setOnPreferenceClickListener(new AboutClickListener(this));
            findPreference("rerun_test").setOnPreferenceClickListener(new RerunTestClickListener(this));
            findPreference("screen_recording").setOnPreferenceClickListener(new ScreenRecordingClickListener(this));
            findPreference("buy").setOnPreferenceClickListener(new PurchaseClickListener(this));
        }
    }
}
