/*
 * Robolectric tests of the main screen: the what's-new dialog and the version it stores, the
 * set-wallpaper intent and its fallbacks, the interstitial in front of some navigations, the
 * screen buttons, the badge count, the other-app button and the toolbar menu. setUp clears the
 * RemoteSettings singleton and moves the clock on so each opening refreshes settings. open builds
 * the activity, optionally marking 2.7.0 as seen so no dialog appears, and next pops the intents
 * the activity started, one at a time in order.
 */
package alpha.thunderstorm.free.livewallpaper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.WallpaperManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import app.whatsnew.RemoteSettings;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	private Application app;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		// A new singleton per test, so that each opening refreshes as a first start does on a
		// device that has been up for more than the settings' ten-minute TTL.
		ReflectionHelpers.setStaticField(RemoteSettings.class, "instance", null);
		ShadowSystemClock.advanceBy(Duration.ofMinutes(11));
	}

	private SharedPreferences prefs() {
		return app.getSharedPreferences(MyApplication.preferencesName, Context.MODE_PRIVATE);
	}

	private MainActivity open(boolean versionSeen) {
		if (versionSeen) {
			// A stored last_version of 2.7.0 keeps the what's-new dialog away, as the end of the
			// skip test shows.
			prefs().edit().putString("last_version", "2.7.0").commit();
		}
		MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
		// Runs what the activity posted during setup, such as showing the dialog.
		idle();
		return a;
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static void waitFor(BooleanSupplier done) throws InterruptedException {
		// Polls for up to about 30 s and returns even if done never holds, so callers assert
		// afterwards.
		for (int i = 0; i < 3000 && !done.getAsBoolean(); i++) {
			Thread.sleep(10);
			idle();
		}
	}

	private static void click(MainActivity a, int textId) {
		ArrayList<View> found = new ArrayList<>();
		// Collects every view showing the string, then clicks the first Button among them.
		a.getWindow().getDecorView().findViewsWithText(found, a.getString(textId), View.FIND_VIEWS_WITH_TEXT);
		for (View v : found) {
			if (v instanceof Button) {
				v.performClick();
				return;
			}
		}
		throw new AssertionError("no button " + a.getString(textId));
	}

	private static Intent next(MainActivity a) {
		// Robolectric removes the intent it returns, so each call yields the next started activity
		// and null once none is left.
		return shadowOf(a).getNextStartedActivity();
	}

	private static ResolveInfo handler(String pkg) {
		ResolveInfo info = new ResolveInfo();
		info.activityInfo = new ActivityInfo();
		info.activityInfo.packageName = pkg;
		info.activityInfo.name = pkg + ".Chooser";
		// Registered through the shadow package manager, this info makes an intent resolve to the
		// fake package's activity.
		info.isDefault = true;
		return info;
	}

	@Test
	public void whatsNewDialogOkOpensWhatsNewAndStoresVersion() {
		MainActivity a = open(false);
		assertNotNull(a.getSupportActionBar());
		// The banner container holds exactly one child view.
		assertEquals(1, ((ViewGroup) a.findViewById(R.id.mainActivityBanner)).getChildCount());
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals(WhatsNewActivity.class.getName(), next(a).getComponent().getClassName());
		assertEquals("2.7.0", prefs().getString("last_version", null));
	}

	@Test
	public void whatsNewDialogSkipStoresVersionAndDismissingStoresNothing() {
		MainActivity a = open(false);
		// Cancelling counts as a dismissal: nothing is stored, and the next opening shows the
		// dialog again.
		ShadowAlertDialog.getLatestAlertDialog().cancel();
		idle();
		assertFalse(prefs().contains("last_version"));

		MainActivity b = open(false);
		AlertDialog again = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(again.isShowing());
		again.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		idle();
		assertEquals("2.7.0", prefs().getString("last_version", null));
		// The negative button stores the version without starting any screen.
		assertNull(next(b));

		ShadowAlertDialog.reset();
		open(false);
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void setWallpaperAsksForThisLiveWallpaper() {
		MainActivity a = open(true);
		click(a, R.string.set_wallpaper);
		Intent intent = next(a);
		assertEquals(WallpaperManager.ACTION_CHANGE_LIVE_WALLPAPER, intent.getAction());
		assertEquals(new ComponentName(app, Wallpaper.class),
			intent.getParcelableExtra(WallpaperManager.EXTRA_LIVE_WALLPAPER_COMPONENT));
	}

	@Test
	public void setWallpaperFallsBackToChooserThenNookThenErrorDialog() {
		// With activity checks on, starting an intent that nothing resolves throws; that drives
		// the chain: the live-wallpaper change intent has no handler, so the chooser comes next,
		// then the second fallback intent, then the error dialog.
		shadowOf(app).checkActivities(true);
		MainActivity a = open(true);
		ShadowPackageManager pm = shadowOf(app.getPackageManager());
		Intent chooser = new Intent(WallpaperManager.ACTION_LIVE_WALLPAPER_CHOOSER);
		Intent nook = new Intent("com.bn.nook.CHANGE_WALLPAPER");

		pm.addResolveInfoForIntent(chooser, handler("com.example.chooser"));
		click(a, R.string.set_wallpaper);
		assertEquals(WallpaperManager.ACTION_LIVE_WALLPAPER_CHOOSER, next(a).getAction());

		// The second navigation goes through the interstitial, the chain runs after it.
		pm.removeResolveInfosForIntent(chooser, "com.example.chooser");
		pm.addResolveInfoForIntent(nook, handler("com.example.nook"));
		click(a, R.string.set_wallpaper);
		idle();
		assertEquals("com.bn.nook.CHANGE_WALLPAPER", next(a).getAction());

		pm.removeResolveInfosForIntent(nook, "com.example.nook");
		click(a, R.string.set_wallpaper);
		idle();
		// Nothing resolves any more, so no intent is started and the error dialog shows instead.
		assertNull(next(a));
		AlertDialog error = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(error.isShowing());
		assertEquals(a.getString(R.string.error_set_wallpaper_title),
			shadowOf(error).getTitle().toString());
	}

	@Test
	public void secondNavigationShowsInterstitialThenStartsTarget() {
		MainActivity a = open(true);
		click(a, R.string.settings);
		assertEquals(SettingsActivity.class.getName(), next(a).getComponent().getClassName());

		click(a, R.string.settings);
		// The second navigation starts nothing until the main looper runs the interstitial's
		// callbacks.
		assertNull(next(a));
		idle();
		assertEquals(SettingsActivity.class.getName(), next(a).getComponent().getClassName());

		// The first show grants one credit: the third navigation starts at once.
		click(a, R.string.settings);
		assertNotNull(next(a));
	}

	@Test
	public void firstNavigationAfterADayShowsInterstitial() {
		// The app has run for a day when the screen opens, so its ad is fresh.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofHours(25));
		MainActivity a = open(true);
		click(a, R.string.settings);
		// Unlike in the test above, even the first navigation waits for the main looper here.
		assertNull(next(a));
		idle();
		assertEquals(SettingsActivity.class.getName(), next(a).getComponent().getClassName());
	}

	@Test
	public void interstitialThatFailsToShowStartsTheTargetAndIsReplaced() {
		MainActivity a = open(true);
		click(a, R.string.settings);
		assertNotNull(next(a));
		// Two hours on, the loaded ad has expired and cannot be shown.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofHours(2));
		click(a, R.string.settings);
		idle();
		// The target still starts although the ad could not be shown.
		assertEquals(SettingsActivity.class.getName(), next(a).getComponent().getClassName());
		// A new ad was loaded in its place and shows before the next navigation.
		click(a, R.string.settings);
		assertNull(next(a));
		idle();
		assertNotNull(next(a));
	}

	@Test
	public void buttonsOpenTheirScreensAndWhatsNewClearsBadge() {
		MainActivity a = open(true);
		TextView badge = a.findViewById(R.id.textOne);
		// No last_version_int is stored yet, so the badge shows 1.
		assertEquals(View.VISIBLE, badge.getVisibility());
		assertEquals("1", badge.getText().toString());

		click(a, R.string.settings);
		idle();
		assertEquals(SettingsActivity.class.getName(), next(a).getComponent().getClassName());
		click(a, R.string.more_free_lwp);
		idle();
		assertEquals(MoreFreeLWPActivity.class.getName(), next(a).getComponent().getClassName());

		a.findViewById(R.id.whatsNewButton).performClick();
		idle();
		Intent whatsNew = next(a);
		assertEquals(WhatsNewActivity.class.getName(), whatsNew.getComponent().getClassName());
		// The current version number is 7, and the last version is -1 while none is stored.
		assertEquals(7, whatsNew.getIntExtra("extraCurrentVersionInt", 0));
		assertEquals(-1, whatsNew.getIntExtra("extraLastVersionInt", 0));
		// Opening what's new hides the badge and stores 7 as the seen version.
		assertEquals(View.INVISIBLE, badge.getVisibility());
		assertEquals(7, prefs().getInt("last_version_int", 0));

		click(a, R.string.share);
		Intent share = next(a);
		assertEquals(Intent.ACTION_CHOOSER, share.getAction());
		// The chooser carries the send intent as its EXTRA_INTENT.
		Intent send = share.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains(a.getString(R.string.app_title)));
	}

	@Test
	public void otherAppButtonLaunchesInstalledAppOrOpensStorePage() {
		MainActivity a = open(true);
		String other = "com.example.aurora.livewallpaper";
		click(a, R.string.other_app_aurora);
		Intent store = next(a);
		assertEquals(Intent.ACTION_VIEW, store.getAction());
		// Not installed: a view intent for the store URL built from the package name.
		assertEquals(a.getString(R.string.other_app_url_by_packageName, other), store.getDataString());

		PackageInfo info = new PackageInfo();
		info.packageName = other;
		ShadowPackageManager pm = shadowOf(app.getPackageManager());
		pm.installPackage(info);
		// Installed with no launcher activity yet: the store page still.
		click(a, R.string.other_app_aurora);
		assertEquals(store.getDataString(), next(a).getDataString());
		ComponentName launcher = new ComponentName(other, other + ".Main");
		pm.addActivityIfNotPresent(launcher);
		IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
		filter.addCategory(Intent.CATEGORY_LAUNCHER);
		pm.addIntentFilterForActivity(launcher, filter);
		click(a, R.string.other_app_aurora);
		// Once the package has a MAIN/LAUNCHER activity, the button launches it directly.
		assertEquals(launcher, next(a).getComponent());
	}

	@Test
	public void badgeCountsServerVersionAfterRefresh() throws Exception {
		// With 7 already seen, the badge count comes from the settings fetched from the
		// TestServer.
		prefs().edit().putInt("last_version_int", 7).commit();
		try (TestServer server = new TestServer()) {
			MainActivity a = open(true);
			TextView badge = a.findViewById(R.id.textOne);
			// waitFor gives up after about 30 s; the assertion below then fails if the badge never
			// showed.
			waitFor(() -> badge.getVisibility() == View.VISIBLE);
			assertEquals("1", badge.getText().toString());
		}
	}

	@Test
	public void menuShowsAboutAdsPrivacyAndConsentFormOnceObtained() {
		MainActivity a = open(true);
		Menu menu = ((Toolbar) a.findViewById(R.id.my_toolbar)).getMenu();
		assertTrue(menu.findItem(R.id.action_consent_form).isVisible());

		// performIdentifierAction runs the item's handler without opening the menu.
		menu.performIdentifierAction(R.id.action_ads, 0);
		assertEquals(a.getString(R.string.action_about_ads),
			shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());

		menu.performIdentifierAction(R.id.action_privacy, 0);
		assertEquals(a.getString(R.string.privacy_url), next(a).getDataString());

		// Showing the form leads to its dismissal, after which a new form is loaded.
		Object form = ReflectionHelpers.getField(a, "consentForm");
		menu.performIdentifierAction(R.id.action_consent_form, 0);
		idle();
		// Once the shown form is dismissed the field holds a new form object.
		assertNotSame(form, ReflectionHelpers.getField(a, "consentForm"));
	}
}
