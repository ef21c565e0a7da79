/*
 * Runs an Android live wallpaper that draws a scrolling background bitmap under layered scene
 * objects: clouds, lightning, rain, snow, moon, plane, a touch-triggered bolt and a mute icon.
 * Static fields hold the state that every engine shares: the bitmaps, the on/off flags, the sorted
 * draw list activeObjects and the tick list pendingObjects. The first CloudsEngine builds the
 * objects, and every engine then runs applyPreferences to decide which objects sit in those lists.
 * While anything is visible, drawFrame and tick keep reposting their tasks on two handlers. Bitmap
 * decoding is retried after OutOfMemoryError with a doubled sample size.
 */
package alpha.thunderstorm.free.livewallpaper;

import android.app.KeyguardManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.RectF;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.service.wallpaper.WallpaperService;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.WindowManager;

import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Random;

public class CloudsWallpaper extends WallpaperService {

    /**
     * Serializes getPreferences, so two engines cannot both run the legacy copy at the same time.
     */
    private static final Object prefsLock = new Object();

    /**
     * Built lazily from parallel resource arrays and published through a volatile field, which is
     * what the double-checked locking in loadBackgroundUrls relies on.
     */
    private static volatile HashMap<Integer, CharSequence> backgroundUrls = null;
    private static volatile HashMap<Integer, CharSequence> secondaryUrls = null;
    /**
     * Destination rectangle for the background, before the scroll translation is applied; its
     * right edge also serves as the background width for the scroll limits.
     */
    public static RectF backgroundRect = null;
    public static CloudsWallpaper instance;
    /**
     * Id of the decoded background; loadBackground decodes only when the requested id differs, so
     * setting this to null forces the next load to decode again.
     */
    static public Integer loadedScenery;

    private static SharedPreferences preferences;

    public static Bitmap background;
    /**
     * The *Active and *On flags mirror the preferences and are written in applyPreferences; the
     * default* fields supply the value when a key has never been stored.
     */
    public static boolean cloudsActive;
    public static boolean defaultCloudsOn = true;
    public static boolean rainActive;
    public static boolean defaultRainOn = true;
    public static boolean thunderboltActive;
    public static boolean defaultThunderboltOn = true;
    public static boolean planeActive;
    public static boolean defaultPlaneOn = false;
    public static boolean defaultSnowfallOn = false;
    public static float defaultSnowfallIntensity = 0.5f;
    public static boolean defaultMoonOn = true;
    public static boolean defaultMuteActivated = false;
    public static boolean snowActive;
    public static boolean moonActive;
    public static boolean cloudsSoundOn;
    public static boolean defaultCloudsSoundOn = false;
    public static boolean rainSoundOn;
    public static boolean defaultRainSoundOn = false;
    public static boolean thunderboltSoundOn;
    public static boolean defaultThunderboltSoundOn = false;
    public static boolean thunderboltTouchOn;
    public static boolean defaultThunderboltOnTouch = false;
    public static boolean isMuted;

    /**
     * Set once in onCreate from the device blacklist; when true, drawFrame uses lockCanvas even
     * where lockHardwareCanvas exists.
     */
    private static boolean softwareRendering = false;

    /**
     * activeObjects is the draw list, kept sorted by LayerComparator, and pendingObjects receives
     * onTick calls; every iteration and bulk change locks the list's own monitor.
     */
    public static final ArrayList<SceneObject> activeObjects = new ArrayList<>();
    public static final ArrayList<SceneObject> pendingObjects = new ArrayList<>();

    /**
     * Shared instances, built only by the first engine (while clouds is still null) and reused by
     * every later engine.
     */
    public static ArrayList<Cloud> clouds;
    public static ArrayList<Lightning> lightnings;
    public static TouchThunderbolt touchThunderbolt;
    public static Plane plane;
    public static Rain rain;
    public static Snowfall snowfall;
    public static Moon moon;
    public static MuteIcon muteIcon;
    public static ArrayList<MuteIcon> muteIcons;

    /**
     * Horizontal translation of the background; advancePositions keeps it between getMinScroll()
     * and 0, and negative values shift the image left.
     */
    public static float scrollOffset = 0;
    /**
     * drawScene turns these into scrollVelocity = (dragOffset - touchDownX) / 8; a touch at 300
     * dragged to 380 gives 10 px per frame.
     */
    public float dragOffset = 0;
    public float touchDownX = 0;
    public static float scrollVelocity = 0;
    /**
     * inSampleSize used for decoding, doubled after each OutOfMemoryError (1, 2, 4, 8, 16), so a
     * retried image is decoded at half the linear size each time.
     */
    public static int sampleSize = 1;
    /**
     * These starting pixel sizes are replaced in the engine constructor; on a 1080x1920 screen
     * largeSize becomes 432, maxTouchStep 216 and smallSize 54.
     */
    public static float baseSize = 100;
    public static float swipeThreshold = 15;
    public static float largeSize = 200;
    public static float maxTouchStep = 100;
    public static float smallSize = maxTouchStep / 4;
    public static boolean defaultDisplayMute = true;

    /**
     * Kept apart for preview and home-screen engines; isAnyVisible ORs them, so the shared loops
     * keep running while either kind is shown.
     */
    private static boolean visibleInWallpaper;
    private static boolean visibleInPreview;

    private static final Object backgroundLock = new Object();
    private static final Object secondaryLock = new Object();

    /**
     * Caps the retry loop in applyPreferences: attempts run at 1, 2, 4 and 8, and the next
     * doubling to 16 exceeds it, whereas the other loops allow 16.
     */
    private static int maxSampleSize = 10;

    /**
     * Set when sounds should start but the keyguard restricts input; tick starts them once that
     * restriction ends.
     */
    public static boolean pendingSounds;

    public static KeyguardManager keyguardManager;

    /**
     * Ignores sh and returns a quarter of the screen width, negated: 1080 gives -270. For a
     * background exactly 1.5 screens wide this centres the view, since 540 px overflow split in
     * half is 270.
     */
    public static float startOffset(int sw, int sh) {
        return -(sw * 0.5f) / 2f;
    }

    /**
     * Pairs scenery_ids[i] with background_urls[i], so the URL array must be at least as long as
     * the id array; each id is parsed with Integer.valueOf and throws NumberFormatException if it
     * is not numeric.
     */
    public static HashMap<Integer, CharSequence> loadBackgroundUrls(Context context) {

        if (backgroundUrls == null) {

            CharSequence[] backgrounds = context.getResources().getTextArray(R.array.background_urls);
            CharSequence[] ids = context.getResources().getTextArray(R.array.scenery_ids);

            // Arrays are read before the lock; the second null check inside keeps two racing
            // threads from both building the map.
            synchronized (backgroundLock) {

                if (backgroundUrls == null) {

                    // Filled first and then published, so no thread sees a part-built map.
                    HashMap<Integer, CharSequence> urls = new HashMap<>();

                    for (int i = 0; i < ids.length; i++) {

                        urls.put(Integer.valueOf(ids[i].toString()), backgrounds[i]);

                    }
                    backgroundUrls = urls;
                }
            }
        }

        return backgroundUrls;
    }

    /**
     * Same lazy, double-checked build as loadBackgroundUrls, pairing each scenery id with the
     * entry at the same index in background_second_urls.
     */
    public static HashMap<Integer, CharSequence> loadSecondaryUrls(Context context) {

        if (secondaryUrls == null) {

            CharSequence[] backgrounds = context.getResources().getTextArray(R.array.background_second_urls);
            CharSequence[] ids = context.getResources().getTextArray(R.array.scenery_ids);

            synchronized (secondaryLock) {

                if (secondaryUrls == null) {

                    HashMap<Integer, CharSequence> urls = new HashMap<>();

                    for (int i = 0; i < ids.length; i++) {

                        urls.put(Integer.valueOf(ids[i].toString()), backgrounds[i]);

                    }
                    secondaryUrls = urls;
                }
            }
        }

        return secondaryUrls;
    }

    /**
     * Scales the bitmap to the screen height, widens it to at least 1.5 screens and honours a
     * positive desired minimum width, keeping the aspect ratio. Example: an 800x1600 bitmap on
     * 1080x1920 gives width 960, below 1620, so width becomes 1620 and height 1600*1620/800 =
     * 3240. A 2000x1000 bitmap gives 3840x1920 unchanged. Callers pass -1 for the minimums when
     * launcher hints should be ignored.
     */
    public static void updateBackgroundRect(int sw, int sh, int minimumWidth, int minimumHeight) {

        // A positive desired minimum height only ever enlarges the height beyond the screen
        // height, never shrinks it.
        int height = minimumHeight > 0 ? Math.max(minimumHeight, sh) : sh;

        int width = background.getWidth() * sh / background.getHeight();

        try {

            if (backgroundRect == null) {

                backgroundRect = new RectF();
            }

            float minWidth = sw * 1.5f;

            if (width < minWidth) {

                width = (int) minWidth;
                height = background.getHeight() * width / background.getWidth();
            }

            // When the launcher asks for more width than computed, the rect spans that width with
            // height rescaled by the bitmap aspect; otherwise minimumWidth is reused to carry the
            // computed width into the assignment below.
            if (minimumWidth > 0 && width < minimumWidth) {

                height = background.getHeight() * minimumWidth / background.getWidth();

            } else {

                minimumWidth = width;
            }

            // Every recompute puts the scroll position back at the start, so a resize or
            // visibility change recentres the view.
            scrollOffset = startOffset(sw, sh);

            backgroundRect.top = 0;
            backgroundRect.left = 0;
            backgroundRect.right = minimumWidth;
            backgroundRect.bottom = height;

        } catch (NullPointerException ignored) {
        }

    }

    /**
     * Each entry has the form maker;modelPrefix;maxSdk, for example "vendor;xy1;25", which matches
     * a manufacturer equal to vendor ignoring case, a lower-cased model starting with xy1, and SDK
     * 25 or lower. Entries with fewer than three fields are skipped, and a non-numeric third field
     * throws NumberFormatException, which onCreate catches and logs.
     */
    private boolean isBlacklistedDevice(AppConfig config) {

        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL.toLowerCase();

        // Comma-separated list of entries, each "manufacturer;model prefix;maximum SDK version"

        String[] blacklist = config.getString("hardwareAccelerationBlacklistedDevices", "").split(",");

        for (String item : blacklist) {

            String[] params = item.split(";");

            if (params.length >= 3
                    && manufacturer.equalsIgnoreCase(params[0])
                    && model.startsWith(params[1].toLowerCase())
                    && Build.VERSION.SDK_INT <= Integer.valueOf(params[2])) {

                return true;
            }
        }

        return false;
    }

    /**
     * Returns 0 when no bitmap is loaded; otherwise it reads backgroundRect, so the rect must
     * already exist whenever background is set.
     */
    public static int getBackgroundWidth() {

        return background != null ? (int) backgroundRect.right : 0;

    }

    /**
     * When the default preferences are still empty and the older named file has entries, they are
     * copied once through Utils.copyPreferences; later calls find the default file populated and
     * skip the copy.
     */
    public static SharedPreferences getPreferences(Context context) {
        synchronized (prefsLock) {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

            if (prefs.getAll().size() == 0) {

                SharedPreferences legacyPreferences = context.getSharedPreferences("alpha.thunderstorm.hd.livewallpaper.settings", MODE_PRIVATE);

                if (legacyPreferences.getAll().size() > 0) {

                    Utils.copyPreferences(legacyPreferences, prefs);
                }
            }

            return prefs;
        }
    }

    /**
     * The most negative allowed scroll, at which the background's right edge meets the screen's
     * right edge: a 1080 px screen over a 1620 px background gives -540. It falls back to the
     * bitmap width before the rect exists.
     */
    public static float getMinScroll() {
        int backgroundWidth = background.getWidth();

        if (backgroundRect != null) {
            backgroundWidth = (int) backgroundRect.right;
        }

        return SceneObject.screenWidth - backgroundWidth;
    }

    /**
     * The left edge of the background never moves right of the screen's left edge.
     */
    public static float getMaxScroll() {
        return 0;
    }

    public static boolean isAnyVisible() {
        return visibleInWallpaper || visibleInPreview;
    }

    /**
     * Read in onCreate for the hardware acceleration blacklist; analytics receives the periodic
     * event logged in periodicUpdate.
     */
    private AppConfig config;

    private FirebaseAnalytics analytics;

    public static Random random = new Random();

    /**
     * One engine per wallpaper surface, so a preview and the home-screen wallpaper can run at once
     * and share every static field above. It listens for preference changes for as long as it
     * lives.
     */
    class CloudsEngine extends WallpaperService.Engine implements SharedPreferences.OnSharedPreferenceChangeListener {

        /**
         * drawTask and tickTask run independently; each loop removes its pending post before
         * posting again, so at most one of each waits in the queue.
         */
        private final Handler drawHandler = new Handler();
        private final Handler tickHandler = new Handler();

        private final Runnable drawTask = new DrawLoop(this);
        private final Runnable tickTask = new TickLoop(this);

        /**
         * Starts one interval in the past so the first periodicUpdate logs at once; the interval
         * of 1,740,000 ms is 29 minutes.
         */
        private long lastAnalyticsTime = -1740000L;

        private long lastSortTime;

        /**
         * Set only when onTouchEvent starts a SwipeRunnable; while true, MOVE and DOWN stop
         * updating the drag offsets and further swipes start no new thread.
         */
        public boolean dragging = false;

        public float lastTouchX = 0;

        /**
         * Shared setup runs only for the first engine: screen size, dp and screen-based sizes,
         * static bitmaps, then the object instances. Every engine then applies all preferences and
         * registers itself as a listener, which onDestroy undoes.
         */
        CloudsEngine() {

            preferences = getPreferences(getApplicationContext());

            // Launcher page offsets are not delivered; scrolling here comes from touch events.
            setOffsetNotificationsEnabled(false);

            SharedPreferences.Editor editor = preferences.edit();

            // commit writes synchronously and happens before this engine registers, so this write
            // does not reach its own applyPreferences.
            editor.putBoolean("plane_unlocked", true);
            editor.commit();

            if (clouds == null) {

                updateScreenSize();

                baseSize = Utils.dpToPx(100, getResources());
                swipeThreshold = Utils.dpToPx(15, getResources());

                largeSize = Math.min(SceneObject.screenHeight, SceneObject.screenWidth) * 0.4f;
                maxTouchStep = Math.min(SceneObject.screenHeight, SceneObject.screenWidth) * 0.2f;
                smallSize = maxTouchStep / 4;

                // The class-level bitmaps of every object type are loaded before any of the
                // instances below are built.
                loadBitmapsWithRetry();

                activeObjects.clear();
                pendingObjects.clear();

                clouds = new ArrayList<>();
                clouds.add(new Cloud(getApplicationContext(), R.drawable.c1, R.drawable.c1f, 2));
                clouds.add(new Cloud(getApplicationContext(), R.drawable.c2, R.drawable.c1f, 2));
                clouds.add(new Cloud(getApplicationContext(), R.drawable.c3, R.drawable.c1f, 2));
                clouds.add(new Cloud(getApplicationContext(), R.drawable.c4, R.drawable.c1f, 4));
                clouds.add(new Cloud(getApplicationContext(), R.drawable.c5, R.drawable.c1f, 4));
                clouds.add(new Cloud(getApplicationContext(), R.drawable.c1, R.drawable.c1f, 4));
                clouds.add(new Cloud(getApplicationContext(), R.drawable.c2, R.drawable.c1f, 4));
                clouds.add(new Cloud(getApplicationContext(), R.drawable.c3, R.drawable.c1f, 6));
                clouds.add(new Cloud(getApplicationContext(), R.drawable.c4, R.drawable.c1f, 6));
                clouds.add(new Cloud(getApplicationContext(), R.drawable.c5, R.drawable.c1f, 6));

                lightnings = new ArrayList<>();
                lightnings.add(new Lightning(getApplicationContext(), R.drawable.t1, 2));
                lightnings.add(new Lightning(getApplicationContext(), R.drawable.t1, 4));
                lightnings.add(new Lightning(getApplicationContext(), R.drawable.t2, 4));
                lightnings.add(new Lightning(getApplicationContext(), R.drawable.t3, 6));

                touchThunderbolt = new TouchThunderbolt(getApplicationContext(), 7);
                rain = new Rain(getApplicationContext());
                snowfall = new Snowfall(getApplicationContext());
                moon = new Moon(getApplicationContext());
                plane = new Plane(getApplicationContext());
                muteIcon = new MuteIcon(getApplicationContext(), preferences);
                muteIcons = new ArrayList<>();

                synchronized (activeObjects) {
                    Collections.sort(activeObjects, new Utils().new LayerComparator());
                }
            }

            // An empty key matches none of the keys checked, so forceApply is what makes every
            // section of applyPreferences run.
            applyPreferences("", true);

            preferences.registerOnSharedPreferenceChangeListener(this);
        }

        /**
         * Decodes only when sceneryId differs from loadedScenery. Id 0 comes from the bundled
         * drawable and other ids from SceneryDecoder. A null result falls back to the bundled
         * image at sample size 1 and records id 0. Afterwards it always recomputes the rect and
         * notifies the object classes, so it also serves for a plain resize.
         */
        private void loadBackground(int sceneryId, BitmapFactory.Options o) {
            if (loadedScenery == null || !loadedScenery.equals(sceneryId)) {

                // Above high density, disabling inScaled keeps the decoded bitmap at its source
                // pixel size; the flag stays set on the shared options for later retries.
                if (getResources().getDisplayMetrics().densityDpi > DisplayMetrics.DENSITY_HIGH) {

                    o.inScaled = false;

                }

                int resId = -1;

                if (sceneryId == 0) {

                    resId = R.drawable.bg;

                }

                Bitmap old = background;

                if (resId == -1) {

                    SceneryDecoder s = new SceneryDecoder(getApplicationContext());

                    s.open();

                    try {
                        background = s.decodeBackground(getApplicationContext(), sceneryId, o);
                    } finally {
                        // Also after an OutOfMemoryError, which the callers retry.
                        s.close();
                    }

                } else {

                    background = BitmapFactory.decodeResource(getResources(), resId, o);
                }

                if (background == null) {

                    // The fallback resets the global sampleSize as well as the options, so later
                    // loops start again from full size.
                    sampleSize = 1;

                    o.inSampleSize = 1;

                    background = BitmapFactory.decodeResource(getResources(), R.drawable.bg, o);

                    sceneryId = 0;
                }

                loadedScenery = sceneryId;

                // The old bitmap is recycled only after the new one has replaced it, and never
                // when the decoder returned the same object.
                if (old != null) {

                    if (old != background) {

                        old.recycle();

                    }
                }
            }

            // Runs whether or not a decode happened, so the rect tracks the current screen size.
            updateBackgroundRect(SceneObject.screenWidth, SceneObject.screenHeight, -1, -1);

            if (clouds != null) {

                Cloud.onBackgroundChanged();
            }

            if (lightnings != null) {

                Lightning.onBackgroundChanged();
            }

            if (snowfall != null) {

                snowfall.onBackgroundChanged();
            }

            if (plane != null) {

                Plane.onBackgroundChanged();
            }
        }

        private void loadSceneryBitmap(BitmapFactory.Options o) {

            // The scenery is stored as a string; a non-numeric value throws NumberFormatException.
            int selectedScenery = Integer.valueOf(
                    preferences.getString("list_scenery",
                            String.valueOf(0)));

            loadBackground(selectedScenery, o);
        }

        @Override
        public void onCreate(SurfaceHolder surfaceHolder) {
            super.onCreate(surfaceHolder);
            setTouchEventsEnabled(true);
        }

        /**
         * Stops both loops and the listener; the shared objects stay built because clouds remains
         * non-null, so the next engine reuses them.
         */
        @Override
        public void onDestroy() {

            super.onDestroy();

            drawHandler.removeCallbacks(drawTask);
            tickHandler.removeCallbacks(tickTask);
            preferences.unregisterOnSharedPreferenceChangeListener(this);

        }

        /**
         * While visible with thunderbolts on, the draw list is re-sorted at most every 5 s. The
         * analytics event fires every 29 minutes regardless of visibility, but tick only reposts
         * while visible.
         */
        private void periodicUpdate(long now) {

            if (isAnyVisible() && thunderboltActive) {

                if (now > lastSortTime + 5000) {

                    synchronized (activeObjects) {

                        Collections.sort(activeObjects, new Utils().new LayerComparator());
                    }

                    lastSortTime = now;
                }
            }

            if (now > lastAnalyticsTime + 1740000L) {

                Bundle bundle = new Bundle();

                bundle.putString("tag", "WallpaperServiceEngine");

                analytics.logEvent("theServiceIsActive", bundle);

                lastAnalyticsTime = now;
            }
        }

        /**
         * Stores the new surface size, reloads the background and repositions the active objects
         * before drawing once. The retry loop starts from the current sampleSize rather than 1. If
         * every attempt fails, the recycled bitmap makes drawScene paint black and call
         * loadBitmapsWithRetry.
         */
        @Override
        public void onSurfaceChanged(SurfaceHolder surfaceHolder, int format, int width, int height) {

            super.onSurfaceChanged(surfaceHolder, format, width, height);

            SceneObject.screenHeight = height;
            SceneObject.screenWidth = width;

            BitmapFactory.Options o = new BitmapFactory.Options();

            boolean success = false;

            while (!success && sampleSize <= 16) {

                try {

                    o.inSampleSize = sampleSize;

                    loadSceneryBitmap(o);

                    success = true;

                } catch (OutOfMemoryError e) {

                    // Frees whatever was decoded and clears loadedScenery so the next attempt
                    // decodes again instead of keeping the recycled bitmap.
                    Bitmap old = background;
                    if (old != null) {

                        old.recycle();

                    }

                    loadedScenery = null;
                    sampleSize *= 2;
                }
            }

            if (cloudsActive) {
                for (Cloud cloud : clouds)
                    cloud.reposition();
            }

            // Not guarded by a flag, because muteIcons holds the icon only while it is displayed.
            for (MuteIcon icon : muteIcons) {

                icon.reposition();

            }

            if (moonActive) {

                moon.reposition();

            }

            if (planeActive) {

                plane.reposition();

            }

            if (rainActive) {

                rain.reposition();

            }

            if (snowActive) {

                snowfall.reposition();

            }

            drawFrame();

        }

        @Override
        public void onSurfaceCreated(SurfaceHolder holder) {
            super.onSurfaceCreated(holder);
        }

        @Override
        public void onSurfaceDestroyed(SurfaceHolder holder) {
            super.onSurfaceDestroyed(holder);
            drawHandler.removeCallbacks(drawTask);
            tickHandler.removeCallbacks(tickTask);
        }

        /**
         * Re-reads the real display size and honours the launcher's desired minimum dimensions,
         * which the surface-changed path passes as -1.
         */
        @Override
        public void onSurfaceRedrawNeeded(SurfaceHolder holder) {
            super.onSurfaceRedrawNeeded(holder);
            updateScreenSize();
            updateBackgroundRect(SceneObject.screenWidth, SceneObject.screenHeight, getDesiredMinimumWidth(), getDesiredMinimumHeight());
        }

        /**
         * MOVE lets dragOffset chase the finger by at most maxTouchStep per event. Down at 500,
         * then a move to 800 with maxTouchStep 216: the direction is +1 and the step is min(300,
         * 216), giving 716. A second move at 800 adds min(84, 216) to reach 800, so drawScene
         * scrolls (800 - 500) / 8 = 37.5 px per frame.
         */
        @Override
        public void onTouchEvent(MotionEvent event) {

            if (event.getAction() == MotionEvent.ACTION_MOVE) {

                if (!dragging) {

                    int direction = lastTouchX < event.getX() ? 1 : lastTouchX == event.getX() ? 0 : -1;

                    // lastTouchX takes the offset from before this step, so the next MOVE compares
                    // the finger with the previous drag position.
                    lastTouchX = dragOffset;

                    dragOffset += direction * Math.min(Math.abs(dragOffset - event.getX()), maxTouchStep);
                }

            } else if (event.getAction() == MotionEvent.ACTION_DOWN) {

                if (!dragging) {

                    touchDownX = event.getX();
                    dragOffset = touchDownX;
                    lastTouchX = dragOffset;
                }

                // A new strike starts only when the previous one has finished.
                if (thunderboltTouchOn && !touchThunderbolt.striking) {

                    touchThunderbolt.strikeAt(event.getX(), event.getY());
                }

            } else if (event.getAction() == MotionEvent.ACTION_UP
                    || event.getAction() == MotionEvent.ACTION_CANCEL) {

                if (isAnyVisible()) {

                    if (Math.abs(touchDownX - event.getX()) > swipeThreshold) {

                        if (!dragging) {

                            dragging = true;

                            final float x = event.getX();

                            new Thread(new SwipeRunnable(this, x)).start();
                        }

                    } else {

                        dispatchTouch(event);
                    }
                }
            }

            super.onTouchEvent(event);
        }

        /**
         * Checks every pointer against each touchable object, so one event can reach the same
         * object once for each pointer that lies inside it.
         */
        private void dispatchTouch(MotionEvent event) {

            if (planeActive) {

                for (int i = 0; i < event.getPointerCount(); i++) {

                    if (plane.contains(event.getX(i), event.getY(i))) {

                        plane.onTouch(event);

                    }
                }
            }

            for (MuteIcon icon : muteIcons) {

                for (int i = 0; i < event.getPointerCount(); i++) {

                    if (icon.contains(event.getX(i), event.getY(i))) {

                        icon.onTouch(event);

                    }
                }
            }
        }

        /**
         * Resets sampleSize to 1 and loads the background (only if it is missing or recycled) plus
         * each class's static bitmaps. After an OutOfMemoryError it recycles all of them and tries
         * again at double the sample size, for at most five attempts. The constructor and
         * drawScene call it.
         */
        private void loadBitmapsWithRetry() {

            BitmapFactory.Options options = new BitmapFactory.Options();

            boolean success = false;

            sampleSize = 1;

            while (!success && sampleSize <= 16) {

                try {

                    options.inSampleSize = sampleSize;

                    if (background == null || background.isRecycled()) {

                        loadSceneryBitmap(options);
                    }

                    Rain.loadBitmaps(getResources(), options);
                    Moon.loadBitmaps(getResources(), options);
                    Plane.loadBitmaps(getResources(), options);
                    Backdrop.loadBitmaps(getResources(), options);
                    Cloud.loadBitmaps(getResources(), options);
                    Lightning.loadBitmaps(getResources(), options);
                    TouchThunderbolt.loadBitmaps(getResources(), options);
                    MuteIcon.loadBitmaps(getResources(), options);

                    success = true;

                } catch (OutOfMemoryError e) {

                    // Everything is released before the retry, so bitmaps decoded at the failed
                    // size are not kept alongside the smaller ones.
                    Rain.recycleBitmaps();
                    Moon.recycleBitmaps();
                    Plane.recycleBitmaps();
                    Backdrop.recycleBitmaps();
                    Cloud.recycleBitmaps();
                    Lightning.recycleBitmaps();
                    TouchThunderbolt.recycleBitmaps();
                    MuteIcon.recycleBitmaps();

                    Bitmap old = background;
                    if (old != null) {

                        old.recycle();

                    }

                    loadedScenery = null;
                    sampleSize *= 2;
                }
            }
        }

        /**
         * Empty hooks called when visibility is lost or regained.
         */
        public void pause() {

        }

        /**
         * Folds the pending offsets gathered by objects into their positions, applies
         * scrollVelocity to scrollOffset with clamping, then zeroes the velocity and drag state.
         * updatingPositions stops drawScene from recomputing the velocity midway.
         */
        final void advancePositions() {

            if (isAnyVisible()) {
                SceneObject.updatingPositions = true;

                for (Cloud cloud : clouds) {

                    cloud.positionX += cloud.pendingOffsetX;

                    cloud.pendingOffsetX = 0;

                }

                if (moonActive) {

                    moon.positionX += moon.pendingOffsetX;

                    // The moon stays at least half on screen: with width 200 on a 1080 px screen,
                    // positionX is held within -100 to 980.
                    final float moonMin = - moon.getWidth() / 2;
                    final float moonMax = SceneObject.screenWidth - moon.getWidth() / 2;

                    if (moon.positionX < moonMin) {

                        moon.positionX = moonMin;

                    } else if (moon.positionX > moonMax) {

                        moon.positionX = moonMax;
                    }

                    moon.pendingOffsetX = 0;
                }

                if (snowActive) {
                    snowfall.applyPendingOffset();
                }

                if (planeActive) {
                    plane.applyPendingOffset();
                }

                scrollOffset += scrollVelocity;

                if (scrollOffset < getMinScroll()) {

                    scrollOffset = getMinScroll();

                } else if (scrollOffset > getMaxScroll()) {

                    scrollOffset = getMaxScroll();
                }

                scrollVelocity = 0;
                touchDownX = 0;
                dragOffset = 0;

                SceneObject.updatingPositions = false;

            }
        }

        /**
         * Locks a hardware canvas on API 26+ unless softwareRendering is set. A null canvas while
         * visible calls onCreate again, printing any error. The canvas is always posted in
         * finally, with exceptions ignored. Finally it reposts drawTask with a 1 ms delay while
         * visible.
         */
        void drawFrame() {
            SurfaceHolder holder = getSurfaceHolder();
            Canvas canvas = null;

            try {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && !softwareRendering) {

                    canvas = holder.lockHardwareCanvas();

                } else {

                    canvas = holder.lockCanvas();
                }

                if (canvas != null) {
                    drawScene(canvas);
                } else if (isVisible()) {

                    try {
                        onCreate(holder);
                    } catch (Throwable t) {
                        t.printStackTrace();
                    }

                }

            } finally {

                if (canvas != null) {
                    try {
                        holder.unlockCanvasAndPost(canvas);
                    } catch (Exception ignored) {
                    }
                }

            }

            drawHandler.removeCallbacks(drawTask);

            if (isAnyVisible()) {
                drawHandler.postDelayed(drawTask, 1);
            }
        }

        /**
         * A missing or recycled background paints black and starts a reload on this thread.
         * Otherwise the background is drawn at a clamped preview of the next scroll position.
         * Every active object is then updated and drawn in layer order, each between save and
         * restore so its transforms do not leak into the next one.
         */
        void drawScene(Canvas canvas) {
            // A local copy, so the null and recycle checks see one consistent reference.
            final Bitmap bg = background;

            if (bg == null || bg.isRecycled()) {

                canvas.drawColor(Color.BLACK);

                loadBitmapsWithRetry();

            } else {

                if (!SceneObject.updatingPositions) {

                    // Skipped while advancePositions runs, so the velocity it consumes and zeroes
                    // is not overwritten mid-update.
                    scrollVelocity = (dragOffset - touchDownX) / 8f;
                }

                // Only a preview: scrollOffset itself changes only in advancePositions and
                // updateBackgroundRect.
                float tempPos = scrollOffset + scrollVelocity;
                tempPos = Math.min(tempPos, getMaxScroll());
                tempPos = Math.max(tempPos, getMinScroll());

                canvas.save();

                canvas.translate(tempPos, 0f);

                canvas.drawBitmap(background, null, backgroundRect, null);

                canvas.restore();
            }

            synchronized (activeObjects) {

                for (SceneObject object : activeObjects) {

                    object.update();

                    canvas.save();

                    object.draw(canvas);

                    canvas.restore();
                }
            }
        }

        public void resume() {

        }

        /**
         * Records visibility per engine kind. When anything is visible it recomputes size and
         * rect, draws, ticks and starts the looping sounds, or defers them via pendingSounds while
         * the keyguard restricts input. When nothing is visible it stops all sounds and both
         * loops.
         */
        @Override
        public void onVisibilityChanged(boolean visible) {
            super.onVisibilityChanged(visible);

            if (isPreview()) {
                visibleInPreview = visible;
            } else {
                visibleInWallpaper = visible;
            }

            if (isAnyVisible()) {

                resume();

                updateScreenSize();

                updateBackgroundRect(SceneObject.screenWidth, SceneObject.screenHeight, getDesiredMinimumWidth(), getDesiredMinimumHeight());

                drawFrame();

                tick();

                if (!keyguardManager.inKeyguardRestrictedInputMode()) {

                    pendingSounds = false;

                    if (cloudsSoundOn && !isMuted) {
                        SoundPlayer.play(getApplicationContext(), R.raw.wind);
                    }

                    if (rainSoundOn && !isMuted) {
                        SoundPlayer.play(getApplicationContext(), R.raw.rain);
                    }

                } else {

                    pendingSounds = true;
                }

            } else {

                SoundPlayer.stopAll();

                drawHandler.removeCallbacks(drawTask);
                tickHandler.removeCallbacks(tickTask);

                pause();
            }
        }

        /**
         * Runs every 10 ms while visible: starts any deferred sounds once input is unrestricted
         * and calls onTick on each pending object. periodicUpdate also runs on a final call made
         * while hidden, but no repost follows.
         */
        void tick() {

            long now = SystemClock.elapsedRealtime();

            if (isAnyVisible()) {

                if (pendingSounds) {

                    if (!keyguardManager.inKeyguardRestrictedInputMode()) {

                        pendingSounds = false;

                        if (cloudsSoundOn && !isMuted) {
                            SoundPlayer.play(getApplicationContext(), R.raw.wind);
                        }

                        if (rainSoundOn && !isMuted) {
                            SoundPlayer.play(getApplicationContext(), R.raw.rain);
                        }
                    }
                }

                synchronized (pendingObjects) {

                    for (SceneObject object : pendingObjects) {

                        object.onTick(now);

                    }
                }
            }

            periodicUpdate(now);

            tickHandler.removeCallbacks(tickTask);

            if (isAnyVisible()) {

                tickHandler.postDelayed(tickTask, 10);
            }
        }

        /**
         * Changes arrive with their key, so applyPreferences runs only the sections tied to that
         * key.
         */
        @Override
        public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
            applyPreferences(key, false);
        }

        /**
         * Each section runs when forced or when its own key, or a key it depends on, changed. It
         * sets the flags and collects objects into toAdd and toRemove, which are applied together
         * at the end under the list locks. The sound flags require their effect toggle as well as
         * their sound toggle.
         */
        private void applyPreferences(String key, boolean forceApply) {

            int selectedScenery = Integer.valueOf(
                    preferences.getString("list_scenery",
                            String.valueOf(0)));

            ArrayList<SceneObject> toAdd = new ArrayList<>();
            ArrayList<SceneObject> toRemove = new ArrayList<>();

            // Clouds and lightnings are added or removed as a group, judged by containsAll.
            if (forceApply || key.equals("checkbox_clouds")) {

                if (preferences.getBoolean("checkbox_clouds", defaultCloudsOn)) {

                    cloudsActive = true;

                    if (!activeObjects.containsAll(clouds)) {

                        toAdd.addAll(clouds);
                    }

                } else {

                    cloudsActive = false;

                    if (activeObjects.containsAll(clouds)) {

                        toRemove.addAll(clouds);
                    }
                }
            }

            if (forceApply || key.equals("checkbox_rain")) {

                if (preferences.getBoolean("checkbox_rain", defaultRainOn)) {

                    rainActive = true;

                    if (!activeObjects.contains(rain)) {

                        toAdd.add(rain);
                    }

                } else {

                    rainActive = false;

                    if (activeObjects.contains(rain)) {

                        toRemove.add(rain);
                    }
                }
            }

            if (forceApply
                    || key.equals("checkbox_snowfall")
                    || key.equals("seekbar_snowfall_intensity")) {

                if (preferences.getBoolean("checkbox_snowfall", defaultSnowfallOn)) {

                    snowActive = true;

                    // Intensity is reapplied whenever this section runs, so moving the slider
                    // while snow is on takes effect without toggling it.
                    snowfall.setIntensity(getResources(), preferences.getFloat("seekbar_snowfall_intensity", defaultSnowfallIntensity));

                    if (!activeObjects.contains(snowfall)) {

                        toAdd.add(snowfall);
                    }

                } else {

                    snowActive = false;

                    if (activeObjects.contains(snowfall)) {

                        toRemove.add(snowfall);

                        SceneObject.recycleBitmaps();

                    }
                }
            }

            if (forceApply || key.equals("checkbox_thunderbolt")) {

                if (preferences.getBoolean("checkbox_thunderbolt", defaultThunderboltOn)) {

                    thunderboltActive = true;

                    if (!activeObjects.containsAll(lightnings)) {

                        toAdd.addAll(lightnings);
                    }

                } else {

                    thunderboltActive = false;

                    if (activeObjects.containsAll(lightnings)) {

                        toRemove.addAll(lightnings);
                    }
                }
            }

            // The touch bolt needs both the thunderbolt and the on-touch settings, so a change to
            // either key re-evaluates it.
            if (forceApply
                    || key.equals("checkbox_thunderbolt_on_touch")
                    || key.equals("checkbox_thunderbolt")) {

                if (preferences.getBoolean("checkbox_thunderbolt", defaultThunderboltOn)
                        && preferences.getBoolean("checkbox_thunderbolt_on_touch", defaultThunderboltOnTouch)) {

                    thunderboltTouchOn = true;

                    if (!activeObjects.contains(touchThunderbolt)) {

                        toAdd.add(touchThunderbolt);
                    }

                } else {

                    thunderboltTouchOn = false;

                    if (activeObjects.contains(touchThunderbolt)) {

                        toRemove.add(touchThunderbolt);
                    }
                }
            }

            // Runs on a scenery change too, so the moon can come back; the scenery section further
            // down runs later and overrides it. Choosing scenery 3 with the moon checked: this
            // section queues the moon in toAdd, then the scenery section sets moonActive false and
            // drops it from toAdd.
            if (forceApply
                    || key.equals("checkbox_moon")
                    || key.equals("list_scenery")) {

                if (preferences.getBoolean("checkbox_moon", defaultMoonOn)) {

                    moonActive = true;

                    if (!activeObjects.contains(moon)) {

                        toAdd.add(moon);

                    }

                } else {

                    moonActive = false;

                    if (activeObjects.contains(moon)) {

                        toRemove.add(moon);
                    }
                }
            }

            if (forceApply
                    || key.equals("checkbox_plane")) {

                if (preferences.getBoolean("checkbox_plane", defaultPlaneOn)) {

                    planeActive = true;

                    if (!activeObjects.contains(plane)) {

                        toAdd.add(plane);

                    }

                } else {

                    planeActive = false;

                    if (activeObjects.contains(plane)) {

                        toRemove.add(plane);
                    }
                }
            }

            if (forceApply
                    || key.equals("checkbox_clouds_sound")
                    || key.equals("checkbox_clouds")) {

                if (preferences.getBoolean("checkbox_clouds", defaultCloudsOn)
                        && preferences.getBoolean("checkbox_clouds_sound", defaultCloudsSoundOn)) {

                    cloudsSoundOn = true;

                } else {

                    cloudsSoundOn = false;
                }
            }

            if (forceApply
                    || key.equals("checkbox_rain_sound")
                    || key.equals("checkbox_rain")) {

                if (preferences.getBoolean("checkbox_rain", defaultRainOn)
                        && preferences.getBoolean("checkbox_rain_sound", defaultRainSoundOn)) {

                    rainSoundOn = true;

                } else {

                    rainSoundOn = false;
                }
            }

            if (forceApply
                    || key.equals("checkbox_thunderbolt_sound")
                    || key.equals("checkbox_thunderbolt")) {

                if (preferences.getBoolean("checkbox_thunderbolt", defaultThunderboltOn)
                        && preferences.getBoolean("checkbox_thunderbolt_sound", defaultThunderboltSoundOn)) {

                    thunderboltSoundOn = true;

                } else {

                    thunderboltSoundOn = false;
                }
            }

            // Muted when the mute tool is on and the icon is displayed, or when no effect has both
            // its toggle and its sound enabled. Unmuting while visible restarts the wind and rain
            // loops.
            if (forceApply
                    || (key.equals("tool_mute_activated")
                    || key.equals("checkbox_display_mute")
                    || key.equals("checkbox_clouds_sound")
                    || key.equals("checkbox_clouds")
                    || key.equals("checkbox_rain_sound")
                    || key.equals("checkbox_rain")
                    || key.equals("checkbox_thunderbolt_sound")
                    || key.equals("checkbox_thunderbolt"))) {

                if ((preferences.getBoolean("tool_mute_activated", defaultMuteActivated)
                        && preferences.getBoolean("checkbox_display_mute", defaultDisplayMute))
                        || ((!preferences.getBoolean("checkbox_clouds", defaultCloudsOn)
                        || !preferences.getBoolean("checkbox_clouds_sound", defaultCloudsSoundOn))
                        && (!preferences.getBoolean("checkbox_rain", defaultRainOn)
                        || !preferences.getBoolean("checkbox_rain_sound", defaultRainSoundOn))
                        && (!preferences.getBoolean("checkbox_thunderbolt", defaultThunderboltOn)
                        || !preferences.getBoolean("checkbox_thunderbolt_sound", defaultThunderboltSoundOn)))) {

                    isMuted = true;

                    SoundPlayer.stopAll();

                } else {

                    isMuted = false;
                    if (isAnyVisible()) {

                        if (cloudsSoundOn) {
                            SoundPlayer.play(getApplicationContext(), R.raw.wind);
                        }

                        if (rainSoundOn) {
                            SoundPlayer.play(getApplicationContext(), R.raw.rain);
                        }
                    }
                }
            }


            // Evaluated on every call whatever the key: the icon is shown only when display is
            // enabled and at least one sound flag is on; muteIcons mirrors this for repositioning
            // and touch dispatch.
            if (preferences.getBoolean("checkbox_display_mute", defaultDisplayMute)
                    && (cloudsSoundOn || rainSoundOn || thunderboltSoundOn)
                    && !muteIcons.contains(muteIcon)) {

                muteIcons.add(muteIcon);
                toAdd.add(muteIcon);

            }

            if ((!preferences.getBoolean("checkbox_display_mute", defaultDisplayMute)
                    || !(cloudsSoundOn || rainSoundOn || thunderboltSoundOn))
                    && muteIcons.contains(muteIcon)) {

                muteIcons.remove(muteIcon);
                toRemove.add(muteIcon);
            }

            if (forceApply || key.equals("list_scenery")) {

                // Only sceneries 0 and 5 keep the moon; for others it is removed if drawn, or
                // dropped from toAdd if this call had queued it.
                if (!(selectedScenery == 0 || selectedScenery == 5)) {

                    moonActive = false;

                    if (activeObjects.contains(moon)) {

                        toRemove.add(moon);

                    } else {

                        if (toAdd.contains(moon)) {

                            toAdd.remove(moon);
                        }
                    }
                }

                // Same OutOfMemoryError retry as elsewhere, but capped by maxSampleSize. On the
                // constructor's forced call the scenery is usually already decoded, so
                // loadBackground only recomputes the rect.
                BitmapFactory.Options options = new BitmapFactory.Options();

                sampleSize = 1;

                boolean success = false;

                while (!success && sampleSize <= maxSampleSize) {

                    try {

                        options.inSampleSize = sampleSize;

                        loadSceneryBitmap(options);

                        success = true;

                    } catch (OutOfMemoryError e) {

                        Bitmap old = background;
                        if (old != null) {

                            old.recycle();

                        }

                        loadedScenery = null;
                        sampleSize *= 2;
                    }
                }
            }

            // removeAll runs after addAll, so an object in both sets ends up absent. The draw list
            // is re-sorted after every change.
            if (forceApply || toAdd.size() > 0 || toRemove.size() > 0) {

                synchronized (activeObjects) {
                    activeObjects.addAll(toAdd);
                    activeObjects.removeAll(toRemove);
                    Collections.sort(activeObjects, new Utils().new LayerComparator());
                }

                // The tick list receives the same additions and removals but is not sorted, since
                // tick order does not affect layering.
                synchronized (pendingObjects) {
                    pendingObjects.addAll(toAdd);
                    pendingObjects.removeAll(toRemove);
                }
            }
        }

    }

    /**
     * Uses the real display size, including system decorations, and falls back to getMetrics when
     * that reports a zero dimension; the result goes to the static SceneObject sizes every object
     * reads.
     */
    public void updateScreenSize() {
        DisplayMetrics metrics = new DisplayMetrics();

        Display display = ((WindowManager) getApplicationContext().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

        display.getRealMetrics(metrics);

        int width = metrics.widthPixels;
        int height = metrics.heightPixels;

        if (width == 0 || height == 0) {

            display.getMetrics(metrics);

            height = metrics.heightPixels;
            width = metrics.widthPixels;
        }

        SceneObject.screenHeight = height;
        SceneObject.screenWidth = width;
    }

    /**
     * Sets up config, keyguard and analytics before any engine exists. A failure while reading the
     * blacklist is logged and leaves softwareRendering unchanged. instance keeps a static
     * reference to this service.
     */
    @Override
    public void onCreate() {

        super.onCreate();

        config = AppConfig.getInstance(getApplicationContext());

        keyguardManager = (KeyguardManager) getSystemService(KEYGUARD_SERVICE);

        analytics = FirebaseAnalytics.getInstance(getApplicationContext());

        try {

            softwareRendering = isBlacklistedDevice(config);

        } catch (Exception e) {

            Log.e("WallpaperServiceEngine", "error getting hardware acceleration blacklist");
        }

        instance = this;

    }

    /**
     * Each call builds a new engine; only the first one constructs the shared scene objects.
     */
    @Override
    public Engine onCreateEngine() {

        return new CloudsEngine();

    }

}
