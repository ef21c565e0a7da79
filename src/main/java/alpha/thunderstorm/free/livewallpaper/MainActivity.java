/*
 * Runs the app's main screen: it sends users to the system wallpaper picker, settings, other apps,
 * sharing and a what's-new page, and wraps those moves in ad and consent flows. onCreate builds
 * the layout, starts the consent check, adds a banner sized by screen height, preloads an
 * interstitial, derives a version number from the version name and may offer the what's-new page.
 * Several click handlers go through startActivityWithAd, which shows a loaded interstitial first
 * when the application allows it and starts the target only after the ad closes. A what's-new
 * badge compares the stored last-seen version with the larger of the current and remotely reported
 * versions. It is refreshed on resume and whenever the observed RemoteSettings notifies. Click
 * handlers also log analytics events.
 */
package alpha.thunderstorm.free.livewallpaper;

import com.google.android.ump.ConsentForm;

import alpha.thunderstorm.free.livewallpaper.service.AppUtils;

import android.app.AlertDialog;
import android.app.WallpaperManager;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.Menu;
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
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;

import app.whatsnew.RemoteSettings;
import app.whatsnew.ShareHelper;

import com.crossbowffs.remotepreferences.RemotePreferences;
import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.Observable;
import java.util.Observer;
import java.util.regex.PatternSyntaxException;

import com.google.android.ump.ConsentInformation;
import com.google.android.ump.ConsentRequestParameters;
import com.google.android.ump.FormError;
import com.google.android.ump.UserMessagingPlatform;

/**
 * Acts as an Observer of the version-tracking RemoteSettings instance registered in onCreate and
 * removed in onDestroy, so remote version changes reach the badge.
 */
public class MainActivity extends BaseActivity implements Observer {

    private static final String TAG = "MainActivity";
    /**
     * Preference key holding the latest version number the user has acknowledged; reads default to
     * -1, meaning nothing has been stored yet.
     */
    private static final String PREF_LAST_VERSION_INT = "last_version_int";
    private AdView adView;
    /**
     * Assigned in onCreate; the badge and what's-new code read it, so they depend on onCreate
     * having run first.
     */
    private static SharedPreferences prefs;
    private FirebaseAnalytics analytics;

    private String versionName = null;
    private SharedPreferences.Editor prefsEditor;
    /**
     * Second dot-separated part of versionName as an int, or 0 when it can't be parsed.
     */
    private int currentVersionInt;

    /**
     * Set by the interstitial load callbacks; onResume starts a new load only while it is true.
     */
    private boolean adLoadFailed;

    /**
     * Holds a ready interstitial or null; it is nulled once an ad has been dismissed or failed to
     * show, so each ad is shown at most once.
     */
    private InterstitialAd interstitialAd;

    /**
     * Larger of the installed version number and the one reported remotely; recomputed before each
     * use.
     */
    private int latestVersionInt;

    private MyApplication app;
    /**
     * Observing instance used for version numbers, kept apart from remoteConfig, which only reads
     * settings.
     */
    private RemoteSettings versionTracker;
    /**
     * Non-null once a form has loaded; together with the consent status it decides whether the
     * consent menu item is visible.
     */
    private ConsentForm consentForm = null;
    private ConsentInformation consentInformation;
    private RemoteSettings remoteConfig;

    /**
     * Requests fresh consent information asynchronously; a form is loaded only when one is
     * available, and a failed update is just logged, so ads continue to load.
     */
    private void loadConsentInfo() {
        // Set tag for under age of consent. false means users are not under age
        // of consent.
        ConsentRequestParameters.Builder builder = new ConsentRequestParameters.Builder();
        consentInformation = UserMessagingPlatform.getConsentInformation(this);
        builder.setTagForUnderAgeOfConsent(false);
        ConsentRequestParameters params =
                builder.build();
        consentInformation.requestConsentInfoUpdate(
                this,
                params,
                new ConsentInformation.OnConsentInfoUpdateSuccessListener() {
                    @Override
                    public void onConsentInfoUpdateSuccess() {
                        // The consent information state was updated.
                        // You are now ready to check if a form is available.
                        if (consentInformation.isConsentFormAvailable()) {
                            loadConsentForm();
                        }
                    }
                },
                new ConsentInformation.OnConsentInfoUpdateFailureListener() {
                    @Override
                    public void onConsentInfoUpdateFailure(FormError formError) {
                        // Handle the error.
                        Log.e(TAG, formError.getMessage());
                    }
                });
    }

    /**
     * Starts the intent for a result; when no activity handles the live-wallpaper change action,
     * it falls back to the general live-wallpaper chooser, then to another device-specific action,
     * and finally to an error dialog. The fallbacks carry no extras or component, so the user has
     * to pick the wallpaper by hand, and the last fallback returns no result.
     */
    private void startActivitySafely(Intent intent, int requestCode, Bundle extras) {
        try {
            startActivityForResult(intent, requestCode, extras);
        } catch (ActivityNotFoundException e) {
            // Some devices don't support the live wallpaper chooser,
            // so switch out to a more general wallpaper chooser
            String action = intent.getAction();
            if (action != null && action.equals(WallpaperManager.ACTION_CHANGE_LIVE_WALLPAPER)) {
                try {
                    Intent chooserIntent = new Intent();
                    chooserIntent.setAction(WallpaperManager.ACTION_LIVE_WALLPAPER_CHOOSER);
                    startActivityForResult(chooserIntent, requestCode);
                }
                catch (ActivityNotFoundException ex) {
                    try {
                        Intent nookIntent = new Intent();
                        nookIntent.setAction("com.bn.nook.CHANGE_WALLPAPER");
                        startActivity(nookIntent);
                    }
                    catch (ActivityNotFoundException ex2) {
                        showWallpaperErrorDialog();
                    }
                }
            } else {
                // A missing handler for any other action reaches the caller unchanged.
                throw e;
            }
        }
    }

    private void resetAdLoadFailed() {
        adLoadFailed = false;
    }

    private void showAboutAdsDialog() {
        new AlertDialog.Builder(this)
                .setTitle(R.string.action_about_ads)
                .setMessage(R.string.about_ads_msg)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Do nothing
                    }
                })
                .show();
    }

    /**
     * Returns CONSUMED so the bar insets are applied once, as padding on this view, and not passed
     * on to its children.
     */
    private static WindowInsetsCompat applyWindowInsets(View v, WindowInsetsCompat windowInsets) {
        // Pad the view by the insets and consume them
        Insets s = windowInsets.getInsets(
                WindowInsetsCompat.Type.statusBars() | WindowInsetsCompat.Type.navigationBars());
        v.setPaddingRelative(s.left, s.top, s.right, s.bottom);
        return WindowInsetsCompat.CONSUMED;
    }

    private void showWallpaperErrorDialog() {
        new AlertDialog.Builder(this)
                .setTitle(R.string.error_set_wallpaper_title)
                .setMessage(R.string.error_set_wallpaper_msg)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Do nothing
                    }
                })
                .show();
    }

    /**
     * Shows the number of versions missed since the stored last-seen version, or hides the count
     * when nothing is newer. For example, stored 3 and latest 5 shows "2". With nothing stored
     * (-1) and latest 5, the difference is 6, which exceeds 5, so the badge shows 1. Counts of 10
     * or more get 3 dp of left padding to fit two digits.
     */
    private void updateWhatsNewBadge() {
        latestVersionInt = Math.max(currentVersionInt, versionTracker.getLatestVersion());
        Button whatsNewButton = findViewById(R.id.whatsNewButton);
        TextView iconText = findViewById(R.id.textOne);

        if (prefs.getInt(PREF_LAST_VERSION_INT, -1) < latestVersionInt) {
            whatsNewButton.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.dot, 0, 0);
            int minorMissed = (latestVersionInt - prefs.getInt(PREF_LAST_VERSION_INT, -1));
            if (minorMissed > latestVersionInt) minorMissed = 1;
            iconText.setText(String.valueOf(minorMissed));
            if (minorMissed >= 10) {
                iconText.setPadding(AppUtils.dpToPx(3, this), 0, 0, 0);
            }
            iconText.setVisibility(View.VISIBLE);
        } else {
            iconText.setText("0");
            iconText.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Loads one interstitial using the application's ad request; success stores it and clears the
     * failure flag, and failure sets the flag so onResume retries.
     */
    private void loadInterstitialAd() {
        InterstitialAd.load(this, "YOUR_INTERSTITIAL_AD_UNIT_ID", app.createAdRequest(), new InterstitialAdLoadCallback() {
            @Override
            public void onAdLoaded(InterstitialAd ad) {
                // The interstitialAd reference will be null until
                // an ad is loaded.
                interstitialAd = ad;
                adLoadFailed = false;
            }

            @Override
            public void onAdFailedToLoad(LoadAdError loadAdError) {
                // Handle the error
                adLoadFailed = true;
            }
        });
    }

    /**
     * On success it stores the form and rebuilds the options menu so the consent item can appear,
     * and it shows the form at once only when consent is still REQUIRED. After a dismissal it
     * loads again, so consentForm holds a fresh form for the menu item.
     */
    private void loadConsentForm() {
        // Loads a consent form.
        UserMessagingPlatform.loadConsentForm(
                this,
                new UserMessagingPlatform.OnConsentFormLoadSuccessListener() {
                    @Override
                    public void onConsentFormLoadSuccess(ConsentForm form) {
                        consentForm = form;
                        // Refresh the options menu
                        invalidateOptionsMenu();
                        if(consentInformation.getConsentStatus() == ConsentInformation.ConsentStatus.REQUIRED){
                            form.show(
                                    MainActivity.this,
                                    new ConsentForm.OnConsentFormDismissedListener() {
                                        @Override
                                        public void onConsentFormDismissed(FormError formError) {
                                            loadConsentForm();
                                        }
                                    });
                        }
                    }
                },
                new UserMessagingPlatform.OnConsentFormLoadFailureListener() {
                    @Override
                    public void onConsentFormLoadFailure(FormError formError) {
                        // Handle the error
                        Log.e(TAG, formError.getMessage());
                    }
                });
    }

    /**
     * Returns true only when an interstitial was shown. In that case the target is started later
     * from a callback, after the ad closes or fails to show, not before this method returns. In
     * every other case the target starts immediately.
     */
    public boolean startActivityWithAd(Intent intent, int requestCode, Bundle extras) {
        // Both the application's frequency gate and a loaded ad are required; with no ad ready,
        // navigation simply goes ahead.
        boolean adIsShown = app.shouldShowInterstitial() && interstitialAd != null;

        if (adIsShown) {
            interstitialAd.setFullScreenContentCallback(new FullScreenContentCallback() {
                @Override
                public void onAdDismissedFullScreenContent() {
                    // The reference is cleared before reloading so a later call can't show the
                    // same ad again while the next one is loading.
                    interstitialAd = null;
                    loadInterstitialAd();
                    startActivitySafely(intent, requestCode, extras);
                }

                @Override
                public void onAdFailedToShowFullScreenContent(AdError adError) {
                    // An ad that cannot be shown, such as an expired one, is dropped and replaced,
                    // and the target starts at once.
                    interstitialAd = null;
                    loadInterstitialAd();
                    startActivitySafely(intent, requestCode, extras);
                }

                @Override
                public void onAdShowedFullScreenContent() {
                    super.onAdShowedFullScreenContent();
                    // Record that an interstitial was shown.
                    app.recordInterstitialShown();
                }
            });
            interstitialAd.show(this);
        } else {
            startActivitySafely(intent, requestCode, extras);
        }

        return adIsShown;
    }

    /**
     * The remote setting defaults to "1", which opens the in-app activity, the only path that can
     * show an interstitial. Otherwise a browser view opens the resource URL, or the remote
     * alternative URL when that switch is "1", falling back to the resource URL if the setting is
     * absent. The event is logged on both paths.
     */
    public void onClickMoreLWP(View v) {

        boolean enabledOffline = remoteConfig.getSetting("enableOfflineMoreFreeLWP", "1").equalsIgnoreCase("1");
        if(!enabledOffline) {
            boolean enabledAltUrl = remoteConfig.getSetting("enableAlternativeUrlMoreFreeLWP", "0").equalsIgnoreCase("1");
            String alternative = getString(R.string.more_free_lwp_url);
            if(enabledAltUrl) {
                alternative = remoteConfig.getSetting("alternativeUrlMoreFreeLWP",
                        getString(R.string.more_free_lwp_url));
            }
            startActivity(new Intent().setAction(Intent.ACTION_VIEW)
                    .setData(Uri.parse(alternative)));
        } else {
            startActivityWithAd(new Intent(MainActivity.this, MoreFreeLWPActivity.class), 0, null);
        }
        Bundle bundle = new Bundle();
        bundle.putString("tag", "MainActivity"); //$NON-NLS-1$
        bundle.putBoolean("openOffline", enabledOffline);
        analytics.logEvent("onClickMoreLWP", bundle);
    }

    /**
     * Asks the system to preview this package's Wallpaper component directly; the ad wrapper and
     * the fallback chain in startActivitySafely handle devices without that screen.
     */
    public void onClickSetWallpaper(View v) {
        Intent intent = new Intent();
        intent.setAction(WallpaperManager.ACTION_CHANGE_LIVE_WALLPAPER);
        String pkg = getApplicationContext().getPackageName();
        // The fully qualified class name is what ComponentName expects together with the package
        // name.
        String cls = Wallpaper.class.getCanonicalName();
        intent.putExtra(WallpaperManager.EXTRA_LIVE_WALLPAPER_COMPONENT, new ComponentName(pkg, cls));
        startActivityWithAd(intent, 0, null);
        Bundle bundle = new Bundle();
        bundle.putString("tag", "MainActivity"); //$NON-NLS-1$
        analytics.logEvent("onClickSetWallpaper", bundle);
    }

    public void onClickSettings(View v) {
        startActivityWithAd(new Intent(this, SettingsActivity.class), 0, null);
        Bundle bundle = new Bundle();
        bundle.putString("tag", "MainActivity"); //$NON-NLS-1$
        analytics.logEvent("onClickSettings", bundle);
    }

    /**
     * Logs the share event with the package name as the item id after handing off to the share
     * helper.
     */
    public void onClickShare(View v) {
        ShareHelper.INSTANCE.share(this);

        Bundle bundle = new Bundle();
        bundle.putString("content_type", "app");
        bundle.putString("item_id", getPackageName());
        bundle.putString("tag", "MainActivity"); //$NON-NLS-1$
        analytics.logEvent("share", bundle);
    }

    /**
     * Opens either a web page or the in-app what's-new activity, which receives the current and
     * last-seen version numbers. It then marks everything as seen: it stores the latest version
     * number and the version name, clears the badge and commits. The count shown before clearing
     * is logged. The dialog in onCreate also calls this with a null view.
     */
    public void onClickWhatIsNew(View v) {

        boolean enabledOffline = remoteConfig.getSetting("enableOfflineTutorialWhatsNew", "1").equalsIgnoreCase("1");
        if(!enabledOffline) {
            boolean enabledAltUrl = remoteConfig.getSetting("enableAlternativeUrlWhatsNew", "0").equalsIgnoreCase("1");
            String alternative = getString(R.string.whats_is_new_url);
            if(enabledAltUrl) {
                alternative = remoteConfig.getSetting("alternativeUrlWhatsNew",
                        getString(R.string.whats_is_new_url));
            }
            startActivity(new Intent().setAction(Intent.ACTION_VIEW)
                    .setData(Uri.parse(alternative)));
        } else {
            startActivityWithAd(
                    new Intent(MainActivity.this, WhatsNewActivity.class)
                            .putExtra("extraCurrentVersionInt", currentVersionInt)
                            .putExtra("extraLastVersionInt", prefs.getInt(PREF_LAST_VERSION_INT, -1)),
                    0,
                    null);
        }
        TextView iconText = findViewById(R.id.textOne);
        int countNews = 0;
        try {
            // The badge text is digits or "0"; anything unparsable leaves the logged count at 0.
            countNews = Integer.valueOf(iconText.getText().toString());
        } catch (Exception e) {
        }
        // Recomputed here so a remote version that arrived after the last badge update is also
        // marked as seen.
        latestVersionInt = Math.max(currentVersionInt, versionTracker.getLatestVersion());
        prefsEditor.putInt(PREF_LAST_VERSION_INT, latestVersionInt);
        Button whatsNewButton = findViewById(R.id.whatsNewButton);
        whatsNewButton.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.dot_blank, 0, 0);
        iconText.setVisibility(View.INVISIBLE);
        iconText.setText("0");

        if (null != versionName && versionName != "") {
            prefsEditor.putString("last_version", versionName);
        }
        // commit writes both keys together and synchronously, before the badge can be recomputed
        // on resume.
        prefsEditor.commit();
        Bundle bundle = new Bundle();
        bundle.putString("tag", "MainActivity"); //$NON-NLS-1$
        bundle.putBoolean("openOffline", enabledOffline);
        bundle.putInt("changes", countNews);
        analytics.logEvent("onClickWhatIsNew", bundle);
    }



    /**
     * Order matters: app must be assigned before createAdRequest and loadInterstitialAd, and prefs
     * must be set before the version check here and before onResume calls updateWhatsNewBadge.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.main);
        remoteConfig = RemoteSettings.getInstance(this.getApplicationContext());
        // Registers this activity as an observer; notifications may arrive off the main thread,
        // which is why update posts to the main looper.
        versionTracker = RemoteSettings.getInstanceObserving(this.getApplicationContext(), this);
        Toolbar toolbar = findViewById(R.id.my_toolbar);
        setSupportActionBar(toolbar);

        // Set up consent dialog
        loadConsentInfo();

        app = (MyApplication) getApplication();
        app.initializeAds();

        analytics = FirebaseAnalytics.getInstance(this);

        try {
            versionName = getPackageManager().getPackageInfo(getPackageName(), 0 ).versionName;
        } catch (PackageManager.NameNotFoundException e) {
        }
        // The second dot-separated part of the version name is used as the version number
        try {
            // For example, "2.15" gives 15; "3" throws ArrayIndexOutOfBoundsException and a null
            // name throws NullPointerException, and both give 0.
            currentVersionInt = Integer.valueOf((versionName.split("\\."))[1]);
        } catch (ClassCastException | NumberFormatException | NullPointerException | PatternSyntaxException | ArrayIndexOutOfBoundsException e) {
            // Fall back to 0 if the version name can't be parsed
            currentVersionInt = 0;
        }

        // Real metrics include the system bar areas, so the height is the full screen height.
        WindowManager wm = (WindowManager) getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        DisplayMetrics metrics = new DisplayMetrics();
        display.getRealMetrics(metrics);
        AdSize adSize = AdSize.MEDIUM_RECTANGLE;
        int pixels = AppUtils.pxToDp(metrics.heightPixels, MainActivity.this);
        // The medium rectangle is kept only when half of the value from pxToDp reaches 300.
        // For example, 640 gives 320 and keeps it, while 560 gives 280 and switches to BANNER.
        if(pixels/2 < 300) adSize = AdSize.BANNER;
        // Create an ad.
        adView = new AdView(this);
        adView.setAdUnitId("YOUR_BANNER_AD_UNIT_ID");
        adView.setAdSize(adSize);
        LinearLayout layout = findViewById(R.id.mainActivityBanner);
        layout.addView(adView);

        AdRequest adRequest = app.createAdRequest();
        adView.loadAd(adRequest);

        // Preferences are read through RemotePreferences using the authority and name that
        // MyApplication defines.
        prefs = new RemotePreferences(this, MyApplication.preferencesAuthority, MyApplication.preferencesName);

        prefsEditor = prefs.edit();

        // Cleared before the first load so onResume doesn't start a second load while this one is
        // pending.
        resetAdLoadFailed();
        loadInterstitialAd();

        // Offer the what's new page when the installed version differs from the last one seen
        if (!prefs.getString("last_version", "").equals(versionName)) {

            // OK opens what's new, which stores the version as seen; Skip stores only the version
            // name. Cancelling the dialog runs neither branch, so the dialog appears again on the
            // next onCreate.
            DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case AlertDialog.BUTTON_POSITIVE:
                            onClickWhatIsNew(null);
                            break;
                        case AlertDialog.BUTTON_NEGATIVE:
                            if(null != versionName && versionName != "") {
                                prefsEditor.putString("last_version", versionName);
                                prefsEditor.commit();
                            }
                            break;
                    }
                }
            };
            // Label used in the title only when no version name could be read.
            String shownVersion = versionName;
            if(null == shownVersion || shownVersion == "") {
                shownVersion = "2.x";
            }
            new AlertDialog.Builder(MainActivity.this)
                    .setTitle(getResources().getString(R.string.app_title) + " (v" + shownVersion + "). " + getResources().getString(R.string.installed_dialog_message))
                    .setMessage(R.string.discover_new_in_version)
                    .setPositiveButton(android.R.string.ok, clickListener)
                    .setNegativeButton(R.string.skip, clickListener)
                    .show();
        }

        ViewGroup linearLayout = findViewById(R.id.frameLayout1);
        // Pads the root layout by the status and navigation bar insets.
        ViewCompat.setOnApplyWindowInsetsListener(linearLayout, (v, windowInsets) -> applyWindowInsets(v, windowInsets));
        // Light status bar appearance is off, so the system draws light icons over the app's
        // background.
        WindowCompat.getInsetsController(getWindow(), getWindow().getDecorView()).setAppearanceLightStatusBars(false);
    }

    /**
     * The consent item is visible only when a form has loaded and consent was already OBTAINED, so
     * users can revisit their choice. invalidateOptionsMenu in loadConsentForm triggers this
     * again.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main_menu, menu);
        MenuItem consentMenuItem = menu.findItem(R.id.action_consent_form);
        consentMenuItem
                .setVisible(consentForm != null && consentInformation.getConsentStatus() == ConsentInformation.ConsentStatus.OBTAINED);
        return true;
    }

    /**
     * Removing the observer stops remote notifications from reaching a destroyed activity, and
     * destroying the banner releases the ad view.
     */
    @Override
    protected void onDestroy(){
        super.onDestroy();
        versionTracker.deleteObserver(this);
        adView.destroy();
    }

    /**
     * Returns true for the three items handled here; anything else goes to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_ads:
                showAboutAdsDialog();
                return true;
            case R.id.action_privacy:
                startActivity(new Intent().setAction(Intent.ACTION_VIEW)
                        .setData(Uri.parse(getString(R.string.privacy_url))));
                return true;
            case R.id.action_consent_form:
                if(consentForm != null){
                    consentForm.show(this, new ConsentForm.OnConsentFormDismissedListener() {
                        @Override
                        public void onConsentFormDismissed(FormError formError) {
                            loadConsentForm();
                        }
                    });
                }
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Retries a failed interstitial load and refreshes the badge, which also covers returning from
     * the what's-new page.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if (adLoadFailed) {
            loadInterstitialAd();
        }
        updateWhatsNewBadge();
    }

    /**
     * The clicked view's tag holds a package name. An installed app is launched through its
     * launcher intent. Otherwise, or when it has no launcher activity, a view intent opens the URL
     * built by formatting the package name into the other-app string. Whether the package was
     * installed is logged.
     */
    public void openAppIntent(View v) {
        String tag = (String) v.getTag();
        PackageManager pm = getPackageManager();
        boolean isPackageInstalled = AppUtils.isPackageInstalled(tag, pm);
        Intent intent;

        // An installed package with no launcher activity, as many wallpapers are, opens its store page.
        Intent launch = isPackageInstalled ? pm.getLaunchIntentForPackage(tag) : null;
        if(launch != null) {
            intent = launch;
        } else {
            Uri uriReferalToOtherApp = Uri.parse(getString(R.string.other_app_url_by_packageName, (String) v.getTag()));
            intent = new Intent(Intent.ACTION_VIEW, uriReferalToOtherApp);
        }
        startActivity(intent);
        Bundle bundle = new Bundle();
        bundle.putString("tag", "MainActivity"); //$NON-NLS-1$
        bundle.putString("package", tag); //$NON-NLS-1$
        bundle.putBoolean("wasInstalled", isPackageInstalled); //$NON-NLS-1$
        analytics.logEvent("onClickApp", bundle);
    }

    /**
     * Only RemoteSettings notifications are handled, and the badge update is posted to the main
     * looper because it changes views.
     */
    @Override
    public void update(Observable observable, Object o) {
        if (observable instanceof RemoteSettings) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                public void run() {
                    updateWhatsNewBadge();
                }
            });
        }
    }
}
