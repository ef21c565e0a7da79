package effects;

import alpha.thunderstorm.free.livewallpaper.R;

import android.content.Context;
import android.media.MediaPlayer;

import java.util.HashMap;

/**
 * One player per raw sound. Wind and rain loop until stopAll(); other sounds play once. A sound
 * that is still playing is not started again.
 */
public class SoundPlayer {

	private static final HashMap<Integer, MediaPlayer> players = new HashMap<Integer, MediaPlayer>();

	public static synchronized void play(Context context, int rawId) {
		MediaPlayer player = players.remove(rawId);
		if (player != null) {
			if (player.isPlaying()) {
				players.put(rawId, player);
				return;
			}
			player.release();
		}
		// create returns null when the sound cannot be prepared.
		player = MediaPlayer.create(context, rawId);
		if (player != null) {
			player.setLooping(rawId == R.raw.wind || rawId == R.raw.rain);
			player.start();
			players.put(rawId, player);
		}
	}

	public static synchronized void stopAll() {
		for (MediaPlayer player : players.values()) {
			player.release();
		}
		players.clear();
	}
}
