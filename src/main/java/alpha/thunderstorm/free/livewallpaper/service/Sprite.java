/*
 * Base for wallpaper sprites. It holds the static screen size, a shared Random, each sprite's
 * position, size bounds and parallax offset, and a tick() that calls the subclass's update() at
 * most once per updateInterval. draw() places the bitmap at posX + originX, posY, stretched into
 * bounds when both rectangles exist. posY is randomised over screenWidth and posX over
 * screenHeight, so screenHeight serves as the horizontal extent.
 */
package alpha.thunderstorm.free.livewallpaper.service;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;

import java.util.Random;

public abstract class Sprite {
	
	public static int screenWidth = 1;
	public static int screenHeight = 1;
	public static boolean sizeLocked = false;
	
	public final static Random random = new Random();	
	
	/**
	 * Static methods are hidden, not overridden, so each subclass declares its own versions, and
	 * the shown ones call these first.
	 */
	public static void loadBitmaps(Resources res, BitmapFactory.Options options){};
	public static void recycleBitmaps(){};
	
	public RectF drawRect;
	public RectF bounds;	
	
	public Bitmap bitmap;
	public float posX = 0;
	public float posY = 0;
	public float originX = 0;
	public float speedFactor = 2;
	
	public long updateInterval;
	public long lastUpdateTime;
	public boolean updating = false;
	protected Context context;
	
	public Sprite(Context context){
		this.context = context;			
		this.updateInterval = 10;
	}
	
	public void resetPosition(){
		// Example: with screenWidth 720 and a height of 200, posY falls between -100 and 620. With
		// screenHeight 1280 and a width of 300, posX falls between -300 and 1280.
		posY = random.nextFloat() * screenWidth - getHeight() / 2;
		posX = random.nextFloat() * (screenHeight + getWidth()) - getWidth();
	}
	
	public void reset(){
		posY = random.nextFloat() * screenWidth - getHeight() / 2;
		// This starts the sprite one to two widths left of zero, fully off screen.
		posX = -getWidth() - random.nextFloat() * getWidth();
	}
	
	public abstract void update(long time);
	
	public abstract float getOriginX();
	
	public void draw(Canvas canvas){
		if (bitmap != null) {
			if ((bounds != null) && (drawRect != null)) {
				drawRect.top = posY + bounds.top;
				drawRect.left = posX + originX + bounds.left;
				drawRect.right = posX + originX + bounds.right;
				drawRect.bottom = posY + bounds.bottom;
				canvas.drawBitmap(bitmap, null, drawRect, getPaint());
			} else {
				canvas.drawBitmap(bitmap, posX + originX, posY, getPaint());
			}
		}
	}
	
	public Paint getPaint(){
		return null;
	}
	
	public void tick(long time) {
		// The updating flag blocks a re-entrant call. Example: with an interval of 10, a call at
		// 105 after one at 100 does nothing.
		if (updating == false && time >= lastUpdateTime + updateInterval){
			updating = true;
			// after a long pause, act as if only one interval has passed
			if (time - lastUpdateTime > 2000){ 
				// After a gap of more than 2000, update() sees a timeDiff of exactly one interval
				// instead of a large jump.
				lastUpdateTime = time - updateInterval;
			}
			update(time);
			lastUpdateTime = time;
			updating = false;
		}		
	}
	
	public boolean containsPoint(float x, float y){
		// The hit test ignores originX, so it uses the position without the parallax offset.
		return (x >= posX && x <= posX + getWidth() && y >= posY && y <= posY + getHeight());
	}
	
	public int getWidth(){
		if (bounds != null){
			// When bounds exist they set the size, and the cast truncates fractions.
			return (int) (bounds.right - bounds.left);
		} else if (bitmap != null){
			return bitmap.getWidth();
		}
		return 0;
	}
	
	public int getHeight(){
		if (bounds != null){
			return (int) (bounds.bottom - bounds.top);
		} else {
			return bitmap.getHeight();
		}
	}

}
