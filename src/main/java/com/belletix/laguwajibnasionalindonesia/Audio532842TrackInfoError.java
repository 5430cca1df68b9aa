/*
 * Reports a failed track-info request by removing dialog 3 and showing a long toast; infoTask and
 * pendingItem are not cleared.
 */
package com.belletix.laguwajibnasionalindonesia;

import android.widget.Toast;

final class Audio532842TrackInfoError implements Runnable {
	final Audio532842 player;

	Audio532842TrackInfoError(Audio532842 player) {
		this.player = player;
	}

	@Override
	public final void run() {
		player.removeDialog(3);
		Toast.makeText(player, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
