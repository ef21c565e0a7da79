/*
 * A button that prompts the user to install a package named in XML and hides itself once that
 * package is installed. Both constructors read the package name from the installButton styleable
 * and call checkInstalled, which caches the result in a flag. On every measure pass,
 * updateVisibility either hides the button or sets the install text and shows it, then asks the
 * parent to lay out again. checkInstalled is public so the flag can be refreshed later.
 */
package alpha.thunderstorm.free.livewallpaper;

import alpha.thunderstorm.free.livewallpaper.service.AppUtils;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatButton;


public class InstallButton extends AppCompatButton {

  public InstallButton(final Context context, AttributeSet attrs) {
    super(context, attrs);

    // Obtain attributes
    final TypedArray arr = context.getTheme().obtainStyledAttributes(
            attrs, R.styleable.installButton, 0, 0);
    try {
      // Index 0 is the first installButton attribute; if it is absent the name is null and
      // checkInstalled reports not installed.
      packageName = arr.getString(0);
    } finally {
      arr.recycle();
    }

    checkInstalled();
  }

  /**
   * Changed only by checkInstalled; updateVisibility just reads it.
   */
  private boolean installed;
  private String packageName;

  public void updateVisibility() {
    if (installed) {
      setVisibility(GONE);
      // The parent is relaid out so siblings can take the freed space; getParent is null before
      // the view is attached, so calling this then throws.
      getParent().requestLayout();
    } else {
      setText(R.string.common_google_play_services_install_button);
      setVisibility(VISIBLE);
      getParent().requestLayout();
    }
  }

  public void checkInstalled() {
    boolean oldValue = installed;

    // check to see if we can find the WallPaper
    if(packageName != null && !packageName.isEmpty()) {
      PackageManager pm = getContext().getPackageManager();
      installed = AppUtils.isPackageInstalled(packageName, pm);
    } else {
      installed = false;
    }

    // Only a change triggers a redraw; the visibility itself is reapplied on the next measure.
    if(installed != oldValue) {
      invalidate();
    }
  }

  @Override
  protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    // Visibility is reapplied after each measure, so it follows the latest installed flag.
    updateVisibility();
  }

  /**
   * Reads the attributes the same way as the two-argument constructor.
   */
  public InstallButton(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);

    // Obtain attributes
    final TypedArray arr = context.getTheme().obtainStyledAttributes(
            attrs, R.styleable.installButton, 0, 0);
    try {
      packageName = arr.getString(0);
    } finally {
      arr.recycle();
    }

    checkInstalled();
  }
}
