/*
 * Draws a lightning bolt at a touch. strike builds a jagged Path from the top edge down to the
 * touch point, starts a 300 ms timer and may start thunder on its own thread. update counts the
 * timer down by the time elapsed since lastUpdateTime, and draw fades the bolt as the timer runs
 * out, painting a wide dim glow under a thin white core shifted by the drag offset from
 * getOriginX.
 */
package effects;

import alpha.thunderstorm.free.livewallpaper.R;
import alpha.thunderstorm.free.livewallpaper.service.MyWallpaperService;
import alpha.thunderstorm.free.livewallpaper.service.SortHelper;
import alpha.thunderstorm.free.livewallpaper.service.Sprite;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;

/**
 * A bolt drawn as a jagged line from the top of the screen down to a touch point. It shows for 300
 * ms, fading, with thunder while the thunderbolt sound is on and not muted.
 */
public class TouchLightning extends Sprite {

	/**
	 * Shared by every bolt; loadBitmaps replaces this starting 3 with the value for 1.5 dp.
	 */
	public static float strokeWidth = 3;

	public boolean striking = false;
	private int strikeTimer = 0;
	private Path path = new Path();
	private Paint glowPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private Paint corePaint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public static void loadBitmaps(Resources res, BitmapFactory.Options options) {
		Sprite.loadBitmaps(res, options);
		strokeWidth = SortHelper.dpToPx(1.5f, res);
	}

	public TouchLightning(Context context, float speedFactor) {
		super(context);
		this.speedFactor = speedFactor;
		glowPaint.setStyle(Paint.Style.STROKE);
		glowPaint.setColor(Color.rgb(170, 190, 255));
		corePaint.setStyle(Paint.Style.STROKE);
		corePaint.setColor(Color.WHITE);
	}

	public void strike(float x, float y) {
		// Twelve segments, each bent sideways by up to 4% of the shorter screen side.
		float jitter = Math.min(screenWidth, screenHeight) * 0.04f;
		// The top end lands up to five jitters to either side of x: on a 360 x 640 screen jitter
		// is 14.4 px, so within 72 px.
		float startX = x + (random.nextFloat() - 0.5f) * 10 * jitter;
		path.reset();
		path.moveTo(startX, 0);
		for (int i = 1; i < 12; i++) {
			// Point i lies i/12 of the way along the straight line from (startX, 0) to (x, y),
			// pushed sideways by up to one jitter.
			path.lineTo(startX + (x - startX) * i / 12 + (random.nextFloat() * 2 - 1) * jitter, y * i / 12);
		}
		// Ending exactly on (x, y) keeps the tip on the touch point whatever the last bend was.
		path.lineTo(x, y);
		strikeTimer = 300;
		striking = true;
		if (MyWallpaperService.thunderboltSoundEnabled && !MyWallpaperService.muted) {
			new Thread(() -> SoundPlayer.play(context, R.raw.thunder)).start();
		}
	}

	@Override
	public void update(long time) {
		if (striking) {
			strikeTimer -= (int) (time - lastUpdateTime);
			if (strikeTimer <= 0) {
				striking = false;
			}
		}
	}

	@Override
	public float getOriginX() {
		if (!sizeLocked) {
			// With speedFactor 4 a 100 px drag gives 100 * 2 / 4 = 50 px; while sizeLocked the
			// previous originX is kept.
			originX = (MyWallpaperService.instance.dragX - MyWallpaperService.instance.touchStartX) * 2.0f / (8 - speedFactor);
		}
		return originX;
	}

	@Override
	public void draw(Canvas canvas) {
		if (striking) {
			// Integer math: with 150 ms left the core gets 255 * 150 / 300 = 127 and the glow 127
			// / 3 = 42.
			int alpha = 255 * Math.max(strikeTimer, 0) / 300;
			glowPaint.setStrokeWidth(strokeWidth * 4);
			glowPaint.setAlpha(alpha / 3);
			corePaint.setStrokeWidth(strokeWidth);
			corePaint.setAlpha(alpha);
			canvas.translate(originX, 0);
			canvas.drawPath(path, glowPaint);
			canvas.drawPath(path, corePaint);
		}
	}
}
