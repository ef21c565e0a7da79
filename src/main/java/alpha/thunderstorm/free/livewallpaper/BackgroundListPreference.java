/*
 * A background picker list preference that also manages one interstitial ad. The constructor reads
 * a string array named by a styleable attribute, choosing the styleable by screen density. It
 * resolves each name in that array to a drawable id and pairs it by position with the number at
 * the same index in scenery_ids. It then starts loading an interstitial, and the load callback
 * stores it in a field. showInterstitialAd shows the stored ad only when the app allows it and the
 * context is the settings activity, and dismissing the ad starts the next load.
 */
package alpha.thunderstorm.free.livewallpaper;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.util.DisplayMetrics;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.res.TypedArrayUtils;
import androidx.preference.ListPreference;

import app.adapter.BackgroundListAdapter;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;

public class BackgroundListPreference extends ListPreference {
  protected int [] drawableIds = null;
  protected int [] sceneryIds = null;
  protected BackgroundListAdapter adapter;
  private InterstitialAd interstitialAd;
  private MyApplication app;
  private boolean adLoadFailed;

  public BackgroundListPreference(@NonNull Context context) {
    this(context, null);
  }

  public BackgroundListPreference(@NonNull Context context, @Nullable AttributeSet attrs) {
    this(
        context,
        attrs,
        TypedArrayUtils.getAttr(
            context,
            R.attr.dialogPreferenceStyle,
            android.R.attr.dialogPreferenceStyle));
  }

  public BackgroundListPreference(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
    this(context, attrs, defStyleAttr, 0);
  }

  public BackgroundListPreference(
          @NonNull Context context,
          @Nullable AttributeSet attrs,
          int defStyleAttr,
          int defStyleRes) {
    super(context, attrs, defStyleAttr, defStyleRes);
    app = ((MyApplication)(context.getApplicationContext()));
    TypedArray tf = null;
    // Screens denser than hdpi (240 dpi) read the high-density attribute set; all others read the
    // normal set.
    if (context.getResources().getDisplayMetrics().densityDpi > DisplayMetrics.DENSITY_HIGH)
      tf = context.obtainStyledAttributes(attrs, R.styleable.backgroundListHighDensity);
    else
      tf = context.obtainStyledAttributes(attrs, R.styleable.backgroundList);
    // The index passed is one less than the number of attributes found, so with one attribute set
    // it reads index 0; -1 is the fallback when no resource id is there.
    String drawables[] = context.getResources().getStringArray(tf.getResourceId(tf.getIndexCount() - 1, -1));
    String sceneryIds[] = context.getResources().getStringArray(R.array.scenery_ids);
    drawableIds = new int[drawables.length];
    // The array is sized by the drawable names, so scenery_ids needs at least that many entries or
    // the loop throws ArrayIndexOutOfBoundsException, and each entry must parse as an int.
    this.sceneryIds = new int[drawables.length];
    for(int i = 0; i < drawables.length; i++) {
      // getIdentifier returns 0 when no drawable has that name.
      drawableIds[i] = context.getResources().getIdentifier(drawables[i], "drawable", context.getPackageName());
      this.sceneryIds[i] = Integer.valueOf(sceneryIds[i]);
    }
    // Recycled only after the last read from the typed array.
    tf.recycle();
    adLoadFailed = false;
    // Loading from the constructor gives the ad time to arrive before the user picks a background.
    loadInterstitialAd();
  }

  private void loadInterstitialAd() {
    AdRequest adRequest = app.createAdRequest();
    InterstitialAd.load(
        getContext(),
        "ca-app-pub-0000000000000000/2222222222", adRequest,
        new InterstitialAdLoadCallback() {
          @Override
          public void onAdLoaded(@NonNull InterstitialAd ad) {
            interstitialAd = ad;
            adLoadFailed = false;
          }

          @Override
          public void onAdFailedToLoad(@NonNull LoadAdError adError) {
            // On failure the field keeps its earlier value and no retry is made here; besides the
            // constructor, a load only starts after a dismissal.
            adLoadFailed = true;
          }
        }
    );
  }

  public void showInterstitialAd() {
    SettingsActivity activity = null;
    // The exact class is compared, so a subclass of SettingsActivity or a wrapped context leaves
    // activity null and no ad is shown.
    if (getContext().getClass().equals(SettingsActivity.class)) {
      activity = (SettingsActivity) getContext();
    }
    // All three conditions are required; if no ad has loaded yet, the call does nothing and starts
    // no load.
    if (app.shouldShowInterstitial() && interstitialAd != null && activity != null) {
      interstitialAd.setFullScreenContentCallback(new FullScreenContentCallback() {
        @Override
        public void onAdShowedFullScreenContent() {
          // Called when fullscreen content is shown.
          super.onAdShowedFullScreenContent();
          // Counting happens when the ad is actually displayed, not when it is requested.
          app.recordInterstitialShown();
        }

        @Override
        public void onAdDismissedFullScreenContent() {
          // An interstitial shows only once, so a new one is loaded for the next selection.
          interstitialAd = null;
          loadInterstitialAd();
        }
      });
      // The callback is attached before show so that both the shown and dismissed events are
      // caught.
      interstitialAd.show(activity);
    }
  }
}
