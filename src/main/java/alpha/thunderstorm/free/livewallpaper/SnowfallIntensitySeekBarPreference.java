/*
 * Preference row with a 0–100 seek bar for snow intensity, stored as a fraction through
 * RemotePreferences. Each bind opens RemotePreferences with the provider authority and preferences
 * name from MyApplication and sets the bar from the stored float. It saves progress / 100 only
 * when the user lifts their finger.
 */
package alpha.thunderstorm.free.livewallpaper;

import alpha.thunderstorm.free.livewallpaper.service.MyWallpaperService;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.AttributeSet;
import android.view.View;
import android.widget.SeekBar;

import androidx.preference.Preference;
import androidx.preference.PreferenceViewHolder;

public class SnowfallIntensitySeekBarPreference extends Preference {
    /**
     * Static, so all instances share it; each bind replaces it, and getRemotePreferences returns
     * the latest one.
     */
    private static SharedPreferences remotePreferences;

    public SnowfallIntensitySeekBarPreference(Context context, AttributeSet attrs,
                             int defStyle, int defStyleRes) {
        super(context, attrs, defStyle, defStyleRes);
    }

    public SnowfallIntensitySeekBarPreference(Context context, AttributeSet attrs,
                             int defStyle) {
        super(context, attrs, defStyle);
    }

    public SnowfallIntensitySeekBarPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    
    public SnowfallIntensitySeekBarPreference(Context context) {
        super(context);
    }

    
    @Override
    public void onBindViewHolder(PreferenceViewHolder holder) {
        super.onBindViewHolder(holder);
        remotePreferences = new com.crossbowffs.remotepreferences.RemotePreferences(this.getContext(), MyApplication.preferencesAuthority, MyApplication.preferencesName);
        View view = holder.itemView;
        // Falls back to MyWallpaperService.defaultSnowIntensity when nothing has been saved.
        final float value = remotePreferences.getFloat("seekbar_snowfall_intensity", MyWallpaperService.defaultSnowIntensity);

        final SeekBar snowfallIntensitySeekbar = view.findViewById(R.id.snowfallIntensitySeekBar);

        snowfallIntensitySeekbar.setMax(100);
        // Converts the fraction to progress: 0.35 becomes 35. Values outside 0–1 are clamped by
        // the seek bar to 0–100.
        snowfallIntensitySeekbar.setProgress( Math.round( value * 100) );
        final String shareName = "seekbar_snowfall_intensity";
        snowfallIntensitySeekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                SharedPreferences.Editor editor = getRemotePreferences().edit();
                // Runs once per drag rather than on every change; progress 72 is stored as 0.72.
                editor.putFloat(shareName, (float) snowfallIntensitySeekbar.getProgress() / 100);
                editor.commit();
            }
            
            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                
            }
            
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            }
        });
    }

    private static SharedPreferences getRemotePreferences() {
        return remotePreferences;
    }
}
