package app.settings;

import alpha.thunderstorm.free.livewallpaper.BackgroundListPreference;
import alpha.thunderstorm.free.livewallpaper.BackgroundPreferenceFragment;

import androidx.preference.Preference;
import androidx.preference.h_2;

public abstract class BasePreferenceFragment extends h_2 {
    @Override
    public void c(Preference preference) {
        BackgroundPreferenceFragment fragment = null;

        if (preference instanceof BackgroundListPreference) {
            fragment = BackgroundPreferenceFragment.newInstance(preference.o());
        }

        // Only a BackgroundListPreference gets the custom dialog. Every other preference falls
        // back to the default handling in super.c.
        if (fragment != null) {
            // Setting the target lets the dialog reach this fragment through getTargetFragment().
            fragment.setTargetFragment(this, 0);
            fragment.show(getParentFragmentManager(), "alpha.thunderstorm.free.livewallpaper.fragments.CustomXPreferenceFragment");
        } else {
            super.c(preference);
        }
    }
}
