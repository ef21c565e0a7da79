/*
 * Robolectric tests for the settings screen. Each test opens SettingsActivity, clicks preference
 * rows reached through the fields imported statically from WallpaperSettingsFragment, and then
 * checks two things: the values written to the app's private preferences file, and which dependent
 * rows are enabled. Conflicting effects raise confirmation dialogs, which answer() checks and
 * dismisses. Every step that can post work drains the main looper before the test asserts
 * anything, so the stored values and the row states have settled.
 */
package alpha.thunderstorm.free.livewallpaper;

import static app.settings.WallpaperSettingsFragment.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.SeekBar;

import androidx.preference.PreferenceGroup;
import androidx.recyclerview.widget.RecyclerView;

import app.settings.WallpaperSettingsFragment;

import com.crossbowffs.remotepreferences.RemotePreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {
	/**
	 * Tag for looking up the scenery dialog fragment. The ignoreInterstitial test expects a
	 * BackgroundPreferenceFragment under this tag only when the activity starts with that action.
	 */
	static final String SCENERY_DIALOG = "alpha.thunderstorm.free.livewallpaper.fragments.CustomXPreferenceFragment";

	/**
	 * Reads the same private file that the settings screen writes. Tests use it to seed values
	 * before open() and to check what a click stored.
	 */
	private static SharedPreferences stored() {
		return RuntimeEnvironment.getApplication().getSharedPreferences(MyApplication.preferencesName, Context.MODE_PRIVATE);
	}

	/**
	 * Takes the activity through create, start and resume with the given intent (null for a plain
	 * launch). It then drains the main looper so that work posted during setup, such as fragment
	 * transactions, has run before any assertion.
	 */
	private static SettingsActivity open(Intent intent) {
		SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		return activity;
	}

	/**
	 * Takes the newest alert dialog and checks that its message equals the given string resource.
	 * It then presses the given button and drains the looper so the button's handler has written
	 * its changes. The test fails here if a different question was asked.
	 */
	private static AlertDialog answer(int messageId, int button) {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(RuntimeEnvironment.getApplication().getString(messageId), shadowOf(dialog).getMessage().toString());
		dialog.getButton(button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		return dialog;
	}

	@Test
	public void soundsAndTouchFollowTheirEffectsStoredInTheNamedFile() {
		// Rain is stored as off before the screen opens, so the screen must read it from the file.
		// The sound row of an unchecked effect starts disabled.
		stored().edit().putBoolean("checkbox_rain", false).commit();
		open(null);
		assertFalse(rainPref.isChecked());
		assertFalse(rainSoundPref.isEnabled());
		assertTrue(cloudsSoundPref.isEnabled());
		assertTrue(thunderboltSoundPref.isEnabled() && thunderboltTouchPref.isEnabled());

		// Each effect click flips its stored checkbox and toggles the rows that depend on it.
		// Thunderbolts govern both their sound and touch rows; clouds govern only their sound row.
		thunderboltPref.performClick();
		assertFalse(stored().getBoolean("checkbox_thunderbolt", true));
		assertFalse(thunderboltSoundPref.isEnabled() || thunderboltTouchPref.isEnabled());
		cloudsPref.performClick();
		assertFalse(stored().getBoolean("checkbox_clouds", true));
		assertFalse(cloudsSoundPref.isEnabled());
		rainPref.performClick();
		assertTrue(stored().getBoolean("checkbox_rain", false));
		assertTrue(rainSoundPref.isEnabled());
	}

	@Test
	public void muteOptionIsEnabledOnlyWhileASoundCanPlay() {
		open(null);
		// With default settings no sound row is checked, so mute starts disabled. Mute is enabled
		// while some effect is on together with its own sound. Turning rain off disables mute even
		// though rain sound stays checked, and turning rain back on restores it.
		assertFalse(displayMutePref.isEnabled());
		rainSoundPref.performClick();
		assertTrue(displayMutePref.isEnabled());
		rainPref.performClick();
		assertFalse(displayMutePref.isEnabled());
		rainPref.performClick();
		assertTrue(displayMutePref.isEnabled());
		// With thunderbolt sound on and rain sound off, mute stays enabled through thunder alone.
		// It goes off once thunderbolt sound is cleared too.
		thunderboltSoundPref.performClick();
		rainSoundPref.performClick();
		assertTrue(displayMutePref.isEnabled());
		thunderboltSoundPref.performClick();
		assertFalse(displayMutePref.isEnabled());
	}

	@Test
	public void snowfallAndRainOrThunderboltsAskToUncheckEachOther() {
		open(null);
		// Checking snowfall while rain and thunderbolts are both on asks to uncheck both.
		// Accepting stores snowfall on and both others off, disables their sound and touch rows,
		// and enables the intensity row.
		snowfallPref.performClick();
		answer(R.string.unckeck_rain_and_thunderbolts, DialogInterface.BUTTON_POSITIVE);
		assertTrue(stored().getBoolean("checkbox_snowfall", false));
		assertFalse(stored().getBoolean("checkbox_rain", true) || stored().getBoolean("checkbox_thunderbolt", true));
		assertFalse(rainSoundPref.isEnabled() || thunderboltSoundPref.isEnabled() || thunderboltTouchPref.isEnabled());
		assertTrue(snowfallIntensityPref.isEnabled());

		// Declining keeps both rain and snowfall stored as on. The next click unchecks rain
		// without asking; checking it again asks again, and accepting clears snowfall and disables
		// its intensity row.
		rainPref.performClick();
		answer(R.string.unckeck_snowfall, DialogInterface.BUTTON_NEGATIVE);
		assertTrue(stored().getBoolean("checkbox_rain", false) && stored().getBoolean("checkbox_snowfall", false));
		rainPref.performClick();
		rainPref.performClick();
		answer(R.string.unckeck_snowfall, DialogInterface.BUTTON_POSITIVE);
		assertFalse(stored().getBoolean("checkbox_snowfall", true));
		assertFalse(snowfallIntensityPref.isEnabled());

		// The question names only the conflicting effects that are checked. With only rain on it
		// names rain. Later, once thunderbolts are on and snowfall is cleared and checked again,
		// it names thunderbolts alone.
		snowfallPref.performClick();
		answer(R.string.unckeck_rain, DialogInterface.BUTTON_POSITIVE);
		assertFalse(stored().getBoolean("checkbox_rain", true));
		thunderboltPref.performClick();
		snowfallPref.performClick();
		snowfallPref.performClick();
		answer(R.string.unckeck_thunderbolts, DialogInterface.BUTTON_POSITIVE);
		assertFalse(stored().getBoolean("checkbox_thunderbolt", true));
		assertFalse(thunderboltTouchPref.isEnabled());
	}

	@Test
	public void sceneryRowShowsTheStoredSceneryAndItsMoonRule() {
		// The scenery id is stored as a string, the way a list preference keeps it. The row's
		// summary must show that scenery's name, and the moon row must be disabled for it.
		stored().edit().putString("list_scenery", "3").commit();
		open(null);
		assertEquals("Autumn field", backgroundListPref.getSummary().toString());
		assertFalse(moonPref.isEnabled());
	}

	@Test
	public void rateRowOpensTheStorePage() {
		// The click must start a VIEW intent whose data is the rate_url_free string. The shadow
		// captures the intent instead of launching it.
		SettingsActivity activity = open(null);
		ratePref.performClick();
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		assertEquals(Uri.parse(activity.getString(R.string.rate_url_free)), intent.getData());
	}

	@Test
	public void snowfallSliderStoresZeroToOne() {
		// Snowfall is stored on so that the intensity slider is enabled. The slider stores a float
		// from 0 to 1 and shows it as progress from 0 to 100, so 0.35 reads back as 35.
		stored().edit().putBoolean("checkbox_snowfall", true).putFloat("seekbar_snowfall_intensity", 0.35f).commit();
		SettingsActivity activity = open(null);
		// The slider lives in a RecyclerView row that may be off screen. The row's adapter
		// position is looked up by key, scrolled to and laid out before its SeekBar is read.
		RecyclerView list = ((WallpaperSettingsFragment) activity.getSupportFragmentManager()
			.findFragmentById(R.id.prefFragment)).getListView();
		int position = ((PreferenceGroup.PreferencePositionCallback) list.getAdapter())
			.getPreferenceAdapterPosition("seekbar_snowfall_intensity");
		list.scrollToPosition(position);
		shadowOf(Looper.getMainLooper()).idle();
		SeekBar bar = list.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.snowfallIntensitySeekBar);
		assertEquals(35, bar.getProgress());
		// A touch at the right end stores 1.0, and a touch at x 0 stores 0.0, so the stored value
		// spans the whole range.
		tap(bar, bar.getWidth());
		assertEquals(1f, stored().getFloat("seekbar_snowfall_intensity", -1), 0);
		tap(bar, 0);
		assertEquals(0f, stored().getFloat("seekbar_snowfall_intensity", -1), 0);
	}

	/**
	 * Sends a down event and, 50 ms later, an up event at the bar's vertical middle. The SeekBar
	 * handles this pair as a tap that moves its thumb to x.
	 */
	private static void tap(SeekBar bar, float x) {
		long now = SystemClock.uptimeMillis();
		bar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, bar.getHeight() / 2f, 0));
		bar.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, bar.getHeight() / 2f, 0));
	}

	@Test
	public void ignoreInterstitialActionOpensTheSceneryDialogOnResume() {
		// A plain launch shows no scenery dialog. Starting with the ignoreInterstitial action
		// opens the dialog by the time the activity has resumed.
		assertNull(open(null).getSupportFragmentManager().findFragmentByTag(SCENERY_DIALOG));
		SettingsActivity activity = open(new Intent("ignoreInterstitial"));
		assertTrue(activity.getSupportFragmentManager().findFragmentByTag(SCENERY_DIALOG) instanceof BackgroundPreferenceFragment);
	}

	@Test
	public void checkboxTickedInSettingsReachesTheWallpapersReader() {
		open(null);
		// Opens the preferences through the provider at MyApplication.preferencesAuthority and
		// records each changed key it is told about.
		RemotePreferences reader = new RemotePreferences(RuntimeEnvironment.getApplication(),
			MyApplication.preferencesAuthority, MyApplication.preferencesName);
		List<String> changed = new ArrayList<>();
		reader.registerOnSharedPreferenceChangeListener((preferences, key) -> changed.add(key));
		assertFalse(reader.getBoolean("checkbox_plane", true));
		// After the click and a drained looper, the reader sees the new value, and exactly one
		// change, for checkbox_plane, has been reported.
		planePref.performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(reader.getBoolean("checkbox_plane", false));
		assertEquals(List.of("checkbox_plane"), changed);
	}
}
