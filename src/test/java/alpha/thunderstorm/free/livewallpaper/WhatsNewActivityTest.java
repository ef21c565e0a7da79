/*
 * Robolectric tests for the what's-new list. Each test opens WhatsNewActivity with an installed
 * and a last-seen version number as extras, flattens the list into its texts, and compares them
 * with the expected entries. New entries are shown in red, and entries() prefixes them with a
 * star. The RemoteSettings singleton is cleared before each test so that entries come from the
 * bundled settings. One test first fetches served settings from TestServer.
 */
package alpha.thunderstorm.free.livewallpaper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.whatsnew.RemoteSettings;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemClock;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class WhatsNewActivityTest {
	@Before
	public void bundledSettings() throws Exception {
		forgetRemoteSettings();
	}

	/** RemoteSettings is a singleton: start again from the bundled settings. */
	static void forgetRemoteSettings() throws Exception {
		// Clearing the private static instance field makes the next lookup build a fresh object
		// from the bundled settings.
		Field instance = RemoteSettings.class.getDeclaredField("instance");
		instance.setAccessible(true);
		instance.set(null, null);
	}

	/** Lets the settings' ten minutes pass, so the next use fetches them from the server, and waits for it. */
	static void refreshRemoteSettings() throws Exception {
		// Advancing Robolectric's clock by 11 minutes makes the cached settings stale. The
		// observer fires when the refresh ends. Because the fetch completes asynchronously, the
		// latch waits up to 20 s of real time.
		ShadowSystemClock.advanceBy(Duration.ofMinutes(11));
		CountDownLatch refreshed = new CountDownLatch(1);
		RemoteSettings.getInstanceObserving(RuntimeEnvironment.getApplication(), (o, arg) -> refreshed.countDown());
		assertTrue(refreshed.await(20, TimeUnit.SECONDS));
	}

	/**
	 * Both versions travel as int extras. As the expected texts show, 7 is listed as V2.7.
	 */
	private static Activity open(int current, int lastSeen) {
		return Robolectric.buildActivity(WhatsNewActivity.class, new Intent()
			.putExtra("extraCurrentVersionInt", current).putExtra("extraLastVersionInt", lastSeen)).setup().get();
	}

	/** The texts of the list, top down; red ones start with "*". */
	private static List<String> entries(Activity activity) {
		LinearLayout content = activity.findViewById(R.id.whatsNewContent);
		List<String> texts = new ArrayList<>();
		for (int i = 0; i < content.getChildCount(); i++) {
			TextView view = (TextView) content.getChildAt(i);
			// The star prefix lets a single list comparison check both the text and the red color.
			texts.add((view.getCurrentTextColor() == Color.RED ? "*" : "") + view.getText());
		}
		return texts;
	}

	private static Uri clickAndGetUri(Activity activity, String text) {
		LinearLayout content = activity.findViewById(R.id.whatsNewContent);
		for (int i = 0; i < content.getChildCount(); i++) {
			// Clicks every row whose text matches exactly, then returns the data URI of the
			// activity that the click started.
			if (((TextView) content.getChildAt(i)).getText().toString().equals(text)) {
				content.getChildAt(i).performClick();
			}
		}
		return shadowOf(activity).getNextStartedActivity().getData();
	}

	@Test
	public void listsBundledVersionsDownToTwoBeforeTheInstalledOne() {
		// With 7 installed and 5 last seen, the list runs from V2.7, marked as installed, down to
		// V2.5 and ends with the web link. No entry is red.
		Activity activity = open(7, 5);

		assertEquals(Arrays.asList(
			"V2.7: Mute icon", "This is your installed version.", "An icon on the wallpaper mutes and unmutes the sounds.",
			"V2.6: Plane", "A small plane crosses the sky. Tap it to speed it up.",
			"V2.5: Moon", "A moon shines over the Night valley and Summer sunset sceneries.",
			"See every change on the web"), entries(activity));
		assertEquals(Uri.parse(activity.getString(R.string.whats_is_new_url)),
			clickAndGetUri(activity, "See every change on the web"));
	}

	@Test
	public void serverVersionIsNewWithUpdateButton() throws Exception {
		// The server only needs to be up during the refresh; the fetched settings stay in the
		// singleton after close.
		try (TestServer server = new TestServer()) {
			refreshRemoteSettings();
		}
		// Last seen 5, but the installed 7 counts as seen: only 2.8 is new.
		Activity activity = open(7, 5);

		assertEquals(Arrays.asList(
			"*V2.8: Server news", "Update now", "This entry comes from the settings server stand-in.",
			"V2.7: Mute icon", "This is your installed version.", "An icon on the wallpaper mutes and unmutes the sounds.",
			"V2.6: Plane", "A small plane crosses the sky. Tap it to speed it up.",
			"V2.5: Moon", "A moon shines over the Night valley and Summer sunset sceneries.",
			"See every change on the web"), entries(activity));
		assertEquals(Uri.parse(activity.getString(R.string.rate_url_free)), clickAndGetUri(activity, "Update now"));
	}

	@Test
	public void versionsBelowTwoPointZeroAreOneDotXWithDefaultTexts() {
		// What MainActivity passes when it cannot read its version name: installed 0, none seen.
		List<String> texts = entries(open(0, -1));

		// With 0 installed and nothing seen, the newest bundled version leads in red, followed by
		// an Update now row, and seven entries are red. The tail shows V2.0 as the installed
		// version, followed by the 1.x versions.
		assertEquals(Arrays.asList("*V2.7: Mute icon", "Update now"), texts.subList(0, 2));
		assertEquals(7, texts.stream().filter(t -> t.startsWith("*")).count());
		assertEquals(Arrays.asList(
			"V2.0: Bug fixes and improvements.", "This is your installed version.",
			"First version of the new series: clouds, rain and thunderbolts.",
			"V1.14: Bug fixes and improvements.", "Small fixes.",
			"V1.13: Bug fixes and improvements.", "Small fixes.",
			"See every change on the web"), texts.subList(texts.size() - 8, texts.size()));
	}
}
