package effects;

import alpha.thunderstorm.free.livewallpaper.R;
import alpha.thunderstorm.free.livewallpaper.service.MyWallpaperService;
import alpha.thunderstorm.free.livewallpaper.service.Sprite;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

/**
 * The moon stays where it is placed and follows a drag as the farthest layer. The engine shows it
 * on sceneries 0 and 5 only and keeps at least half of it on screen.
 */
public class Moon extends Sprite {

	public static Bitmap moonBitmap;

	public static void loadBitmaps(Resources res, BitmapFactory.Options options) {
		Sprite.loadBitmaps(res, options);
		Bitmap t = BitmapFactory.decodeResource(res, R.drawable.moon, options);
		// A fifth of the shorter screen side wide, the height keeping the aspect.
		int size = Math.max((int) (0.2f * Math.min(screenWidth, screenHeight)), 1);
		moonBitmap = Bitmap.createScaledBitmap(t, size, Math.max(size * t.getHeight() / t.getWidth(), 1), true);
	}

	public static void recycleBitmaps() {
		Sprite.recycleBitmaps();
		if (moonBitmap != null) moonBitmap.recycle();
	}

	public Moon(Context context) {
		super(context);
		bitmap = moonBitmap;
		speedFactor = 1;
		resetPosition();
	}

	@Override
	public void resetPosition() {
		// Upper right part of the screen.
		posX = screenWidth * 0.7f - getWidth() / 2;
		posY = Math.min(screenWidth, screenHeight) * 0.15f;
	}

	@Override
	public void update(long time) {
	}

	@Override
	public float getOriginX() {
		if (!sizeLocked) {
			originX = (MyWallpaperService.instance.dragX - MyWallpaperService.instance.touchStartX) * 2.0f / (8 - speedFactor);
		}
		return originX;
	}
}
