/*
 * Exposes the shared preferences file named in MyApplication under its authority, so other
 * processes can read it through RemotePreferences.
 */
package alpha.thunderstorm.free.livewallpaper.providers;

import alpha.thunderstorm.free.livewallpaper.MyApplication;

import com.crossbowffs.remotepreferences.RemotePreferenceProvider;

public class MyPreferenceProvider extends RemotePreferenceProvider
{
	public MyPreferenceProvider()
	{
		super(MyApplication.preferencesAuthority, new String[] {MyApplication.preferencesName});
	}
}
