/*
 * Builds the list dialog for choosing a background. It reads the stored value through
 * RemotePreferences, marks the matching entry as selected, and asks BitmapLoader whether each
 * scenery is already loaded. It then stores a BackgroundListAdapter built from those items on the
 * preference. newInstance puts the preference key into the arguments the base dialog fragment
 * reads. When the dialog closes with a positive result, the preference shows an interstitial ad.
 */
package alpha.thunderstorm.free.livewallpaper;

import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.preference.ListPreferenceDialogFragmentCompat;

import app.adapter.BackgroundListAdapter;
import app.adapter.BackgroundListAdapter.Item;
import app.whatsnew.BitmapLoader;

import com.crossbowffs.remotepreferences.RemotePreferences;

@SuppressWarnings("all")
public class BackgroundPreferenceFragment extends ListPreferenceDialogFragmentCompat
{
	private BackgroundListPreference getBackgroundPreference()
	{
		return (BackgroundListPreference) getPreference();
	}
	
	/**
	 * Stores the key under "key", where the base dialog fragment looks up its preference; a
	 * fragment made with the plain constructor would have no key to find.
	 */
	public static BackgroundPreferenceFragment newInstance(String key)
	{
		final BackgroundPreferenceFragment fragment = new BackgroundPreferenceFragment();
		final Bundle b = new Bundle(1);
		b.putString("key", key);
		fragment.setArguments(b);
		return fragment;
	}
	
	@Override
	public void onDialogClosed(boolean positiveResult)
	{
		super.onDialogClosed(positiveResult);
		if (positiveResult)
		{
			getBackgroundPreference().showInterstitialAd();
		}
	}

	@Override
	protected void onPrepareDialogBuilder(AlertDialog.Builder builder)
	{
		BackgroundListPreference preference = getBackgroundPreference();
		RemotePreferences preferences = new RemotePreferences(preference.getContext(), 
				MyApplication.preferencesAuthority, MyApplication.preferencesName);
		// The stored value defaults to "0" when absent; findIndexOfValue returns -1 for a value
		// that matches no entry, and then no item is marked selected.
		int selIndex = preference.findIndexOfValue(preferences.getString(preference.getKey(), String.valueOf(0)));

		BitmapLoader loader = new BitmapLoader(getContext());
		Item[] items = new Item[preference.getEntries().length];
		for (int i = 0; i < preference.getEntries().length; ++i)
		{
			// Each lookup is wrapped in begin/end on the loader; a loaded scenery gets state 2,
			// any other gets 0.
			loader.begin();
			boolean downloaded = loader.isLoaded(preference.sceneryIds[i]);
			loader.end();
				
			Item item = new Item(preference.getEntries()[i].toString(), preference.sceneryIds[i], 
					preference.drawableIds[i], i == selIndex, downloaded ? 2 : 0);
			items[i] = item;
		}
		// The adapter is kept on the preference, and passing this fragment as the click listener
		// routes row taps to the base dialog's selection handling.
		preference.adapter = new BackgroundListAdapter(getContext(), R.layout.bg_preference, items, false);
		builder.setAdapter(preference.adapter, this);
		
		super.onPrepareDialogBuilder(builder);
	}
}
