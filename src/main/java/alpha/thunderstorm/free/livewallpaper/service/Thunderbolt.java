package alpha.thunderstorm.free.livewallpaper.service;

import alpha.thunderstorm.free.livewallpaper.R;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.RectF;

import effects.SoundPlayer;

/**
 * A bolt that drifts with the clouds of its speed factor and strikes for 200 ms, at a new place on
 * the screen, after each random delay, with thunder while the thunderbolt sound is on and not
 * muted. The bolt layers are shared and tinted for the loaded scenery with the cloud tints.
 */
public class Thunderbolt extends Sprite {

	public static Bitmap[] boltSources = new Bitmap[3];
	public static Bitmap[] boltLayers = new Bitmap[3];
	public static Canvas[] boltCanvases = new Canvas[3];

	public int delayTimer;
	public int strikeTimer = 0;
	public boolean striking = false;

	public static void loadBitmaps(Resources res, BitmapFactory.Options options){
		Sprite.loadBitmaps(res, options);
		int[] ids = {R.drawable.t1, R.drawable.t2, R.drawable.t3};
		for (int i = 0; i < ids.length; i++){
			boltSources[i] = BitmapFactory.decodeResource(res, ids[i], options);
			boltLayers[i] = Bitmap.createBitmap(boltSources[i].getWidth(), boltSources[i].getHeight(), boltSources[i].getConfig());
			boltCanvases[i] = new Canvas(boltLayers[i]);
			boltCanvases[i].setDensity(boltSources[i].getDensity());
			boltCanvases[i].drawBitmap(boltSources[i], 0, 0, null);
		}
	}

	public static void recycleBitmaps(){
		Sprite.recycleBitmaps();
		for (int i = 0; i < boltSources.length; i++){
			if (boltSources[i] != null){
				boltSources[i].recycle();
			}
			if (boltLayers[i] != null){
				boltLayers[i].recycle();
			}
		}
	}

	/**
	 * Like Cloud.redrawLayers(), and with its tint paints, so Cloud.loadBitmaps() must have run.
	 */
	public static void redrawBolts(){
		for (int i = 0; i < boltCanvases.length; i++){
			boltCanvases[i].drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
			boltCanvases[i].drawBitmap(boltSources[i], 0, 0, Cloud.tintPaints.get(MyWallpaperService.loadedScenery));
		}
	}

	public Thunderbolt(Context context, int drawableId, float speedFactor) {
		super(context);
		switch (drawableId){
		case R.drawable.t1: bitmap = boltLayers[0];
		break;
		case R.drawable.t2: bitmap = boltLayers[1];
		break;
		case R.drawable.t3: bitmap = boltLayers[2];
		break;
		}

		updateInterval = 10;
		bounds = new RectF();
		drawRect = new RectF();
		// Height is half the smaller screen side, and width keeps the bitmap's aspect.
		int resizedHeight = (int)(Math.min(screenWidth, screenHeight) * 0.5f);
		bounds.right = resizedHeight * bitmap.getWidth() / bitmap.getHeight();
		bounds.bottom = resizedHeight;

		delayTimer = random.nextInt(8000);
		this.speedFactor = speedFactor;
		resetPosition();
	}

	@Override
	public void update(long time) {
		int timeDiff = (int) (time - lastUpdateTime);
		// Drifts at the speed of the clouds with the same factor.
		posX = (float)(posX + 0.001 * Cloud.baseSpeed * speedFactor * timeDiff);

		if (!striking){
			delayTimer -= timeDiff;
			if (delayTimer <= 0){
				// Each strike comes down at a new place on the screen.
				resetPosition();
				strikeTimer = 200;
				striking = true;
				// Sounds wait for the device to be unlocked.
				if (MyWallpaperService.thunderboltSoundEnabled && !MyWallpaperService.muted && !MyWallpaperService.pendingUnlock){
					new Thread(() -> SoundPlayer.play(context, R.raw.thunder)).start();
				}
			}
		} else {
			strikeTimer -= timeDiff;
			if (strikeTimer <= 0){
				delayTimer = 2000 + random.nextInt(8000);
				striking = false;
			}
		}
	}

	@Override
	public void resetPosition(){
		// Anywhere across the screen, the top in the upper third, where the clouds are.
		posX = random.nextFloat() * (screenWidth - getWidth());
		posY = random.nextFloat() * screenHeight / 3 - getHeight() / 4;
	}

	// parallax offset from the current drag, as for the clouds
	public float getOriginX(){
		if (!sizeLocked){
			originX = (MyWallpaperService.instance.dragX - MyWallpaperService.instance.touchStartX) * 2.0f / (8 - speedFactor);
		}
		return originX;
	}

	@Override
	public void draw(Canvas canvas){
		if (striking){
			super.draw(canvas);
		}
	}
}
