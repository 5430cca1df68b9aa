/*
 * Runnable that closes the wait dialog and shows a long toast saying the track info could not be
 * retrieved.
 */
package com.belletix.laguwajibnasionalindonesia;

import android.widget.Toast;

final class Audio532650TrackInfoError implements Runnable
{
	final Audio532650 audio;

	Audio532650TrackInfoError(Audio532650 audio)
	{
		this.audio = audio;
	}
	
	@Override
	public final void run()
	{
		// 3: wait dialog
		audio.removeDialog(3);
		Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
