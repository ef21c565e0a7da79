/*
 * Draws snowflakes as squares filled with a white radial gradient that fades to transparent, each
 * flake with its own size, fall speed and sine sway. The constructor leaves the flake list empty,
 * so setLevel must run before any flake exists; it sizes the list and then calls resetPosition to
 * randomize every flake. update moves flakes over time, and draw adds a touch-drag offset that
 * moves larger flakes further. commitDrift folds that offset into the position. Every access to
 * the list happens under its lock, so resizing cannot interleave with iteration.
 */
package alpha.thunderstorm.free.livewallpaper.service;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LightingColorFilter;
import android.graphics.Paint;
import android.graphics.RadialGradient;
import android.graphics.Shader;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.TreeMap;

public class SnowEffect extends Sprite {
	public static int maxSize = 25;
	public static int minSize = 25;
	public static float density = 0.1f;
	public static float minFallSpeed = 70;
	private ArrayList<Flake> flakes;
	private int flakeCount;
	private TreeMap<Integer, LightingColorFilter> colorFilters = new TreeMap<Integer, LightingColorFilter>();

	public SnowEffect(Context context) {
		super(context);
		// Only scenery key 5 has a filter, a warm multiplying tint. For any other scenery get
		// returns null, which clears the paint's filter.
		colorFilters.put(5, new LightingColorFilter(Color.rgb(248, 197, 152), 0x00000000));
		flakes = new ArrayList<Flake>();
		speedFactor = 9;
		updateInterval = 50;
	}

	@Override
	public void resetPosition() {
		synchronized (flakes) {
			Iterator<Flake> i = flakes.iterator();
			while (i.hasNext()) {
				Flake flake = i.next();
				// The absolute Gaussian divided by 2.5 and clamped to 1 keeps most flakes near
				// minSize. With sizes 3 to 25, a draw of 1.0 gives 3 + 22 × 0.4 = 11.8.
				flake.size = minSize + (maxSize - minSize) * Math.min((float) Math.abs(random.nextGaussian()) / 2.5f, 1);
				flake.posX = random.nextFloat() * screenHeight;
				flake.posY = random.nextFloat() * (screenWidth - 2 * flake.size);
				flake.phase = random.nextFloat() * 2 * (float) Math.PI;//phase normalized
				// Speed grows with the square of size: 11.8 gives 10 × 3.54² ≈ 125 pixels per
				// second, while a size-3 flake is raised to minFallSpeed.
				flake.fallSpeed = Math.max(minFallSpeed, 10 * (float) Math.pow(0.3f * flake.size, 2));
				flake.driftFactor = flake.size * 0.3f * 50;
				int[] colors = new int[2];
				colors[0] = Color.argb(255, 255, 255, 255);
				colors[1] = Color.argb(0, 255, 255, 255);
				// Centred at (size, size) with radius size, so the gradient fills the 2·size
				// square drawn in draw as a soft disc.
				flake.gradient = new RadialGradient(flake.size, flake.size, flake.size, colors, null, Shader.TileMode.CLAMP);
				flake.paint.setShader(flake.gradient);
				flake.paint.setColorFilter(colorFilters.get(MyWallpaperService.loadedScenery));
			}
		}
	}

	@Override
	public void draw(Canvas canvas) {
		super.draw(canvas);
		synchronized (flakes) {
			Iterator<Flake> i = flakes.iterator();
			while (i.hasNext()) {
				Flake flake = i.next();
				if (!sizeLocked) {
					// The drag distance is divided by maxSize + minSize − size. With a 100-pixel
					// drag and sizes 3 to 25, a size-25 flake shifts about 267 pixels and a size-3
					// flake shifts 32.
					flake.drift = (MyWallpaperService.instance.dragX - MyWallpaperService.instance.touchStartX) * 8f / (maxSize + minSize - flake.size);
				}
				canvas.save();
				canvas.translate(flake.posX - flake.size + flake.drift, flake.posY - flake.size);
				canvas.drawRect(0, 0, flake.size * 2, flake.size * 2, flake.paint);
				canvas.restore();
			}
		}
	}

	@Override
	public void update(long currentTime) {
		int timeElapsed = (int) (currentTime - lastUpdateTime);
		synchronized (flakes) {
			Iterator<Flake> i = flakes.iterator();
			while (i.hasNext()) {
				Flake flake = i.next();
				// Phase advances 1.5 radians per second and wraps at one full turn; fallSpeed and
				// driftFactor are in pixels per second.
				flake.phase = (flake.phase + 0.0015f * timeElapsed) % (2 * (float) Math.PI);
				flake.posY += flake.fallSpeed * 0.001f * timeElapsed;
				flake.posX += 0.001f * (Math.sin(flake.phase)) * flake.driftFactor * timeElapsed;
				if (flake.posY > screenWidth) {
					// A flake below the bottom reappears between one and two maxSize above the
					// top.
					flake.posY = -maxSize - random.nextFloat() * maxSize;
				}
				// The test uses the drawn position posX + drift, so a dragged flake wraps where it
				// appears and comes back in maxSize beyond the opposite edge.
				if (flake.posX + flake.drift > screenHeight + maxSize) {
					flake.posX = -maxSize - flake.drift;
				}
				if (flake.posX + flake.drift < -maxSize) {
					flake.posX = screenHeight + maxSize - flake.drift;
				}
			}
		}
	}

	@Override
	public float getOriginX() {
		return originX;
	}

	public void setLevel(Resources res, float l) {
		minFallSpeed = AppUtils.scaleSpeed(70f, res);
		// Before scaling, density rises linearly from 0.01 at level 0 to 0.1 at 0.5, then more
		// steeply to 0.26 at level 1.
		if (l <= 0.5) {//level under half
			density = AppUtils.scaleDensity(l * 0.18f + 0.01f, res);
		} else {//level above half
			density = AppUtils.scaleDensity((l - 0.5f) * 0.32f + 0.1f, res);
		}
		maxSize = AppUtils.scaleSize(25,res);
		// minSize is 10 percent of maxSize, rounded, so 25 gives 3.
		minSize = Math.round((float) maxSize * 0.1f);
		// For example, density 0.1 on a 1080 by 1920 screen gives 202 flakes. Flakes are added or
		// the tail of the list is removed to match.
		flakeCount = (int) (density * screenWidth * screenHeight / 1024);
		synchronized (flakes) {
			int oldSize = flakes.size();
			if (flakeCount > oldSize) {
				for (int i = 0; i < flakeCount - oldSize; i++) {
					flakes.add(new Flake());
				}
			} else if (flakeCount < oldSize) {
				flakes.subList(flakeCount, oldSize).clear();
			}
		}
		resetPosition();
	}

	public void updateColorFilter() {
		synchronized (flakes) {
			Iterator<Flake> i = flakes.iterator();
			while (i.hasNext()) {
				Flake flake = i.next();
				flake.paint.setColorFilter(colorFilters.get(MyWallpaperService.loadedScenery));
			}
		}
	}

	public void commitDrift() {
		synchronized (flakes) {
			Iterator<Flake> i = flakes.iterator();
			while (i.hasNext()) {
				Flake flake = i.next();
				// Folds the drag offset into posX, so the next drag starts from where the flakes
				// appear.
				flake.posX += flake.drift;
				flake.drift = 0;
			}
		}
	}

	//Snowflake object
	class Flake {
		public float size;
		public float posX;
		public float posY;
		public float phase;
		public float driftFactor;
		public RadialGradient gradient;
		public Paint paint;
		public float fallSpeed;
		public float drift = 0;

		public Flake() {
			paint = new Paint();
		}
	}
}
