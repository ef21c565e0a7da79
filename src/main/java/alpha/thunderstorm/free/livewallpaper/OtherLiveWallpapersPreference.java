/*
 * Preference row that shows a native app-install ad in its bound view. Each onBindViewHolder hides
 * the ad block and starts a new load. On success it destroys the ad held before, fills the block
 * through populateNativeAdView and reveals it. On failure it leaves the block hidden. The nativeAd
 * field holds the one ad currently shown across binds.
 */
package alpha.thunderstorm.free.livewallpaper;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import androidx.preference.Preference;
import androidx.preference.PreferenceViewHolder;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.nativead.NativeAd;
import com.google.android.gms.ads.nativead.NativeAdView;

public class OtherLiveWallpapersPreference extends Preference {
    /**
     * The latest loaded ad; a later bind's successful load destroys and replaces it.
     */
    private NativeAd nativeAd;

    public OtherLiveWallpapersPreference(Context context, AttributeSet attrs,
                             int defStyle) {
        super(context, attrs, defStyle);
    }

    public OtherLiveWallpapersPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }


    public OtherLiveWallpapersPreference(Context context) {
        super(context);
    }


    @Override
    public void onBindViewHolder(PreferenceViewHolder holder) {
        super.onBindViewHolder(holder);
        final View view = holder.itemView;
        // The cast relies on the application being a MyApplication, which provides the loader and
        // request builders.
        MyApplication app = (MyApplication) getContext().getApplicationContext();
        //Native Ad crear
        view.findViewById(R.id.linearLayoutNativeAppInstallAd).setVisibility(View.INVISIBLE);

        // The callbacks below capture this bind's view, so an ad that arrives later fills the view
        // from this bind.
        final NativeAdView adNativeAdView = view.findViewById(R.id.adNativeAdView);
        NativeAd.OnNativeAdLoadedListener nativeAdListener = nativeAd -> {
            // The ad of an earlier bind is released once its replacement arrives.
            if (this.nativeAd != null) {
                this.nativeAd.destroy();
            }
            this.nativeAd = nativeAd;
            populateNativeAdView(nativeAd, adNativeAdView);
            view.findViewById(R.id.linearLayoutNativeAppInstallAd).setVisibility(View.VISIBLE);
        };
        AdLoader.Builder builder = app.createAdLoaderBuilder("YOUR_NATIVE_AD_UNIT_ID");
        builder.forNativeAd(nativeAdListener).withAdListener(new AdListener() {
            @Override
            public void onAdFailedToLoad(LoadAdError loadAdError) {
                // Handle the failure by logging, altering the UI, and so on.
                super.onAdFailedToLoad(loadAdError);
                Log.e("OtherLiveWallpapersPref", "fallo la carga, error code: " +loadAdError.toString());
                view.findViewById(R.id.linearLayoutNativeAppInstallAd).setVisibility(View.INVISIBLE);
            }
        });
        AdLoader adLoader = builder.build();
        // A fresh request is sent on every bind, so each rebinding of the row loads a new ad.
        adLoader.loadAd(app.createAdRequest());
    }

    /**
     * Assigns the asset views, fills them from the ad and registers it with setNativeAd last. A
     * null icon leaves the layout's image. A null or zero rating hides the stars but keeps their
     * space, while 4.5 sets the bar to 4.5.
     */
    private void populateNativeAdView(NativeAd nativeAd, NativeAdView adView) {
        // Set ad asset views.
        adView.setHeadlineView(adView.findViewById(R.id.appinstall_headline));
        adView.setCallToActionView(adView.findViewById(R.id.appinstall_call_to_action));
        adView.setIconView(adView.findViewById(R.id.appinstall_app_icon));
        adView.setStarRatingView(adView.findViewById(R.id.appinstall_stars));

        if(nativeAd.getIcon()!=null){
            ((ImageView) adView.getIconView()).setImageDrawable(nativeAd.getIcon().getDrawable());
        }
        ((TextView) adView.getHeadlineView()).setText(nativeAd.getHeadline());

        ((Button) adView.getCallToActionView()).setText(nativeAd.getCallToAction());

        if (nativeAd.getStarRating() == null || nativeAd.getStarRating() == 0) {
            adView.getStarRatingView().setVisibility(View.INVISIBLE);
        } else {
            ((RatingBar) adView.getStarRatingView()).setRating(nativeAd.getStarRating().floatValue());
            adView.getStarRatingView().setVisibility(View.VISIBLE);
        }
        // Register the ad with its view
        adView.setNativeAd(nativeAd);
    }
}
