/*
 * Hosts WallpaperSettingsFragment under a toolbar and handles taps that open other apps. When
 * started with the action "ignoreInterstitial", each onResume simulates a tap on the fragment's
 * background list preference through its static reference. onCreate also pads the root for system
 * bars and switches to light status-bar icons. openAppIntent launches an installed app or its
 * store page and logs the tap.
 */
package alpha.thunderstorm.free.livewallpaper;

import alpha.thunderstorm.free.livewallpaper.service.AppUtils;

import app.settings.WallpaperSettingsFragment;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;
import androidx.preference.Preference;

import com.google.firebase.analytics.FirebaseAnalytics;

/**
 * Muestra la configuración
 */
public class SettingsActivity extends BaseActivity {

	/**
	 * True only when the launching intent's action equals ignoreInterstitial, ignoring case; it is
	 * read on every resume.
	 */
	private boolean ignoreInterstitial;
	private FirebaseAnalytics analytics;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.settings);
		
		// Runs only on first creation; after a configuration change the fragment manager restores
		// the fragment itself, so adding another here would duplicate it.
		if (savedInstanceState == null) {
		    getSupportFragmentManager()
		            .beginTransaction()
		            .replace(R.id.prefFragment, new WallpaperSettingsFragment())
		            .commit();          
		}
		final Toolbar toolbar = findViewById(R.id.my_toolbar);
		setSupportActionBar(toolbar);
		final ActionBar actionBar = getSupportActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);

		analytics = FirebaseAnalytics.getInstance(this);

		//set config ignoreInterstitial
		final String action = getIntent().getAction();
		    // An intent with no action leaves the flag false.
		    if (action != null) {
		    	if ( action.equalsIgnoreCase("ignoreInterstitial")) {
		    		ignoreInterstitial = true;
		        }
		    }
		ViewGroup mainView = findViewById(R.id.frameLayout1);
		ViewCompat.setOnApplyWindowInsetsListener(mainView, (v, insets) -> applyWindowInsets(v,insets));

		// Turn off the light bar appearance
		WindowInsetsControllerCompat windowInsetsController =
				WindowCompat.getInsetsController(getWindow(), getWindow().getDecorView());
		windowInsetsController.setAppearanceLightStatusBars(false);
	}

	/**
	 * Pads by the status-bar and navigation-bar insets and consumes them, so child views don't pad
	 * for them again.
	 */
	private static WindowInsetsCompat applyWindowInsets(View view, WindowInsetsCompat windowInsets) {
		Insets insets = windowInsets.getInsets(WindowInsetsCompat.Type.statusBars() | WindowInsetsCompat.Type.navigationBars());
		view.setPaddingRelative(insets.left, insets.top, insets.right, insets.bottom);
		return WindowInsetsCompat.CONSUMED;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
        switch(item.getItemId()) {
            case android.R.id.home:
                this.finish();
                return(true);
        }

        return(super.onOptionsItemSelected(item));
    }
    
    @Override
    public void onResume() {
		super.onResume();
		// Runs on every resume, not just the first, so while the flag is set the preference is
		// clicked again each time the screen comes back.
		refreshIgnoredPreference();
	}
	
	private void refreshIgnoredPreference(){
		if(ignoreInterstitial){
			final Preference preference = WallpaperSettingsFragment.backgroundListPref;
			// The static reference may be null, and then no click happens.
			if(preference!=null){
				preference.performClick();
			}
		}
	}

	/**
	 * The tapped view's tag holds the package name. An installed package gets its launch intent,
	 * and any other gets a view intent for the URI built from other_app_url_by_packageName.
	 */
	public void openAppIntent(View view) {
		final Intent intent;
		String pack = (String) view.getTag();
		PackageManager pm = getPackageManager();
		boolean isInstalled = AppUtils.isPackageInstalled(pack,pm);
		if(isInstalled) {
			intent = pm.getLaunchIntentForPackage(pack);
		}else{
			Uri uri = Uri.parse(getString(R.string.other_app_url_by_packageName, view.getTag()));
			intent = new Intent(Intent.ACTION_VIEW, uri);
		}
		startActivity(intent);
		Bundle params = new Bundle();
		params.putString("tag","SettingsActivity");
		params.putString("package",pack);
		params.putBoolean("wasInstalled",isInstalled);
		analytics.logEvent("onClickApp", params);
	}
}
