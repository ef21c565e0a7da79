/*
 * Builds drifting cloud sprites whose images are static layer bitmaps shared by every instance.
 * loadBitmaps() decodes the source drawables, copies each into its own layer through a dedicated
 * canvas, and builds the scenery tint paints. redrawLayers() clears every layer and repaints it
 * from its source through the paint for MyWallpaperService.loadedScenery. recycleBitmaps()
 * releases the bitmaps. Each constructor picks a cloud layer and an optional flash layer.
 * update(), run from Sprite.tick(), moves the cloud and runs the flash timers, and draw() lays the
 * flash over the cloud while it is active. loadBitmaps() must run before any constructor or
 * redrawLayers() call, since both read the static layers and canvases.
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
import android.graphics.RectF;

import java.util.TreeMap;

/**
 * A cloud that drifts sideways and shows a flash overlay for 150 ms after each random
 * delay. All bitmaps are static and shared, so every sprite built from the same drawable draws the
 * same layer, and redrawLayers() re-tints all of them at once.
 */
public class Cloud extends Sprite {
	
	/**
	 * The decoded drawables are kept unchanged, so each redrawLayers() tints from the original
	 * pixels and not from a layer that is already tinted.
	 */
	public static Bitmap cloudSource1;
	public static Bitmap cloudSource2;
	public static Bitmap cloudSource3;
	public static Bitmap cloudSource4;
	public static Bitmap cloudSource5;
	public static Bitmap flashSource1;
	public static Bitmap flashSource2;
	public static Bitmap flashSource3;
	
	/**
	 * Each layer matches its source in width, height and config, and holds the tinted copy that
	 * sprites actually draw.
	 */
	public static Bitmap cloudLayer1;
	public static Bitmap cloudLayer2;
	public static Bitmap cloudLayer3;
	public static Bitmap cloudLayer4;
	public static Bitmap cloudLayer5;
	public static Bitmap flashLayer1;
	public static Bitmap flashLayer2;
	public static Bitmap flashLayer3;
	
	/**
	 * Each canvas is bound to its matching layer for as long as the layer lives, so redrawLayers()
	 * can repaint in place without allocating.
	 */
	public static Canvas cloudCanvas1;
	public static Canvas cloudCanvas2;
	public static Canvas cloudCanvas3;
	public static Canvas cloudCanvas4;
	public static Canvas cloudCanvas5;
	public static Canvas flashCanvas1;
	public static Canvas flashCanvas2;
	public static Canvas flashCanvas3;
	
	/**
	 * The keys are scenery numbers. A scenery with no entry gets null from get(), and drawing with
	 * a null paint copies the source untinted.
	 */
	public static TreeMap<Integer, Paint> tintPaints;
	
	/**
	 * Distance moved per 1000 time units of update() at speed factor 1. loadBitmaps() replaces
	 * this default with the value AppUtils.toDp gives for 7.
	 */
	public static float baseSpeed = 7f; 
	
	public Bitmap flashBitmap;
	public float speed;
	/**
	 * Only one of these timers counts down at a time: delayTimer while not flashing, flashTimer
	 * while flashing.
	 */
	public int delayTimer = 0;
	public int flashTimer = 0;
	public boolean flashing = false;
	
	public static void loadBitmaps(Resources res, BitmapFactory.Options options){
		Sprite.loadBitmaps(res, options);
		
		baseSpeed = AppUtils.toDp(7f, res);
		
		cloudSource1 = BitmapFactory.decodeResource(res, R.drawable.c1, options);
		cloudSource2 = BitmapFactory.decodeResource(res, R.drawable.c2, options);
		cloudSource3 = BitmapFactory.decodeResource(res, R.drawable.c3, options);
		cloudSource4 = BitmapFactory.decodeResource(res, R.drawable.c4, options);
		cloudSource5 = BitmapFactory.decodeResource(res, R.drawable.c5, options);
		flashSource1 = BitmapFactory.decodeResource(res, R.drawable.c1f, options);
		flashSource2 = BitmapFactory.decodeResource(res, R.drawable.c2f, options);
		flashSource3 = BitmapFactory.decodeResource(res, R.drawable.c3f, options);
		
		/** each layer starts as an untinted copy of its source; redrawLayers() applies the tint **/
		
		cloudLayer1 = Bitmap.createBitmap(cloudSource1.getWidth(), cloudSource1.getHeight(), cloudSource1.getConfig());
		cloudCanvas1 = new Canvas(cloudLayer1);
		// The canvas density matches the source's, so drawBitmap at 0,0 copies the source pixel
		// for pixel instead of rescaling it between densities.
		cloudCanvas1.setDensity(cloudSource1.getDensity());
		cloudCanvas1.drawBitmap(cloudSource1, 0, 0, null);
		
		cloudLayer2 = Bitmap.createBitmap(cloudSource2.getWidth(), cloudSource2.getHeight(), cloudSource2.getConfig());
		cloudCanvas2 = new Canvas(cloudLayer2);
		cloudCanvas2.setDensity(cloudSource2.getDensity());
		cloudCanvas2.drawBitmap(cloudSource2, 0, 0, null);
		
		cloudLayer3 = Bitmap.createBitmap(cloudSource3.getWidth(), cloudSource3.getHeight(), cloudSource3.getConfig());
		cloudCanvas3 = new Canvas(cloudLayer3);
		cloudCanvas3.setDensity(cloudSource3.getDensity());
		cloudCanvas3.drawBitmap(cloudSource3, 0, 0, null);
		
		cloudLayer4 = Bitmap.createBitmap(cloudSource4.getWidth(), cloudSource4.getHeight(), cloudSource4.getConfig());
		cloudCanvas4 = new Canvas(cloudLayer4);
		cloudCanvas4.setDensity(cloudSource4.getDensity());
		cloudCanvas4.drawBitmap(cloudSource4, 0, 0, null);
		
		cloudLayer5 = Bitmap.createBitmap(cloudSource5.getWidth(), cloudSource5.getHeight(), cloudSource5.getConfig());
		cloudCanvas5 = new Canvas(cloudLayer5);
		cloudCanvas5.setDensity(cloudSource5.getDensity());
		cloudCanvas5.drawBitmap(cloudSource5, 0, 0, null);
		
		flashLayer1 = Bitmap.createBitmap(flashSource1.getWidth(), flashSource1.getHeight(), flashSource1.getConfig());
		flashCanvas1 = new Canvas(flashLayer1);
		flashCanvas1.setDensity(flashSource1.getDensity());
		flashCanvas1.drawBitmap(flashSource1, 0, 0, null);

		flashLayer2 = Bitmap.createBitmap(flashSource2.getWidth(), flashSource2.getHeight(), flashSource2.getConfig());
		flashCanvas2 = new Canvas(flashLayer2);
		flashCanvas2.setDensity(flashSource2.getDensity());
		flashCanvas2.drawBitmap(flashSource2, 0, 0, null);
		
		flashLayer3 = Bitmap.createBitmap(flashSource3.getWidth(), flashSource3.getHeight(), flashSource3.getConfig());
		flashCanvas3 = new Canvas(flashLayer3);
		flashCanvas3.setDensity(flashSource3.getDensity());
		flashCanvas3.drawBitmap(flashSource3, 0, 0, null);
		
		// tint paints, looked up by the loaded scenery
		tintPaints = new TreeMap<Integer, Paint>();
		Paint winterPaint = new Paint();
		// LightingColorFilter multiplies each channel by mul/255 and then adds add, clamped to
		// 255. With this white multiplier the colours are kept and 10 is added to blue only.
		winterPaint.setColorFilter(new LightingColorFilter(Color.WHITE, Color.rgb(0, 0, 10)));
		tintPaints.put(2, winterPaint);
		Paint autumnPaint = new Paint();
		// Example: a grey channel of 200 becomes 200*140/255, about 109, and blue then gains 22 to
		// reach about 131.
		autumnPaint.setColorFilter(new LightingColorFilter(Color.rgb(140, 140, 140), Color.rgb(0, 6, 22)));
		tintPaints.put(3, autumnPaint);
		Paint summerAutumnPaint = new Paint();
		summerAutumnPaint.setColorFilter(new LightingColorFilter(Color.rgb(60, 60, 60), Color.rgb(0, 6, 22)));
		tintPaints.put(4, summerAutumnPaint);
		Paint summerPaint = new Paint();
		// With add 0, a white pixel (255,255,255) becomes (227,83,13), and darker pixels scale
		// down from there.
		summerPaint.setColorFilter(new LightingColorFilter(Color.rgb(227, 83, 13), 0));
		tintPaints.put(5, summerPaint);
	}
	
	/**
	 * Must be paired with loadBitmaps(). The canvases still point at the recycled layers
	 * afterwards, so redrawLayers() must not run until loadBitmaps() has run again. tintPaints is
	 * emptied, not set to null.
	 */
	public static void recycleBitmaps(){
		Sprite.recycleBitmaps();
		
		if (cloudSource1 != null){
			cloudSource1.recycle();
		}
		if (cloudSource2 != null){
			cloudSource2.recycle();
		}
		if (cloudSource3 != null){
			cloudSource3.recycle();
		}
		if (cloudSource4 != null){
			cloudSource4.recycle();
		}
		if (cloudSource5 != null){
			cloudSource5.recycle();
		}
		
		if (cloudLayer1 != null){
			cloudLayer1.recycle();
		}
		if (cloudLayer2 != null){
			cloudLayer2.recycle();
		}
		if (cloudLayer3 != null){
			cloudLayer3.recycle();
		}
		if (cloudLayer4 != null){
			cloudLayer4.recycle();
		}
		if (cloudLayer5 != null){
			cloudLayer5.recycle();
		}
		if (flashSource1 != null){
			flashSource1.recycle();
		}
		if (flashSource2 != null){
			flashSource2.recycle();
		}
		if (flashSource3 != null){
			flashSource3.recycle();
		}
		if (flashLayer1 != null){
			flashLayer1.recycle();
		}
		if (flashLayer2 != null){
			flashLayer2.recycle();
		}
		if (flashLayer3 != null){
			flashLayer3.recycle();
		}
		
		if (tintPaints != null){
			tintPaints.clear();
		}
	}
	
	public static void redrawLayers(){
		// Clearing comes first because drawing composites over what is already there. Without it,
		// the old tint would show through the transparent parts of the source.
		cloudCanvas1.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
		cloudCanvas2.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
		cloudCanvas3.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
		cloudCanvas4.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
		cloudCanvas5.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
		flashCanvas1.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
		flashCanvas2.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
		flashCanvas3.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
		// Every draw looks up the same scenery key. Because the layers are shared, every Cloud
		// changes at once.
		cloudCanvas1.drawBitmap(cloudSource1, 0, 0, tintPaints.get(MyWallpaperService.loadedScenery));
		cloudCanvas2.drawBitmap(cloudSource2, 0, 0, tintPaints.get(MyWallpaperService.loadedScenery));
		cloudCanvas3.drawBitmap(cloudSource3, 0, 0, tintPaints.get(MyWallpaperService.loadedScenery));
		cloudCanvas4.drawBitmap(cloudSource4, 0, 0, tintPaints.get(MyWallpaperService.loadedScenery));
		cloudCanvas5.drawBitmap(cloudSource5, 0, 0, tintPaints.get(MyWallpaperService.loadedScenery));
		
		flashCanvas1.drawBitmap(flashSource1, 0, 0, tintPaints.get(MyWallpaperService.loadedScenery));
		flashCanvas2.drawBitmap(flashSource2, 0, 0, tintPaints.get(MyWallpaperService.loadedScenery));
		flashCanvas3.drawBitmap(flashSource3, 0, 0, tintPaints.get(MyWallpaperService.loadedScenery));
	}

	/**
	 * Call loadBitmaps() first. drawableId must be one of c1 to c5, since bitmap is read below. An
	 * unmatched flashDrawableId leaves flashBitmap null, and the flash is then never drawn.
	 */
	public Cloud(Context context, int drawableId, int flashDrawableId, float speedFactor) {
		super(context);
		switch (drawableId){
		case R.drawable.c1: bitmap = cloudLayer1;
		break;
		case R.drawable.c2: bitmap = cloudLayer2;
		break;
		case R.drawable.c3: bitmap = cloudLayer3;
		break;
		case R.drawable.c4: bitmap = cloudLayer4;
		break;
		case R.drawable.c5: bitmap = cloudLayer5;
		break;
		}
		
		switch (flashDrawableId){
		case R.drawable.c1f: flashBitmap = flashLayer1;
		break;
		case R.drawable.c2f: flashBitmap = flashLayer2;
		break;
		case R.drawable.c3f: flashBitmap = flashLayer3;
		break;
		}

		// This interval equals the default that Sprite already sets.
		updateInterval = 10;
		
		bounds = new RectF();
		
		drawRect = new RectF();
		
		// The width is 1.5 times the shorter screen side, and the height keeps the bitmap's aspect
		// ratio with integer truncation. Example: on a 720 by 1280 screen the width is 1080, and a
		// 400 by 200 bitmap gives a height of 540.
		int resizedWidth = (int)(Math.min(screenWidth, screenHeight) * 1.5f);
		int resizedHeight = resizedWidth * bitmap.getHeight() / bitmap.getWidth();
		
		// bounds start at 0,0, so Sprite.getWidth() and getHeight() return these sizes.
		// resetPosition() below depends on that.
		bounds.right = resizedWidth;
		bounds.bottom = resizedHeight;		
		
		// The first flash comes after a random delay of 0 to 7999 time units, so clouds built
		// together do not flash together.
		delayTimer = random.nextInt(8000);
		this.speedFactor = speedFactor;
		// speed is copied once here, so later changes to baseSpeed affect only clouds built
		// afterwards.
		speed = baseSpeed; 
		
		// resetPosition() can place the cloud anywhere across the view, unlike reset(), which
		// starts it off the left edge.
		resetPosition();		
	}

	@Override
	public void update(long time) {
		// lastUpdateTime is the previous tick's time, or time minus updateInterval after a long
		// pause, as set by Sprite.tick(). Example: speed 7, speedFactor 2 and timeDiff 10 move
		// posX by 0.14.
		int timeDiff = (int) (time - lastUpdateTime);
		posX = (float)(posX + 0.001 * speed * speedFactor * timeDiff);
		
		// screenHeight is the horizontal extent here, as in Sprite. Once past the right edge the
		// cloud restarts on the left; if it is too far left, it moves right by one screenHeight.
		if ((posX - originX - getWidth() > screenHeight)){
			// reset() moves the cloud one to two widths left of zero and picks a new random posY.
			reset();
		}
		else if ((posX + getWidth() < -screenHeight)){
			posX += screenHeight;
		}
		
		// the flash shows for a short while after a random delay, then a new delay starts
		if (!flashing){
			delayTimer -= timeDiff;
			// When the delay runs out, a flash of 150 time units starts. The overshoot below zero
			// is discarded.
			if (delayTimer <=0){
				flashTimer = 150;
				flashing = true;
			}
		} else {
			flashTimer -= timeDiff;
			if (flashTimer <= 0){
				// A new delay is drawn only after the flash ends, so flashes never overlap.
				delayTimer = random.nextInt(8000);
				flashing = false;
			}
		}		
	}
	
	@Override
	public void reset(){
		super.reset();
	}
	
	@Override
	public void resetPosition(){
		super.resetPosition();
	}
	
	// parallax offset from the current drag, scaled by the speed factor
	public float getOriginX(){
		// While sizeLocked is set, the last computed offset is kept. Example: a drag of 100 at
		// speedFactor 2 gives 100*2/6, about 33.3. A higher speedFactor gives a larger shift.
		if (!sizeLocked){
			originX = (MyWallpaperService.instance.dragX - MyWallpaperService.instance.touchStartX) * 2.0f / (8 - speedFactor); 
		}
		// draw() and update() read the originX field and do not call this method, so the offset
		// changes only when this method runs.
		return originX;
	}
	
	@Override
	public void draw(Canvas canvas){
		super.draw(canvas);
		// The flash uses the same rectangle as the cloud and is drawn over it.
		if (flashBitmap != null && flashing){
			// The flash is stretched into the cloud's own rectangle, whatever the flash layer's
			// pixel size.
			drawRect.top = posY + bounds.top;
			drawRect.left = posX + originX + bounds.left;
			drawRect.right = posX + originX + bounds.right;
			drawRect.bottom = posY + bounds.bottom;
			canvas.drawBitmap(flashBitmap, null, drawRect, getPaint());
		}
	}
	
	@Override
	public Paint getPaint(){
		// A null paint draws both layers unfiltered and fully opaque, because the tint is already
		// baked into the layers.
		return null;
	}
	
}
