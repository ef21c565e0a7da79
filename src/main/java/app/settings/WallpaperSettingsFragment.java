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
     * fragment that last ran v(). onResume, the listeners and the dialog all read them, so v()
     * must run first.
     */
    public static CheckBoxPreference cloudsPref, cloudsSoundPref, rainPref, rainSoundPref, thunderboltPref, thunderboltSoundPref, thunderboltTouchPref, displayMutePref, planePref, snowfallPref;
    public static SnowfallIntensitySeekBarPreference snowfallIntensityPref;
    public static PreferenceScreen ratePref;
    public static BackgroundListPreference backgroundListPref;
    public static CheckBoxPreference moonPref;
    public enum UncheckReason {
        UNCHECK_RAIN,
        UNCHECK_THUMDERBOLTS,
        UNCHECK_RAIN_AND_THUNDERBOLTS,
        UNCHECK_SNOWFALL
    }
    private FirebaseAnalytics analytics;

    /**
     * Rain or thunderbolts and snowfall are treated as exclusive. Each reason offers to clear the
     * conflicting side.
     */
    private void showUncheckDialog(UncheckReason reason) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        switch (reason) {
            case UNCHECK_RAIN:
                builder.setMessage(R.string.unckeck_rain)
                        .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                rainPref.E0(false);
                                rainSoundPref.k0(false);
                                // updateMuteState runs last so it sees the sound preferences after
                                // the change. The snowfall case skips it because no sound
                                // preference is touched.
                                updateMuteState(null, false);
                            }
                        });
                break;
            case UNCHECK_THUMDERBOLTS:
                builder.setMessage(R.string.unckeck_thunderbolts)
                        .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                thunderboltPref.E0(false);
                                thunderboltSoundPref.k0(false);
                                thunderboltTouchPref.k0(false);
                                updateMuteState(null, false);
                            }
                        });
                break;
            case UNCHECK_RAIN_AND_THUNDERBOLTS:
                builder.setMessage(R.string.unckeck_rain_and_thunderbolts)
                        .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                rainPref.E0(false);
                                rainSoundPref.k0(false);
                                thunderboltPref.E0(false);
                                thunderboltSoundPref.k0(false);
                                thunderboltTouchPref.k0(false);
                                updateMuteState(null, false);
                            }
                        });
                break;
            case UNCHECK_SNOWFALL:
                builder.setMessage(R.string.unckeck_snowfall)
                        .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                snowfallPref.E0(false);
                                snowfallIntensityPref.k0(false);
                            }
                        });
                break;
        }
        // With a null listener, "no" only dismisses the dialog and leaves every preference as it
        // was.
        builder.setNegativeButton(android.R.string.no, null);
        builder.show();
    }

    private Drawable loadDrawable(int resource) {
        return getResources().getDrawable(resource, null);
    }

    // The mute option stays enabled while a sound is being switched on or another enabled sound is still checked.
    private void updateMuteState(Preference preference, boolean isMuted) {
        // With isMuted true, k0(true) always runs. A worked case: with isMuted false and
        // preference rainSoundPref, k0(false) runs only if cloudsSoundPref and
        // thunderboltSoundPref each fail F() or D0(). A null preference exempts none of the three.
        if (isMuted == false && ((preference != null && preference.equals(cloudsSoundPref)) || (!cloudsSoundPref.F() || !cloudsSoundPref.D0()))
                && ((preference != null && preference.equals(rainSoundPref)) || (!rainSoundPref.F() || !rainSoundPref.D0()))
                && ((preference != null && preference.equals(thunderboltSoundPref)) || (!thunderboltSoundPref.F() || !thunderboltSoundPref.D0()))) {
            displayMutePref.k0(false);
        } else {
            displayMutePref.k0(true);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // This repeats what the change listeners do, so the dependent states match the parent
        // checkboxes each time the fragment resumes.
        if (cloudsPref.D0()) {
            cloudsSoundPref.k0(true);
        } else {
            cloudsSoundPref.k0(false);
        }
        if (rainPref.D0()) {
            rainSoundPref.k0(true);
        } else {
            rainSoundPref.k0(false);
        }
        if (thunderboltPref.D0()) {
            thunderboltSoundPref.k0(true);
            thunderboltTouchPref.k0(true);
        } else {
            thunderboltSoundPref.k0(false);
            thunderboltTouchPref.k0(false);
        }
        // This call comes after the sound preferences are updated, because the mute state is
        // computed from them.
        updateMuteState(null, false);
        if (snowfallPref.D0()) {
            snowfallIntensityPref.k0(true);
        } else {
            snowfallIntensityPref.k0(false);
        }
    }

    @Override
    public void v(Bundle savedInstanceState, String rootKey) {

        q().q(MyApplication.preferencesName);
        m(R.xml.wallpaper_settings_f);
        // Each key and cast must match R.xml.wallpaper_settings_f. A wrong type throws
        // ClassCastException, and a missing key leaves null, which fails at the k0 calls below.
        backgroundListPref = (BackgroundListPreference) a("list_scenery");
        moonPref = (CheckBoxPreference) a("checkbox_moon");
        cloudsPref = (CheckBoxPreference) a("checkbox_clouds");
        cloudsSoundPref = (CheckBoxPreference) a("checkbox_clouds_sound");
        rainPref = (CheckBoxPreference) a("checkbox_rain");
        rainSoundPref = (CheckBoxPreference) a("checkbox_rain_sound");
        thunderboltPref = (CheckBoxPreference) a("checkbox_thunderbolt");
        thunderboltSoundPref = (CheckBoxPreference) a("checkbox_thunderbolt_sound");
        thunderboltTouchPref = (CheckBoxPreference) a("checkbox_thunderbolt_on_touch");
        displayMutePref = (CheckBoxPreference) a("checkbox_display_mute");

        planePref = (CheckBoxPreference) a("checkbox_plane");
        snowfallPref = (CheckBoxPreference) a("checkbox_snowfall");
        snowfallIntensityPref = (SnowfallIntensitySeekBarPreference) a ("seekbar_snowfall_intensity");

        ratePref = (PreferenceScreen) a("intent_rate");

        // Every dependent preference starts at k0(true). onResume then re-derives the dependent
        // ones from their parent checkboxes.
        moonPref.k0(true);
        cloudsPref.k0(true);
        cloudsSoundPref.k0(true);
        rainPref.k0(true);
        rainSoundPref.k0(true);
        thunderboltPref.k0(true);
        thunderboltSoundPref.k0(true);
        thunderboltTouchPref.k0(true);
        snowfallPref.k0(true);
        snowfallIntensityPref.k0(true);
        planePref.k0(true);

        // The cast needs each resource to decode to a BitmapDrawable. Any other drawable type
        // throws ClassCastException.
        Bitmap bitmap1 = ((BitmapDrawable) loadDrawable(R.drawable.headphone)).getBitmap();
        // One 24x24 dp drawable is shared by all three sound preferences.
        BitmapDrawable bitmapDrawable1 = new BitmapDrawable(getResources(), Bitmap.createScaledBitmap(bitmap1, AppUtils.dpToPx(24, getActivity()), AppUtils.dpToPx(24, getActivity()), true));
        cloudsSoundPref.n0(bitmapDrawable1);
        rainSoundPref.n0(bitmapDrawable1);
        thunderboltSoundPref.n0(bitmapDrawable1);

        Bitmap bitmap2 = ((BitmapDrawable) loadDrawable(R.drawable.not_mute)).getBitmap();
        BitmapDrawable bitmapDrawable2 = new BitmapDrawable(getResources(), Bitmap.createScaledBitmap(bitmap2, AppUtils.dpToPx(24, getActivity()), AppUtils.dpToPx(24, getActivity()), true));
        displayMutePref.n0(bitmapDrawable2);

        Bitmap bitmap3 = ((BitmapDrawable) loadDrawable(R.drawable.avioneta1)).getBitmap();
        // The plane icon is scaled to 50x17 dp rather than square.
        BitmapDrawable bitmapDrawable3 = new BitmapDrawable(getResources(), Bitmap.createScaledBitmap(bitmap3, AppUtils.dpToPx(50, getActivity()), AppUtils.dpToPx(17, getActivity()), true));
        planePref.n0(bitmapDrawable3);

        analytics = FirebaseAnalytics.getInstance(getActivity());
        Preference.c_2 onBackgroundListPrefChangeListener = new Preference.c_2() {
            @Override
            public boolean a(Preference preference, Object newValue) {
                String stringValue = newValue.toString();
                // set the summary to reflect the new value
                int indexOfValue = backgroundListPref.J0(stringValue);
                // The index from J0 is used straight into K0(), so every possible value must map
                // to an index inside that array.
                backgroundListPref.u0(backgroundListPref.K0()[indexOfValue]);

                // Only entries 0 and 5 give moonPref k0(true). Every other index gives k0(false).
                if (indexOfValue == 0 || indexOfValue == 5) {
                    moonPref.k0(true);
                } else {
                    moonPref.k0(false);
                }

                return true;
            }
        };

        // Calling the listener once with N0() before registering it sets the summary and moonPref
        // from the current value at creation, not only on later changes.
        onBackgroundListPrefChangeListener.a(backgroundListPref, backgroundListPref.N0());
        backgroundListPref.r0(onBackgroundListPrefChangeListener);

        Preference.c_2 onCloudsPrefChangeListener = new Preference.c_2() {
            @Override
            public boolean a(Preference preference, Object newValue) {
                boolean isChecked = (boolean) newValue;
                if (isChecked) {
                    cloudsSoundPref.k0(true);
                } else {
                    cloudsSoundPref.k0(false);
                }
                updateMuteState(null, false);
                return true;
            }
        };

        cloudsPref.r0(onCloudsPrefChangeListener);

        Preference.c_2 onRainPrefChangeListener = new Preference.c_2() {
            @Override
            public boolean a(Preference preference, Object newValue) {
                boolean isChecked = (boolean) newValue;
                if (isChecked) {
                    rainSoundPref.k0(true);
                    // Turning rain on while snowfall is checked asks about snowfall. The rain
                    // change is still accepted, because the listener returns true.
                    if (snowfallPref.D0()) {
                        showUncheckDialog(UncheckReason.UNCHECK_SNOWFALL);
                    }
                } else {
                    rainSoundPref.k0(false);
                }
                updateMuteState(null, false);
                return true;
            }
        };

        rainPref.r0(onRainPrefChangeListener);

        Preference.c_2 onThunderboltPrefChangeListener = new Preference.c_2() {
            @Override
            public boolean a(Preference preference, Object newValue) {
                boolean isChecked = (boolean) newValue;
                if (isChecked) {
                    thunderboltSoundPref.k0(true);
                    thunderboltTouchPref.k0(true);
                } else {
                    thunderboltSoundPref.k0(false);
                    thunderboltTouchPref.k0(false);
                }
                updateMuteState(null, false);
                return true;
            }
        };

        thunderboltPref.r0(onThunderboltPrefChangeListener);

        ratePref.s0(new Preference.d_2() {
            @Override
            public boolean a(Preference preference) {
                startActivity(preference.n());
                Bundle params = new Bundle();
                params.putString("tag", "PrefsFragment");
                analytics.a("onClickRate", params);
                return true;
            }
        });

        Preference.c_2 onSnowfallPrefChangeListener = new Preference.c_2() {
            @Override
            public boolean a(Preference preference, Object newValue) {
                boolean isChecked = (boolean) newValue;
                if (isChecked) {
                    snowfallIntensityPref.k0(true);
                    // The combined check must come first. Otherwise a user with both rain and
                    // thunderbolts on would only be asked about rain.
                    if (rainPref.D0() && thunderboltPref.D0()) {
                        showUncheckDialog(UncheckReason.UNCHECK_RAIN_AND_THUNDERBOLTS);
                    } else if (rainPref.D0()) {
                        showUncheckDialog(UncheckReason.UNCHECK_RAIN);
                    } else if (thunderboltPref.D0()) {
                        showUncheckDialog(UncheckReason.UNCHECK_THUMDERBOLTS);
                    }
                } else {
                    snowfallIntensityPref.k0(false);
                }
                return true;
            }
        };
        snowfallPref.r0(onSnowfallPrefChangeListener);

        Preference.c_2 onSoundsPrefChangeListener = new Preference.c_2() {
            @Override
            public boolean a(Preference preference, Object newValue) {
                // The changing preference is passed so that updateMuteState skips its own F()/D0()
                // check and decides from newValue instead. newValue is cast to boolean, so only
                // these checkbox preferences may share this listener.
                updateMuteState(preference, (boolean) newValue);
                return true;
            }
        };
        cloudsSoundPref.r0(onSoundsPrefChangeListener);
        rainSoundPref.r0(onSoundsPrefChangeListener);
        thunderboltSoundPref.r0(onSoundsPrefChangeListener);
    }
}
