/*
 * Robolectric tests of the more-free-wallpapers screen: the install button and row click for each
 * listed app, the open-all button, the native ad, and a banner whose size follows the screen
 * height. Each test starts from the bundled remote settings. The last test serves changed settings
 * from a local HTTP server and refreshes them before opening the screen, so the open-all button
 * uses the served URL.
 */
package alpha.thunderstorm.free.livewallpaper;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import alpha.thunderstorm.free.livewallpaper.service.AppUtils;

import com.google.android.gms.ads.AdView;
import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MoreFreeLWPActivityTest {
	@Before
	public void bundledSettings() throws Exception {
		WhatsNewActivityTest.forgetRemoteSettings();
	}

	private static MoreFreeLWPActivity open() {
		MoreFreeLWPActivity activity = Robolectric.buildActivity(MoreFreeLWPActivity.class).setup().get();
		ShadowLooper.idleMainLooper();
		return activity;
	}

	private static Uri clickOpenAll(MoreFreeLWPActivity activity) {
		// Clicks every Button under frameLayout1 whose text equals the open-all label, then
		// returns the data of the next activity started.
		for (Button button : AppUtils.findViewsByType((ViewGroup) activity.findViewById(R.id.frameLayout1), Button.class)) {
			if (button.getText().toString().equals(activity.getString(R.string.open_all_apps))) {
				button.performClick();
			}
		}
		return shadowOf(activity).getNextStartedActivity().getData();
	}

	@Test
	public void appRowsNativeAdAndBanner() {
		ActivityController<MoreFreeLWPActivity> controller = Robolectric.buildActivity(MoreFreeLWPActivity.class).setup();
		MoreFreeLWPActivity activity = controller.get();
		ShadowLooper.idleMainLooper();
		// Row 0 is this app, installed under test; row 1 is the other app, whose package name is
		// its button's tag.
		List<InstallButton> install = AppUtils.findViewsByType((ViewGroup) activity.findViewById(R.id.appsList), InstallButton.class);

		// This app is installed: its button hides and its row launches it. The other one's opens its store page.
		assertEquals(View.GONE, install.get(0).getVisibility());
		((ViewGroup) install.get(0).getParent()).getChildAt(0).performClick();
		assertEquals(new ComponentName(activity, MainActivity.class), shadowOf(activity).getNextStartedActivity().getComponent());
		assertEquals(View.VISIBLE, install.get(1).getVisibility());
		install.get(1).performClick();
		assertEquals(Uri.parse(activity.getString(R.string.other_app_url_by_packageName, install.get(1).getTag())),
			shadowOf(activity).getNextStartedActivity().getData());
		// Installed from the store while away: hidden on return.
		PackageInfo other = new PackageInfo();
		other.packageName = (String) install.get(1).getTag();
		shadowOf(activity.getPackageManager()).installPackage(other);
		// A pause and resume stand in for returning from the store, after which the list reflects
		// the new install.
		controller.pause().resume();
		ShadowLooper.idleMainLooper();
		assertEquals(View.GONE, install.get(1).getVisibility());
		// It has no launcher activity, as many wallpapers have none: its row opens the store page.
		((ViewGroup) install.get(1).getParent()).getChildAt(0).performClick();
		assertEquals(Uri.parse(activity.getString(R.string.other_app_url_by_packageName, other.packageName)),
			shadowOf(activity).getNextStartedActivity().getData());

		assertEquals(Uri.parse(activity.getString(R.string.open_all_apps_url)), clickOpenAll(activity));
		assertEquals(View.VISIBLE, activity.findViewById(R.id.linearLayoutNativeAppInstallAd).getVisibility());
		// The native ad shows the test ad's headline.
		assertEquals("Test ad", ((TextView) activity.findViewById(R.id.appinstall_headline)).getText().toString());
		// A 470 dp high screen: half is under 300 dp, so a 50 dp banner.
		ViewGroup banner = activity.findViewById(R.id.moreFreeLWPActivityBanner);
		// At Robolectric's default mdpi density one dp is one pixel, so the 50 dp banner is 50 px
		// high.
		assertEquals(50, ((AdView) banner.getChildAt(0)).getHeight());
	}

	@Test
	@Config(qualifiers = "h640dp")
	public void tallScreenGetsMediumRectangle() {
		ViewGroup banner = open().findViewById(R.id.moreFreeLWPActivityBanner);
		// Half of 640 dp is at least 300 dp, so the screen gets the 250 dp high medium rectangle.
		assertEquals(250, banner.getChildAt(0).getHeight());
	}

	@Test
	public void openAllUsesTheUrlTheSettingsServerNames() throws Exception {
		String url = "https://www.example.com/apps?q=live&c=free";
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 8765), 0);
		server.createContext("/", exchange -> {
			// Every path gets the same two key=value lines: the switch set to 1 and the
			// alternative URL.
			byte[] body = ("enableAlternativeUrlOpenAllApps=1\nalternativeUrlOpenAllApps=" + url + "\n").getBytes();
			exchange.sendResponseHeaders(200, body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		});
		// The server must be running before the refresh asks it for settings.
		server.start();
		try {
			WhatsNewActivityTest.refreshRemoteSettings();
		} finally {
			// Stopped in finally so the port is freed even if the refresh throws; the assertion
			// below relies on the values the refresh kept.
			server.stop(0);
		}

		assertEquals(Uri.parse(url), clickOpenAll(open()));
	}
}
