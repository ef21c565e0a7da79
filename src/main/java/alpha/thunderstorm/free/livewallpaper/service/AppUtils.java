package alpha.thunderstorm.free.livewallpaper.service;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;

/**
 * Package, unit and view helpers shared by the screens and the wallpaper sprites. Sprite numbers
 * are written in dp (sizes, speeds) and per 1024 dp² (densities) and scaled to pixels here.
 */
public class AppUtils {

	public static boolean isPackageInstalled(String packageName, PackageManager pm) {
		if (packageName == null || packageName.isEmpty()) {
			return false;
		}
		try {
			pm.getPackageInfo(packageName, 0);
			return true;
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}

	public static float dpToPx(float dp, Resources res) {
		return dp * res.getDisplayMetrics().density;
	}

	public static int dpToPx(int dp, Context context) {
		return Math.round(dpToPx((float) dp, context.getResources()));
	}

	public static float toDp(float px, Resources res) {
		return px / res.getDisplayMetrics().density;
	}

	public static int pxToDp(int px, Context context) {
		return Math.round(toDp((float) px, context.getResources()));
	}

	/** A speed in dp per second, in pixels per second. */
	public static float scaleSpeed(float dpPerSecond, Resources res) {
		return dpToPx(dpPerSecond, res);
	}

	/** A count per 1024 dp², per 1024 px², so the same screen area holds the same count. */
	public static float scaleDensity(float perDpArea, Resources res) {
		float density = res.getDisplayMetrics().density;
		return perDpArea / (density * density);
	}

	/** A size in dp, in whole pixels. */
	public static int scaleSize(int dp, Resources res) {
		return Math.round(dpToPx((float) dp, res));
	}

	/** Every descendant of root, at any depth, that is an instance of type, in layout order. */
	public static <T extends View> ArrayList<T> findViewsByType(ViewGroup root, Class<T> type) {
		ArrayList<T> found = new ArrayList<T>();
		for (int i = 0; i < root.getChildCount(); i++) {
			View child = root.getChildAt(i);
			if (type.isInstance(child)) {
				found.add(type.cast(child));
			}
			if (child instanceof ViewGroup) {
				found.addAll(findViewsByType((ViewGroup) child, type));
			}
		}
		return found;
	}
}
