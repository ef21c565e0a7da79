/*
 * Animates a plane across the wallpaper. update moves it by heading, speed and a per-instance
 * speedFactor, resets it once it leaves the allowed range, and runs four timers for wobble, flare,
 * turning and braking. A touch switches between boosting, which tilts the plane up to 67.5
 * degrees, and braking, which levels it and then restores normal speed. When posY passes
 * screenWidth plus half its width, it adds an ExplosionSprite to a synchronized trailing list,
 * which is drawn after the plane and pruned once finished. The static bitmaps, canvases and paints
 * are shared by all planes and are set up by loadBitmaps.
 */
package alpha.thunderstorm.free.livewallpaper.service;

import alpha.thunderstorm.free.livewallpaper.R;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LightingColorFilter;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.view.MotionEvent;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Random;
import java.util.TreeMap;

public class PlaneSprite extends Sprite
{
	/**
	 * planeBitmap and flareBitmap are what planes draw; the scaled bitmaps are the untinted
	 * sources that redrawBitmaps repaints them from through the two canvases.
	 */
	public static Bitmap planeBitmap;
	public static Bitmap flareBitmap;
	public static Bitmap scaledPlaneBitmap;
	public static Bitmap scaledFlareBitmap;
	public static Canvas planeCanvas;
	public static Canvas flareCanvas;
	
	public int direction = 1;
	private float angle;
	private float speed;
	private int offsetX = 0;
	private int offsetY = 0;
	private int flareTimer = 0;
	private boolean flareActive = false;
	private boolean flareFlipped = false;
	private boolean boosting = false;
	private boolean braking = false;
	private boolean wandering = false;
	private int wanderTimer = 0;
	private float extraOffset;
	private ArrayList<ExplosionSprite> trailingItems;
	/**
	 * loadBitmaps replaces these speeds and steps with the dp-to-px conversion of the same
	 * numbers.
	 */
	public static float normalSpeed = 30.0f; // In px / sec
	public static float boostSpeed = 40.0f; // In px / sec
	public static float turnStep = 0.1f;
	public static float brakeStep = 0.3f;
	
	private Bitmap flareBitmapCopy;
	
	/**
	 * Color filters keyed by scenery id; only scenery 5 gets a tint, and any other id yields a
	 * null paint.
	 */
	public static TreeMap<Integer, Paint> paints;
		
	public PlaneSprite(Context context)
	{
		super(context);
		
		// speedFactor falls in [2, 6), which scales both movement and the parallax divisor in
		// getOriginX.
		speedFactor = random.nextFloat() * 4 + 2;
		direction = random.nextInt(Math.max(1, 0));
		angle = 0;
		speed = normalSpeed;
		extraOffset = 0;
		updateInterval = 15;
		
		trailingItems = new ArrayList<ExplosionSprite>();
		bitmap = planeBitmap;
		
		// The flare is drawn only while this reference is set.
		flareBitmapCopy = flareBitmap;
		
		// The wobble reaches at most a tenth of the plane's height either way.
		wobbleRange = getHeight() / 10;
	}

	public static void loadBitmaps(Resources res, BitmapFactory.Options options)
	{
		Sprite.loadBitmaps(res, options);
		
		// The plane is scaled to at most a third of the shorter screen side, never enlarged, and
		// keeps its aspect ratio; for example, a shorter side of 1080 and a 500x200 source give
		// 356x142.
		int canvasSize = Math.min(screenWidth, screenHeight);
		
		normalSpeed = AppUtils.dpToPx(30.0f, res);
		boostSpeed = AppUtils.dpToPx(40.0f, res);
		turnStep = AppUtils.dpToPx(0.1f, res);
		brakeStep = AppUtils.dpToPx(0.3f, res);
		
		Bitmap t = BitmapFactory.decodeResource(res, R.drawable.avioneta1, options);
		int srcWidth = t.getWidth();
		int srcHeight = t.getHeight();
		int dstWidth = Math.min((int) (0.33f * canvasSize), srcWidth);
		int dstHeight = srcHeight * dstWidth / srcWidth;
		scaledPlaneBitmap = Bitmap.createScaledBitmap(t, dstWidth, dstHeight, false);
		// Copies into a mutable bitmap with its own canvas, so redrawBitmaps can repaint it with a
		// scenery tint.
		planeBitmap = Bitmap.createBitmap(scaledPlaneBitmap.getWidth(), scaledPlaneBitmap.getHeight(), scaledPlaneBitmap.getConfig());
		planeCanvas = new Canvas(planeBitmap);
		planeCanvas.setDensity(scaledPlaneBitmap.getDensity());
		planeCanvas.drawBitmap(scaledPlaneBitmap, 0, 0, null);
		
		t = BitmapFactory.decodeResource(res, R.drawable.avioneta1_flare, options);
		// The flare is twice the plane's scaled size in each dimension.
		scaledFlareBitmap = Bitmap.createScaledBitmap(t, 2 * dstWidth, 2 * dstHeight, false);
		flareBitmap = Bitmap.createBitmap(scaledFlareBitmap.getWidth(), scaledFlareBitmap.getHeight(), scaledFlareBitmap.getConfig());
		flareCanvas = new Canvas(flareBitmap);
		flareCanvas.setDensity(scaledFlareBitmap.getDensity());
		flareCanvas.drawBitmap(scaledFlareBitmap, 0, 0, null);
		
		paints = new TreeMap<Integer, Paint>();
		
		// Apply colors based on scenery.
		Paint paintGalati = new Paint();
		paintGalati.setColorFilter(new LightingColorFilter(Color.rgb(230, 113, 46), 0));
		paints.put(5, paintGalati);
	}
	
	public static void recycleBitmaps()
	{
		Sprite.recycleBitmaps();
			
		if (scaledPlaneBitmap != null) scaledPlaneBitmap.recycle();
		if (planeBitmap != null) planeBitmap.recycle();
		if (scaledFlareBitmap != null) scaledFlareBitmap.recycle();
		if (flareBitmap != null) flareBitmap.recycle();
		if (paints != null) paints.clear();
	}
	
	private void updateTurning(int delta)
	{
		if (boosting && !braking)
		{
			// Climbs at 30 degrees per second, capped at 67.5; for example, delta 100 ms adds
			// about 0.052 rad, while extraOffset grows by delta * turnStep.
			float maxAngle = (float) Math.abs(-67.5 * Math.PI / 180);
			float absAngle = Math.abs(angle);
			absAngle = Math.min(maxAngle, absAngle + (delta * (float) (30 * Math.PI / 180)) / 1000);
			extraOffset += delta * turnStep;
			angle = (direction == 0 ? 1 : -1) * absAngle;
		}
	}
	
	private void updateFlare(int delta)
	{
		if (flareActive)
		{
			// A flare lasts 200 ms from startFlare; in its last 100 ms it is drawn mirrored, and
			// then it switches off.
			flareTimer -= delta;
			if (flareTimer <= 100)
				flareFlipped = true;
			if (flareTimer <= 0)
				flareActive = false;
		}
	}
	
	private int wobbleRange;
	private void updateWander(int delta)
	{
		if (wandering)
		{	
			wanderTimer -= delta;
			// val lies in [-wobbleRange, wobbleRange) and is projected along the heading; wobbling
			// lasts 500–999 ms and the pauses between bouts last 750–1499 ms.
			int val = (int) ((random.nextFloat() * 2) * wobbleRange - wobbleRange);
			offsetX = (int) (val * Math.cos(angle));
			offsetY = (int) (val * Math.sin(angle));
			
			if (wanderTimer <= 0)
			{
				wandering = false;
				wanderTimer = random.nextInt(750) + 750;
				offsetX = 0;
				offsetY = 0;
			}
		}
		else if ((wanderTimer -= delta) <= 0)
		{
			wandering = true;
			wanderTimer = random.nextInt(500) + 500;
		}
	}
	
	private void updateBrake(int delta)
	{
		if (braking)
		{
			float minAngle = 0;
			float absAngle = Math.abs(angle);
			// Levels off at the same 30 degrees per second while shrinking extraOffset; clamping
			// at 0 lets the angle reach exactly 0, which ends braking and restores normal flight.
			absAngle = Math.max(minAngle, absAngle - (delta * (float) (30 * Math.PI / 180)) / 1000);
			extraOffset = Math.max(0, extraOffset - delta * brakeStep);
			angle = (direction == 0 ? 1 : -1) * absAngle;
			if (angle == 0)
			{
				braking = false;
				boosting = false;
				speed = normalSpeed;
				extraOffset = 0;
			}
		}
	}
	
	/**
	 * Clears both shared canvases and redraws the sources with the current scenery's paint; a null
	 * paint leaves them untinted, and loadBitmaps must have run first.
	 */
	public static void redrawBitmaps()
	{
		planeCanvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
		flareCanvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
		planeCanvas.drawBitmap(scaledPlaneBitmap, 0, 0, paints.get(MyWallpaperService.loadedScenery));
		flareCanvas.drawBitmap(scaledFlareBitmap, 0, 0, paints.get(MyWallpaperService.loadedScenery));
	}
	
	@Override
	public void draw(Canvas canvas)
	{
		canvas.save();
		canvas.translate(posX + originX, posY + offsetX);
		float heading = angle;
		// For direction 0 the canvas is mirrored vertically and the heading becomes π minus angle,
		// so the same bitmap points the other way.
		if (direction == 0)
		{
			canvas.scale(1.0f, -1.0f);
			heading = (float) Math.PI - angle;
		}
		
		// Converts radians to degrees; the sign is negated before rotating.
		canvas.rotate(-heading * 360 / (2 * (float) Math.PI));
		canvas.drawBitmap(bitmap, 0 - bitmap.getWidth() / 2, 0 - bitmap.getHeight() / 2, null);
		
		// Draw flare if any.
		if (flareBitmapCopy != null && flareActive)
		{
			canvas.save(); // because we transform the canvas
			if (flareFlipped)
				canvas.scale(1.0f, -1.0f);
			canvas.drawBitmap(flareBitmapCopy, 0 - flareBitmapCopy.getWidth() / 2, 0 - flareBitmapCopy.getHeight() / 2, null);
			canvas.restore();
		}
		
		canvas.restore();

		// Explosions are drawn after the plane's transform is restored, under the same lock update
		// uses when it changes the list.
		synchronized(trailingItems)
		{
			Iterator<ExplosionSprite> it = trailingItems.iterator();
			while (it.hasNext())
			{
				ExplosionSprite sprite = it.next();
				canvas.save();
				sprite.draw(canvas);
				canvas.restore();
			}
		}
	}

	@Override
	public Paint getPaint()
	{
		return null;
	}
	
	@Override
	public void reset()
	{
		speedFactor = random.nextFloat() * 4 + 2;
		posY = random.nextFloat() * screenWidth - getHeight();
		if (posY - getHeight() < 0)
			posY = getHeight();
		
		// Each reset flips the direction and places the plane beyond the side it now enters from,
		// up to one extra width further out.
		if (direction == 1)
		{
			direction = 0;
			posX = screenHeight + getWidth() + random.nextFloat() * getWidth();
		}
		else if (direction == 0)
		{
			direction = 1;
			posX = -getWidth() - random.nextFloat() * getWidth();
		}
		posX -= originX * 2;
	}

	@Override
	public void update(long currentTime)
	{
		// delta is in milliseconds, so 0.001 * speed * delta is in pixels; for example, speed 30,
		// factor 4 and delta 16 move about 1.9 px along the heading.
		int delta = (int) (currentTime - lastUpdateTime);
		
		float heading = angle;
		int directionSign = -1;
		if (direction == 0)
		{
			heading = (float) Math.PI - angle;
			directionSign = 1;
		}
		
		posX = (float) (posX + 0.001 * Math.cos(heading) * speed * delta * speedFactor);
		posY = (float) (posY + 0.001 * Math.sin(heading) * (speed + extraOffset) * delta * speedFactor * directionSign);
		
		if (direction == 1)
		{
			// Direction 1 resets after passing the background width plus scroll, and direction 0
			// after passing left of the scroll position.
			if (posX + originX - getWidth() > MyWallpaperService.getBackgroundWidth() + MyWallpaperService.scrollX + MyWallpaperService.scrollVelocity)
			{
				speed = normalSpeed;
				extraOffset = 0;
				angle = 0;
				boosting = false;
				braking = false;
				reset();
			}
		}
		else if (direction == 0)
		{
			if (posX + originX + getWidth() < MyWallpaperService.scrollX + MyWallpaperService.scrollVelocity)
			{
				speed = normalSpeed;
				extraOffset = 0;
				angle = 0;
				boosting = false;
				braking = false;
				reset();
			}
		}
		
		// Leaving above the top resets quietly; leaving past the lower bound first adds an
		// explosion that trails this plane.
		if (posY < -getWidth() / 2)
		{
			speed = normalSpeed;
			extraOffset = 0;
			angle = 0;
			boosting = false;
			braking = false;
			reset();
		}
		else if (posY > screenWidth + getWidth() / 2)
		{
			synchronized(trailingItems)
			{
				trailingItems.add(new ExplosionSprite(context, this));
			}
			speed = normalSpeed;
			extraOffset = 0;
			angle = 0;
			boosting = false;
			braking = false;
			reset();
		}
		
		// Finished explosions are collected and removed after the loop, so the list is not changed
		// while it is being iterated.
		List<ExplosionSprite> list = new ArrayList<ExplosionSprite>();
		
		synchronized(trailingItems)
		{
			Iterator<ExplosionSprite> it = trailingItems.iterator();
			
			while (it.hasNext())
			{
				ExplosionSprite sprite = it.next();
				if (!sprite.isFinished())
					sprite.update(currentTime);
				else
					list.add(sprite);
			}
			trailingItems.removeAll(list);
		}
		
		updateWander(delta);
		updateFlare(delta);
		updateTurning(delta);
		updateBrake(delta);
	}

	@Override
	public float getOriginX()
	{
		// Unless sizeLocked, the offset follows the drag distance divided by (8 - speedFactor);
		// for example, a 120 px drag with factor 4 gives 60 plus offsetY. Explosions get the same
		// offset without the wobble term.
		if (!sizeLocked)
		{
			originX = 2.0f * (MyWallpaperService.instance.dragX - MyWallpaperService.instance.touchStartX) / 
					(8.0f - speedFactor) + offsetY;
			synchronized(trailingItems)
			{
				Iterator<ExplosionSprite> it = trailingItems.iterator();
				while (it.hasNext())
				{
					ExplosionSprite sprite = it.next();
					sprite.originX = originX - offsetY;
				}
			}
		}
		return originX;
	}
	
	@Override
	public boolean containsPoint(float x, float y)
	{	
		float dx, dy, dist;
		float rotation = angle;
		
		// y is negated to get a y-up frame, then the vector is rotated by -angle so the box test
		// runs in the plane's own axes.
		dy = -(y - posY);
		dx = x - posX;
		dist = (float) Math.sqrt(dx * dx + dy * dy);
		
		// Rotate the vector about the picture center then check if its within box boundaries.
		rotation = (float) Math.atan2(dy, dx) - rotation;
		dx = dist * (float) Math.cos(rotation);
		dy = dist * (float) Math.sin(rotation);
		
		// While boosting, the hit box doubles in each direction.
		float factor = (boosting ? 2.0f : 1.0f);
		if (dx >= -getWidth() / 2 * factor && dx <= getWidth() / 2 * factor &&
				dy >= -getHeight() / 2 * factor && dy <= getHeight() / 2 * factor)
			return true;
		return false;
	}
	
	public void startBoost()
	{
		braking = false;
		boosting = true;
		speed = boostSpeed;
	}
	
	public void startFlare()
	{
		final int MAX_FLARE_DURATION = 200;
		
		flareTimer = MAX_FLARE_DURATION;
		flareActive = true;
		flareFlipped = false;
	}

	/**
	 * A touch brakes a plane that is boosting and not yet braking; otherwise it starts or restarts
	 * the boost, which also cancels any braking.
	 */
	public void onTouch(MotionEvent event)
	{
		if (boosting && !braking)
			startBrake();
		else
			startBoost();
	}
	
	public void startBrake()
	{
		braking = true;
	}
	
	/**
	 * Folds the parallax offset into the position of the plane and of each explosion and zeroes
	 * originX, so posX + originX stays the same.
	 */
	public void mergeOffset()
	{
		posX += originX;
		originX = 0;
		synchronized(trailingItems)
		{
			Iterator<ExplosionSprite> it = trailingItems.iterator();
			while (it.hasNext())
			{
				Sprite sprite = it.next();
				sprite.posX += sprite.originX;
				sprite.originX = 0;
			}
		}
	}
}
