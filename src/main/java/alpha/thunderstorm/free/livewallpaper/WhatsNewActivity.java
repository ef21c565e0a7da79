/*
 * Shows a version history screen under a toolbar with an up button, above an ad whose size depends
 * on screen height. It replaces the template title and summary views with one title/summary pair
 * per version, from the latest known version down to two below the current one. Version numbers
 * come from intent extras and from RemoteSettings, which also supplies per-version text under keys
 * such as "2.5_tit" and "2.5_sum". The update button and the current-version label are detached
 * and reinserted after the matching title. Two click handlers open the store page or a what's-new
 * URL and log Firebase events.
 */
package alpha.thunderstorm.free.livewallpaper;

import alpha.thunderstorm.free.livewallpaper.service.AppUtils;

import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import app.whatsnew.RemoteSettings;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.Locale;
import java.util.regex.PatternSyntaxException;

@SuppressWarnings("all")
public class WhatsNewActivity extends BaseActivity
{
	private FirebaseAnalytics firebaseAnalytics;
	private RemoteSettings remoteConfig;
	private RemoteSettings textOverrides;
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.whats_new);
		
		remoteConfig = RemoteSettings.getInstance(getApplicationContext());
		textOverrides = RemoteSettings.getInstance(getApplicationContext());
		
		setSupportActionBar((Toolbar) findViewById(R.id.my_toolbar));
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		
		MyApplication app = (MyApplication) getApplication();
		firebaseAnalytics = FirebaseAnalytics.getInstance(this);

		WindowManager manager = (WindowManager) getApplicationContext().getSystemService(WINDOW_SERVICE);
		Display display = manager.getDefaultDisplay();
		DisplayMetrics displayMetrics = new DisplayMetrics();
		// getRealMetrics includes the system bar areas, so this is the full physical screen
		// height.
		display.getRealMetrics(displayMetrics);
		int height = displayMetrics.heightPixels;
		
		AdSize adSize = AdSize.MEDIUM_RECTANGLE;

		// Half the real screen height, after AppUtils.pxToDp, decides the ad size: under 300 uses a
		// banner, otherwise a medium rectangle. For example, 1280 px at density 2 gives 640, and
		// half of that is 320, so the rectangle is used.
		if (AppUtils.pxToDp(height, this) / 2 < 300)
		{
			adSize = AdSize.BANNER;
		}

		AdView mAdView = new AdView(this);
		mAdView.setAdUnitId("ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX");
		mAdView.setAdSize(adSize);
		LinearLayout layout = findViewById(R.id.whatsNewActivityBanner);
		layout.addView(mAdView);
		AdRequest adRequest = app.createAdRequest();
		mAdView.loadAd(adRequest);
		mAdView.setMinimumHeight(adSize.getHeightInPixels(this));
		
		Bundle extras = getIntent().getExtras();
		int currentVersionInt = 0;
		int lastVersionInt = 0;
		// Without extras both versions stay 0, so the list runs from the remote latest version (or
		// 0) down to -2.
		if (extras != null)
		{
			currentVersionInt = extras.getInt("extraCurrentVersionInt");
			lastVersionInt = extras.getInt("extraLastVersionInt");
		}
		
		// For example, current 5, last 3 and remote latest 7 give latest 7 and first 3, and numNew
		// = 7 - max(3, 5) = 2, so versions 7 and 6 are drawn in red.
		int latestVersionInt = Math.max(currentVersionInt, textOverrides.getLatestVersion());
		int firstVersionInt = currentVersionInt - 2;
		int numNew = latestVersionInt - Math.max(lastVersionInt, currentVersionInt);
		TextView title = findViewById(R.id.versionTitle);
		String defaultTitle;
		try
		{
			// The part after ": " in the template title is the fallback when RemoteSettings has no
			// title for a version.
			defaultTitle = title.getText().toString().split(": ")[1];
		}
		catch (NullPointerException|PatternSyntaxException e)
		{
			defaultTitle = "Bug fixed.";
		}
		TextView summary = findViewById(R.id.versionSummary);
		TextView currentVersion = findViewById(R.id.WhatsNewCurrentVersion);
		Button updateButton = findViewById(R.id.whatsNewUpdateButton);
		LinearLayout layoutContainer = findViewById(R.id.whatsNewContent);
		// Both views are pulled out so the loop can reinsert them right after the matching version
		// title.
		layoutContainer.removeView(currentVersion);
		layoutContainer.removeView(updateButton);
		
		TextView tv;
		// Views go in before the last child, and newPos advances after every insert so entries
		// stay in descending version order.
		int newPos = layoutContainer.getChildCount() - 1;
		boolean needDelete = false;
		
		for (int i = latestVersionInt; i >= firstVersionInt; --i)
		{
			int major = 2;
			int minor = i;
			// Negative numbers map to 1.x by adding 15, so -1 becomes V1.14 and -2 becomes V1.13;
			// every other i becomes V2.i.
			if (i < 0)
			{
				minor = i + 15;
				major = 1;
			}
			
			tv = new TextView(getApplicationContext());
			applyTextAppearance(tv, android.R.style.TextAppearance_Medium);
			tv.setTypeface(title.getTypeface());
			tv.setLayoutParams(title.getLayoutParams());
			String text = String.format(Locale.ENGLISH, "V%d.%d: %s", major, minor, textOverrides.getSetting(String.format(Locale.ENGLISH, 
					"%d.%d_tit", major, minor), defaultTitle));
			tv.setText(text);

			if (i > latestVersionInt - numNew)
			{
				tv.setTextColor(Color.RED);
			}
			else
			{
				tv.setTextColor(title.getTextColors());
			}
			
			tv.setPadding(title.getPaddingLeft(), title.getPaddingTop(), title.getPaddingRight(), title.getPaddingBottom());
			
			layoutContainer.addView(tv, newPos);
			++newPos;
			// The update button follows the latest title only when the user is not already on that
			// version; otherwise the current-version label follows the current version's title.
			if (i == latestVersionInt && i != currentVersionInt)
			{
				layoutContainer.addView(updateButton, newPos);
				++newPos;
			}
			else if (i == currentVersionInt)
			{
				layoutContainer.addView(currentVersion, newPos);
				++newPos;
			}
			
			tv = new TextView(getApplicationContext());
			applyTextAppearance(tv, android.R.style.TextAppearance_Small);
			tv.setTypeface(summary.getTypeface());
			tv.setLayoutParams(summary.getLayoutParams());
			tv.setText(textOverrides.getSetting(String.format(Locale.ENGLISH, "%d.%d_sum", major, minor), summary.getText().toString()));
			tv.setTextColor(summary.getTextColors());
			tv.setPadding(summary.getPaddingLeft(), summary.getPaddingTop(), summary.getPaddingRight(), summary.getPaddingBottom());
			
			layoutContainer.addView(tv, newPos);
			++newPos;
			needDelete = true;
		}
		
		// Once at least one generated pair exists, the template title and summary are removed; if
		// the loop ran zero times they stay visible.
		if (needDelete)
		{
			layoutContainer.removeView(title);
			layoutContainer.removeView(summary);
		}

		final ViewGroup frameLayout1 = findViewById(R.id.frameLayout1);
		ViewCompat.setOnApplyWindowInsetsListener(frameLayout1, (v, windowInsets) -> applyWindowInsets(v, windowInsets));
	}

	/**
	 * Pads the root frame by the status and navigation bar insets and returns CONSUMED, so child
	 * views receive no further insets.
	 */
	private static WindowInsetsCompat applyWindowInsets(View v, WindowInsetsCompat calculatedInsets)
	{
		Insets sysBarInsets = calculatedInsets.getInsets(WindowInsetsCompat.Type.statusBars() | WindowInsetsCompat.Type.navigationBars());
		v.setPaddingRelative(sysBarInsets.left, sysBarInsets.top, sysBarInsets.right, sysBarInsets.bottom);
		return WindowInsetsCompat.CONSUMED;
	}

	@Override
	protected void onResume()
	{
		firebaseAnalytics.setCurrentScreen(this, "WhatsNewActivity", null /* class override */);
		super.onResume();
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		switch (item.getItemId())
		{
			case android.R.id.home:
				finish();
				return true;

			default:
				return super.onOptionsItemSelected(item);
		}
	}
	
	private void applyTextAppearance(TextView tv, int resid)
	{
		tv.setTextAppearance(resid);
	}

	/**
	 * Opens the store page from rate_url_free, then logs onClickUpdate with the screen tag.
	 */
	public void onUpdateClick(View v)
	{
		Uri uri = Uri.parse(getString(R.string.rate_url_free));
		Intent goGoogle = new Intent(Intent.ACTION_VIEW, uri);
		startActivity(goGoogle);
		
		Bundle params = new Bundle();
    	params.putString("tag", "WhatsNewActivity");
		firebaseAnalytics.logEvent("onClickUpdate", params);
	}
	
	public void onClickWhatIsNew(android.view.View v)
	{
		String url;
		// The alternative URL is used only when the remote flag equals "1", ignoring case; that
		// setting itself falls back to the built-in URL.
		if (remoteConfig.getSetting("enableAlternativeUrlWhatsNew", "0").equalsIgnoreCase("1"))
		{
			url = remoteConfig.getSetting("alternativeUrlWhatsNew", getString(R.string.whats_is_new_url));
		}
		else
		{
			url = getString(R.string.whats_is_new_url);
		}

		Intent myIntent;
		myIntent = new Intent().
				setAction(Intent.ACTION_VIEW).
				setData(Uri.parse(url));
		startActivity(myIntent);
		
		Bundle params = new Bundle();
    	params.putString("tag", "WhatsNewActivity");
		firebaseAnalytics.logEvent("onClickWhatIsNew", params);
	}
}
