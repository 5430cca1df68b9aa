package com.belletix.laguwajibnasionalindonesia;

import android.widget.Toast;

final class Audio532671TrackInfoError
		implements Runnable {

	final Audio532671 audio;

	Audio532671TrackInfoError(Audio532671 audio1) {
		super();
		audio = audio1;
	}

	@Override
	public final void run() {

		audio.removeDialog(3);
		// Dialog 3 is closed first so the toast is not hidden
		// behind it.
		Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
