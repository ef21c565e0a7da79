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
 * A lightning bolt that drifts sideways and shows a flash overlay for 150 ms after each random
 * delay. All bitmaps are static and shared, so every sprite built from the same drawable draws the
 * same layer, and redrawLayers() re-tints all of them at once.
 */
public class Cloud extends Sprite {
	
	public static Bitmap boltSource1;
	public static Bitmap boltSource2;
	public static Bitmap boltSource3;
	public static Bitmap boltSource4;
	public static Bitmap boltSource5;
	public static Bitmap flashSource1;
	public static Bitmap flashSource2;
	public static Bitmap flashSource3;
	
	public static Bitmap boltLayer1;
	public static Bitmap boltLayer2;
	public static Bitmap boltLayer3;
	public static Bitmap boltLayer4;
	public static Bitmap boltLayer5;
	public static Bitmap flashLayer1;
	public static Bitmap flashLayer2;
	public static Bitmap flashLayer3;
	
	public static Canvas boltCanvas1;
	public static Canvas boltCanvas2;
	public static Canvas boltCanvas3;
	public static Canvas boltCanvas4;
	public static Canvas boltCanvas5;
	public static Canvas flashCanvas1;
	public static Canvas flashCanvas2;
	public static Canvas flashCanvas3;
	
	public static TreeMap tintPaints;
	
	public static float baseSpeed = 7f; 
	
	public Bitmap currentBitmap;
	public float speed;
	public int delayTimer = 0;
	public int flashTimer = 0;
	public boolean flashing = false;
	
	public static void loadBitmaps(Resources res, BitmapFactory.Options options){
		Sprite.loadBitmaps(res, options);
		
		// The 7f initializer only holds until this runs; from here on baseSpeed is the value
		// AppUtils.toDp gives for these resources.
		baseSpeed = AppUtils.toDp(7f, res);
		
		boltSource1 = BitmapFactory.decodeResource(res, R.drawable.c1, options);
		boltSource2 = BitmapFactory.decodeResource(res, R.drawable.c2, options);
		boltSource3 = BitmapFactory.decodeResource(res, R.drawable.c3, options);
		boltSource4 = BitmapFactory.decodeResource(res, R.drawable.c4, options);
		boltSource5 = BitmapFactory.decodeResource(res, R.drawable.c5, options);
		flashSource1 = BitmapFactory.decodeResource(res, R.drawable.c1f, options);
		flashSource2 = BitmapFactory.decodeResource(res, R.drawable.c2f, options);
		flashSource3 = BitmapFactory.decodeResource(res, R.drawable.c3f, options);
		
		/** each layer starts as an untinted copy of its source; redrawLayers() applies the tint **/
		
		boltLayer1 = Bitmap.createBitmap(boltSource1.getWidth(), boltSource1.getHeight(), boltSource1.getConfig());
		// The layer canvas takes the source's density, so drawing at 0,0 copies the source at its
		// own size rather than rescaling it between densities.
		boltCanvas1 = new Canvas(boltLayer1);
		boltCanvas1.setDensity(boltSource1.getDensity());
		boltCanvas1.drawBitmap(boltSource1, 0, 0, null);
		
		boltLayer2 = Bitmap.createBitmap(boltSource2.getWidth(), boltSource2.getHeight(), boltSource2.getConfig());
		boltCanvas2 = new Canvas(boltLayer2);
		boltCanvas2.setDensity(boltSource2.getDensity());
		boltCanvas2.drawBitmap(boltSource2, 0, 0, null);
		
		boltLayer3 = Bitmap.createBitmap(boltSource3.getWidth(), boltSource3.getHeight(), boltSource3.getConfig());
		boltCanvas3 = new Canvas(boltLayer3);
		boltCanvas3.setDensity(boltSource3.getDensity());
		boltCanvas3.drawBitmap(boltSource3, 0, 0, null);
		
		boltLayer4 = Bitmap.createBitmap(boltSource4.getWidth(), boltSource4.getHeight(), boltSource4.getConfig());
		boltCanvas4 = new Canvas(boltLayer4);
		boltCanvas4.setDensity(boltSource4.getDensity());
		boltCanvas4.drawBitmap(boltSource4, 0, 0, null);
		
		boltLayer5 = Bitmap.createBitmap(boltSource5.getWidth(), boltSource5.getHeight(), boltSource5.getConfig());
		boltCanvas5 = new Canvas(boltLayer5);
		boltCanvas5.setDensity(boltSource5.getDensity());
		boltCanvas5.drawBitmap(boltSource5, 0, 0, null);
		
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
		tintPaints = new TreeMap();
		Paint winterPaint = new Paint();
		winterPaint.setColorFilter(new LightingColorFilter(Color.WHITE, Color.rgb(0, 0, 10)));
		tintPaints.put(2, winterPaint);
		Paint autumnPaint = new Paint();
		autumnPaint.setColorFilter(new LightingColorFilter(Color.rgb(140, 140, 140), Color.rgb(0, 6, 22)));
		tintPaints.put(3, autumnPaint);
		Paint summerAutumnPaint = new Paint();
		summerAutumnPaint.setColorFilter(new LightingColorFilter(Color.rgb(60, 60, 60), Color.rgb(0, 6, 22)));
		tintPaints.put(4, summerAutumnPaint);
		Paint summerPaint = new Paint();
		summerPaint.setColorFilter(new LightingColorFilter(Color.rgb(227, 83, 13), 0));
		tintPaints.put(5, summerPaint);
	}
	
	public static void recycleBitmaps(){
		Sprite.recycleBitmaps();
		
		if (boltSource1 != null){
			boltSource1.recycle();
		}
		if (boltSource2 != null){
			boltSource2.recycle();
		}
		if (boltSource3 != null){
			boltSource3.recycle();
		}
		if (boltSource4 != null){
			boltSource4.recycle();
		}
		if (boltSource5 != null){
			boltSource5.recycle();
		}
		
		if (boltLayer1 != null){
			boltLayer1.recycle();
		}
		if (boltLayer2 != null){
			boltLayer2.recycle();
		}
		if (boltLayer3 != null){
			boltLayer3.recycle();
		}
		if (boltLayer4 != null){
			boltLayer4.recycle();
		}
		if (boltLayer5 != null){
			boltLayer5.recycle();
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
	
	/**
	 * The tint is baked into the layers, so a change of MyWallpaperService.loadedScenery shows
	 * only after this runs. Each layer is cleared first, because transparent source pixels would
	 * otherwise let the previous tint show through. The canvases exist only after loadBitmaps().
	 */
	public static void redrawLayers(){
		boltCanvas1.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
		boltCanvas2.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
		boltCanvas3.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
		boltCanvas4.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
		boltCanvas5.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
		flashCanvas1.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
		flashCanvas2.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
		flashCanvas3.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
		boltCanvas1.drawBitmap(boltSource1, 0, 0, (Paint)tintPaints.get(MyWallpaperService.loadedScenery));
		boltCanvas2.drawBitmap(boltSource2, 0, 0, (Paint)tintPaints.get(MyWallpaperService.loadedScenery));
		boltCanvas3.drawBitmap(boltSource3, 0, 0, (Paint)tintPaints.get(MyWallpaperService.loadedScenery));
		boltCanvas4.drawBitmap(boltSource4, 0, 0, (Paint)tintPaints.get(MyWallpaperService.loadedScenery));
		boltCanvas5.drawBitmap(boltSource5, 0, 0, (Paint)tintPaints.get(MyWallpaperService.loadedScenery));
		
		flashCanvas1.drawBitmap(flashSource1, 0, 0, (Paint)tintPaints.get(MyWallpaperService.loadedScenery));
		flashCanvas2.drawBitmap(flashSource2, 0, 0, (Paint)tintPaints.get(MyWallpaperService.loadedScenery));
		flashCanvas3.drawBitmap(flashSource3, 0, 0, (Paint)tintPaints.get(MyWallpaperService.loadedScenery));
	}

	/**
	 * Call loadBitmaps() first. drawableId must be one of c1 to c5, since bitmap is read below. An
	 * unmatched flashDrawableId leaves currentBitmap null, and the flash is then never drawn.
	 */
	public Cloud(Context context, int drawableId, int flashDrawableId, float speedFactor) {
		super(context);
		switch (drawableId){
		case R.drawable.c1: bitmap = boltLayer1;
		break;
		case R.drawable.c2: bitmap = boltLayer2;
		break;
		case R.drawable.c3: bitmap = boltLayer3;
		break;
		case R.drawable.c4: bitmap = boltLayer4;
		break;
		case R.drawable.c5: bitmap = boltLayer5;
		break;
		}
		
		switch (flashDrawableId){
		case R.drawable.c1f: currentBitmap = flashLayer1;
		break;
		case R.drawable.c2f: currentBitmap = flashLayer2;
		break;
		case R.drawable.c3f: currentBitmap = flashLayer3;
		break;
		}

		updateInterval = 10;
		
		bounds = new RectF();
		
		drawRect = new RectF();
		
		// Width is 1.5 times the smaller screen side, and height keeps the bitmap's aspect. For
		// example, on 720x1280 the width is 1080, and a 400x200 bitmap gets a height of 540.
		int resizedWidth = (int)(Math.min(screenWidth, screenHeight) * 1.5f);
		int resizedHeight = resizedWidth * bitmap.getHeight() / bitmap.getWidth();
		
		bounds.right = resizedWidth;
		bounds.bottom = resizedHeight;		
		
		// The first flash comes 0 to 7999 ms after creation.
		delayTimer = random.nextInt(8000);
		this.speedFactor = speedFactor;
		speed = baseSpeed; 
		
		resetPosition();		
	}

	@Override
	public void update(long time) {
		int timeDiff = (int) (time - lastUpdateTime);
		// speed * speedFactor is per second, and 0.001 * timeDiff turns milliseconds into seconds.
		// For example, speed 7 with factor 2 over 10 ms moves 0.14.
		posX = (float)(posX + 0.001 * speed * speedFactor * timeDiff);
		
		// screenHeight is the horizontal extent here, as in Sprite. Once past the right edge the
		// bolt restarts on the left; if it is too far left, it moves right by one screenHeight.
		if ((posX - originX - getWidth() > screenHeight)){
			reset();
		}
		else if ((posX + getWidth() < -screenHeight)){
			posX += screenHeight;
		}
		
		// the flash shows for a short while after a random delay, then a new delay starts
		if (!flashing){
			delayTimer -= timeDiff;
			if (delayTimer <=0){
				// Any time overshooting the delay is not carried into the flash.
				flashTimer = 150;
				flashing = true;
			}
		} else {
			flashTimer -= timeDiff;
			if (flashTimer <= 0){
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
		// While sizeLocked holds, the last offset is kept. speedFactor must stay below 8: at 8 the
		// float division gives infinity, and above 8 the offset flips direction. For example, a
		// drag of 100 with factor 4 gives 50.
		if (!sizeLocked){
			originX = (MyWallpaperService.instance.dragX - MyWallpaperService.instance.touchStartX) * 2.0f / (8 - speedFactor); 
		}
		return originX;
	}
	
	@Override
	public void draw(Canvas canvas){
		super.draw(canvas);
		// The flash uses the same rectangle as the bolt and is drawn over it.
		if (currentBitmap != null && flashing){
			drawRect.top = posY + bounds.top;
			drawRect.left = posX + originX + bounds.left;
			drawRect.right = posX + originX + bounds.right;
			drawRect.bottom = posY + bounds.bottom;
			canvas.drawBitmap(currentBitmap, null, drawRect, getPaint());
		}
	}
	
	@Override
	public Paint getPaint(){
		return null;
	}
	
}
