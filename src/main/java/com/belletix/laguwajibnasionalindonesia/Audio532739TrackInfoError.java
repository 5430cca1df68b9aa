/*
 * Posted when track info cannot be fetched for an Audio532739 screen: it removes progress dialog 3
 * and shows a long toast.
 */
package com.belletix.laguwajibnasionalindonesia;

import android.widget.Toast;

final class Audio532739TrackInfoError implements Runnable {
	final Audio532739 outer;

	Audio532739TrackInfoError(Audio532739 outer) {
		this.outer = outer;
	}

	@Override
	public final void run() {
		outer.removeDialog(3);
		// Dismisses dialog 3.
		Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
