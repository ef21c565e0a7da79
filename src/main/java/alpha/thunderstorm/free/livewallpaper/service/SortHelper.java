package alpha.thunderstorm.free.livewallpaper.service;

import android.content.res.Resources;

import java.util.Comparator;

import effects.Moon;

public class SortHelper {

	public static float dpToPx(float dp, Resources res) {
		return AppUtils.dpToPx(dp, res);
	}

	/**
	 * Orders sprites by speed factor, their parallax depth: far, slow layers come first and are
	 * drawn first. The moon and the bolts, which the clouds would hide, come after the clouds of
	 * every layer. Collections.sort is stable, so equal factors keep their order.
	 */
	public class SpriteComparator implements Comparator<Sprite> {
		@Override
		public int compare(Sprite a, Sprite b) {
			return Float.compare(layer(a), layer(b));
		}

		private float layer(Sprite sprite) {
			return sprite instanceof Moon || sprite instanceof Thunderbolt ? 6.5f : sprite.speedFactor;
		}
	}
}
