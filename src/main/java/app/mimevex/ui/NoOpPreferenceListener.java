package app.mimevex.ui;

import androidx.preference.Preference;

import com.aldero.mimevex.SettingsActivity;

/**
 * Declares no methods of its own; the fragment argument is ignored. It accepts every change.
 */
public class NoOpPreferenceListener implements Preference.OnPreferenceChangeListener {
    public NoOpPreferenceListener(SettingsActivity.PreferenceFragment preferenceFragment) {
    }

    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        return true;
    }
}
