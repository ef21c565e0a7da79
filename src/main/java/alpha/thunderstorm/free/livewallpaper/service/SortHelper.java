package alpha.thunderstorm.free.livewallpaper.service;

import android.content.res.Resources;

import java.util.Comparator;

public class SortHelper {

	public static float dpToPx(float dp, Resources res) {
		return AppUtils.dpToPx(dp, res);
	}

	/**
	 * Orders sprites by speed factor, their parallax depth: far, slow layers come first and are
	 * drawn first. Collections.sort is stable, so equal factors keep their order.
	 */
	public class SpriteComparator implements Comparator<Sprite> {
		@Override
		public int compare(Sprite a, Sprite b) {
			return Float.compare(a.speedFactor, b.speedFactor);
		}
	}
}
