/*
 * Runnable that removes dialog 3 and shows a long toast saying the track info could not be
 * obtained.
 */
package com.belletix.laguwajibnasionalindonesia;

import android.widget.Toast;

final class Audio532700TrackInfoError implements Runnable {
	final Audio532700 audio;
	
	Audio532700TrackInfoError(Audio532700 audio) {
		this.audio = audio;
	}

	@Override
	public final void run() {
		audio.removeDialog(3);
		Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

}
