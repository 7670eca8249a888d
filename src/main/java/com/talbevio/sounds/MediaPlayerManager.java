package com.talbevio.sounds;

import android.content.Context;
import android.media.MediaPlayer;

/** Plays sounds, each on a player of its own that is released when it ends. */
public class MediaPlayerManager {
	public static void playSound(Context context, SoundsType type) {
		// Each call makes its own player, so sounds played close together overlap instead of
		// cutting each other off.
		MediaPlayer player = MediaPlayer.create(context, type.resId);
		// create returns null when the resource can't be prepared, and then nothing plays.
		if (player == null)
			return;
		player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer mp) {
				mp.release();
			}
		});
		player.start();
	}
}
