package app.whatsnew;

import android.os.CountDownTimer;
import android.widget.Toast;

/**
 * Shows a toast for a given time instead of the two fixed toast lengths.
 */
public class ToastHelper {

	/** How often the toast is shown again, below Toast.LENGTH_SHORT so it never disappears. */
	private static final long RESHOW_INTERVAL = 1000L;

	/**
	 * Shows the toast, shows it again every second so it stays up, and cancels it after
	 * durationMillis. Call it from a thread with a Looper (the UI thread).
	 */
	public static void show(final Toast toast, long durationMillis) {
		toast.show();
		new CountDownTimer(durationMillis, RESHOW_INTERVAL) {
			@Override
			public void onTick(long millisUntilFinished) {
				toast.show();
			}

			@Override
			public void onFinish() {
				toast.cancel();
			}
		}.start();
	}
}
