/*
 * Forwards a preference click to SettingsActivity.selectOption with option code 23, passing the
 * activity that hosts the owner fragment.
 */
package app.mimevex.ui;

import androidx.preference.Preference;

import com.aldero.mimevex.SettingsActivity;

public class AboutClickListener implements Preference.OnPreferenceClickListener {
    public final SettingsActivity.PreferenceFragment owner;

    public AboutClickListener(SettingsActivity.PreferenceFragment owner) {
        this.owner = owner;
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
        // Returning true reports the click as handled.
        SettingsActivity.selectOption((SettingsActivity) this.owner.getActivity(), 23);
        return true;
    }
}
