/*
 * Removes the owner's dialog 3 and shows a long toast saying the track info could not be fetched.
 */
package com.belletix.laguwajibnasionalindonesia;

import android.widget.Toast;

final class Audio532660TrackInfoError
	implements Runnable
{
	final Audio532660 owner;
	
	Audio532660TrackInfoError(Audio532660 audio) { owner = audio; }

	@Override
	public final void run() {
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info,
			Toast.LENGTH_LONG).show();
	}
}
