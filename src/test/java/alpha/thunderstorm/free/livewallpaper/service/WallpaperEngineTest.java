/*
 * Runs the Wallpaper service's engine inside WallpaperHost at 540x960. Behaviour is checked
 * through the drawn frame's pixels, the shadow media players and static fields of
 * MyWallpaperService. Each test seeds preferences and starts the engine with start(), which waits
 * until the engine observes the preferences provider. It then writes settings or sends touches,
 * and uses until() to poll while the engine runs, because effects move at random and worker
 * threads draw. setUp clears the shared cloud sprites and registers sound media so players can
 * start; tearDown hides the engine.
 */
package alpha.thunderstorm.free.livewallpaper.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import alpha.thunderstorm.free.livewallpaper.MyApplication;
import alpha.thunderstorm.free.livewallpaper.R;
import alpha.thunderstorm.free.livewallpaper.TestServer;
import alpha.thunderstorm.free.livewallpaper.Wallpaper;
import alpha.thunderstorm.free.livewallpaper.WallpaperHost;

import android.app.KeyguardManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;

import app.whatsnew.DownloadTask;
import app.whatsnew.RemoteSettings;

import effects.Ripple;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.function.IntPredicate;

/** Drives the manifest's wallpaper service as the system and a user would. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-hdpi")
public class WallpaperEngineTest {
	/**
	 * Color classes for count(). Sky, moon and bolt match a fixed color within a per-channel
	 * tolerance. Cloud matches mid grey with blue close to red and green, rain matches strongly
	 * blue pixels, and flash matches bright pixels whose red and blue are close.
	 */
	private static final IntPredicate SKY = p -> near(p, 0x374254, 3);
	private static final IntPredicate CLOUD = p -> r(p) > 90 && r(p) < 160 && Math.abs(r(p) - b(p)) < 20 && Math.abs(g(p) - b(p)) < 15;
	private static final IntPredicate RAIN = p -> b(p) > 200 && b(p) - r(p) > 40;
	private static final IntPredicate MOON = p -> near(p, 0xf5f3dc, 6);
	private static final IntPredicate BOLT = p -> near(p, 0xffec5a, 10);
	private static final IntPredicate FLASH = p -> r(p) >= 200 && g(p) >= 200 && Math.abs(r(p) - b(p)) < 15;

	private final Context context = RuntimeEnvironment.getApplication();
	/**
	 * This is the same private file the settings screen writes. Changes made by write() reach the
	 * engine through the provider it observes after start().
	 */
	private final SharedPreferences prefs = context.getSharedPreferences(MyApplication.preferencesName, Context.MODE_PRIVATE);
	/**
	 * Holds every media player created during a test. The create listener from setUp fills it from
	 * whichever thread creates a player, so it is locked both here and in playing().
	 */
	private final List<ShadowMediaPlayer> players = new ArrayList<>();
	private WallpaperHost host;

	@Before
	public void setUp() {
		// Sprites are shared statics built by the first engine; each test starts from a first engine.
		MyWallpaperService.clouds = null;
		// ShadowMediaPlayer needs media info for a data source before it can prepare it. Each
		// sound is registered as 60 s long with no preparation delay.
		for (int id : new int[] {R.raw.wind, R.raw.rain, R.raw.thunder}) {
			ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://" + context.getPackageName() + "/" + id),
				new ShadowMediaPlayer.MediaInfo(60000, 0));
		}
		ShadowMediaPlayer.setCreateListener((player, shadow) -> {
			synchronized (players) {
				players.add(shadow);
			}
		});
	}

	@After
	public void tearDown() throws Exception {
		// Hiding the engine and running it briefly lets it stop its sounds before the next test.
		// host is null if a test never called start().
		if (host != null) {
			host.setVisible(false);
			host.run(100);
		}
	}

	@Test
	public void defaultFrameShowsSceneryCloudsBoltsRainAndMoon() throws Exception {
		start();
		// Bolts strike now and then, and clouds, bolts and rain move at random: wait for a frame with all.
		until(() -> count(SKY) > 10000 && count(CLOUD) > 10000 && count(RAIN) > 2000 && count(MOON) > 3000 && count(BOLT) >= 500);
		// With no blacklisted manufacturer, the engine locks only hardware canvases.
		assertTrue(host.hardwareCanvases > 0);
		assertEquals(0, host.softwareCanvases);
	}

	@Test
	public void uncheckingRainRemovesItFromTheNextFrames() throws Exception {
		start();
		// Rain must show first, so that reaching zero proves the setting took effect rather than
		// catching a frame drawn before any drops appeared.
		until(() -> count(RAIN) > 2000);
		write("checkbox_rain", false);
		until(() -> count(RAIN) == 0);
	}

	@Test
	public void snowfallShowsMoreFlakesAtAHigherIntensity() throws Exception {
		start("checkbox_rain", false, "checkbox_clouds", false, "checkbox_thunderbolt", false, "checkbox_moon", false,
			"checkbox_snowfall", true, "seekbar_snowfall_intensity", 0.2f);
		// With every other effect off, light spots over the sky are flakes. The count at intensity
		// 0.2 is the baseline that the count after raising it to 1.0 must more than double.
		until(() -> flakes() > 0);
		int low = flakes();
		write("seekbar_snowfall_intensity", 1f);
		until(() -> flakes() > 2 * low);
	}

	@Test
	public void downloadedSceneriesDrawTintedAndOnlyScenery5ShowsTheMoon() throws Exception {
		try (TestServer server = new TestServer()) {
			for (int id = 1; id <= 5; id++) {
				// Each DownloadTask runs on this thread, so all five sceneries are fetched before
				// the server closes and the engine starts.
				new DownloadTask(context, id, 0, new Handler(Looper.getMainLooper())).run();
			}
		}
		// Expected color of pixel (2, 955) for each scenery id. Index 0 is not checked by the
		// loop.
		int[] colors = {0, 0x284678, 0x782828, 0x286e32, 0x6e5a1e, 0x5a326e};
		// LightingColorFilter(multiply, add) of each scenery, as Cloud.loadBitmaps sets them.
		int[][] tints = {{0xffffff, 0}, {0xffffff, 0}, {0xffffff, 0x00000a}, {0x8c8c8c, 0x000616}, {0x3c3c3c, 0x000616}, {0xe3530d, 0}};
		start();
		// First fully opaque pixel of the first bolt source, so the compared bolt pixel is not
		// transparent.
		int[] bolt = firstOpaque(Thunderbolt.boltSources[0]);
		for (int id = 1; id <= 5; id++) {
			int scenery = id;
			write("list_scenery", String.valueOf(id));
			// Polls until the frame, moon, cloud layer and bolt layer all match the newly written
			// scenery. Each layer pixel must equal its source pixel passed through tint() with
			// that scenery's filter, and the moon must show only for scenery 5.
			until(() -> near(host.frame.getPixel(2, 955), colors[scenery], 2) && (scenery == 5) == (count(MOON) > 3000)
				&& near(Cloud.cloudLayer1.getPixel(150, 60), tint(Cloud.cloudSource1.getPixel(150, 60), tints[scenery]), 3)
				&& near(Thunderbolt.boltLayers[0].getPixel(bolt[0], bolt[1]),
					tint(Thunderbolt.boltSources[0].getPixel(bolt[0], bolt[1]), tints[scenery]), 3));
		}
		write("checkbox_moon", false);
		until(() -> count(MOON) == 0);
	}

	@Test
	public void dragAndFlingScrollTheScene() throws Exception {
		// No raindrop on the mountain's edge.
		start("checkbox_rain", false);
		// Edge position before the drag. A 200 px drag at an eighth gives 25 px, enough for the 20
		// px check. The fling after the up must carry the edge further, to at least 24.
		int edge = mountainEdge();
		touch(MotionEvent.ACTION_DOWN, 100, 800);
		touch(MotionEvent.ACTION_MOVE, 200, 800);
		touch(MotionEvent.ACTION_MOVE, 300, 800);
		host.run(100);
		// The scene follows an eighth of the drag.
		assertTrue(mountainEdge() - edge >= 20);
		touch(MotionEvent.ACTION_UP, 300, 800);
		until(() -> mountainEdge() - edge >= 24);
	}

	@Test
	public void tapStrikesTouchLightningOnlyWithThunderbolts() throws Exception {
		start("checkbox_thunderbolt_on_touch", true, "checkbox_moon", false);
		// No flash-bright pixel shows before any tap. A tap at (270, 700) must light over 100
		// pixels within 40 ms; once thunderbolts are off and the engine has cleared its flag, the
		// same tap lights none.
		assertEquals(0, count(FLASH));
		tap(270, 700);
		host.run(40);
		assertTrue(count(FLASH) > 100);
		write("checkbox_thunderbolt", false);
		until(() -> !MyWallpaperService.touchThunderEnabled && count(FLASH) == 0);
		tap(270, 700);
		host.run(40);
		assertEquals(0, count(FLASH));
	}

	@Test
	public void tapOnThePlaneBoostsItAndAFallingPlaneExplodes() throws Exception {
		// No cloud or bolt, which move at random, is drawn over the explosion.
		start("checkbox_plane", true, "checkbox_clouds", false, "checkbox_thunderbolt", false);
		// The plane is a static sprite of the service, so the test places it directly instead of
		// waiting for it to fly in.
		PlaneSprite plane = MyWallpaperService.plane;
		// Into view, far from the edge it flies to, at a set speed.
		plane.posX = plane.direction == 1 ? 100 : 440;
		plane.posY = 400;
		plane.speedFactor = 4;
		// Tapping the plane must make it fall, so its y grows within 300 ms. Later, a pixel of the
		// explosion color must appear.
		tap(plane.posX, plane.posY);
		host.run(300);
		assertTrue(plane.posY > 400);
		until(() -> count(p -> near(p, 0xffaa28, 8)) > 0);
	}

	@Test
	public void muteIconTapsStopAndStartWindAndRain() throws Exception {
		start("checkbox_clouds_sound", true, "checkbox_rain_sound", true);
		until(() -> playing(R.raw.wind) && playing(R.raw.rain));
		Ripple icon = MyWallpaperService.ripple;
		// Taps the center of the mute icon. The first tap must stop both loops and show over 500
		// pixels of the muted icon's color; the second tap starts both loops again.
		tap(icon.posX + icon.getWidth() / 2, icon.posY + icon.getHeight() / 2);
		until(() -> !playing(R.raw.wind) && !playing(R.raw.rain) && count(p -> near(p, 0xcd2828, 3)) > 500);
		tap(icon.posX + icon.getWidth() / 2, icon.posY + icon.getHeight() / 2);
		until(() -> playing(R.raw.wind) && playing(R.raw.rain));
	}

	@Test
	public void soundsStartAfterUnlockPlayThunderAndStopWhenHidden() throws Exception {
		// While the keyguard reports restricted input mode, no sound starts. Clearing it lets wind
		// and rain start, a tap then plays thunder, and hiding the engine stops all three.
		shadowOf(context.getSystemService(KeyguardManager.class)).setinRestrictedInputMode(true);
		start("checkbox_clouds_sound", true, "checkbox_rain_sound", true, "checkbox_thunderbolt_sound", true,
			"checkbox_thunderbolt_on_touch", true);
		assertFalse(playing(R.raw.wind) || playing(R.raw.rain) || playing(R.raw.thunder));
		shadowOf(context.getSystemService(KeyguardManager.class)).setinRestrictedInputMode(false);
		until(() -> playing(R.raw.wind) && playing(R.raw.rain));
		tap(270, 700);
		until(() -> playing(R.raw.thunder));
		host.setVisible(false);
		until(() -> !playing(R.raw.wind) && !playing(R.raw.rain) && !playing(R.raw.thunder));
	}

	@Test
	public void muteRuleAndTheMuteIcon() throws Exception {
		start("checkbox_clouds_sound", true);
		// The mute flag and the ripple icon in touchEffects are static fields of the service.
		// Display mute is on by default, so the icon is registered at start.
		assertFalse(MyWallpaperService.muted);
		assertTrue(MyWallpaperService.touchEffects.contains(MyWallpaperService.ripple));
		write("tool_mute_activated", true);
		until(() -> MyWallpaperService.muted);
		// The mute tool mutes only with display mute on, which also shows the icon.
		write("checkbox_display_mute", false);
		until(() -> !MyWallpaperService.muted && playing(R.raw.wind)
			&& !MyWallpaperService.touchEffects.contains(MyWallpaperService.ripple));
		// No source left with both its effect and its sound.
		write("checkbox_clouds", false);
		// With clouds off, no source has both its effect and its sound on, so the engine reports
		// muted even with display mute off.
		until(() -> MyWallpaperService.muted && !playing(R.raw.wind));
	}

	@Test
	public void rainDrawsItsNewLayerAfterTheScreenGrows() throws Exception {
		start();
		// Growing the surface to 1080x1920 rebuilds the rain layer. Every drop must then point at
		// the current static layer bitmap.
		host.engine.onSurfaceChanged(host.engine.getSurfaceHolder(), PixelFormat.RGBA_8888, 1080, 1920);
		for (Rain.Drop drop : MyWallpaperService.rain.drops) {
			assertSame(Rain.layerBitmap, drop.bitmap);
		}
	}

	@Test
	public void explosionFramesFollowTheirDelaysAndAStillGifHasNone() {
		GifDecoder animated = new GifDecoder();
		animated.read(new ByteArrayInputStream(gif(true)));
		// The duration is the sum of the frame delays: two frames of 100 ms give 200. Times 50 and
		// 150 fall in the first and second frame; a still image yields its only frame at any time.
		assertEquals(200, animated.getDuration());
		assertEquals(Color.BLACK, animated.getFrameAtTime(50).getPixel(0, 0));
		assertEquals(Color.WHITE, animated.getFrameAtTime(150).getPixel(0, 0));
		GifDecoder still = new GifDecoder();
		still.read(new ByteArrayInputStream(gif(false)));
		assertEquals(Color.BLACK, still.getFrameAtTime(30).getPixel(0, 0));
	}

	/** A 1x1 GIF with a black and white palette: black then white for 100 ms each, or black with no delay. */
	private static byte[] gif(boolean animated) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.writeBytes("GIF89a".getBytes());
		out.writeBytes(new byte[] {1, 0, 1, 0, (byte) 0x80, 0, 0, 0, 0, 0, -1, -1, -1});
		for (int index = 0; index < (animated ? 2 : 1); index++) {
			if (animated) out.writeBytes(new byte[] {0x21, (byte) 0xf9, 4, 0, 10, 0, 0, 0});
			out.writeBytes(new byte[] {0x2c, 0, 0, 0, 0, 1, 0, 1, 0, 0, 2, 2, (byte) (index == 0 ? 0x44 : 0x4c), 1, 0});
		}
		out.write(0x3b);
		return out.toByteArray();
	}

	@Test
	public void manufacturerOnTheServedBlacklistGetsASoftwareCanvas() throws Exception {
		Semaphore refreshed = new Semaphore(0);
		try (TestServer server = new TestServer()) {
			// The settings refresh in the background once device uptime passes their TTL.
			ShadowLooper.idleMainLooper(11, TimeUnit.MINUTES);
			RemoteSettings.getInstanceObserving(context, (o, arg) -> refreshed.release());
			assertTrue(refreshed.tryAcquire(30, TimeUnit.SECONDS));
		}
		// The served list names LGE and ZTE.
		ShadowBuild.setManufacturer("zte");
		start();
		// With the manufacturer matched against the served list, the engine locks only software
		// canvases.
		assertTrue(host.softwareCanvases > 0);
		assertEquals(0, host.hardwareCanvases);
	}

	/** Starts an engine, waits for its first pass over the settings, shows it and lets it draw. */
	private void start(Object... settings) throws Exception {
		// Settings are written before the host exists, so the engine's first pass already sees
		// them.
		write(settings);
		host = new WallpaperHost(Wallpaper.class, 540, 960);
		// The first pass ends with the engine listening to the settings provider.
		Uri uri = Uri.parse("content://" + MyApplication.preferencesAuthority + "/" + MyApplication.preferencesName);
		// Waits until a content observer is registered on the preferences URI, so that later
		// write() calls reach the engine as changes.
		until(() -> !shadowOf(context.getContentResolver()).getContentObservers(uri).isEmpty());
		host.setVisible(true);
		host.run(300);
	}

	/**
	 * Lets the engine and its worker threads run until done holds, for at most 30 s of its time and
	 * as long on the wall clock, far past what any step here needs.
	 */
	private void until(BooleanSupplier done) throws InterruptedException {
		// done is checked before each run, so a condition that already holds costs no time. The
		// final assertion fails the test if done never held.
		for (int i = 0; i < 1500 && !done.getAsBoolean(); i++) {
			host.run(20);
		}
		assertTrue(done.getAsBoolean());
	}

	/** Writes preferences as the settings screen does. */
	private void write(Object... settings) {
		// Arguments alternate key and value. Boolean and Float values get typed puts and anything
		// else is stored as a String, so scenery ids must be passed as strings. commit() writes
		// before returning.
		SharedPreferences.Editor editor = prefs.edit();
		for (int i = 0; i < settings.length; i += 2) {
			Object value = settings[i + 1];
			if (value instanceof Boolean) editor.putBoolean((String) settings[i], (Boolean) value);
			else if (value instanceof Float) editor.putFloat((String) settings[i], (Float) value);
			else editor.putString((String) settings[i], (String) value);
		}
		editor.commit();
	}

	private void touch(int action, float x, float y) {
		// The engine receives the event directly, so down and event times of 0 are enough. The
		// event is recycled once it has been handled.
		MotionEvent event = MotionEvent.obtain(0, 0, action, x, y, 0);
		host.engine.onTouchEvent(event);
		event.recycle();
	}

	private void tap(float x, float y) {
		touch(MotionEvent.ACTION_DOWN, x, y);
		touch(MotionEvent.ACTION_UP, x, y);
	}

	private boolean playing(int rawId) {
		synchronized (players) {
			for (ShadowMediaPlayer player : players) {
				// A sound counts as playing when any player for that raw resource is in the
				// STARTED state.
				if (player.getSourceResId() == rawId && player.getState() == ShadowMediaPlayer.State.STARTED) return true;
			}
		}
		return false;
	}

	private int count(IntPredicate match) {
		Bitmap frame = host.frame;
		// Copies the whole frame once, 540 * 960 = 518400 pixels, and counts those that match.
		int[] pixels = new int[frame.getWidth() * frame.getHeight()];
		frame.getPixels(pixels, 0, frame.getWidth(), 0, 0, frame.getWidth(), frame.getHeight());
		int n = 0;
		for (int p : pixels) if (match.test(p)) n++;
		return n;
	}

	/** Snowflakes over the bare night sky: the lightest pixel of each light spot. */
	private int flakes() {
		int w = host.frame.getWidth();
		int[] pixels = new int[w * host.frame.getHeight()];
		host.frame.getPixels(pixels, 0, w, 0, 0, w, host.frame.getHeight());
		int n = 0;
		// Skips the first and last row so every neighbor index stays in range. A pixel counts when
		// its blue exceeds 100, is strictly above its left and upper neighbors, and is at least
		// its right and lower ones. A flat spot of equal pixels therefore counts once, at its
		// top-left pixel.
		for (int i = w + 1; i < pixels.length - w - 1; i++) {
			int v = b(pixels[i]);
			if (v > 100 && v > b(pixels[i - 1]) && v > b(pixels[i - w]) && v >= b(pixels[i + 1]) && v >= b(pixels[i + w])) n++;
		}
		return n;
	}

	/** Where the middle mountain begins in the bottom row of the scenery. */
	private int mountainEdge() {
		// Scans row 957 from the left for the mountain color; -1 means the color is not in that
		// row.
		for (int x = 0; x < host.frame.getWidth(); x++) {
			if (near(host.frame.getPixel(x, 957), 0x1e2630, 3)) return x;
		}
		return -1;
	}

	private static int[] firstOpaque(Bitmap bitmap) {
		// Scans rows from the top, left to right, and returns {x, y} of the first pixel whose
		// alpha is 255.
		for (int y = 0; ; y++) for (int x = 0; x < bitmap.getWidth(); x++) {
			if (bitmap.getPixel(x, y) >>> 24 == 255) return new int[] {x, y};
		}
	}

	private static int tint(int color, int[] filter) {
		// Applies a LightingColorFilter by hand and keeps alpha. Blue, green and red are each
		// multiplied by the filter's channel over 255, then the add channel is added and the
		// result capped at 255. Example with multiply 0x8c8c8c and add 0x000616: blue 200 gives
		// 200 * 140 / 255 = 109, plus 22 = 131.
		int out = color & 0xff000000;
		for (int shift = 0; shift <= 16; shift += 8) {
			int c = (color >> shift & 255) * (filter[0] >> shift & 255) / 255 + (filter[1] >> shift & 255);
			out |= Math.min(c, 255) << shift;
		}
		return out;
	}

	/**
	 * True when red, green and blue are each within tolerance; alpha is ignored.
	 */
	private static boolean near(int p, int rgb, int tolerance) {
		return Math.abs(r(p) - r(rgb)) <= tolerance && Math.abs(g(p) - g(rgb)) <= tolerance && Math.abs(b(p) - b(rgb)) <= tolerance;
	}

	/**
	 * Extracts a channel from an ARGB int.
	 */
	private static int r(int p) { return p >> 16 & 255; }
	private static int g(int p) { return p >> 8 & 255; }
	private static int b(int p) { return p & 255; }
}
