/*
 * Animates rain as twelve tiles that all show one pre-rendered layer bitmap, with a random scatter
 * of scaled raindrop images stamped on it. loadBitmaps must run before the constructor, since each
 * Drop takes layerBitmap when it is built and resetPosition reads the tile's size. update slides
 * every tile down and slightly sideways and moves a tile that leaves the screen back to the top of
 * its lane. draw paints all tiles on a canvas rotated by the same angle the motion uses, and
 * redrawLayer repaints the layer when the screen's dimensions change.
 */
package alpha.thunderstorm.free.livewallpaper.service;

import alpha.thunderstorm.free.livewallpaper.R;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.PorterDuff;

import java.util.ArrayList;
import java.util.Iterator;

public class Rain extends Sprite {

	//Rain level, scaling and density variables
	public static int dropSize = 50;
	public static float density = 1.0666667f;
	public static int dropCount = 0;
	public static float baseSpeed = 30;
	public float currentSpeed;
	//drop images are first composed on a background bitmap, which is then used as a texture
	public static Bitmap dropBitmap;
	public static Bitmap layerBitmap;
	public ArrayList<Drop> drops = new ArrayList<Drop>();

	public Rain(Context context) {
		super(context);
		//initialize drops array: Each drop is positioned in a grid
		for (int x = -1; x < 2; x++) {
			for (int y = 0; y < 4; y++) {
				drops.add(new Drop(x, y));
			}
		}
		speedFactor = 9;
		currentSpeed = baseSpeed;
		updateInterval = 50;
		resetPosition();
	}

	public static void loadBitmaps(Resources res, BitmapFactory.Options options) {
		Sprite.loadBitmaps(res, options);
		baseSpeed = AppUtils.scaleSpeed(30, res);
		density = AppUtils.scaleDensity(1.0666667f, res);
		dropSize = AppUtils.scaleSize(50,res);
		dropBitmap = BitmapFactory.decodeResource(res, R.drawable.raindrop, options);
		// Scales the drop to dropSize pixels tall and keeps its aspect ratio.
		dropBitmap = Bitmap.createScaledBitmap(dropBitmap, dropBitmap.getWidth() * dropSize / dropBitmap.getHeight(), dropSize, false);
		// Drops per 1024 square pixels: with an unscaled density of 1.0666667 on a 1080 by 1920
		// screen this gives 2160, and a quarter of them, 540, are stamped on the layer.
		dropCount = (int) (density * screenWidth * screenHeight / 1024);
		layerBitmap = Bitmap.createBitmap(screenHeight / 2, screenWidth / 2 + dropBitmap.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas layer = new Canvas(layerBitmap);
		layer.setDensity(dropBitmap.getDensity());
		int xRange = layerBitmap.getWidth();
		// yRange leaves out one drop height, so every stamped drop lies wholly inside the layer.
		int yRange = layerBitmap.getHeight() - dropBitmap.getHeight();
		for (int i = 0; i < dropCount / 4; i++) {
			int dropX = (int) (random.nextFloat() * xRange);
			int dropY = (int) (random.nextFloat() * yRange);
			layer.drawBitmap(dropBitmap, dropX, dropY, null);
		}
	}

	public static void recycleBitmaps() {
		Sprite.recycleBitmaps();
		if (dropBitmap != null) dropBitmap.recycle();
		if (layerBitmap != null) layerBitmap.recycle();
	}

	@Override
	public void resetPosition() {
		Iterator<Drop> i = drops.iterator();
		while (i.hasNext()) {
			Drop d = i.next();
			// Vertical neighbours overlap by one drop height. For example, a 540 by 1010 layer
			// with 50-pixel drops gives posY -960, 0 and 960 and posX 0, 540, 1080 and 1620.
			d.posY = (d.bitmap.getHeight() - dropBitmap.getHeight()) * d.side;
			d.posX = d.bitmap.getWidth() * d.lane;
		}
	}

	@Override
	public void draw(Canvas canvas) {
		super.draw(canvas);
		Iterator<Drop> i = drops.iterator();
		//We go for the easy way and rotate the whole canvas instead of rotating each drop
		canvas.rotate(5.7295779f);
		while (i.hasNext()) {
			Drop d = i.next();
			canvas.drawBitmap(d.bitmap, d.posX, d.posY, null);
		}
	}

	@Override
	public void update(long currentTime) {
		int timeElapsed = (int) (currentTime - lastUpdateTime);
		Iterator<Drop> i = drops.iterator();
		while (i.hasNext()) {
			Drop d = i.next();
			// For example, a speed of 30 with speedFactor 9 over 50 ms moves a tile about 13.4
			// pixels down and 1.35 pixels left.
			d.posY += currentSpeed * 0.001 * speedFactor * Math.cos(0.1f) * timeElapsed;
			d.posX -= currentSpeed * 0.001 * speedFactor * Math.sin(0.1f) * timeElapsed; //drift
			// A tile past screenWidth goes one stride above the highest tile in its lane, the
			// smallest posY including its own. posX returns to its column, which drops the drift
			// it built up.
			if (d.posY > screenWidth) {
				Iterator<Drop> j = drops.iterator();
				float resetPos = d.posY;
				while (j.hasNext()) {
					Drop k = j.next();
					if (k.lane == d.lane) {
						if (k.posY < resetPos) {
							resetPos = k.posY;
						}
					}
				}
				d.posX = d.bitmap.getWidth() * d.lane;
				d.posY = resetPos - (d.bitmap.getHeight() - dropBitmap.getHeight());
			}
		}
	}

	@Override
	public float getOriginX() {
		return originX;
	}

	public void redrawLayer() {
		int width = screenHeight / 2;
		int height = screenWidth / 2 + dropBitmap.getHeight();

		// reconfigure keeps the Bitmap object the tiles already hold. A new bitmap is created and
		// handed to every tile only when reconfigure throws.
		if (width != layerBitmap.getWidth() || height != layerBitmap.getHeight()) {
			try {
				layerBitmap.reconfigure(width, height, layerBitmap.getConfig());
			} catch (IllegalArgumentException iae) {
				layerBitmap = Bitmap.createBitmap(width, height, layerBitmap.getConfig());
				// The tiles draw the new layer from now on.
				for (Drop d : drops) {
					d.bitmap = layerBitmap;
				}
			}
			Canvas layer = new Canvas(layerBitmap);
			// Clears the old drops before new ones are stamped at random positions.
			layer.drawColor(0, PorterDuff.Mode.CLEAR);
			layer.setDensity(dropBitmap.getDensity());
			int xRange = layerBitmap.getWidth();
			int yRange = layerBitmap.getHeight() - dropBitmap.getHeight();
			for (int i = 0; i < dropCount / 4; i++) {
				int dropX = (int) (random.nextFloat() * xRange);
				int dropY = (int) (random.nextFloat() * yRange);
				layer.drawBitmap(dropBitmap, dropX, dropY, null);
			}
		}
	}

	//Raindrop object
	class Drop {
		public float posX;
		public float posY;
		public int side;
		public int lane;
		public Bitmap bitmap;

		public Drop(int side, int lane) {
			this.side = side;
			this.lane = lane;
			// Holds whatever layerBitmap refers to at construction.
			bitmap = layerBitmap;
		}
	}
}
