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
		// A duration of 1 equals Toast.LENGTH_LONG.
		Toast.makeText(owner, R.string.unable_to_get_track_info, 1).show();
	}
}
