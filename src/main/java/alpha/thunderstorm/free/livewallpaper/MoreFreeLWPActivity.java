/*
 * Shows a screen listing free live wallpapers, with a banner ad, a native ad, and buttons that
 * open each listed app or its store page. onCreate inflates the layout, sizes and loads the
 * banner, and starts one native ad load whose callback fills the ad block through
 * populateNativeAdView. It also pads the root for the system bars. The adView and nativeAd fields
 * are kept so onDestroy can release them. openAppIntent and onOpenAll take the tapped View, launch
 * an intent and log an analytics event, and onResume refreshes the install buttons each time the
 * screen returns.
 */
package alpha.thunderstorm.free.livewallpaper;

import alpha.thunderstorm.free.livewallpaper.service.AppUtils;

import app.whatsnew.RemoteSettings;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.nativead.NativeAd;
import com.google.android.gms.ads.nativead.NativeAdView;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.ArrayList;

/**
 * Muestra los Live Wallpapers gratuitos
 */
public class MoreFreeLWPActivity extends BaseActivity {
    /**
     * Parent of the listed apps; onResume searches it for InstallButton children.
     */
    private LinearLayout appsContainer;
    /**
     * Remote key-value settings, read by onOpenAll to pick the link it opens.
     */
    private RemoteSettings settings;
    private FirebaseAnalytics analytics;
    /**
     * Kept so onDestroy can destroy the banner.
     */
    private AdView adView;
    /**
     * Set by the native-ad callback once an ad arrives; stays null if loading fails, which is why
     * onDestroy checks it.
     */
    private NativeAd nativeAd;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.more_free_live_wallpapers);

        settings = RemoteSettings.getInstance(getApplicationContext());
        appsContainer = findViewById(R.id.appsList);
        final Toolbar toolbar = findViewById(R.id.my_toolbar);
        setSupportActionBar(toolbar);
        final ActionBar actionBar = getSupportActionBar();
        // The up arrow shown here arrives as android.R.id.home in onOptionsItemSelected.
        actionBar.setDisplayHomeAsUpEnabled(true);

        MyApplication app = (MyApplication) getApplication();
        analytics = FirebaseAnalytics.getInstance(this);

        WindowManager windowManager = (WindowManager) getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        // getRealMetrics measures the whole display, including the areas used by system bars, not
        // just the app window.
        display.getRealMetrics(outMetrics);

        int heightPx = outMetrics.heightPixels;
        AdSize adSize = AdSize.MEDIUM_RECTANGLE;
        // The medium rectangle is kept only when half the screen height, as returned by pxToDp,
        // reaches 300; for example 560 halves to 280, which is below 300, so the smaller BANNER is
        // used.
        if(AppUtils.pxToDp(heightPx, this)/2 < 300){
            adSize = AdSize.BANNER;
        }
        // Build banner
        adView = new AdView(this);
        adView.setAdUnitId("YOUR_BANNER_AD_UNIT_ID");
        adView.setAdSize(adSize);
        final LinearLayout layout = findViewById(R.id.moreFreeLWPActivityBanner);
        layout.addView(adView);
        AdRequest adRequest = app.createAdRequest();
        // Add the AdView to the View hierarchy and start loading an ad.
        adView.loadAd(adRequest);
        // Reserves the ad's height in the layout before any ad has loaded, so the container
        // doesn't start at zero height and grow when the ad appears.
        adView.setMinimumHeight(adSize.getHeightInPixels(this));

        //Native Ad crear
        findViewById(R.id.linearLayoutNativeAppInstallAd).setVisibility(View.INVISIBLE);
        // The native block stays INVISIBLE until the listener below fills it; INVISIBLE, unlike
        // GONE, keeps its space in the layout.
        NativeAdView adNativeAdView = findViewById(R.id.adNativeAdView);
        // Runs when a native ad arrives: it stores the ad for onDestroy, binds its assets, and
        // only then reveals the block, so the block is never shown with empty slots.
        NativeAd.OnNativeAdLoadedListener nativeAdListener = nativeAd -> {
            this.nativeAd = nativeAd;
            populateNativeAdView(nativeAd, adNativeAdView);
            findViewById(R.id.linearLayoutNativeAppInstallAd).setVisibility(View.VISIBLE);
        };
        AdLoader.Builder builder = app.createAdLoaderBuilder("YOUR_NATIVE_AD_UNIT_ID");
        builder.forNativeAd(nativeAdListener).withAdListener(new AdListener() {
            @Override
            public void onAdFailedToLoad(LoadAdError loadAdError) {
                // Handle the failure by logging, altering the UI, and so on.
                super.onAdFailedToLoad(loadAdError);
                Log.e("MoreFreeLWPActivity", "fallo la carga, error code: " +loadAdError.toString());
                // After a failed load the block stays hidden and its space stays blank; this
                // loader makes no further request.
                findViewById(R.id.linearLayoutNativeAppInstallAd).setVisibility(View.INVISIBLE);
            }
        });
        AdLoader adLoader = builder.build();
        adLoader.loadAd(app.createAdRequest());

        ViewGroup mainView = findViewById(R.id.frameLayout1);
        // Insets are turned into padding on frameLayout1 by applyWindowInsets.
        ViewCompat.setOnApplyWindowInsetsListener(mainView, (v, insets) -> applyWindowInsets(v,insets));

        // Turn off the light bar appearance
        WindowInsetsControllerCompat windowInsetsController =
                WindowCompat.getInsetsController(getWindow(), getWindow().getDecorView());
        // false selects light-coloured status bar icons, suited to a dark background under them.
        windowInsetsController.setAppearanceLightStatusBars(false);

    }

    /**
     * Pads the view by the combined status-bar and navigation-bar insets; for example, a 63 px
     * status bar and a 126 px navigation bar give top padding 63 and bottom padding 126. Returning
     * CONSUMED stops child views from receiving and applying the same insets again.
     */
    private static WindowInsetsCompat applyWindowInsets(View view, WindowInsetsCompat windowInsets) {
        Insets insets = windowInsets.getInsets(WindowInsetsCompat.Type.statusBars() | WindowInsetsCompat.Type.navigationBars());
        view.setPaddingRelative(insets.left, insets.top, insets.right, insets.bottom);
        return WindowInsetsCompat.CONSUMED;
    }

    /**
     * Maps the layout's views to the ad's headline, call-to-action, icon and rating slots, fills
     * them from the ad, and calls setNativeAd last so the ad is registered with views that already
     * hold its content. A null icon leaves the image the layout already had.
     */
    private void populateNativeAdView(NativeAd nativeAd, NativeAdView adView) {
        // Set ad asset views.
        adView.setHeadlineView(adView.findViewById(R.id.appinstall_headline));
        adView.setCallToActionView(adView.findViewById(R.id.appinstall_call_to_action));
        adView.setIconView(adView.findViewById(R.id.appinstall_app_icon));
        adView.setStarRatingView(adView.findViewById(R.id.appinstall_stars));

        if(nativeAd.getIcon()!=null) {
            ((ImageView) adView.getIconView()).setImageDrawable(nativeAd.getIcon().getDrawable());
        }
        ((TextView) adView.getHeadlineView()).setText(nativeAd.getHeadline());

        ((Button) adView.getCallToActionView()).setText(nativeAd.getCallToAction());

        // A null or zero rating hides the stars but keeps their space; for example, 4.5 is shown
        // as 4.5 stars.
        if (nativeAd.getStarRating() == null || nativeAd.getStarRating() == 0) {
            adView.getStarRatingView().setVisibility(View.INVISIBLE);
        } else {
            ((RatingBar) adView.getStarRatingView()).setRating(nativeAd.getStarRating().floatValue());
            adView.getStarRatingView().setVisibility(View.VISIBLE);
        }
        // Register the ad with its view
        adView.setNativeAd(nativeAd);
    }

    /**
     * The tapped view's tag holds a package name. The logged wasInstalled value is the install
     * check alone, so it is true even when the store page was opened for lack of a launch intent.
     */
    public void openAppIntent(View view) {
        final Intent intent;
        String pack = (String) view.getTag();
        PackageManager pm = getPackageManager();
        boolean isInstalled = AppUtils.isPackageInstalled(pack,pm);
        // An installed package with no launcher activity, as many wallpapers are, opens its store page.
        Intent launch = isInstalled ? pm.getLaunchIntentForPackage(pack) : null;
        if(launch != null) {
            intent = launch;
        }else {
            Uri uri = Uri.parse(getString(R.string.other_app_url_by_packageName, view.getTag()));
            intent = new Intent(Intent.ACTION_VIEW, uri);
        }
        startActivity(intent);
        Bundle params = new Bundle();
        params.putString("tag","MoreFreeLWPActivity");
        params.putString("package",pack);
        params.putBoolean("wasInstalled",isInstalled);
        analytics.logEvent("onClickApp", params);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the toolbar's up arrow is handled here, and it closes the screen; every other item
        // goes to the superclass.
        switch(item.getItemId()) {
            case android.R.id.home:
                this.finish();
                return(true);
        }

        return(super.onOptionsItemSelected(item));
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // adView is created in onCreate, so it needs no null check here.
        adView.destroy();
        if (nativeAd != null) {
            nativeAd.destroy();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Set current screen name.
        analytics.setCurrentScreen(this, "MoreFreeLWPActivity", null);

        //Refresh buttons visibility
        ArrayList<InstallButton> installButtons = AppUtils.findViewsByType(appsContainer, InstallButton.class);
        // Installs can change while the user is away, for example after opening a store page from
        // here, so on each resume every InstallButton under appsContainer runs checkInstalled and
        // then updateVisibility.
        for(InstallButton button: installButtons){
            button.checkInstalled();
            button.updateVisibility();
        }
    }

    /**
     * Abre el enlace con todas las apps
     */
    public void onOpenAll(View view) {
        // If there is no settings then use default value
        String link = getString(R.string.open_all_apps_url);
        // The alternative link is used only when enableAlternativeUrlOpenAllApps is "1" in any
        // letter case. A missing key reads as "0", and a missing alternativeUrlOpenAllApps falls
        // back to the same string resource.
        if(settings.getSetting("enableAlternativeUrlOpenAllApps", "0").equalsIgnoreCase("1")) {
            link = settings.getSetting("alternativeUrlOpenAllApps", getString(R.string.open_all_apps_url));
        }
        startActivity(new Intent().setAction(Intent.ACTION_VIEW).setData(Uri.parse(link)));
        Bundle params = new Bundle();
        params.putString("tag","MoreFreeLWPActivity");
        analytics.logEvent("onOpenAll", params);
    }
}
