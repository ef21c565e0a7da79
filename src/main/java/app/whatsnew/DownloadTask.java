package app.whatsnew;

import alpha.thunderstorm.free.livewallpaper.R;

import android.content.Context;
import android.content.res.Resources;
import android.os.Handler;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.ConnectException;
import java.net.MalformedURLException;
import java.net.NoRouteToHostException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLConnection;
import java.net.UnknownHostException;

/**
 * Downloads one scenery from the URL that R.array.background_urls pairs with its id in
 * R.array.scenery_ids, stores it through BitmapLoader, and sends the handler one empty message:
 * 0 when stored, otherwise the failure code that BackgroundListAdapter.updateItemState shows.
 */
public class DownloadTask implements Runnable {

	public static final int SUCCESS = 0;
	public static final int MALFORMED_URL = 2;
	public static final int IO_ERROR = 3;
	public static final int FILE_NOT_FOUND = 4;
	/** The host cannot be found or reached: no network. */
	public static final int NO_NETWORK = 5;
	/** The host does not answer. */
	public static final int NO_CONNECTION = 6;
	public static final int NO_SPACE = 7;
	public static final int NO_DATA = 8;
	public static final int OUT_OF_MEMORY = 9;

	private static final int TIMEOUT = 15000;

	private final Context context;
	private final int sceneryId;
	private final Handler handler;

	/**
	 * @param iconResId The row's thumbnail, which the row shows itself; the download needs only
	 *                  the scenery id.
	 */
	public DownloadTask(Context context, int sceneryId, int iconResId, Handler handler) {
		this.context = context.getApplicationContext();
		this.sceneryId = sceneryId;
		this.handler = handler;
	}

	/** The URL paired with the scenery id, or "" when the id has none. */
	private String findUrl() {
		Resources res = context.getResources();
		String[] ids = res.getStringArray(R.array.scenery_ids);
		String[] urls = res.getStringArray(R.array.background_urls);
		for (int i = 0; i < ids.length && i < urls.length; i++) {
			if (Integer.valueOf(ids[i].trim()) == sceneryId) {
				return urls[i].trim();
			}
		}
		return "";
	}

	@Override
	public void run() {
		handler.sendEmptyMessage(download());
	}

	private int download() {
		InputStream in = null;
		try {
			URL url = new URL(findUrl());
			URLConnection conn = url.openConnection();
			conn.setConnectTimeout(TIMEOUT);
			conn.setReadTimeout(TIMEOUT);
			conn.setUseCaches(false);
			in = conn.getInputStream();
			int length = conn.getContentLength();
			if (length > 0 && length > context.getFilesDir().getUsableSpace()) {
				return NO_SPACE;
			}
			BitmapLoader loader = new BitmapLoader(context);
			return loader.store(sceneryId, in) ? SUCCESS : NO_DATA;
		} catch (MalformedURLException e) {
			return MALFORMED_URL;
		} catch (FileNotFoundException e) {
			return FILE_NOT_FOUND;
		} catch (UnknownHostException | NoRouteToHostException e) {
			return NO_NETWORK;
		} catch (ConnectException | SocketTimeoutException e) {
			return NO_CONNECTION;
		} catch (IOException e) {
			String message = String.valueOf(e.getMessage());
			if (message.contains("ENOSPC") || message.contains("No space left")) {
				return NO_SPACE;
			}
			return IO_ERROR;
		} catch (OutOfMemoryError e) {
			return OUT_OF_MEMORY;
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
				}
			}
		}
	}
}
