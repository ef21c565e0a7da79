/*
 * A Robolectric test that the settings list shows the other wallpapers with their install buttons,
 * the native ad and exactly one banner, and that the banner follows its row when that row is bound
 * to a different view.
 */
package alpha.thunderstorm.free.livewallpaper;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import alpha.thunderstorm.free.livewallpaper.service.AppUtils;

import androidx.preference.PreferenceGroup;
import androidx.recyclerview.widget.RecyclerView;

import app.settings.WallpaperSettingsFragment;

import com.google.android.gms.ads.AdView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h2000dp")
public class OtherLiveWallpapersPreferenceTest {
	@Test
	public void settingsShowOtherWallpapersNativeAdAndBanner() {
		Activity activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
		ShadowLooper.idleMainLooper();
		ViewGroup list = activity.findViewById(R.id.prefFragment);
		List<InstallButton> install = AppUtils.findViewsByType(list, InstallButton.class);

		// The installed app's button is gone; the other's offers the install.
		assertEquals(View.GONE, install.get(0).getVisibility());
		assertEquals(View.VISIBLE, install.get(1).getVisibility());

		assertEquals(View.VISIBLE, list.findViewById(R.id.linearLayoutNativeAppInstallAd).getVisibility());
		assertEquals("Test ad", ((TextView) list.findViewById(R.id.appinstall_headline)).getText().toString());
		// Exactly one banner view exists in the whole list.
		assertEquals(1, AppUtils.findViewsByType(list, AdView.class).size());

		// The list binds the banner row to another row view, as after a scroll: the banner moves there.
		RecyclerView rows = ((WallpaperSettingsFragment) ((SettingsActivity) activity).getSupportFragmentManager()
			.findFragmentById(R.id.prefFragment)).getListView();
		RecyclerView.Adapter adapter = rows.getAdapter();
		// The adapter position of the preference keyed ad_banner.
		int position = ((PreferenceGroup.PreferencePositionCallback) adapter).getPreferenceAdapterPosition("ad_banner");
		// A new holder of the banner row's view type, bound below as a scroll would bind it.
		RecyclerView.ViewHolder other = adapter.createViewHolder(rows, adapter.getItemViewType(position));
		adapter.bindViewHolder(other, position);
		// The new row view now holds the single banner.
		assertEquals(1, AppUtils.findViewsByType((ViewGroup) other.itemView, AdView.class).size());
	}
}
