package alpha.thunderstorm.free.livewallpaper;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.os.SystemClock;
import android.service.wallpaper.WallpaperService;
import android.view.Surface;

import com.android.internal.view.BaseSurfaceHolder;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.util.concurrent.TimeUnit;

/**
 * Plays the system's part for a live wallpaper under Robolectric, which has no host for
 * WallpaperService.Engine: it attaches the engine wrapper that isPreview() and
 * getDesiredMinimumWidth()/Height() read, and hands the engine a surface whose canvas is a bitmap.
 */
public final class WallpaperHost {
	public final WallpaperService service;
	public final WallpaperService.Engine engine;
	public final Bitmap frame;
	public int hardwareCanvases;
	public int softwareCanvases;

	public WallpaperHost(Class<? extends WallpaperService> serviceClass, int width, int height) throws Exception {
		service = Robolectric.buildService(serviceClass).create().get();
		engine = service.onCreateEngine();
		frame = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		Class<?> wrapperClass = Class.forName("android.service.wallpaper.WallpaperService$IWallpaperEngineWrapper");
		Field unsafeField = Class.forName("sun.misc.Unsafe").getDeclaredField("theUnsafe");
		unsafeField.setAccessible(true);
		Object unsafe = unsafeField.get(null);
		Object wrapper = unsafe.getClass().getMethod("allocateInstance", Class.class).invoke(unsafe, wrapperClass);
		set(wrapperClass, wrapper, "mIsPreview", false);
		set(wrapperClass, wrapper, "mReqWidth", width);
		set(wrapperClass, wrapper, "mReqHeight", height);
		set(WallpaperService.Engine.class, engine, "mIWallpaperEngine", wrapper);
		BaseSurfaceHolder holder = new BaseSurfaceHolder() {
			@Override public void onUpdateSurface() { }
			@Override public void onRelayoutContainer() { }
			@Override public boolean onAllowLockCanvas() { return true; }
			@Override public boolean isCreating() { return false; }
			@Override public void setKeepScreenOn(boolean screenOn) { }
			@Override public Canvas lockCanvas() { softwareCanvases++; return new Canvas(frame); }
			@Override public Canvas lockHardwareCanvas() { hardwareCanvases++; return new Canvas(frame); }
			@Override public void unlockCanvasAndPost(Canvas canvas) { }
		};
		holder.mSurface = new Surface() {
			@Override public boolean isValid() { return true; }
		};
		holder.setSurfaceFrameSize(width, height);
		set(WallpaperService.Engine.class, engine, "mSurfaceHolder", holder);
		engine.onCreate(holder);
		engine.onSurfaceCreated(holder);
		engine.onSurfaceChanged(holder, PixelFormat.RGBA_8888, width, height);
	}

	/**
	 * Shows or hides the wallpaper, as the system does when the home screen comes and goes: the
	 * engine's isVisible() reports the new state before onVisibilityChanged runs.
	 */
	public void setVisible(boolean visible) {
		try {
			set(WallpaperService.Engine.class, engine, "mReportedVisible", visible);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
		engine.onVisibilityChanged(visible);
	}

	/** Lets the engine's draw and update tasks and its worker threads run for that long. */
	public void run(long millis) throws InterruptedException {
		for (long t = 0; t < millis; t += 20) {
			Thread.sleep(20);
			ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
		}
	}

	private static void set(Class<?> owner, Object target, String name, Object value) throws Exception {
		Field field = owner.getDeclaredField(name);
		field.setAccessible(true);
		field.set(target, value);
	}
}
