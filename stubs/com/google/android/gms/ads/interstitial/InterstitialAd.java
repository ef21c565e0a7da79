// A stand-in for Google Mobile Ads' InterstitialAd: a load always delivers an ad, and show() reports
// the ad shown, then dismissed, to its FullScreenContentCallback on the main thread. As with the real
// service, an ad shows once and expires an hour after its load: showing it again, or after that,
// reports a failure to show instead.
package com.google.android.gms.ads.interstitial;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;

public class InterstitialAd {
    private static final long LIFETIME_MILLIS = 60 * 60 * 1000;

    private final String adUnitId;
    private final long loadedAt = SystemClock.elapsedRealtime();
    private boolean shown;
    private FullScreenContentCallback fullScreenContentCallback;

    private InterstitialAd(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public static void load(Context context, String adUnitId, AdRequest adRequest,
            InterstitialAdLoadCallback loadCallback) {
        new Handler(Looper.getMainLooper()).post(() -> loadCallback.onAdLoaded(new InterstitialAd(adUnitId)));
    }

    public void setFullScreenContentCallback(FullScreenContentCallback callback) {
        fullScreenContentCallback = callback;
    }

    public void show(Activity activity) {
        final FullScreenContentCallback callback = fullScreenContentCallback;
        final boolean spent = shown || SystemClock.elapsedRealtime() - loadedAt > LIFETIME_MILLIS;
        shown = true;
        if (callback == null) {
            return;
        }
        new Handler(Looper.getMainLooper()).post(() -> {
            if (spent) {
                callback.onAdFailedToShowFullScreenContent(new AdError(1, "The ad has already been shown or has expired."));
                return;
            }
            callback.onAdShowedFullScreenContent();
            callback.onAdDismissedFullScreenContent();
        });
    }
}
