/*
 * Plays a GIF explosion once at a plane's position. loadBitmaps() decodes the raw resource into
 * static frames shared by every instance and rescales them all to one size. Each instance keeps
 * its own elapsed time, which update() advances in steps larger than minFrameDelay, clamped to the
 * GIF's total duration. isFinished() reports when that duration is reached.
 */
package alpha.thunderstorm.free.livewallpaper.service;

import alpha.thunderstorm.free.livewallpaper.R;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;

import java.io.InputStream;

public class ExplosionSprite extends Sprite {
	
	public static int explosionRawId = R.raw.explosion;
	
	protected static GifDecoder frames;
	protected static int totalDuration;
	protected static int minFrameDelay = 50;
	
	protected long lastFrameTime = 0;
	protected int elapsedTime = 0;
	protected Bitmap currentFrame;
	
	public static void loadBitmaps(Resources res, BitmapFactory.Options options){
		Sprite.loadBitmaps(res, options);
		
		int smallestDimension = Math.min(screenWidth, screenHeight);
		
		InputStream in = res.openRawResource(explosionRawId);
		frames = new GifDecoder();
		frames.read(in);		
		totalDuration = frames.getDuration();
		
		int origWidth = frames.width;
		int origHeight = frames.height;
		// The width is the smaller of 40% of the shorter screen side and three times the GIF
		// width. Example: a shorter side of 720 and a 100 by 80 GIF give min(288, 300) = 288, and
		// the height is 288*80/100 = 230.
		int resizedWidth = Math.min((int)(0.4f * smallestDimension), origWidth * 3);
		int resizedHeight = resizedWidth * origHeight / origWidth;
		if ((resizedWidth != origWidth) || (resizedHeight != origHeight)){
			for (int i = 0; i < frames.getFrameCount(); i++){
				Bitmap frame = frames.getFrame(i);
				Bitmap resizedFrame = Bitmap.createScaledBitmap(frame, resizedWidth, resizedHeight, false);				
				frames.setFrame(i, resizedFrame);
			}
			// The stored size is updated so getWidth() and getHeight() report the scaled frames.
			frames.width = resizedWidth;
			frames.height = resizedHeight;
		}
	}
	
	public static void recycleBitmaps(){
		Sprite.recycleBitmaps();
		
		if (frames != null){
			for (int i = 0; i < frames.getFrameCount(); i++){
				Bitmap frame = frames.getFrame(i);
				if (frame != null){
					frame.recycle();
				}
			}
		}
	}
	
	public ExplosionSprite(Context context, PlaneSprite plane){
		super(context);
		this.posX = plane.posX;
		// posY is capped at screenWidth, which Sprite uses as the vertical extent.
		this.posY = Math.min(plane.posY, screenWidth);
		this.speedFactor = plane.speedFactor;
		this.originX = plane.originX;
		// The frame for time 0 is stored so the first draw has an image before any update.
		this.currentFrame = frames.getFrameAtTime(0);
	}

	@Override
	public void update(long time) {
		// The first update only records the time, so elapsedTime starts at zero instead of jumping
		// by the absolute clock value.
		if (lastFrameTime == 0){
			lastFrameTime = time;
		}
		int timeDiff = (int) (time - lastFrameTime);
		// lastFrameTime stays put until the gap exceeds 50, so short ticks build up. Example: with
		// ticks every 10, the frame advances by 60 on the sixth tick.
		if (timeDiff > minFrameDelay){
			// The clamp lands exactly on totalDuration, which isFinished() tests with ==.
			elapsedTime = Math.min(elapsedTime + timeDiff, totalDuration);
			lastFrameTime = time;
			currentFrame = frames.getFrameAtTimeClamped(elapsedTime, false);
		}		
	}
	
	@Override
	public float getOriginX(){
		return originX;
	}
	
	@Override
	public int getHeight(){
		return frames.height;
	}
	
	@Override
	public int getWidth(){
		return frames.width;
	}
	
	@Override
	public void draw(Canvas canvas){
		if (currentFrame != null){
			// anchor the frame at its bottom centre
			canvas.translate(posX + originX, posY);
			// Both translations stay on the canvas, so the caller must save and restore around
			// draw().
			canvas.translate(-getWidth() * 0.5f, -getHeight() * 1f);
			canvas.drawBitmap(currentFrame, 0, 0, null);
		}		
	}
	
	public boolean isFinished(){
		// A GIF with zero total duration reports finished from the start.
		return elapsedTime == totalDuration;
	}
	
}
