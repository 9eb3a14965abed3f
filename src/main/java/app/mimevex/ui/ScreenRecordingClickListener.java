/*
 * Forwards a preference click to SettingsActivity.selectOption with option code 25 for the owner
 * fragment's host activity, and reports the click as handled.
 */
package app.mimevex.ui;

import androidx.preference.Preference;

import com.aldero.mimevex.SettingsActivity;

public class ScreenRecordingClickListener implements Preference.OnPreferenceClickListener {
    public final SettingsActivity.PreferenceFragment owner;

    public ScreenRecordingClickListener(SettingsActivity.PreferenceFragment owner) {
        this.owner = owner;
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
        SettingsActivity.selectOption((SettingsActivity) this.owner.getActivity(), 25);
        return true;
    }
}
