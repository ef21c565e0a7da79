/*
 * Checks how BackgroundListAdapter turns a download result into a toast and a row state. The first
 * test feeds updateItemState each failure code directly. The second clicks a row's bg_button so
 * DownloadTask runs against TestServer and its message reaches the row.
 */
package app.adapter;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import alpha.thunderstorm.free.livewallpaper.R;
import alpha.thunderstorm.free.livewallpaper.SettingsActivity;
import alpha.thunderstorm.free.livewallpaper.TestServer;

import android.app.Activity;
import android.os.Looper;
import android.os.Message;
import android.widget.ListView;

import app.adapter.BackgroundListAdapter.Item;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class BackgroundListAdapterTest {
	private final Activity activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();

	@Test
	public void eachDownloadFailureShowsItsMessage() {
		Item item = new Item("Winter forest", 2, R.drawable.thumb2, false, 1);
		BackgroundListAdapter adapter = new BackgroundListAdapter(activity, R.layout.bg_preference, new Item[] {item}, false);
		// Each pair is a DownloadTask failure code and the string it should show; 5 and 6 share
		// the internet-required message.
		int[][] messages = {{2, R.string.source_unavailable_malformed_url}, {3, R.string.source_unavailable_io_error},
			{4, R.string.source_unavailable_file_not_found}, {5, R.string.internet_required_connect_and_try_again},
			{6, R.string.internet_required_connect_and_try_again}, {7, R.string.no_space_error},
			{8, R.string.no_data_error}, {9, R.string.out_of_memory_error}};
		for (int[] codeAndMessage : messages) {
			// Put back to 1, the state a click sets, before each code, so every check starts from
			// a running download.
			item.state = 1;
			adapter.updateItemState(Message.obtain(null, codeAndMessage[0]), 0);
			assertEquals(activity.getString(codeAndMessage[1]), ShadowToast.getTextOfLatestToast());
			// Every failure offers Download again.
			assertEquals("code " + codeAndMessage[0], 0, item.state);
		}
	}

	@Test
	public void downloadTaskFailuresReachTheRowAsTheirMessages() throws Exception {
		// The server holds no scenery0.png; scenery 9 has no URL.
		Item notServed = new Item("Night valley", 0, R.drawable.thumb0, false, 0);
		Item noUrl = new Item("None", 9, R.drawable.thumb0, false, 0);
		BackgroundListAdapter adapter = new BackgroundListAdapter(activity, R.layout.bg_preference, new Item[] {notServed, noUrl}, false);
		ListView list = new ListView(activity);
		try (TestServer server = new TestServer()) {
			for (int row = 0; row < 2; row++) {
				Item item = adapter.getItem(row);
				adapter.getView(row, null, list).findViewById(R.id.bg_button).performClick();
				assertEquals(1, item.state);
				// Polls for up to about 30 s (3000 × 10 ms), idling the main looper so the handler
				// message sent from the download thread gets delivered.
				for (int i = 0; i < 3000 && item.state == 1; i++) {
					Thread.sleep(10);
					shadowOf(Looper.getMainLooper()).idle();
				}
				assertEquals(0, item.state);
				// Row 1 has no URL, so findUrl gives "", new URL("") throws MalformedURLException,
				// and the result is MALFORMED_URL.
				assertEquals(activity.getString(row == 0 ? R.string.source_unavailable_file_not_found
					: R.string.source_unavailable_malformed_url), ShadowToast.getTextOfLatestToast());
			}
		}
	}
}
