package effects;

import alpha.thunderstorm.free.livewallpaper.R;
import alpha.thunderstorm.free.livewallpaper.service.MyWallpaperService;
import alpha.thunderstorm.free.livewallpaper.service.SortHelper;
import alpha.thunderstorm.free.livewallpaper.service.Sprite;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.MotionEvent;

/**
 * The mute icon in the upper right corner. It shows not_mute while sound may play and mute while
 * the wallpaper is muted; a tap toggles tool_mute_activated and spreads a ring from the icon.
 */
public class Ripple extends Sprite {

	public static Bitmap soundBitmap;
	public static Bitmap mutedBitmap;

	private SharedPreferences preferences;
	private Paint ringPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private int ringTimer = 0;

	public static void loadBitmaps(Resources res, BitmapFactory.Options options) {
		Sprite.loadBitmaps(res, options);
		int size = (int) SortHelper.dpToPx(40f, res);
		soundBitmap = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(res, R.drawable.not_mute, options), size, size, true);
		mutedBitmap = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(res, R.drawable.mute, options), size, size, true);
	}

	public static void recycleBitmaps() {
		Sprite.recycleBitmaps();
		if (soundBitmap != null) soundBitmap.recycle();
		if (mutedBitmap != null) mutedBitmap.recycle();
	}

	public Ripple(Context context, SharedPreferences preferences) {
		super(context);
		this.preferences = preferences;
		bitmap = soundBitmap;
		// Drawn over every other layer.
		speedFactor = 10;
		ringPaint.setStyle(Paint.Style.STROKE);
		ringPaint.setColor(Color.WHITE);
		resetPosition();
	}

	@Override
	public void resetPosition() {
		posX = screenWidth - getWidth() * 1.5f;
		posY = screenHeight * 0.1f;
	}

	@Override
	public void update(long time) {
		bitmap = MyWallpaperService.muted ? mutedBitmap : soundBitmap;
		if (ringTimer > 0) {
			ringTimer -= (int) (time - lastUpdateTime);
		}
	}

	@Override
	public float getOriginX() {
		return originX;
	}

	@Override
	public void draw(Canvas canvas) {
		super.draw(canvas);
		if (ringTimer > 0) {
			// Over 400 ms the ring grows to twice the icon size and fades out.
			float progress = 1 - ringTimer / 400f;
			ringPaint.setAlpha((int) (255 * (1 - progress)));
			ringPaint.setStrokeWidth(getWidth() / 16f);
			canvas.drawCircle(posX + getWidth() / 2f, posY + getHeight() / 2f, getWidth() / 2f * (1 + progress), ringPaint);
		}
	}

	public void onTouch(MotionEvent event) {
		// The engine's preference listener applies the new mute state.
		preferences.edit().putBoolean("tool_mute_activated", !preferences.getBoolean("tool_mute_activated", MyWallpaperService.defaultToolMute)).apply();
		ringTimer = 400;
	}
}
