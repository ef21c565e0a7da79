package app.whatsnew;

import alpha.thunderstorm.free.livewallpaper.R;

import android.app.Activity;
import android.content.Intent;

/**
 * Shares the app: a chooser of the apps that take plain text, with a text naming the app and its
 * store page.
 */
public class ShareHelper {

	public static final ShareHelper INSTANCE = new ShareHelper();

	private ShareHelper() {
	}

	public void share(Activity activity) {
		String title = activity.getString(R.string.app_title);
		Intent send = new Intent(Intent.ACTION_SEND);
		send.setType("text/plain");
		send.putExtra(Intent.EXTRA_SUBJECT, title);
		send.putExtra(Intent.EXTRA_TEXT, title + ": " + activity.getString(R.string.rate_url_free));
		activity.startActivity(Intent.createChooser(send, title));
	}
}
