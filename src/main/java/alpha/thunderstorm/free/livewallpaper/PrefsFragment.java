/*
 * Builds the wallpaper's settings screen. onCreate inflates the preference XML, stores each
 * preference in a static field, gives the sound, mute and plane options scaled icons, and attaches
 * listeners that log Firebase Analytics events and keep related options consistent. Rain and
 * thunderbolt can be turned on only while snowfall is unchecked. Unchecking snowfall, or
 * unchecking rain or thunderbolt while the other is on, shows a Yes/No dialog from
 * showUncheckDialog. Listeners and dialogs set checkboxes directly, and onResume then works out
 * again which dependent options are enabled. The static fields, and the static dialog helpers that
 * read them, are null until onCreate has run.
 */
package alpha.thunderstorm.free.livewallpaper;

import alpha.thunderstorm.free.livewallpaper.service.AppUtils;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceScreen;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.HashMap;

public class PrefsFragment extends PreferenceFragment {

    /**
     * Assigned in onCreate from findPreference. They are static so that isDialogShowing and
     * showDialog can reach them without an instance, which means each new fragment's onCreate
     * overwrites the previous one's references.
     */
    public static ListPreference sceneryList;
    public static CheckBoxPreference moon;
    public static CheckBoxPreference clouds;
    public static CheckBoxPreference cloudsSound;
    public static CheckBoxPreference rain;
    public static CheckBoxPreference rainSound;
    public static CheckBoxPreference thunderbolt;
    public static CheckBoxPreference thunderboltSound;
    public static CheckBoxPreference thunderboltOnTouch;
    public static CheckBoxPreference displayMute;
    public static CheckBoxPreference plane;
    public static CheckBoxPreference snowfall;
    public static Preference snowfallIntensity;
    public static PreferenceScreen rateScreen;

    /**
     * Set in onCreate before any listener is attached, because every change listener below logs
     * through it.
     */
    FirebaseAnalytics analytics;

    /**
     * On API 21 and up this uses the theme-aware getDrawable overload with no theme. Older
     * releases fall back to the single-argument form, which is the only one they have.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private Drawable loadDrawable(int resourceId) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            return getResources().getDrawable(resourceId, null);
        } else {
            return getResources().getDrawable(resourceId);
        }
    }

    /**
     * Picks the message and the Yes action from dialogType. Every enum value has a case, so
     * message is always a real string resource by the time it is used. No only dismisses the
     * dialog. The Yes actions call setChecked, which does not go through the change listeners, so
     * they log no analytics and leave dependent options alone until onResume.
     */
    private void showUncheckDialog(DialogType dialogType) {
        int message = -1;
        Dialog.OnClickListener onYesClickListener = null;

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());

        switch (dialogType) {
            case UNCHECK_SNOWFALL:
                message = R.string.unckeck_snowfall;
                onYesClickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        //Turn off the preference
                        snowfall.setChecked(false);
                    }
                };
                break;
            case UNCHECK_THUMDERBOLTS:
                message = R.string.unckeck_thunderbolts;
                onYesClickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        //Turn off thunderbolts
                        thunderbolt.setChecked(false);
                    }
                };
                break;
            case UNCHECK_RAIN:
                message = R.string.unckeck_rain;
                onYesClickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        //Turn off rain
                        rain.setChecked(false);
                    }
                };
                break;

            case UNCHECK_RAIN_AND_THUNDERBOLTS:
                message = R.string.unckeck_rain_and_thunderbolts;
                onYesClickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        //Turn off rain and thunderbolts
                        rain.setChecked(false);
                        thunderbolt.setChecked(false);
                    }
                };
                break;
        }
        // Building and showing the dialog here, after the switch, gives all four cases the same
        // button layout.
        alertDialogBuilder
                .setMessage(message)
                .setPositiveButton(android.R.string.yes, onYesClickListener)
                .setNegativeButton(android.R.string.no, null);

        alertDialogBuilder.show();
    }

    // Disables the mute option when no enabled sound stays checked; pref is the one changing to the given value.
    final void updateDisplayMuteEnabled(Preference pref, Object enabled) {
        // The mute option is disabled only when the new value is false and each of the three sound
        // boxes is the one being changed, disabled, or unchecked. Example: when rainSound is
        // turned off while cloudsSound is unchecked and thunderboltSound is disabled, every clause
        // holds and mute is disabled. If any value is true, mute stays enabled. The enabled
        // argument is unboxed, so it must be a Boolean.
        if (!(boolean) enabled
                && (pref != null && pref.equals(cloudsSound) || !cloudsSound.isEnabled() || !cloudsSound.isChecked())
                && (pref != null && pref.equals(rainSound) || !rainSound.isEnabled() || !rainSound.isChecked())
                && (pref != null && pref.equals(thunderboltSound) || !thunderboltSound.isEnabled() || !thunderboltSound.isChecked())) {
            displayMute.setEnabled(false);
        } else {
            displayMute.setEnabled(true);
        }
    }

    /**
     * getDialog is non-null only while the list preference has a dialog, so this returns false
     * before the scenery list has ever been opened.
     */
    public static boolean isDialogShowing() {
        Dialog dialog = sceneryList.getDialog();
        return (dialog != null && dialog.isShowing());
    }

    /**
     * Only shows again a dialog that already exists. It does nothing if the scenery list has never
     * opened one.
     */
    public static void showDialog() {
        Dialog dialog = sceneryList.getDialog();
        if (dialog != null) {
            dialog.show();
        }
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);

        // The preference keys below must match this XML. A missing key makes findPreference return
        // null, and the setEnabled calls that follow then throw.
        addPreferencesFromResource(R.xml.wallpaper_settings_f);

        sceneryList = (ListPreference) findPreference("list_scenery");
        moon = (CheckBoxPreference) findPreference("checkbox_moon");
        clouds = (CheckBoxPreference) findPreference("checkbox_clouds");
        cloudsSound = (CheckBoxPreference) findPreference("checkbox_clouds_sound");
        rain = (CheckBoxPreference) findPreference("checkbox_rain");
        rainSound = (CheckBoxPreference) findPreference("checkbox_rain_sound");
        thunderbolt = (CheckBoxPreference) findPreference("checkbox_thunderbolt");
        thunderboltSound = (CheckBoxPreference) findPreference("checkbox_thunderbolt_sound");
        thunderboltOnTouch = (CheckBoxPreference) findPreference("checkbox_thunderbolt_on_touch");
        displayMute = (CheckBoxPreference) findPreference("checkbox_display_mute");
        plane = (CheckBoxPreference) findPreference("checkbox_plane");
        snowfall = (CheckBoxPreference) findPreference("checkbox_snowfall");
        snowfallIntensity = findPreference("seekbar_snowfall_intensity");
        rateScreen = (PreferenceScreen) findPreference("intent_rate");


        // All options start enabled here. onResume, which runs after onCreate, disables the
        // dependent ones whose parent is unchecked.
        moon.setEnabled(true);

        clouds.setEnabled(true);
        cloudsSound.setEnabled(true);

        rain.setEnabled(true);
        rainSound.setEnabled(true);

        thunderbolt.setEnabled(true);
        thunderboltSound.setEnabled(true);
        thunderboltOnTouch.setEnabled(true);

        snowfall.setEnabled(true);
        snowfallIntensity.setEnabled(true);

        plane.setEnabled(true);


        //Imagen de los auriculares
        Bitmap b = (((BitmapDrawable) loadDrawable(R.drawable.headphone)).getBitmap());

        // The cast requires a bitmap resource. Any other drawable type throws ClassCastException.
        // The icon is scaled to AppUtils.dpToPx(24, ...) in both dimensions and shared by the three sound
        // options.
        Bitmap headphonesIcon = Bitmap.createScaledBitmap
                (b, AppUtils.dpToPx(24, getActivity().getApplicationContext()), AppUtils.dpToPx(24, getActivity().getApplicationContext()), true);

        // The two-argument BitmapDrawable constructor takes the resources' display density into
        // account. One drawable instance is shared by all three sound checkboxes.
        Drawable headphonesIconDrawable = new BitmapDrawable(getResources(), headphonesIcon);

        cloudsSound.setIcon(headphonesIconDrawable);
        rainSound.setIcon(headphonesIconDrawable);
        thunderboltSound.setIcon(headphonesIconDrawable);

        //Nota icono
        Bitmap n = (((BitmapDrawable) loadDrawable(R.drawable.not_mute)).getBitmap());

        // The note icon uses the same 24 dp square size as the headphones icon, and only the mute
        // option uses it.
        Bitmap notIcon = Bitmap.createScaledBitmap
                (n, AppUtils.dpToPx(24, getActivity().getApplicationContext()), AppUtils.dpToPx(24, getActivity().getApplicationContext()), true);

        Drawable notIconDrawable = new BitmapDrawable(getResources(), notIcon);

        displayMute.setIcon(notIconDrawable);

        //Avioneta icono
        Bitmap a = (((BitmapDrawable) loadDrawable(R.drawable.avioneta1)).getBitmap());

        // This icon is not square. It uses 50 by 17, passed through AppUtils.dpToPx, unlike the 24 by 24
        // icons above.
        Bitmap avionetaIcon = Bitmap.createScaledBitmap
                (a, AppUtils.dpToPx(50, getActivity().getApplicationContext()), AppUtils.dpToPx(17, getActivity().getApplicationContext()), true);

        // The plane drawable is built the same way as the others but is attached only to the plane
        // checkbox.
        Drawable avionetaDrawable = new BitmapDrawable(getResources(), avionetaIcon);

        plane.setIcon(avionetaDrawable);

        //Firebase
        analytics = FirebaseAnalytics.getInstance(getActivity());

        // Maps the stored value to its visible entry for the summary. findIndexOfValue returns -1
        // for a null or unknown value, which clears the summary instead of indexing out of range.
        // Returning true lets the list store the new value.
        Preference.OnPreferenceChangeListener listener = new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference pref, Object value) {
                ListPreference list = (ListPreference) pref;
                int index = list.findIndexOfValue((String) value);
                list.setSummary(index >= 0 ? list.getEntries()[index] : null);
                return true;
            }
        };
        //Show the selected scenery as summary, then keep it updated.
        listener.onPreferenceChange(sceneryList, sceneryList.getValue());
        // The listener is called once by hand before it is attached, because the framework calls
        // it only on later changes and the summary would otherwise stay empty at first.
        sceneryList.setOnPreferenceChangeListener(listener);


        //Clouds checkbox listener:
        Preference.OnPreferenceChangeListener cloudsCheckboxListener = new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                // Keeps the clouds sound option enabled exactly when clouds is on. Returning true
                // lets clouds itself persist the value normally.
                cloudsSound.setEnabled((Boolean) newValue);
                return true;
            }
        };

        clouds.setOnPreferenceChangeListener(cloudsCheckboxListener);


        //Rain checkbox listener:
        Preference.OnPreferenceChangeListener rainCheckboxListener = new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                // Rain can be turned on only while snowfall is unchecked. Otherwise rain stays
                // off and a dialog offers to turn snowfall off. Analytics are logged only on the
                // paths that change state without a dialog.
                if ((Boolean) newValue) {
                    if (!snowfall.isChecked()) {
                        //If snowfall is disabled, no dialog is needed. Click Worked.
                        rain.setChecked(true);

                        Bundle bundle = new Bundle();
                        bundle.putBoolean("enabled", true);
                        analytics.logEvent("rain", bundle);

                    } else {
                        //If snowfall is enabled, dialog asking for snowfall's deactivation.
                        showUncheckDialog(DialogType.UNCHECK_SNOWFALL);
                        // Rain stays off here. Tapping Yes in the dialog only unchecks snowfall,
                        // so rain has to be tapped again afterwards.
                        rain.setChecked(false);
                    }
                } else {
                    if (thunderbolt.isChecked()) {
                        //Thunderbolt disabled, dialog asking for rain and thunderbolt deactivation.
                        showUncheckDialog(DialogType.UNCHECK_RAIN_AND_THUNDERBOLTS);
                        // Rain is unchecked whether or not the dialog is confirmed. Yes also
                        // unchecks thunderbolt, and No leaves thunderbolt on with rain already
                        // off.
                        rain.setChecked(false);
                    } else {
                        //Thunderbolt and rain are false: Rain & thunderbolts disabled. Click worked.
                        rain.setChecked(false);

                        Bundle bundle = new Bundle();
                        bundle.putBoolean("enabled", false);
                        analytics.logEvent("rain", bundle);
                    }
                }
                // Returning false stops the framework from applying newValue itself, because every
                // branch above has already set rain's checked state.
                return false;
            }
        };

        rain.setOnPreferenceChangeListener(rainCheckboxListener);


        //Thunderbolt checkbox listener:
        Preference.OnPreferenceChangeListener thunderboltCheckboxListener = new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                // Mirrors the rain listener. Thunderbolt can be turned on only while snowfall is
                // unchecked.
                if ((Boolean) newValue) {
                    if (!snowfall.isChecked()) {
                        //If snowfall is disabled, no dialog is needed. Click Worked.
                        thunderbolt.setChecked(true);

                        Bundle bundle = new Bundle();
                        bundle.putBoolean("enabled", true);
                        analytics.logEvent("thunderbolt", bundle);

                    } else {
                        //If snowfall is enabled, dialog asking for snowfall's deactivation.
                        showUncheckDialog(DialogType.UNCHECK_SNOWFALL);
                        thunderbolt.setChecked(false);
                    }
                } else {
                    // Thunderbolt is unchecked whatever the user answers. Yes in the dialog also
                    // unchecks rain, and No leaves rain on.
                    if (rain.isChecked()) {
                        //Rain disabled, dialog asking for rain and thunderbolt deactivation.
                        showUncheckDialog(DialogType.UNCHECK_RAIN_AND_THUNDERBOLTS);
                        thunderbolt.setChecked(false);
                    } else {
                        //Thunderbolt and rain are false: Rain & thunderbolts disabled. Click worked.
                        thunderbolt.setChecked(false);

                        Bundle bundle = new Bundle();
                        bundle.putBoolean("enabled", false);
                        analytics.logEvent("thunderbolt", bundle);

                    }
                }
                // Returns false for the same reason as the rain listener: the branches above
                // already applied the state.
                return false;
            }
        };

        thunderbolt.setOnPreferenceChangeListener(thunderboltCheckboxListener);


        rateScreen.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                //load google play store
                try {
                    // The market: scheme opens the Play Store app. When no installed app handles
                    // it, ActivityNotFoundException is thrown and the web page for the same
                    // package id is opened instead.
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + getActivity().getPackageName())));
                } catch (android.content.ActivityNotFoundException anfe) {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri
                            .parse("http://play.google.com/store/apps/details?id=" + getActivity().getPackageName())));
                }
                // Returning true marks the click as handled.
                return true;
            }
        });

        Preference.OnPreferenceChangeListener snowfallCheckboxListener = new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {


                // Turning snowfall on is applied at once and also enables the intensity control.
                // Turning it off only shows the confirmation dialog, so snowfall stays checked
                // until Yes is tapped. The off event is logged even if the user then taps No.
                if ((Boolean) newValue) {
                    //If value changed to true, snowfall is enabled
                    snowfall.setChecked(true);
                    snowfallIntensity.setEnabled(true);


                    //Firebase
                    Bundle bundle = new Bundle();
                    bundle.putBoolean("enabled", true);
                    analytics.logEvent("snowfall", bundle);

                } else {
                    showUncheckDialog(DialogType.UNCHECK_SNOWFALL);

                    //Firebase
                    Bundle bundle = new Bundle();
                    bundle.putBoolean("enabled", false);
                    analytics.logEvent("snowfall", bundle);
                }

                // Returning false keeps the framework from applying newValue. On the off path, the
                // dialog's Yes button is what unchecks snowfall.
                return false;
            }
        };

        snowfall.setOnPreferenceChangeListener(snowfallCheckboxListener);

        Preference.OnPreferenceChangeListener soundListener = new Preference.OnPreferenceChangeListener() {
            // Records, per preference key, whether an event has already been sent. Entries are
            // only ever set to true, so each sound key logs just its first change for the lifetime
            // of this listener.
            private HashMap<String, Boolean> keyAlreadyAnalyticsSent =
                    new HashMap<>();

            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                String key = preference.getKey();

                boolean enabled = ((Boolean) newValue);

                if (!keyAlreadyAnalyticsSent.containsKey(key)
                        || !keyAlreadyAnalyticsSent.get(key).booleanValue()) {
                    keyAlreadyAnalyticsSent.put(key, true);

                    Bundle bundle = new Bundle();
                    bundle.putBoolean("enabled", enabled);
                    // The event name is the preference key plus "_enabled", for example
                    // "checkbox_rain_sound_enabled", and carries the new checked value.
                    analytics.logEvent(key + "_enabled", bundle);
                }

                // The mute option is updated on every change, even after analytics have stopped
                // being sent for that key.
                updateDisplayMuteEnabled(preference, newValue);

                // Returning true lets the sound checkbox persist the new value normally.
                return true;
            }
        };

        // The one listener instance is shared by all three sound options, so its map covers all
        // their keys.
        cloudsSound.setOnPreferenceChangeListener(soundListener);
        rainSound.setOnPreferenceChangeListener(soundListener);
        thunderboltSound.setOnPreferenceChangeListener(soundListener);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        //Remove the default padding of the preference list
        View view = super.onCreateView(inflater, container, savedInstanceState);
        // The superclass can return null, so the padding is changed only when a view exists.
        if (view != null) {
            ListView lv = view.findViewById(android.R.id.list);   //menu list
            lv.setPadding(0, 0, 0, 0);
        }
        return view;

    }

    @Override
    public void onResume() {
        // Dialogs and some listeners change checkboxes without updating the options that depend on
        // them, and onCreate enables everything. Each resume therefore sets every dependent option
        // from its parent's current checked state.
        super.onResume();

        //Correct enabling/disabling of dependent preferences
        //clouds
        if (clouds.isChecked())
            cloudsSound.setEnabled(true);
        else
            cloudsSound.setEnabled(false);

        // Rain sound is tied to rain only here, because the rain listener itself does not change
        // its enabled state.
        if (rain.isChecked())
            rainSound.setEnabled(true);
        else
            rainSound.setEnabled(false);

        if (thunderbolt.isChecked()) {
            thunderboltSound.setEnabled(true);
            thunderboltOnTouch.setEnabled(true);
        } else {
            thunderboltSound.setEnabled(false);
            thunderboltOnTouch.setEnabled(false);
        }

        // Called after the three sound options get their enabled states, because it reads
        // isEnabled. With a null pref and false, mute is disabled unless some sound option is both
        // enabled and checked.
        updateDisplayMuteEnabled(null, false);

        if (snowfall.isChecked()) {
            snowfallIntensity.setEnabled(true);
        } else {
            snowfallIntensity.setEnabled(false);
        }
    }

    /**
     * Selects the message and Yes action in showUncheckDialog.
     */
    public static enum DialogType {
        UNCHECK_RAIN, UNCHECK_THUMDERBOLTS, UNCHECK_RAIN_AND_THUNDERBOLTS, UNCHECK_SNOWFALL
    }
}
