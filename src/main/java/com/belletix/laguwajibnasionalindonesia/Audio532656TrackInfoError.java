package com.belletix.laguwajibnasionalindonesia;

import android.widget.Toast;

final class Audio532656TrackInfoError implements Runnable {
	final Audio532656 activity;

	Audio532656TrackInfoError(Audio532656 activity) {
		super();
		this.activity = activity;
	}

	@Override
	public final void run() {
		this.activity.removeDialog(3);
		// Dialog 3 is removed, and unlike the other paths,
		// dialog 2 is not shown.
		Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
