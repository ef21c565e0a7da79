/*
 * A settings-screen preference row that hosts one AdMob ad view. The constructor picks the ad size
 * from the device's real screen height and creates the AdView once. Each bind moves that same view
 * into the row's LinearLayout and loads a fresh ad built by the application's shared request
 * method. The row's item view must be a LinearLayout, or the cast in onBindViewHolder throws.
 */
package alpha.thunderstorm.free.livewallpaper;

import alpha.thunderstorm.free.livewallpaper.service.AppUtils;

import android.content.Context;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.preference.Preference;
import androidx.preference.PreferenceViewHolder;

import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

public class AdPreference extends Preference {
  private AdView adView;

  public AdPreference(@NonNull Context context) {
    this(context, null);
  }

  public AdPreference(@NonNull Context context, @Nullable AttributeSet attrs) {
    this(context, attrs, 0);
  }

  public AdPreference(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);
    WindowManager wm = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
    Display d = wm.getDefaultDisplay();

    DisplayMetrics dm = new DisplayMetrics();
    d.getRealMetrics(dm);
    AdSize adSize = AdSize.MEDIUM_RECTANGLE;
    // A medium rectangle is 300dp tall, so it is kept only when half the converted height is at
    // least 300: a converted 640 halves to 320 and keeps it, while 560 halves to 280 and falls
    // back to a banner.
    if (AppUtils.pxToDp(dm.heightPixels, getContext()) / 2 < 300) {
      adSize = AdSize.BANNER;
    }
    //create the AdMob ad
    adView = new AdView(getContext());
    adView.setAdUnitId("ca-app-pub-0000000000000000/1111111111");
    adView.setAdSize(adSize);
    // Reserves the ad's height so the row keeps its size while the ad is still loading.
    adView.setMinimumHeight(adSize.getHeightInPixels(getContext()));
  }

  @Override
  public void onBindViewHolder(@NonNull PreferenceViewHolder holder) {
    super.onBindViewHolder(holder);

    LinearLayout view = (LinearLayout) holder.itemView;
    // Clears anything the layout or an earlier bind put in the row, so the ad is its only child.
    view.removeAllViews();
    // A row bound earlier may still hold the ad; a view can have only one parent.
    if (adView.getParent() != null) {
      ((ViewGroup) adView.getParent()).removeView(adView);
    }
    view.addView(adView);

    com.google.android.gms.ads.AdRequest adRequest =
            ((MyApplication) (getContext().getApplicationContext())).createAdRequest();
    // Every bind starts a new request, so each rebind of the row loads another ad.
    adView.loadAd(adRequest);

  }
}
