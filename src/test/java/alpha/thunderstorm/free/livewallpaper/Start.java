package alpha.thunderstorm.free.livewallpaper;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.service.wallpaper.WallpaperService;
import android.view.View;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

/**
 * The start: runs the app in its host as Android would. It opens the activity that the manifest
 * names for MAIN/LAUNCHER, then creates the service that it declares for
 * android.service.wallpaper.WallpaperService, one engine, makes it visible and has it draw. Both
 * are saved as PNG files under target/. Run it with the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-hdpi")
public class Start {
	@Test
	public void start() throws Exception {
		PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
		String pkg = RuntimeEnvironment.getApplication().getPackageName();

		List<ResolveInfo> launchers = pm.queryIntentActivities(
			new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(pkg), 0);
		ActivityInfo launcher = launchers.get(0).activityInfo;
		Activity activity = Robolectric.buildActivity(Class.forName(launcher.name).asSubclass(Activity.class)).setup().get();
		ShadowLooper.idleMainLooper();
		View decor = activity.getWindow().getDecorView();
		Bitmap screen = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
		decor.draw(new Canvas(screen));
		save(screen, "start-" + activity.getClass().getSimpleName() + ".png");

		List<ResolveInfo> services = pm.queryIntentServices(
			new Intent(WallpaperService.SERVICE_INTERFACE).setPackage(pkg), PackageManager.GET_META_DATA);
		ServiceInfo wallpaper = services.get(0).serviceInfo;
		WallpaperHost host = new WallpaperHost(Class.forName(wallpaper.name).asSubclass(WallpaperService.class),
			decor.getWidth(), decor.getHeight());
		host.setVisible(true);
		host.run(1500);
		save(host.frame, "start-" + wallpaper.name.substring(wallpaper.name.lastIndexOf('.') + 1) + ".png");
		host.setVisible(false);
	}

	private static void save(Bitmap bitmap, String name) throws Exception {
		File file = new File("target", name).getAbsoluteFile();
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Saved " + file);
	}
}
