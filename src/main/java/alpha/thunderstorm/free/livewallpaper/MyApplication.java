/*
 * Builds ad requests and ad loaders for the screens and rations interstitials with a credit
 * counter. shouldShowInterstitial spends credits and reports when an interstitial is due.
 * recordInterstitialShown refills the credits after each show; without it, every check after the
 * credits run out returns true. All three counters are guarded by counterLock, so checks and
 * records from different threads can't interleave.
 */
package alpha.thunderstorm.free.livewallpaper;

import android.app.Application;
import android.os.Bundle;
import android.os.SystemClock;

import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.MobileAds;

public class MyApplication extends Application {
    // This is the authority for the ContentProvider where settings are stored.
    public static String preferencesAuthority = "alpha.thunderstorm.free.preferences";

    // Name that will be used to operate SharedPreferences.
    public static String preferencesName = "alpha.thunderstorm.free.livewallpaper_preferences";

    private static final Object counterLock = new Object();
    /**
     * Starts at 1, so the first check after launch spends it and returns false, and the second
     * returns true.
     */
    private int interstitialCredits = 1;
    private int shownCount = 0;
    private long lastShownMillis = 0;

    public AdLoader.Builder createAdLoaderBuilder(String adUnitId){
        return new AdLoader.Builder(getApplicationContext(),adUnitId);
    }
    public AdRequest createAdRequest(){
        AdRequest.Builder request = new AdRequest.Builder();

        Bundle extras = new Bundle();
        // Limits ads to content rated PG or lower.
        extras.putString("max_ad_content_rating", "PG");
        request.addNetworkExtrasBundle(AdMobAdapter.class, extras);

        return request.build();
    }

    public void initializeAds(){
        // Initialize the Mobile Ads SDK.
        MobileAds.initialize(this);
    }

    public boolean shouldShowInterstitial(){
        synchronized (counterLock) {
            // No credits left: show
            if (interstitialCredits <= 0) {
                interstitialCredits = 0;
                return true;
            }

            // Spend a credit. If more than a day has passed, clear the credits and counter.
            --interstitialCredits;
            // Reached only while a credit remains. 86,400,000 ms is 24 hours of uptime, and
            // uptimeMillis stops during deep sleep and resets at boot.
            if ((SystemClock.uptimeMillis() - lastShownMillis) > 86400000) {
                shownCount = 0;
                interstitialCredits = 0;
                return true;
            }
            return false;
        }
    }

    public void recordInterstitialShown() {
        synchronized (counterLock) {
            shownCount += 1;
            lastShownMillis = SystemClock.uptimeMillis();
            // Refills grow with each show: 1 credit after the first, 3 after the second and 5
            // after every later one. That gives 1, 3 and then 5 false checks before the next true.
            switch (shownCount) {
                case 1:
                    interstitialCredits += 1;
                    break;
                case 2:
                    interstitialCredits += 3;
                    break;
                default:
                    interstitialCredits += 5;
                    break;
            }
        }
    }

    @Override
    public void onCreate(){
        super.onCreate();
        // Starts the day window at launch rather than at 0, so a device up for over a day isn't
        // treated as overdue on the first check.
        lastShownMillis = SystemClock.uptimeMillis();
    }
}
