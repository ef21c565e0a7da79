/*
 * Tests the RemoteSettings singleton's refresh. The observer releases the semaphore once per
 * notification, so a test can wait for a refresh or show that none came. A failing server leaves
 * the bundled values (version 7). A working TestServer raises the version to 8 and adds keys.
 * Another getInstance call starts a new refresh only after the TTL has passed.
 */
package app.whatsnew;

import static java.util.concurrent.TimeUnit.MILLISECONDS;
import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import alpha.thunderstorm.free.livewallpaper.TestServer;

import android.content.Context;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.concurrent.Semaphore;

@RunWith(RobolectricTestRunner.class)
public class RemoteSettingsTest {
	private final Context context = RuntimeEnvironment.getApplication();
	private final Semaphore refreshed = new Semaphore(0);

	@Before
	public void setUp() {
		// Clears the singleton so each test builds a new instance and starts its own refresh;
		// otherwise an earlier test's instance would be reused.
		ReflectionHelpers.setStaticField(RemoteSettings.class, "instance", null);
		// The first refresh comes once device uptime exceeds the ten-minute TTL.
		ShadowSystemClock.advanceBy(Duration.ofMinutes(11));
	}

	@Test
	public void failingServerLeavesBundledSettings() throws Exception {
		// Nothing serves the settings URL here, so both attempts fail.
		RemoteSettings settings = RemoteSettings.getInstanceObserving(context, (o, arg) -> refreshed.release());
		// The observer is notified even after the failed attempts, so this wait ends.
		assertTrue(refreshed.tryAcquire(30, SECONDS));
		assertEquals(7, settings.getLatestVersion());
		assertEquals("Mute icon", settings.getSetting("2.7_tit", null));
	}

	@Test
	public void serverRefreshAddsToBundledSettingsOncePerTtl() throws Exception {
		try (TestServer server = new TestServer()) {
			RemoteSettings settings = RemoteSettings.getInstanceObserving(context, (o, arg) -> refreshed.release());
			assertTrue(refreshed.tryAcquire(30, SECONDS));
			assertEquals(8, settings.getLatestVersion());
			assertEquals("1", settings.getSetting("enableOfflineMoreFreeLWP", null));

			RemoteSettings.getInstance(context);
			// Within the TTL, a second getInstance brings no notification within 300 ms.
			assertFalse(refreshed.tryAcquire(300, MILLISECONDS));

			// Moves the clock 11 minutes, past the TTL, so the next getInstance refreshes again.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(11));
			RemoteSettings.getInstance(context);
			assertTrue(refreshed.tryAcquire(30, SECONDS));
		}
	}
}
