/*
 * Runnable that removes dialog 3 from the owner, then shows a long toast saying track info could
 * not be fetched.
 */
package com.belletix.laguwajibnasionalindonesia;

import android.widget.Toast;

final class Audio532635TrackInfoError
		implements Runnable
{
	final Audio532635 owner;

	Audio532635TrackInfoError(Audio532635 audio)
	{
		owner = audio;
	}

	@Override
	public final void run()
	{
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
