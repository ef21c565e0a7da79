// A stand-in for Google Mobile Ads' NativeAd: the assets the app shows.
package com.google.android.gms.ads.nativead;

import android.graphics.drawable.Drawable;

public abstract class NativeAd {
    public abstract String getHeadline();

    public abstract String getCallToAction();

    public abstract Image getIcon();

    public abstract Double getStarRating();

    /** Releases the ad; a plain ad holds nothing to release. */
    public void destroy() {
    }

    public abstract static class Image {
        public abstract Drawable getDrawable();
    }

    public interface OnNativeAdLoadedListener {
        void onNativeAdLoaded(NativeAd nativeAd);
    }
}
