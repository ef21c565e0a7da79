/*
 * Builds a weather wallpaper settings screen from an XML resource, with its values stored in a
 * named shared-preferences file, and keeps dependent options enabled or disabled according to
 * their parent checkboxes. Change listeners registered in onCreatePreferences enable the sound and
 * touch options when their effect is checked. They refresh the mute option through
 * updateMuteState, and they open a yes/no dialog from showUncheckDialog when snowfall is combined
 * with rain or thunderbolts. onResume applies the same enable rules again from the current checked
 * states. All of this works through static preference fields that onCreatePreferences must fill
 * first.
 */
package app.settings;

import alpha.thunderstorm.free.livewallpaper.BackgroundListPreference;
import alpha.thunderstorm.free.livewallpaper.MyApplication;
import alpha.thunderstorm.free.livewallpaper.R;
import alpha.thunderstorm.free.livewallpaper.SnowfallIntensitySeekBarPreference;
import alpha.thunderstorm.free.livewallpaper.service.AppUtils;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;

import androidx.preference.CheckBoxPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceScreen;

import com.google.firebase.analytics.FirebaseAnalytics;

public class WallpaperSettingsFragment extends BasePreferenceFragment {
    /**
     * These fields are static, so all instances share them and they hold the preferences of the
     * fragment that last ran onCreatePreferences(). onResume, the listeners and the dialog all
     * read them, so onCreatePreferences() must run first.
     */
    public static CheckBoxPreference cloudsPref, cloudsSoundPref, rainPref, rainSoundPref, thunderboltPref, thunderboltSoundPref, thunderboltTouchPref, displayMutePref, planePref, snowfallPref;
    public static SnowfallIntensitySeekBarPreference snowfallIntensityPref;
    public static PreferenceScreen ratePref;
    public static BackgroundListPreference backgroundListPref;
    public static CheckBoxPreference moonPref;
    /**
     * Each constant picks the message and the Yes action that showUncheckDialog builds. The
     * snowfall listener picks among the first three, and the rain and thunderbolt listeners use
     * UNCHECK_SNOWFALL.
     */
    public enum UncheckReason {
        UNCHECK_RAIN,
        UNCHECK_THUMDERBOLTS,
        UNCHECK_RAIN_AND_THUNDERBOLTS,
        UNCHECK_SNOWFALL
    }
    /**
     * Set in onCreatePreferences and read only by the rate click listener to log an event.
     */
    private FirebaseAnalytics analytics;

    /**
     * One builder gets a message and a Yes action that depend on the reason. The No button is
     * added for every reason and has no listener, so it only closes the dialog and leaves both
     * options checked. setChecked does not go through the change listeners, so each Yes action
     * disables the dependent options itself.
     */
    private void showUncheckDialog(UncheckReason reason) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        switch (reason) {
            case UNCHECK_RAIN:
                builder.setMessage(R.string.unckeck_rain)
                        .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                rainPref.setChecked(false);
                                rainSoundPref.setEnabled(false);
                                // rainSoundPref is now disabled, so it no longer counts toward
                                // keeping the mute option enabled.
                                updateMuteState(null, false);
                            }
                        });
                break;
            case UNCHECK_THUMDERBOLTS:
                builder.setMessage(R.string.unckeck_thunderbolts)
                        .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                thunderboltPref.setChecked(false);
                                thunderboltSoundPref.setEnabled(false);
                                thunderboltTouchPref.setEnabled(false);
                                updateMuteState(null, false);
                            }
                        });
                break;
            case UNCHECK_RAIN_AND_THUNDERBOLTS:
                builder.setMessage(R.string.unckeck_rain_and_thunderbolts)
                        .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                rainPref.setChecked(false);
                                rainSoundPref.setEnabled(false);
                                thunderboltPref.setChecked(false);
                                thunderboltSoundPref.setEnabled(false);
                                thunderboltTouchPref.setEnabled(false);
                                updateMuteState(null, false);
                            }
                        });
                break;
            case UNCHECK_SNOWFALL:
                builder.setMessage(R.string.unckeck_snowfall)
                        .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Snowfall has no sound option here, so this branch leaves the
                                // mute state alone.
                                snowfallPref.setChecked(false);
                                snowfallIntensityPref.setEnabled(false);
                            }
                        });
                break;
        }
        // With no matching case the dialog would still show, with only a No button and no message.
        builder.setNegativeButton(android.R.string.no, null);
        builder.show();
    }

    /**
     * Passes a null theme to Resources.getDrawable. Callers cast the result to BitmapDrawable, so
     * only bitmap resources may be passed here.
     */
    private Drawable loadDrawable(int resource) {
        return getResources().getDrawable(resource, null);
    }

    // The mute option stays enabled while a sound is being switched on or another enabled sound is still checked.
    private void updateMuteState(Preference preference, boolean isMuted) {
        // With isMuted true, setEnabled(true) always runs. A worked case: with isMuted false and
        // preference rainSoundPref, setEnabled(false) runs only if cloudsSoundPref and
        // thunderboltSoundPref each fail isEnabled() or isChecked(). A null preference exempts none of the three.
        if (isMuted == false && ((preference != null && preference.equals(cloudsSoundPref)) || (!cloudsSoundPref.isEnabled() || !cloudsSoundPref.isChecked()))
                && ((preference != null && preference.equals(rainSoundPref)) || (!rainSoundPref.isEnabled() || !rainSoundPref.isChecked()))
                && ((preference != null && preference.equals(thunderboltSoundPref)) || (!thunderboltSoundPref.isEnabled() || !thunderboltSoundPref.isChecked()))) {
            displayMutePref.setEnabled(false);
        } else {
            // Reached when the second argument is true, or when at least one of the three sound
            // options that is not the exempted one is both enabled and checked.
            displayMutePref.setEnabled(true);
        }
    }

    /**
     * Applies the enable rules of the clouds, rain, thunderbolt and snowfall listeners again,
     * using the current checked states. updateMuteState comes after the sound options are enabled
     * or disabled, because it reads isEnabled on them.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (cloudsPref.isChecked()) {
            cloudsSoundPref.setEnabled(true);
        } else {
            cloudsSoundPref.setEnabled(false);
        }
        if (rainPref.isChecked()) {
            rainSoundPref.setEnabled(true);
        } else {
            rainSoundPref.setEnabled(false);
        }
        if (thunderboltPref.isChecked()) {
            thunderboltSoundPref.setEnabled(true);
            thunderboltTouchPref.setEnabled(true);
        } else {
            thunderboltSoundPref.setEnabled(false);
            thunderboltTouchPref.setEnabled(false);
        }
        updateMuteState(null, false);
        if (snowfallPref.isChecked()) {
            snowfallIntensityPref.setEnabled(true);
        } else {
            snowfallIntensityPref.setEnabled(false);
        }
    }

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {

        // This call comes before addPreferencesFromResource so that the inflated preferences load
        // and store their values in the file named by MyApplication.preferencesName.
        getPreferenceManager().setSharedPreferencesName(MyApplication.preferencesName);
        addPreferencesFromResource(R.xml.wallpaper_settings_f);
        // Each key and cast must match R.xml.wallpaper_settings_f. A wrong type throws
        // ClassCastException, and a missing key leaves null, which fails at the setEnabled calls below.
        backgroundListPref = (BackgroundListPreference) findPreference("list_scenery");
        moonPref = (CheckBoxPreference) findPreference("checkbox_moon");
        cloudsPref = (CheckBoxPreference) findPreference("checkbox_clouds");
        cloudsSoundPref = (CheckBoxPreference) findPreference("checkbox_clouds_sound");
        rainPref = (CheckBoxPreference) findPreference("checkbox_rain");
        rainSoundPref = (CheckBoxPreference) findPreference("checkbox_rain_sound");
        thunderboltPref = (CheckBoxPreference) findPreference("checkbox_thunderbolt");
        thunderboltSoundPref = (CheckBoxPreference) findPreference("checkbox_thunderbolt_sound");
        thunderboltTouchPref = (CheckBoxPreference) findPreference("checkbox_thunderbolt_on_touch");
        displayMutePref = (CheckBoxPreference) findPreference("checkbox_display_mute");

        planePref = (CheckBoxPreference) findPreference("checkbox_plane");
        snowfallPref = (CheckBoxPreference) findPreference("checkbox_snowfall");
        snowfallIntensityPref = (SnowfallIntensitySeekBarPreference) findPreference("seekbar_snowfall_intensity");

        // Cast to PreferenceScreen; the click listener below starts the intent that this
        // preference carries.
        ratePref = (PreferenceScreen) findPreference("intent_rate");

        // Every dependent preference starts at setEnabled(true). onResume then re-derives the dependent
        // ones from their parent checkboxes.
        moonPref.setEnabled(true);
        cloudsPref.setEnabled(true);
        cloudsSoundPref.setEnabled(true);
        rainPref.setEnabled(true);
        rainSoundPref.setEnabled(true);
        thunderboltPref.setEnabled(true);
        thunderboltSoundPref.setEnabled(true);
        thunderboltTouchPref.setEnabled(true);
        snowfallPref.setEnabled(true);
        snowfallIntensityPref.setEnabled(true);
        planePref.setEnabled(true);

        // The bitmap is scaled with filtering to AppUtils.dpToPx(24, ...) for both width and
        // height. The one headphoneIcon object is then set on all three sound options.
        Bitmap headphoneBitmap = ((BitmapDrawable) loadDrawable(R.drawable.headphone)).getBitmap();
        BitmapDrawable headphoneIcon = new BitmapDrawable(getResources(), Bitmap.createScaledBitmap(headphoneBitmap, AppUtils.dpToPx(24, getActivity()), AppUtils.dpToPx(24, getActivity()), true));
        cloudsSoundPref.setIcon(headphoneIcon);
        rainSoundPref.setIcon(headphoneIcon);
        thunderboltSoundPref.setIcon(headphoneIcon);

        Bitmap notMuteBitmap = ((BitmapDrawable) loadDrawable(R.drawable.not_mute)).getBitmap();
        BitmapDrawable notMuteIcon = new BitmapDrawable(getResources(), Bitmap.createScaledBitmap(notMuteBitmap, AppUtils.dpToPx(24, getActivity()), AppUtils.dpToPx(24, getActivity()), true));
        displayMutePref.setIcon(notMuteIcon);

        Bitmap planeBitmap = ((BitmapDrawable) loadDrawable(R.drawable.avioneta1)).getBitmap();
        // The plane icon is not square: its width comes from 50 and its height from 17 through the
        // same dpToPx conversion.
        BitmapDrawable planeIcon = new BitmapDrawable(getResources(), Bitmap.createScaledBitmap(planeBitmap, AppUtils.dpToPx(50, getActivity()), AppUtils.dpToPx(17, getActivity()), true));
        planePref.setIcon(planeIcon);

        // Created with the activity as its context, before any listener that logs through it can
        // run.
        analytics = FirebaseAnalytics.getInstance(getActivity());
        Preference.OnPreferenceChangeListener onBackgroundListPrefChangeListener = new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                // On the first call newValue is getValue(), so the summary reflects the stored
                // value.
                String stringValue = newValue.toString();
                // set the summary to reflect the new value
                int indexOfValue = backgroundListPref.findIndexOfValue(stringValue);
                // The index from findIndexOfValue is used straight into getEntries(), so every possible value must map
                // to an index inside that array.
                backgroundListPref.setSummary(backgroundListPref.getEntries()[indexOfValue]);

                // Only entries 0 and 5 give moonPref setEnabled(true). Every other index gives setEnabled(false).
                if (indexOfValue == 0 || indexOfValue == 5) {
                    moonPref.setEnabled(true);
                } else {
                    moonPref.setEnabled(false);
                }

                // Returning true lets the preference store the new value.
                return true;
            }
        };

        // Calling the listener once with getValue() before registering it sets the summary and moonPref
        // from the current value at creation, not only on later changes.
        onBackgroundListPrefChangeListener.onPreferenceChange(backgroundListPref, backgroundListPref.getValue());
        backgroundListPref.setOnPreferenceChangeListener(onBackgroundListPrefChangeListener);

        Preference.OnPreferenceChangeListener onCloudsPrefChangeListener = new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                // The cast works because a checkbox preference hands its new state to the listener
                // as a Boolean.
                boolean isChecked = (boolean) newValue;
                if (isChecked) {
                    cloudsSoundPref.setEnabled(true);
                } else {
                    cloudsSoundPref.setEnabled(false);
                }
                // Called with null, so all three sound options are judged by their own flags. For
                // example, with clouds just unchecked and rain sound enabled and checked, the mute
                // option stays enabled.
                updateMuteState(null, false);
                return true;
            }
        };

        cloudsPref.setOnPreferenceChangeListener(onCloudsPrefChangeListener);

        Preference.OnPreferenceChangeListener onRainPrefChangeListener = new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                boolean isChecked = (boolean) newValue;
                if (isChecked) {
                    rainSoundPref.setEnabled(true);
                    // The check reads the stored snowfall state. The dialog does not block this
                    // listener, so rain is stored as checked whatever the user answers.
                    if (snowfallPref.isChecked()) {
                        showUncheckDialog(UncheckReason.UNCHECK_SNOWFALL);
                    }
                } else {
                    rainSoundPref.setEnabled(false);
                }
                updateMuteState(null, false);
                return true;
            }
        };

        // Registered only after the initial setEnabled calls above, so those calls never reach the
        // listener.
        rainPref.setOnPreferenceChangeListener(onRainPrefChangeListener);

        Preference.OnPreferenceChangeListener onThunderboltPrefChangeListener = new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                boolean isChecked = (boolean) newValue;
                if (isChecked) {
                    thunderboltSoundPref.setEnabled(true);
                    thunderboltTouchPref.setEnabled(true);
                    // As with rain, turning thunderbolts on while snowfall is checked asks about snowfall.
                    if (snowfallPref.isChecked()) {
                        showUncheckDialog(UncheckReason.UNCHECK_SNOWFALL);
                    }
                } else {
                    thunderboltSoundPref.setEnabled(false);
                    thunderboltTouchPref.setEnabled(false);
                }
                // Runs after thunderboltSoundPref has been enabled or disabled, so the mute
                // decision sees its new enabled state.
                updateMuteState(null, false);
                return true;
            }
        };

        thunderboltPref.setOnPreferenceChangeListener(onThunderboltPrefChangeListener);

        // A click opens the intent attached to the rate preference, then logs an "onClickRate"
        // event with a "tag" parameter. Returning true marks the click as handled.
        ratePref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                startActivity(preference.getIntent());
                Bundle params = new Bundle();
                params.putString("tag", "PrefsFragment");
                analytics.logEvent("onClickRate", params);
                return true;
            }
        });

        Preference.OnPreferenceChangeListener onSnowfallPrefChangeListener = new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                boolean isChecked = (boolean) newValue;
                if (isChecked) {
                    snowfallIntensityPref.setEnabled(true);
                    // The case with both options checked is tested first, so a single dialog
                    // covers both. The else-if chain means at most one dialog appears for each
                    // change.
                    if (rainPref.isChecked() && thunderboltPref.isChecked()) {
                        showUncheckDialog(UncheckReason.UNCHECK_RAIN_AND_THUNDERBOLTS);
                    } else if (rainPref.isChecked()) {
                        showUncheckDialog(UncheckReason.UNCHECK_RAIN);
                    } else if (thunderboltPref.isChecked()) {
                        showUncheckDialog(UncheckReason.UNCHECK_THUMDERBOLTS);
                    }
                } else {
                    // The snowfall listener never calls updateMuteState, because snowfall has no
                    // sound option here.
                    snowfallIntensityPref.setEnabled(false);
                }
                return true;
            }
        };
        // As with the other listeners, the change is stored right away, and any dialog only offers
        // to uncheck the other options afterwards.
        snowfallPref.setOnPreferenceChangeListener(onSnowfallPrefChangeListener);

        Preference.OnPreferenceChangeListener onSoundsPrefChangeListener = new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                // The changing preference is passed so that updateMuteState skips its own isEnabled()/isChecked()
                // check and decides from newValue instead. newValue is cast to boolean, so only
                // these checkbox preferences may share this listener.
                updateMuteState(preference, (boolean) newValue);
                return true;
            }
        };
        // One listener object is shared by all three sound checkboxes. The preference it receives
        // tells updateMuteState which of the three to judge by newValue.
        cloudsSoundPref.setOnPreferenceChangeListener(onSoundsPrefChangeListener);
        rainSoundPref.setOnPreferenceChangeListener(onSoundsPrefChangeListener);
        thunderboltSoundPref.setOnPreferenceChangeListener(onSoundsPrefChangeListener);
    }
}
