package app.mimevex.ui;

import androidx.preference.Preference;

import com.aldero.mimevex.SettingsActivity;

/**
 * Declares no methods of its own; the fragment argument is ignored.
 */
public class NoOpPreferenceListener implements Preference.d_2 {
    public NoOpPreferenceListener(SettingsActivity.PreferenceFragment preferenceFragment) {
    }
}
