/*
 * Runnable that removes dialog 3 and shows a long toast with the unable_to_get_track_info text on
 * the Audio532675 activity.
 */
package com.belletix.laguwajibnasionalindonesia;

import android.widget.Toast;

final class Audio532675TrackInfoError implements Runnable {

	final Audio532675 activity;

	Audio532675TrackInfoError(Audio532675 activity) {
		this.activity = activity;
	}

	@Override
	public final void run() {
		this.activity.removeDialog(3);
		Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
