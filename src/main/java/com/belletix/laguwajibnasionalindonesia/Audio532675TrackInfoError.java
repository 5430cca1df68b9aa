package com.belletix.laguwajibnasionalindonesia;

import android.widget.Toast;

/**
 * Failure path: dismisses dialog 3 and shows a long toast. No track fields change.
 */
final class Audio532675TrackInfoError implements Runnable {

	final Audio532675 this$0;

	Audio532675TrackInfoError(Audio532675 activity) {
		this.this$0 = activity;
	}

	@Override
	public final void run() {
		this.this$0.removeDialog(3);
		Toast.makeText(this.this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
