package com.aldero.mimevex;

import android.os.Bundle;

import androidx.preference.PreferenceFragmentCompat;

import app.billing.ActivityBase;
import app.mimevex.ui.NoOpPreferenceListener;
import app.mimevex.ui.Option23ClickListener;
import app.mimevex.ui.Option24ClickListener;
import app.mimevex.ui.Option25ClickListener;
import app.mimevex.ui.PurchaseClickListener;

import com.aldero.tellomea.R;

/**
 * The settings screen. Its rows write the default SharedPreferences, which Settings2 reads; the
 * action rows return their option to MainActivity (request 29) as the result code.
 */
public class SettingsActivity extends ActivityBase {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getSupportFragmentManager().beginTransaction().replace(android.R.id.content, new PreferenceFragment()).commit();
    }

    public static void selectOption(SettingsActivity activity, int option) {
        activity.setResult(option);
        activity.finish();
    }

    public static class PreferenceFragment extends PreferenceFragmentCompat {
        @Override
        public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
            setPreferencesFromResource(R.xml.preferences, rootKey);
            findPreference("LOCALE").setOnPreferenceChangeListener(new NoOpPreferenceListener(this));
            findPreference("about").setOnPreferenceClickListener(new Option23ClickListener(this));
            findPreference("rerun_test").setOnPreferenceClickListener(new Option24ClickListener(this));
            findPreference("screen_recording").setOnPreferenceClickListener(new Option25ClickListener(this));
            findPreference("buy").setOnPreferenceClickListener(new PurchaseClickListener(this));
        }
    }
}
