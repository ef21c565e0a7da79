/*
 * Robolectric tests of the scenery dialog opened from the settings screen. openDialog builds a
 * SettingsActivity, clicks its scenery preference and returns the dialog's list. The tests click
 * rows or their download buttons, then check list_scenery in the app's preferences, the preference
 * summary and the moon setting. Downloads run against a TestServer, or against no server at all to
 * reach the error path, and waitFor idles the main looper until the background work has posted its
 * result.
 */
package alpha.thunderstorm.free.livewallpaper;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.CheckedTextView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import app.settings.WallpaperSettingsFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.util.function.BooleanSupplier;

/**
 * Native graphics mode renders real pixels, which the frame colour check in the download test
 * reads.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-hdpi")
public class BackgroundPreferenceFragmentTest {
	private static SharedPreferences stored() {
		return RuntimeEnvironment.getApplication().getSharedPreferences(MyApplication.preferencesName, Context.MODE_PRIVATE);
	}

	/** Opens the settings screen and, from its scenery row, the scenery dialog. */
	private static ListView openDialog() {
		SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
		// Uses the static preference reference held for the settings screen just built.
		WallpaperSettingsFragment.backgroundListPref.performClick();
		idle();
		DialogFragment dialog = (DialogFragment) activity.getSupportFragmentManager()
			.findFragmentByTag(SettingsActivityTest.SCENERY_DIALOG);
		return ((AlertDialog) dialog.getDialog()).getListView();
	}

	private static void choose(int row) {
		ListView list = openDialog();
		// A choice closes the dialog, which the assertion below checks, so each call opens a fresh
		// activity and dialog.
		list.performItemClick(list.getChildAt(row), row, row);
		idle();
		assertFalse(list.isShown());
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static void waitFor(BooleanSupplier done) throws InterruptedException {
		// Up to 3000 rounds of 10 ms, about 30 s, each running the callbacks posted to the main
		// looper; the assertion after the loop fails the test on timeout.
		for (int i = 0; i < 3000 && !done.getAsBoolean(); i++) {
			Thread.sleep(10);
			idle();
		}
		assertTrue(done.getAsBoolean());
	}

	private static Button button(ListView list, int row) {
		return list.getChildAt(row).findViewById(R.id.bg_button);
	}

	@Test
	public void rowsShowThumbnailsAndChoosingOneStoresIt() {
		String[] names = RuntimeEnvironment.getApplication().getResources().getStringArray(R.array.scenery_names);
		ListView list = openDialog();
		assertEquals(names.length, list.getChildCount());
		for (int row = 0; row < names.length; row++) {
			View view = list.getChildAt(row);
			assertEquals(names[row], ((TextView) view.findViewById(R.id.bg_text)).getText().toString());
			assertNotNull(((ImageView) view.findViewById(R.id.image)).getDrawable());
			// Row 0 has no download button; every other row shows one.
			assertEquals(row == 0 ? View.GONE : View.VISIBLE, button(list, row).getVisibility());
		}
		CheckedTextView check = list.getChildAt(0).findViewById(R.id.bg_check);
		assertTrue(check.isShown() && check.isChecked());
		assertEquals("Download", button(list, 1).getText().toString());

		choose(5);
		assertEquals("5", stored().getString("list_scenery", null));
		assertEquals(names[5], WallpaperSettingsFragment.backgroundListPref.getSummary().toString());
		// Scenery 5 enables the moon setting, and scenery 3 below disables it.
		assertTrue(WallpaperSettingsFragment.moonPref.isEnabled());
		choose(3);
		assertEquals("3", stored().getString("list_scenery", null));
		assertFalse(WallpaperSettingsFragment.moonPref.isEnabled());
	}

	@Test
	public void downloadFetchesTheSceneryAndTheWallpaperDrawsIt() throws Exception {
		try (TestServer server = new TestServer()) {
			ListView list = openDialog();
			button(list, 2).performClick();
			// The button hides once the download has finished; the row then shows its check mark.
			waitFor(() -> button(list, 2).getVisibility() == View.GONE);
			assertTrue(list.getChildAt(2).findViewById(R.id.bg_check).isShown());
			list.performItemClick(list.getChildAt(2), 2, 2);
			idle();
		}
		assertEquals("2", stored().getString("list_scenery", null));

		// commit writes synchronously, so the wallpaper created next reads these values.
		stored().edit().putBoolean("checkbox_clouds", false).putBoolean("checkbox_rain", false)
			.putBoolean("checkbox_thunderbolt", false).commit();
		// With the effects off the frame shows the scenery alone: stubs/server/scenery2.png is solid #782828.
		WallpaperHost host = new WallpaperHost(Wallpaper.class, 360, 640);
		host.setVisible(true);
		// (180, 320) is the centre of the 360 x 640 frame; up to 150 runs give the scenery time to
		// load before the assertion.
		for (int i = 0; i < 150 && host.frame.getPixel(180, 320) != 0xFF782828; i++) {
			host.run(200);
		}
		assertEquals(0xFF782828, host.frame.getPixel(180, 320));
		host.setVisible(false);
	}

	@Test
	public void downloadWithTheServerStoppedShowsAnErrorAndOffersDownloadAgain() throws Exception {
		// No TestServer runs here, so the download fails.
		ListView list = openDialog();
		button(list, 2).performClick();
		waitFor(() -> ShadowToast.getLatestToast() != null);
		idle();
		assertEquals(RuntimeEnvironment.getApplication().getString(R.string.internet_required_connect_and_try_again),
			ShadowToast.getTextOfLatestToast());
		// After the failure the button is shown, enabled and labelled Download again.
		Button download = button(list, 2);
		assertTrue(download.isShown() && download.isEnabled());
		assertEquals("Download", download.getText().toString());
	}
}
