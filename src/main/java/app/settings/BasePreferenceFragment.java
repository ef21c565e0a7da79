/*
 * Shows a custom dialog fragment for background list preferences and leaves every other preference
 * type to the default dialog handling in the parent class. Settings screens that extend this class
 * get that behaviour.
 */
package app.settings;

import alpha.thunderstorm.free.livewallpaper.BackgroundListPreference;
import alpha.thunderstorm.free.livewallpaper.BackgroundPreferenceFragment;

import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;

public abstract class BasePreferenceFragment extends PreferenceFragmentCompat {
    @Override
    public void onDisplayPreferenceDialog(Preference preference) {
        BackgroundPreferenceFragment fragment = null;

        if (preference instanceof BackgroundListPreference) {
            fragment = BackgroundPreferenceFragment.newInstance(preference.getKey());
        }

        // Only a BackgroundListPreference gets the custom dialog. Every other preference falls
        // back to the default handling in super.onDisplayPreferenceDialog.
        if (fragment != null) {
            // The dialog gets this fragment as its target with request code 0. The tag string
            // names the shown dialog inside the parent fragment manager.
            fragment.setTargetFragment(this, 0);
            fragment.show(getParentFragmentManager(), "alpha.thunderstorm.free.livewallpaper.fragments.CustomXPreferenceFragment");
        } else {
            super.onDisplayPreferenceDialog(preference);
        }
    }
}
