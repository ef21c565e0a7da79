/*
 * Runs an Android live wallpaper whose engines draw a touch-scrollable background bitmap under
 * layered weather sprites and play ambient loops. Most state is static and shared by every engine:
 * the sprite objects, the two sprite lists, the enabled flags, the background bitmap with its
 * bounds and the scroll values. The first engine measures the screen, decodes the bitmaps and
 * builds the sprites. Each engine then applies the preferences on a worker thread and registers
 * for changes. While a wallpaper or preview is visible, two Handler loops run: update ticks the
 * sprites about every 10 ms, and draw renders a frame and reposts itself after 1 ms. A drag or
 * fling moves dragX, drawFrame turns it into a temporary scroll, and stepSimulation commits it.
 */
package alpha.thunderstorm.free.livewallpaper.service;

import alpha.thunderstorm.free.livewallpaper.MyApplication;
import alpha.thunderstorm.free.livewallpaper.R;

import android.app.KeyguardManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.RectF;
import android.hardware.display.DisplayManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.service.wallpaper.WallpaperService;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.WindowManager;

import com.crossbowffs.remotepreferences.RemotePreferences;
import com.google.firebase.analytics.FirebaseAnalytics;

import app.whatsnew.BitmapLoader;
import app.whatsnew.RemoteSettings;

import effects.Moon;
import effects.Ripple;
import effects.SoundPlayer;
import effects.TouchLightning;

import java.util.ArrayList;
import java.util.Collections;

/**
 * Service object shared by all its engines; the static fields below are also shared by all engines
 * in the process.
 */
public class MyWallpaperService extends WallpaperService {
	/**
	 * Sets the static screenOff flag on screen-off, but only while a wallpaper or preview is
	 * active. Screen-on clears it. periodicUpdate consumes the flag and checks the real display
	 * state before stopping.
	 */
	public class ScreenReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF)) {
				if (MyWallpaperService.isActive()) {
					MyWallpaperService.setScreenOff(true);
				}
			} else if (intent.getAction().equals(Intent.ACTION_SCREEN_ON)) {
				MyWallpaperService.setScreenOff(false);
			}
		}
	}

	/**
	 * One engine per wallpaper or preview surface. It drives the draw and update loops and reacts
	 * to touch, visibility and preference changes.
	 */
	class WallpaperEngine extends Engine implements
		SharedPreferences.OnSharedPreferenceChangeListener {

		/**
		 * A no-argument Handler binds to the Looper of the thread that builds the engine, so
		 * draw() and update() run on that thread.
		 */
		private final Handler drawHandler = new Handler();
		private final Handler updateHandler = new Handler();

		/**
		 * Both tasks are reposted by the methods they call. removeCallbacks in those methods
		 * collapses duplicate posts into a single loop.
		 */
		private final Runnable drawTask = new Runnable() {
			@Override
			public void run() {
				draw();
			}
		};
		private final Runnable updateTask = new Runnable() {
			@Override
			public void run() {
				update();
			}
		};
		/**
		 * Starting at minus the 1,740,000 ms period makes the first periodicUpdate log at once:
		 * any elapsedRealtime above -1,740,000 + 1,740,000 = 0 passes the check.
		 */
		private long lastAnalyticsTime = -1740000L;
		/**
		 * Latches set once this engine has reported itself visible. Until then,
		 * onVisibilityChanged keeps the shared visible flags set even when told the engine is
		 * hidden.
		 */
		boolean wasVisible = false;
		boolean wasPreviewVisible = false;

		/**
		 * True while a fling thread is animating dragX. It blocks drag updates, drag resets and a
		 * second fling.
		 */
		public boolean flinging = false;
		/**
		 * The dragX value from the previous move event. The sign of the pointer's x minus lastX
		 * picks the drag direction.
		 */
		public float lastX = 0;
		/** The settings this engine listens to, until it is destroyed. */
		private SharedPreferences listenedPreferences;

		/**
		 * The order matters: the screen size is measured before loadBitmaps, because
		 * loadBackground sizes the background rect from Sprite.screenWidth and
		 * Sprite.screenHeight. Each new engine replaces the static preferences object.
		 */
		WallpaperEngine() {
			super();
			setPreferences(new RemotePreferences(MyWallpaperService.this.getApplicationContext(),
				MyApplication.preferencesAuthority, MyApplication.preferencesName));
			// With offset notifications off, launcher page offsets are not delivered, so
			// horizontal movement comes only from the touch handling below.
			setOffsetNotificationsEnabled(false);
			// Shared sprites and bitmaps are only set up by the first engine
			if (clouds == null) {
				updateScreenSize();
				unitSize = SortHelper.dpToPx(100.0f, MyWallpaperService.this.getResources());
				tapSlop = SortHelper.dpToPx(15.0f, MyWallpaperService.this.getResources());
				// Example on a 1080 x 2400 screen: the shorter side is 1080, so maxDragDistance is
				// 432 px, maxDragStep is 216 px and dragStep is 54 px.
				maxDragDistance = Math.min(Sprite.screenHeight, Sprite.screenWidth) * 0.4f;
				maxDragStep = Math.min(Sprite.screenHeight, Sprite.screenWidth) * 0.2f;
				dragStep = maxDragStep / 4.0f;
				// Sprite bitmaps are decoded here, before any sprite is constructed.
				loadBitmaps();
				// The shared lists start empty, so only sprites chosen by applyPreferences get
				// added to them.
				activeSprites.clear();
				updatableSprites.clear();
				// Ten clouds reuse five drawables, all with the c1f second drawable. The last
				// constructor argument takes the values 2, 4 and 6, as for the thunderbolts.
				clouds = new ArrayList<Cloud>();
				clouds.add(new Cloud(MyWallpaperService.this.getApplicationContext(), R.drawable.c1, R.drawable.c1f, 2.0f));
				clouds.add(new Cloud(MyWallpaperService.this.getApplicationContext(), R.drawable.c2, R.drawable.c1f, 2.0f));
				clouds.add(new Cloud(MyWallpaperService.this.getApplicationContext(), R.drawable.c3, R.drawable.c1f, 2.0f));
				clouds.add(new Cloud(MyWallpaperService.this.getApplicationContext(), R.drawable.c4, R.drawable.c1f, 4.0f));
				clouds.add(new Cloud(MyWallpaperService.this.getApplicationContext(), R.drawable.c5, R.drawable.c1f, 4.0f));
				clouds.add(new Cloud(MyWallpaperService.this.getApplicationContext(), R.drawable.c1, R.drawable.c1f, 4.0f));
				clouds.add(new Cloud(MyWallpaperService.this.getApplicationContext(), R.drawable.c2, R.drawable.c1f, 4.0f));
				clouds.add(new Cloud(MyWallpaperService.this.getApplicationContext(), R.drawable.c3, R.drawable.c1f, 6.0f));
				clouds.add(new Cloud(MyWallpaperService.this.getApplicationContext(), R.drawable.c4, R.drawable.c1f, 6.0f));
				clouds.add(new Cloud(MyWallpaperService.this.getApplicationContext(), R.drawable.c5, R.drawable.c1f, 6.0f));
				thunderbolts = new ArrayList<Thunderbolt>();
				thunderbolts.add(new Thunderbolt(MyWallpaperService.this.getApplicationContext(), R.drawable.t1, 2.0f));
				thunderbolts.add(new Thunderbolt(MyWallpaperService.this.getApplicationContext(), R.drawable.t1, 4.0f));
				thunderbolts.add(new Thunderbolt(MyWallpaperService.this.getApplicationContext(), R.drawable.t2, 4.0f));
				thunderbolts.add(new Thunderbolt(MyWallpaperService.this.getApplicationContext(), R.drawable.t3, 6.0f));
				touchLightning = new TouchLightning(MyWallpaperService.this.getApplicationContext(), 7.0f);
				rain = new Rain(MyWallpaperService.this.getApplicationContext());
				snow = new SnowEffect(MyWallpaperService.this.getApplicationContext());
				moon = new Moon(MyWallpaperService.this.getApplicationContext());
				plane = new PlaneSprite(MyWallpaperService.this.getApplicationContext());
				ripple = new Ripple(MyWallpaperService.this.getApplicationContext(), getPreferences());
				touchEffects = new ArrayList<Ripple>();
				synchronized (activeSprites) {
					Collections.sort(activeSprites, new SortHelper().new SpriteComparator());
				}
			}
			// Preferences are applied off the constructor thread. initPreferences registers the
			// change listener only after the first full pass.
			new Thread(() -> initPreferences()).start();
		}

		/**
		 * Evaluates each feature group whose preference key matches, or every group when force is
		 * true. It sets the static enabled flags and collects sprites to add or remove, then
		 * merges both lists under their locks in a single step. Example: with key checkbox_rain
		 * turned off, rainEnabled goes false and rain is queued for removal. The rain sound flag
		 * goes false, and the mute decision is recalculated. Callers hold preferencesLock.
		 */
		private void applyPreferences(String key, boolean force) {
			// The scenery is stored as a string and parsed; a missing value becomes scenery 0.
			Integer sceneNumber = Integer.valueOf(getPreferences().getString("list_scenery", String.valueOf(0)));
			ArrayList<Sprite> toActivate = new ArrayList<Sprite>();
			ArrayList<Sprite> toDeactivate = new ArrayList<Sprite>();

			if (force || key.equals("checkbox_clouds")) {
				if (getPreferences().getBoolean("checkbox_clouds", defaultClouds)) {
					cloudsEnabled = true;
					// Clouds and thunderbolts are switched as whole groups, checked with
					// containsAll and containsAll.
					if (!activeSprites.containsAll(clouds)) {
						toActivate.addAll(clouds);
					}
				} else {
					cloudsEnabled = false;
					if (activeSprites.containsAll(clouds)) {
						toDeactivate.addAll(clouds);
					}
				}
			}

			if (force || key.equals("checkbox_rain")) {
				if (getPreferences().getBoolean("checkbox_rain", defaultRain)) {
					rainEnabled = true;
					// Enabling rain redraws its layer and resets its position, even when rain is
					// already active.
					rain.redrawLayer();
					rain.resetPosition();
					if (!activeSprites.contains(rain)) {
						toActivate.add(rain);
					}
				} else {
					rainEnabled = false;
					if (activeSprites.contains(rain)) {
						toDeactivate.add(rain);
					}
				}
			}

			if (force
				|| key.equals("checkbox_snowfall")
				|| key.equals("seekbar_snowfall_intensity")) {
				if (getPreferences().getBoolean("checkbox_snowfall", defaultSnowfall)) {
					snowEnabled = true;
					// The snow intensity is reapplied whenever snow is on and either of its keys
					// changes.
					snow.setLevel(getResources(), getPreferences().getFloat("seekbar_snowfall_intensity", defaultSnowIntensity));
					if (!activeSprites.contains(snow)) {
						toActivate.add(snow);
					}
				} else {
					snowEnabled = false;
					if (activeSprites.contains(snow)) {
						toDeactivate.add(snow);
						// Sprite.recycleBitmaps runs only when snow actually leaves the active
						// list.
						Sprite.recycleBitmaps();
					}
				}
			}

			if (force || key.equals("checkbox_thunderbolt")) {
				if (getPreferences().getBoolean("checkbox_thunderbolt", defaultThunderbolt)) {
					thunderboltEnabled = true;
					if (!activeSprites.containsAll(thunderbolts)) {
						toActivate.addAll(thunderbolts);
					}
				} else {
					thunderboltEnabled = false;
					if (activeSprites.containsAll(thunderbolts)) {
						toDeactivate.addAll(thunderbolts);
					}
				}
			}

			// Touch lightning needs both the thunderbolt and the on-touch options. It is therefore
			// rechecked when either key changes.
			if (force
				|| key.equals("checkbox_thunderbolt_on_touch")
				|| key.equals("checkbox_thunderbolt")) {
				if (getPreferences().getBoolean("checkbox_thunderbolt", defaultThunderbolt) && getPreferences().getBoolean("checkbox_thunderbolt_on_touch", defaultThunderboltOnTouch)) {
					touchThunderEnabled = true;
					if (!activeSprites.contains(touchLightning)) {
						toActivate.add(touchLightning);
					}
				} else {
					touchThunderEnabled = false;
					if (activeSprites.contains(touchLightning)) {
						toDeactivate.add(touchLightning);
					}
				}
			}

			// The moon is also rechecked on a scenery change, so switching back to scenery 0 or 5
			// can bring it back.
			if (force || key.equals("checkbox_moon")
				|| key.equals("list_scenery")) {
				if (getPreferences().getBoolean("checkbox_moon", defaultMoon)) {
					moonEnabled = true;
					if (!activeSprites.contains(moon)) {
						toActivate.add(moon);
					}
				} else {
					moonEnabled = false;
					if (activeSprites.contains(moon)) {
						toDeactivate.add(moon);
					}
				}
			}

			if (force || key.equals("checkbox_plane")) {
				if (getPreferences().getBoolean("checkbox_plane", defaultPlane)) {
					planeEnabled = true;
					if (!activeSprites.contains(plane)) {
						toActivate.add(plane);
					}
				} else {
					planeEnabled = false;
					if (activeSprites.contains(plane)) {
						toDeactivate.add(plane);
					}
				}
			}

			// Each sound flag needs both its effect and its sound option, so the effect's own key
			// also triggers a recheck.
			if (force || key.equals("checkbox_clouds_sound")
				|| key.equals("checkbox_clouds")) {
				if (getPreferences().getBoolean("checkbox_clouds", defaultClouds)
					&& getPreferences().getBoolean("checkbox_clouds_sound",
					defaultCloudsSound)) {
					windSoundEnabled = true;
				} else {
					windSoundEnabled = false;
				}
			}

			if (force || key.equals("checkbox_rain_sound")
				|| key.equals("checkbox_rain")) {
				if (getPreferences().getBoolean("checkbox_rain", defaultRain)
					&& getPreferences().getBoolean("checkbox_rain_sound",
					defaultRainSound)) {
					rainSoundEnabled = true;
				} else {
					rainSoundEnabled = false;
				}
			}

			if (force || key.equals("checkbox_thunderbolt_sound")
				|| key.equals("checkbox_thunderbolt")) {
				if (getPreferences().getBoolean("checkbox_thunderbolt", defaultThunderbolt)
					&& getPreferences().getBoolean("checkbox_thunderbolt_sound",
					defaultThunderboltSound)) {
					thunderboltSoundEnabled = true;
				} else {
					thunderboltSoundEnabled = false;
				}
			}

			// The mute decision reads the raw preferences, not the flags, so it holds even for
			// groups skipped in this pass.
			if (force || key.equals("tool_mute_activated")
				|| key.equals("checkbox_display_mute")
				|| key.equals("checkbox_clouds_sound")
				|| key.equals("checkbox_clouds")
				|| key.equals("checkbox_rain_sound")
				|| key.equals("checkbox_rain")
				|| key.equals("checkbox_thunderbolt_sound")
				|| key.equals("checkbox_thunderbolt")) {
				// Muted when both mute options are on, or when no group has its effect and sound
				// both enabled. Example: clouds on with sound off, rain off, and thunderbolt on
				// with sound off gives muted = true.
				if ((getPreferences().getBoolean("tool_mute_activated", defaultToolMute) && getPreferences().getBoolean("checkbox_display_mute", defaultDisplayMute))
					|| ((!getPreferences().getBoolean("checkbox_clouds", defaultClouds) || !getPreferences().getBoolean("checkbox_clouds_sound", defaultCloudsSound)) && (!getPreferences().getBoolean("checkbox_rain", defaultRain) || !getPreferences().getBoolean("checkbox_rain_sound", defaultRainSound)) && (!getPreferences().getBoolean("checkbox_thunderbolt", defaultThunderbolt) || !getPreferences().getBoolean("checkbox_thunderbolt_sound", defaultThunderboltSound)))) {
					muted = true;
					// Sound start and stop run on their own threads, so this pass never waits on
					// the audio player.
					new Thread(() -> stopSounds()).start();
				} else {
					muted = false;
					if (isActive()) {
						new Thread(() -> playSounds()).start();
					}
				}
			}

			// This block runs on every pass, whatever the key. touchEffects is locked because
			// onSurfaceChanged and dispatchTouch iterate it. The ripple is present only while
			// checkbox_display_mute is on and at least one sound flag is set.
			synchronized (touchEffects) {
			if (getPreferences().getBoolean("checkbox_display_mute", defaultDisplayMute)
				&& (windSoundEnabled
				|| rainSoundEnabled
				|| thunderboltSoundEnabled)
				&& !touchEffects.contains(ripple)) {
				touchEffects.add(ripple);
				toActivate.add(ripple);
			}

			if (!getPreferences().getBoolean("checkbox_display_mute", defaultDisplayMute)
				|| (!windSoundEnabled
				&& !rainSoundEnabled
				&& !thunderboltSoundEnabled)) {
				if (touchEffects.contains(ripple)) {
					touchEffects.remove(ripple);
					toDeactivate.add(ripple);
				}
			}
			}

			// This runs after the moon group, so it can undo a moon activation queued earlier in
			// the same pass.
			if (force || key.equals("list_scenery")) {
				// The moon is only shown on sceneries 0 and 5
				if (!sceneNumber.equals(0) && !sceneNumber.equals(5)) {
					moonEnabled = false;
					if (activeSprites.contains(moon)) {
						toDeactivate.add(moon);
					} else {
						// If the moon is not active yet but was queued above, the queue entry is
						// dropped instead.
						if (toActivate.contains(moon)) {
							toActivate.remove(moon);
						}
					}
				}
				// Resetting sampleSize makes reloadBackground try full resolution first for the
				// new scenery.
				sampleSize = 1;
				reloadBackground();
			}
			// activeSprites is sorted after the merge because drawFrame paints it in list order.
			// updatableSprites only needs membership.
			if (force || toActivate.size() > 0 || toDeactivate.size() > 0) {
				synchronized (activeSprites) {
					activeSprites.addAll(toActivate);
					activeSprites.removeAll(toDeactivate);
					Collections.sort(activeSprites, new SortHelper().new SpriteComparator());
				}
				synchronized (updatableSprites) {
					updatableSprites.addAll(toActivate);
					updatableSprites.removeAll(toDeactivate);
				}
			}
		}

		/**
		 * Starts only the wind and rain loops, and does not check muted. The caller checks muted
		 * and isActive first.
		 */
		private void playSounds() {
			if (windSoundEnabled) {
				SoundPlayer.play(MyWallpaperService.this.getApplicationContext(), R.raw.wind);
			}
			if (rainSoundEnabled) {
				SoundPlayer.play(MyWallpaperService.this.getApplicationContext(), R.raw.rain);
			}
		}

		private static void stopSounds() {
			SoundPlayer.stopAll();
		}

		/**
		 * Starts the wind and rain loops unless muted. startAnimation calls this when the device
		 * is already unlocked.
		 */
		private void resumeSounds() {
			if (windSoundEnabled && !muted) {
				SoundPlayer.play(MyWallpaperService.this.getApplicationContext(), R.raw.wind);
			}
			if (rainSoundEnabled && !muted) {
				SoundPlayer.play(MyWallpaperService.this.getApplicationContext(), R.raw.rain);
			}
		}

		/**
		 * Called from update once the keyguard clears after a pendingUnlock.
		 */
		private void restartSounds() {
			if (windSoundEnabled && !muted) {
				SoundPlayer.play(MyWallpaperService.this.getApplicationContext(), R.raw.wind);
			}
			if (rainSoundEnabled && !muted) {
				SoundPlayer.play(MyWallpaperService.this.getApplicationContext(), R.raw.rain);
			}
		}

		/**
		 * Decodes the background only when a different scenery is requested or none is loaded. It
		 * then always recomputes the background rect and asks the sprite classes to rebuild their
		 * cached drawings. An OutOfMemoryError escapes to the caller, which retries with a larger
		 * sample size.
		 */
		private void loadBackground(int sceneNumber, BitmapFactory.Options options) {
			if (loadedScenery == null || !loadedScenery.equals(sceneNumber)) {
				// Above high density, inScaled = false stops BitmapFactory from scaling the
				// resource by density, keeping memory close to the source pixel size.
				if (MyWallpaperService.this.getResources().getDisplayMetrics().densityDpi > DisplayMetrics.DENSITY_HIGH) {
					options.inScaled = false;
				}
				int resourceNumber = -1;

				// Scenery 0 is bundled, the others come from the bitmap loader
				if (sceneNumber == BitmapLoader.BUNDLED_SCENERY) {
					resourceNumber = R.drawable.bg;
				}

				Bitmap oldBackground = background;
				if (resourceNumber == -1) {
					BitmapLoader bitmapLoader = new BitmapLoader(MyWallpaperService.this.getApplicationContext());
					bitmapLoader.open();
					try {
						background = bitmapLoader.loadBitmap(MyWallpaperService.this.getApplicationContext(), sceneNumber, options);
					} finally {
						// Also after an OutOfMemoryError, which the callers retry.
						bitmapLoader.close();
					}
				} else {
					background = BitmapFactory.decodeResource(MyWallpaperService.this.getResources(), resourceNumber, options);
				}
				// If the loader returns null, the bundled background is decoded at full
				// resolution. Its scenery number is recorded instead, so a later call asking for
				// the unavailable scenery tries again.
				if (background == null) {
					sampleSize = 1;
					options.inSampleSize = sampleSize;
					background = BitmapFactory.decodeResource(MyWallpaperService.this.getResources(), R.drawable.bg, options);
					sceneNumber = BitmapLoader.BUNDLED_SCENERY;
				}
				loadedScenery = sceneNumber;
				// The old bitmap is recycled only after the field points to its replacement, and
				// never when the decoder returned the same object.
				if (oldBackground != null && oldBackground != background) {
					oldBackground.recycle();
				}
			}

			// Passing -1 for the desired size sizes the rect from the screen alone.
			updateBackgroundRect(Sprite.screenWidth, Sprite.screenHeight, -1, -1);

			// The null checks cover the first call from the engine constructor, which runs before
			// the sprites exist.
			if (clouds != null) {
				Cloud.redrawLayers();
			}
			if (thunderbolts != null) {
				Thunderbolt.redrawBolts();
			}
			if (snow != null) {
				snow.updateColorFilter();
			}
			if (MyWallpaperService.plane != null) {
				PlaneSprite.redrawBitmaps();
			}
		}

		/**
		 * The static loading flag keeps a second engine from decoding while a load is in progress.
		 * Decoding is tried at sample sizes 1, 2, 4, 8 and 16. If all five attempts run out of
		 * memory, the loop ends with done still false and sampleSize at 32.
		 */
		private void loadBitmaps() {
			if (!isLoading()) {
				setLoading(true);
				BitmapFactory.Options options = new BitmapFactory.Options();
				boolean done = false;
				sampleSize = 1;
				// Halve the resolution after each OutOfMemoryError
				while (!done && sampleSize <= 16) {
					try {
						options.inSampleSize = sampleSize;
						// The background is decoded only if missing or recycled, so a retry also
						// redecodes it after the catch block recycles it.
						if (background == null || background.isRecycled()) {
							loadScenery(options);
						}
						Rain.loadBitmaps(MyWallpaperService.this.getResources(), options);
						Moon.loadBitmaps(MyWallpaperService.this.getResources(), options);
						PlaneSprite.loadBitmaps(MyWallpaperService.this.getResources(), options);
						ExplosionSprite.loadBitmaps(MyWallpaperService.this.getResources(), options);
						Cloud.loadBitmaps(MyWallpaperService.this.getResources(), options);
						Thunderbolt.loadBitmaps(MyWallpaperService.this.getResources(), options);
						TouchLightning.loadBitmaps(MyWallpaperService.this.getResources(), options);
						Ripple.loadBitmaps(MyWallpaperService.this.getResources(), options);
						done = true;
					} catch (OutOfMemoryError e) {
						// Every sprite bitmap and the background are freed before the retry, so
						// the next attempt starts from an empty set. Clearing loadedScenery forces
						// loadBackground to decode again.
						Rain.recycleBitmaps();
						Moon.recycleBitmaps();
						PlaneSprite.recycleBitmaps();
						ExplosionSprite.recycleBitmaps();
						Cloud.recycleBitmaps();
						Thunderbolt.recycleBitmaps();
						TouchLightning.recycleBitmaps();
						Ripple.recycleBitmaps();
						if (background != null) {
							background.recycle();
						}
						loadedScenery = null;

						sampleSize *= 2;
					}
				}
				setLoading(false);
			}
		}

		/**
		 * Registering only after the forced pass means change callbacks never act on a
		 * half-initialised state. The object is kept in a field so onDestroy unregisters from the
		 * same instance, even after another engine replaces the static preferences.
		 */
		private void initPreferences() {
			synchronized (preferencesLock) {
				applyPreferences("", true);
			}
			listenedPreferences = getPreferences();
			listenedPreferences.registerOnSharedPreferenceChangeListener(this);
		}

		private void onPreferenceChanged(String key) {
			// One pass at a time, so that two changes cannot both add the same sprite.
			synchronized (preferencesLock) {
				applyPreferences(key, false);
			}
		}

		private void reloadScenery() {
			reloadBackground();
		}

		/**
		 * The scenery number comes from list_scenery, with 0 when unset.
		 */
		private void loadScenery(BitmapFactory.Options options) {
			loadBackground(Integer.valueOf(getPreferences().getString("list_scenery", String.valueOf(0))), options);
		}

		/**
		 * Unlike loadBitmaps, this continues from the current sampleSize, so after an earlier
		 * memory failure it starts at the reduced resolution. applyPreferences resets the value to
		 * 1 before a scenery change. Only the background is freed on failure.
		 */
		private void reloadBackground() {
			BitmapFactory.Options options = new BitmapFactory.Options();
			boolean done = false;
			while (!done && sampleSize <= 16) {
				try {
					options.inSampleSize = sampleSize;
					loadScenery(options);
					done = true;
				} catch (OutOfMemoryError e) {
					if (background != null) {
						background.recycle();
					}
					loadedScenery = null;

					sampleSize *= 2;
				}
			}
		}

		/**
		 * Records which kinds of surface are still visible in the shared flags, stops all sounds
		 * on a worker thread, and cancels both loops. It then calls the onSceneChanged hook.
		 */
		private void stopAnimation(boolean thereIsStillAVisibleOne, boolean thereIsStillAVisiblePreview) {
			setVisible(thereIsStillAVisibleOne);
			setPreviewVisible(thereIsStillAVisiblePreview);
			new Thread(() -> silenceSounds()).start();
			drawHandler.removeCallbacks(drawTask);
			updateHandler.removeCallbacks(updateTask);
			onSceneChanged();
		}

		private static void silenceSounds() {
			SoundPlayer.stopAll();
		}

		/**
		 * Does nothing in this class; it is called at the end of stopAnimation.
		 */
		public void onSceneChanged() {
		}

		@Override
		public void onCreate(SurfaceHolder surfaceHolder) {
			super.onCreate(surfaceHolder);
			// Without this, onTouchEvent would not receive events.
			setTouchEventsEnabled(true);
		}

		@Override
		public void onDestroy() {
			super.onDestroy();
			drawHandler.removeCallbacks(drawTask);
			updateHandler.removeCallbacks(updateTask);
			if (listenedPreferences != null) {
				listenedPreferences.unregisterOnSharedPreferenceChangeListener(this);
			}
		}

		@Override
		public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
			final String key) {
			// Each change runs on its own thread. preferencesLock serialises the passes, and the
			// thread delivering the callback is not blocked.
			new Thread(() -> onPreferenceChanged(key)).start();
		}

		/**
		 * Adopts the surface size for all sprites, reloads the background on a worker thread, and
		 * resets the positions of the enabled sprites. It then posts one draw, which keeps
		 * reposting only while isActive is true.
		 */
		@Override
		public void onSurfaceChanged(SurfaceHolder holder, int format, final int width,
			int height) {
			super.onSurfaceChanged(holder, format, width, height);

			Sprite.screenWidth = width;
			Sprite.screenHeight = height;
			new Thread(() -> reloadScenery()).start();

			if (cloudsEnabled) {
				for (Cloud c : clouds) {
					c.resetPosition();
				}
			}
			synchronized (touchEffects) {
			for (Ripple t : touchEffects) {
				t.resetPosition();
			}
			}
			if (moonEnabled) {
				moon.resetPosition();
			}
			if (MyWallpaperService.planeEnabled) {
				plane.resetPosition();
			}
			if (rainEnabled) {
				rain.redrawLayer();
				rain.resetPosition();
			}
			if (snowEnabled) {
				snow.resetPosition();
			}

			drawHandler.post(drawTask);
		}

		@Override
		public void onSurfaceCreated(SurfaceHolder holder) {
			super.onSurfaceCreated(holder);
		}

		/**
		 * Clears both shared visibility flags, which also makes isActive false for every other
		 * engine, and cancels this engine's loops.
		 */
		@Override
		public void onSurfaceDestroyed(SurfaceHolder holder) {
			super.onSurfaceDestroyed(holder);
			setVisible(false);
			setPreviewVisible(false);

			drawHandler.removeCallbacks(drawTask);
			updateHandler.removeCallbacks(updateTask);
		}

		/**
		 * Re-measures the full display and resizes the background to at least the desired minimum
		 * size the framework reports.
		 */
		@Override
		public void onSurfaceRedrawNeeded(SurfaceHolder holder) {
			super.onSurfaceRedrawNeeded(holder);

			updateScreenSize();
			updateBackgroundRect(Sprite.screenWidth, Sprite.screenHeight, getDesiredMinimumWidth(), getDesiredMinimumHeight());

			if (rainEnabled) {
				rain.redrawLayer();
				rain.resetPosition();
			}
		}

		/**
		 * A move steps dragX toward the pointer by at most maxDragStep per event. Example: after a
		 * down at x = 100, a move to 500 sets lastX to 100 and dragX to 100 + min(400, 216) = 316.
		 * A further move to 520 sets lastX to 316 and dragX to 520. An up or cancel whose distance
		 * from the down point exceeds tapSlop starts a fling; otherwise it counts as a tap.
		 */
		@Override
		public void onTouchEvent(MotionEvent event) {
			if (event.getAction() == MotionEvent.ACTION_MOVE) {
				if (!flinging) {
					int direction = 0;
					if (lastX < event.getX()) {
						direction = 1;
					} else if (lastX == event.getX()) {
						direction = 0;
					} else {
						direction = -1;
					}
					lastX = dragX;
					dragX += direction * Math.min(Math.abs(dragX - event.getX()), maxDragStep);
				}
			} else if (event.getAction() == MotionEvent.ACTION_DOWN) {
				if (!flinging) {
					dragX = event.getX();
					lastX = dragX;
					touchStartX = event.getX();
				}
				// A new strike starts only when the previous one has finished.
				if (touchThunderEnabled) {
					if (!touchLightning.striking) {
						touchLightning.strike(event.getX(), event.getY());
					}
				}
			} else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
				if (isActive()) {
					if (Math.abs(touchStartX - event.getX()) > tapSlop) {
						if (!flinging) {
							flinging = true;
							final float releaseX = event.getX();

							// Keeps scrolling in the fling direction until the maximum drag distance is reached
							new Thread(new Runnable() {
								@Override
								public void run() {
									int flingDirection = 0;
									if (lastX < releaseX) {
										flingDirection = 1;
									} else if (lastX == releaseX) {
										flingDirection = 0;
									} else {
										flingDirection = -1;
									}

									while (flingDirection != 0 && Math.abs(touchStartX - dragX) < maxDragDistance) {
										dragX += flingDirection * dragStep;
										try {
											Thread.sleep(50);
										} catch (InterruptedException e) {
											Log.d("WallpaperServiceEngine", "Thread direction interrupted");
										}
									}
									// stepSimulation commits the fling, then flinging is cleared
									// so new drags are accepted.
									stepSimulation();
									flinging = false;
								}
							}).start();
						}
					} else {
						dispatchTouch(event);
					}
				}

			}
			super.onTouchEvent(event);
		}

		/**
		 * The plane and each ripple receive the event once for every pointer inside them, so a
		 * multi-touch event can reach the same sprite more than once.
		 */
		private void dispatchTouch(MotionEvent event) {
			if (planeEnabled) {
				for (int pointer = 0; pointer < event.getPointerCount(); pointer++) {
					if (plane.containsPoint(event.getX(pointer), event.getY(pointer))) {
						plane.onTouch(event);
					}
				}
			}

			synchronized (touchEffects) {
			for (Ripple t : touchEffects) {
				for (int pointer = 0; pointer < event.getPointerCount(); pointer++) {
					if (t.containsPoint(event.getX(pointer), event.getY(pointer))) {
						t.onTouch(event);
					}
				}
			}
			}
		}

		@Override
		public void onVisibilityChanged(boolean visible) {
			// Previews and real wallpapers update separate shared flags, so isActive stays true
			// while either one is shown.
			boolean isPreview = isPreview();

			if (isPreview) {
				// Outcome: visible = true sets the flag. visible = false clears it only after
				// wasPreviewVisible has latched; before that, it sets the flag.
				setPreviewVisible(!visible && wasPreviewVisible ? false : true);
				if (!wasPreviewVisible) wasPreviewVisible = isVisible();
			} else {
				setVisible(!visible && wasVisible ? false : true);
				if (!wasVisible) wasVisible = isVisible();
			}

			// Starting or stopping depends on the shared flags, not only on this engine's visible
			// argument.
			if (isActive()) {
				startAnimation();
			} else {
				stopAnimation(isWallpaperVisible(), isPreviewVisible());
			}

			super.onVisibilityChanged(visible);
		}

		/**
		 * Sizes the background for the current display and posts both loops. It also starts
		 * sounds, or marks them pending while the keyguard is shown. update starts them later,
		 * once the device is unlocked.
		 */
		private void startAnimation() {
			onSceneReady();
			updateScreenSize();
			updateBackgroundRect(Sprite.screenWidth, Sprite.screenHeight, getDesiredMinimumWidth(), getDesiredMinimumHeight());

			drawHandler.post(drawTask);
			updateHandler.post(updateTask);

			// Sounds start once the device is unlocked
			if (keyguardManager.inKeyguardRestrictedInputMode()) {
				MyWallpaperService.pendingUnlock = true;
			} else {
				pendingUnlock = false;
				new Thread(() -> resumeSounds()).start();
			}
		}

		public void onSceneReady() {
		}

		/**
		 * Folds each sprite's pending originX offset into its position, then commits
		 * scrollVelocity into scrollX, clamped to the scroll range. Finally it clears the drag
		 * state. sizeLocked stops drawFrame from recomputing scrollVelocity while the values are
		 * being moved.
		 */
		private void stepSimulation() {
			if (isActive()) {
				Sprite.sizeLocked = true;
				for (Cloud cloud : clouds) {
					cloud.posX += cloud.originX;
					cloud.originX = 0;
				}
				if (moonEnabled) {
					moon.posX += moon.originX;
					// The moon may hang at most half its width off either edge. Example: a 200 px
					// moon on a 1080 px screen stays within x = -100 to 980.
					float minX = -moon.getWidth() / 2;
					float maxX = Sprite.screenWidth - moon.getWidth() / 2;
					if (moon.posX < minX) {
						moon.posX = minX;
					} else if (moon.posX > maxX) {
						moon.posX = maxX;
					}
					moon.originX = 0;
				}
				if (snowEnabled) {
					MyWallpaperService.snow.commitDrift();
				}
				if (MyWallpaperService.planeEnabled) {
					MyWallpaperService.plane.mergeOffset();
				}

				scrollX = scrollX + scrollVelocity;
				if (scrollX < getMinScroll()) scrollX = getMinScroll();
				else if (scrollX > getMaxScroll()) scrollX = getMaxScroll();
				scrollVelocity = 0;
				touchStartX = 0;
				dragX = 0;
				Sprite.sizeLocked = false;
			}
		}

		private long lastSortTime;

		/**
		 * Ticks every updatable sprite with the same timestamp while active. It runs
		 * periodicUpdate even on a final, inactive call, and reposts itself after 10 ms only while
		 * active.
		 */
		void update() {
			long elapsedRealtime = SystemClock.elapsedRealtime();
			if (isActive()) {
				// Sounds deferred by startAnimation start here once the keyguard is gone.
				if (pendingUnlock && !keyguardManager.inKeyguardRestrictedInputMode()) {
					pendingUnlock = false;
					new Thread(() -> restartSounds()).start();
				}
				synchronized (updatableSprites) {
					for (Sprite sprite : updatableSprites) {
						sprite.tick(elapsedRealtime);
					}
				}
			}

			periodicUpdate(elapsedRealtime);

			updateHandler.removeCallbacks(updateTask);
			if (isActive()) {
				updateHandler.postDelayed(updateTask, 10);
			}
		}

		private void periodicUpdate(long elapsedRealtime) {

			// The flag is consumed once. Animation stops only if the default display really
			// reports STATE_OFF.
			if (isScreenOff()) {
				setScreenOff(false);
				if (getDisplayManager().getDisplay(Display.DEFAULT_DISPLAY).getState() == Display.STATE_OFF) {
					stopAnimation(false, false);
				}
			}

			// While thunderbolts are on, the draw order is re-sorted at most once every 5000 ms.
			if (isActive() && thunderboltEnabled && elapsedRealtime > lastSortTime + 5000) {
				synchronized (activeSprites) {
					Collections.sort(activeSprites, new SortHelper().new SpriteComparator());
				}
				lastSortTime = elapsedRealtime;
			}

			// Reports that the service is alive every 29 minutes
			if (elapsedRealtime > lastAnalyticsTime + 1740000) {
				Bundle bundle = new Bundle();
				bundle.putString("tag", "WallpaperServiceEngine");
				analytics.logEvent("theServiceIsActive", bundle);
				lastAnalyticsTime = elapsedRealtime;
			}
		}

		/**
		 * Uses a hardware canvas on API 26 and later for non-preview surfaces, unless the
		 * manufacturer is on the blocklist. It falls back to a software canvas otherwise. The
		 * canvas is posted in finally, so a failing frame still releases the surface.
		 */
		void draw() {
			final SurfaceHolder surfaceHolder = getSurfaceHolder();

			if (surfaceHolder.getSurface().isValid()) {
				Canvas canvas = null;
				try {
					if (!isPreview() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && !isHardwareAccelBlocked()) {
						canvas = surfaceHolder.lockHardwareCanvas();
					}
					if (canvas == null) {
						canvas = surfaceHolder.lockCanvas();
					}
					if (canvas != null) {
						synchronized (surfaceHolder) {
							drawFrame(canvas);
						}
					} else if (isVisible()) {
						try {
							onCreate(getSurfaceHolder());
						} catch (Throwable t) {
							t.printStackTrace();
						}
					}
				} finally {
					if (canvas != null) {
						try {
							surfaceHolder.unlockCanvasAndPost(canvas);
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}
			}
			drawHandler.removeCallbacks(drawTask);
			if (isActive()) {
				// The 1 ms delay makes drawing run as fast as lockCanvas allows.
				drawHandler.postDelayed(drawTask, 1);
			}
		}

		/**
		 * Paints the background shifted by the committed scroll plus the live drag offset, then
		 * paints each active sprite in sorted order. A missing or recycled background is painted
		 * black.
		 */
		void drawFrame(Canvas canvas) {

			Bitmap currentBackground = background;

			if (currentBackground != null) {
				if (!currentBackground.isRecycled()) {

					if (!Sprite.sizeLocked) {
						// The drag offset is damped by 8. Example: dragging 400 px right of the
						// touch start gives a 50 px temporary scroll.
						scrollVelocity = (dragX - touchStartX) / 8;
					}

					float calcScrollX = scrollX + scrollVelocity;
					// Clamping keeps the background covering the screen, between getMinScroll and
					// 0.
					calcScrollX = Math.min(calcScrollX, getMaxScroll());
					calcScrollX = Math.max(calcScrollX, getMinScroll());

					canvas.save();

					canvas.translate(calcScrollX, 0);
					canvas.drawBitmap(background, null, backgroundBounds, null);

					canvas.restore();

				} else {
					canvas.drawColor(Color.BLACK);
				}
			} else {
				canvas.drawColor(Color.BLACK);
			}

			synchronized (activeSprites) {
				for (final Sprite sprite : activeSprites) {

					sprite.getOriginX();

					// save and restore around each sprite stop its canvas transforms from
					// affecting the next sprite.
					canvas.save();

					sprite.draw(canvas);

					canvas.restore();
				}
			}
		}
	}

	private RemoteSettings config;
	/**
	 * Set in onCreate and read by every engine for the keyguard check.
	 */
	public static KeyguardManager keyguardManager;
	private static boolean visible = false;
	private static boolean previewVisible = false;
	private static boolean loading = false;
	private static boolean screenOff = false;
	public static boolean pendingUnlock = false;

	/**
	 * True while any wallpaper or preview surface of this process is marked visible. Both loops
	 * and the touch handling depend on it.
	 */
	public static boolean isActive() {
		return visible || previewVisible;
	}

	private static DisplayManager displayManager;

	public static ArrayList<Cloud> clouds;
	public static Rain rain;
	public static SnowEffect snow;
	public static Moon moon;
	public static Ripple ripple;
	public static TouchLightning touchLightning;
	public static PlaneSprite plane;
	public static ArrayList<Thunderbolt> thunderbolts;
	public static ArrayList<Ripple> touchEffects;
	/**
	 * Shared by all engines, so preference passes from different engines never interleave.
	 */
	private static final Object preferencesLock = new Object();

	/**
	 * Both lists are locked on themselves wherever they are read or changed. activeSprites holds
	 * the draw order; updatableSprites is the set ticked by update.
	 */
	public static final ArrayList<Sprite> activeSprites = new ArrayList<Sprite>();
	public static final ArrayList<Sprite> updatableSprites = new ArrayList<Sprite>();

	/**
	 * The canvas x translation of the background, kept between getMinScroll and 0. scrollVelocity
	 * holds a pending offset that stepSimulation commits.
	 */
	static float scrollX = 0;
	static float scrollVelocity = 0;

	/**
	 * Starts a quarter of the screen width to the left. Example: width 1080 gives -270.
	 */
	public static float computeStartOffset(final int width, final int height) {
		return -width * 0.5f / 2;
	}

	/**
	 * The background's left edge never moves right of the screen's left edge.
	 */
	static float getMaxScroll() {
		return 0;
	}

	/**
	 * Aligns the background's right edge with the screen's right edge. Example: a 1620 px wide
	 * rect on a 1080 px screen gives -540. background must be set, because it is dereferenced.
	 */
	static float getMinScroll() {
		int backgroundWidth = background.getWidth();
		int boundsWidth = backgroundBounds != null
			? (int)backgroundBounds.right
			: backgroundWidth;
		return Sprite.screenWidth - boundsWidth;
	}

	/**
	 * The BitmapFactory sample size shared by the load and reload retry loops. It doubles after
	 * each memory failure.
	 */
	public static int sampleSize = 1;
	/**
	 * Null means no background is known to be loaded, so the next loadBackground decodes one.
	 */
	public static Integer loadedScenery;
	/**
	 * These drag and touch values are fallbacks until the first engine recomputes them from the
	 * display. The initial drag values work out to 200, 100 and 25.
	 */
	public static float unitSize = 100.0f;
	public static float tapSlop = 15.0f;


	public static float maxDragDistance = 200;
	public static float maxDragStep = maxDragDistance * 0.5f;
	public static float dragStep = maxDragStep * 0.25f;

	//defaults
	public static boolean defaultClouds = true;
	public static boolean defaultCloudsSound = false;
	public static boolean defaultRain = true;
	public static boolean defaultRainSound = false;
	public static boolean defaultThunderbolt = true;
	public static boolean defaultThunderboltOnTouch = false;
	public static boolean defaultThunderboltSound = false;
	public static boolean defaultDisplayMute = true;
	public static boolean defaultSnowfall = false;
	public static float defaultSnowIntensity = 0.5f;
	public static boolean defaultMoon = true;
	public static boolean defaultPlane = false;
	public static boolean defaultToolMute = false;
	private static boolean hardwareAccelBlocked = false;


	//states
	public static boolean cloudsEnabled;
	public static boolean windSoundEnabled;
	public static boolean rainEnabled;
	public static boolean snowEnabled;
	public static boolean rainSoundEnabled;
	public static boolean muted;
	public static boolean thunderboltEnabled;
	public static boolean thunderboltSoundEnabled;
	public static boolean touchThunderEnabled;
	public static boolean moonEnabled;
	public static boolean planeEnabled;

	/**
	 * Set to the most recently created service in onCreate.
	 */
	public static MyWallpaperService instance;

	/**
	 * Instance fields of the service, so every engine of this service reads and writes the same
	 * drag values.
	 */
	public float dragX = 0.0f;
	public float touchStartX = 0.0f;

	static Bitmap background;
	private static SharedPreferences preferences;
	/**
	 * The destination rect for the background. It always starts at the origin, and its width and
	 * height are the scaled background size.
	 */
	public static RectF backgroundBounds;

	private FirebaseAnalytics analytics;

	static int getBackgroundWidth() {
		return background != null
			? (int)backgroundBounds.right
			: 0;
	}

	/**
	 * Scales the background to fill the height, widens it to at least 1.5 screen widths, and
	 * honours a larger desired width. It also resets scrollX to its start offset. Example: 1080 x
	 * 2400 screen, 1000 x 2000 bitmap, no desired size: h = 2400 and w = 1200, raised to 1620, so
	 * h = 3240 and the rect is 1620 x 3240.
	 */
	public static void updateBackgroundRect(int width, int height, int desiredWidth, int desiredHeight) {
		int h;
		if (desiredHeight > 0) {
			h = Math.max(desiredHeight, height);
		} else {
			h = height;
		}
		int w = background.getWidth() * h / background.getHeight();
		try {
			int dW = desiredWidth;

			if (backgroundBounds == null) {
				backgroundBounds = new RectF();
			}

			// The background covers at least one and a half screen widths
			float minScreenCover = width * 1.5f;
			if (w < minScreenCover) {
				w = (int)minScreenCover;
				h = background.getHeight() * w / background.getWidth();
			}

			int dH;
			// A desired width wider than the computed width wins, with its height taken from the
			// bitmap's aspect ratio.
			if (desiredWidth > 0 && w < desiredWidth) {
				dH = background.getHeight() * dW / background.getWidth();
			} else {
				dW = w;
				dH = h;
			}

			scrollX = computeStartOffset(width, height);
			backgroundBounds.top = 0;
			backgroundBounds.left = 0;
			backgroundBounds.right = dW;
			backgroundBounds.bottom = dH;
		} catch (NullPointerException npe) {

		}
	}

	@Override
	public void onCreate() {
		super.onCreate();
		config = RemoteSettings.getInstance(getApplicationContext());
		keyguardManager = (KeyguardManager)getSystemService(Context.KEYGUARD_SERVICE);
		displayManager = (DisplayManager)getSystemService(Context.DISPLAY_SERVICE);

		analytics = FirebaseAnalytics.getInstance(getApplicationContext());

		try {
			hardwareAccelBlocked = isBlacklistedDevice(config);
		} catch (Exception e) {
			Log.e("WallpaperServiceEngine", "error getting hardware acceleration blacklist");

		}
		instance = this;
	}

	/**
	 * Treats the remote setting as a comma-separated list of manufacturer names. Each entry is
	 * compared with Build.MANUFACTURER, ignoring case.
	 */
	private boolean isBlacklistedDevice(RemoteSettings config) {
		String device = Build.MANUFACTURER;
		String[] blacklist = config.getSetting("hardwareAccelerationBlacklistedDevices6", "").split(",");
		for (String name : blacklist) {
			if (device.equalsIgnoreCase(name)) {
				return true;
			}
		}
		return false;
	}


	@Override
	public Engine onCreateEngine() {
		return new WallpaperEngine();
	}

	/**
	 * getRealMetrics reports the full display, including system bars. getMetrics is used only if
	 * that gives a zero size.
	 */
	public void updateScreenSize() {

		int screenWidth = 0;
		int screenHeight = 0;
		DisplayMetrics displayMetrics = new DisplayMetrics();
		Display display = ((WindowManager)getApplicationContext()
			.getSystemService(Context.WINDOW_SERVICE))
			.getDefaultDisplay();
		display.getRealMetrics(displayMetrics);
		screenWidth = displayMetrics.widthPixels;
		screenHeight = displayMetrics.heightPixels;

		if (screenWidth == 0 || screenHeight == 0) {
			display.getMetrics(displayMetrics);
			screenHeight = displayMetrics.heightPixels;
			screenWidth = displayMetrics.widthPixels;
		}
		Sprite.screenHeight = screenHeight;
		Sprite.screenWidth = screenWidth;
	}

	static boolean isHardwareAccelBlocked() {
		return hardwareAccelBlocked;
	}

	static boolean isWallpaperVisible() {
		return visible;
	}

	static void setVisible(boolean v) {
		visible = v;
	}

	static boolean isPreviewVisible() {
		return previewVisible;
	}

	static void setPreviewVisible(boolean previewVisible) {
		MyWallpaperService.previewVisible = previewVisible;
	}

	static SharedPreferences getPreferences() {
		return preferences;
	}

	static void setPreferences(SharedPreferences preferences) {
		MyWallpaperService.preferences = preferences;
	}

	static boolean isScreenOff() {
		return screenOff;
	}

	static void setScreenOff(boolean screenOff) {
		MyWallpaperService.screenOff = screenOff;
	}

	static boolean isLoading() {
		return loading;
	}

	static void setLoading(boolean loading) {
		MyWallpaperService.loading = loading;
	}

	static DisplayManager getDisplayManager() {
		return displayManager;
	}
}
