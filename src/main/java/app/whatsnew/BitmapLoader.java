package app.whatsnew;

import alpha.thunderstorm.free.livewallpaper.R;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * The store of downloaded sceneries: one image file per scenery id in the app's files directory.
 * Scenery 0 is bundled (drawable bg) and always counts as stored.
 * Queries go between begin() and end(), decoding between open() and close(), on the same thread;
 * both hold off a download that is storing its file meanwhile.
 */
public class BitmapLoader {

	/** The scenery bundled with the app. */
	public static final int BUNDLED_SCENERY = 0;

	/** Shared by every loader, so a store waits for readers in other loaders. */
	private static final ReentrantReadWriteLock lock = new ReentrantReadWriteLock();

	private final File dir;

	public BitmapLoader(Context context) {
		dir = context.getFilesDir();
	}

	private File fileFor(int sceneryId) {
		return new File(dir, "scenery" + sceneryId + ".img");
	}

	public void begin() {
		lock.readLock().lock();
	}

	public boolean isLoaded(int sceneryId) {
		return sceneryId == BUNDLED_SCENERY || fileFor(sceneryId).isFile();
	}

	public void end() {
		lock.readLock().unlock();
	}

	public void open() {
		lock.readLock().lock();
	}

	/**
	 * Decodes the scenery with the caller's options.
	 * @return The bitmap, or null when the scenery is not stored or does not decode.
	 */
	public Bitmap loadBitmap(Context context, int sceneryId, BitmapFactory.Options options) {
		if (sceneryId == BUNDLED_SCENERY) {
			return BitmapFactory.decodeResource(context.getResources(), R.drawable.bg, options);
		}
		File file = fileFor(sceneryId);
		if (!file.isFile()) {
			return null;
		}
		return BitmapFactory.decodeFile(file.getPath(), options);
	}

	public void close() {
		lock.readLock().unlock();
	}

	/**
	 * Stores the scenery read from in, replacing any stored one only once the whole stream was
	 * written and decodes as an image.
	 * @return False, storing nothing, when the stream held no image data.
	 * @throws IOException When reading or writing fails; nothing is stored then.
	 */
	public boolean store(int sceneryId, InputStream in) throws IOException {
		File part = new File(dir, "scenery" + sceneryId + ".part");
		long written = 0;
		try {
			OutputStream out = new FileOutputStream(part);
			try {
				byte[] buffer = new byte[8192];
				int n;
				while ((n = in.read(buffer)) != -1) {
					out.write(buffer, 0, n);
					written += n;
				}
			} finally {
				out.close();
			}
			if (written == 0 || !isImage(part)) {
				part.delete();
				return false;
			}
			lock.writeLock().lock();
			try {
				File file = fileFor(sceneryId);
				if (!part.renameTo(file)) {
					throw new IOException("cannot rename " + part + " to " + file);
				}
			} finally {
				lock.writeLock().unlock();
			}
			return true;
		} finally {
			part.delete();
		}
	}

	private static boolean isImage(File file) {
		BitmapFactory.Options bounds = new BitmapFactory.Options();
		bounds.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(file.getPath(), bounds);
		return bounds.outWidth > 0 && bounds.outHeight > 0;
	}
}
