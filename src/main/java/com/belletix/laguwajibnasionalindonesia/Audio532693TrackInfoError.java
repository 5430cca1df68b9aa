/*
 * Removes dialog 3 from the Audio532693 activity, then shows a long toast saying track info could
 * not be obtained.
 */
package com.belletix.laguwajibnasionalindonesia;

import android.widget.Toast;

final class Audio532693TrackInfoError implements Runnable
{
	final Audio532693 owner;
	
	Audio532693TrackInfoError(Audio532693 owner)
	{
		this.owner = owner;
	}

@Override
public final void run()
{
	owner.removeDialog(3);
	Toast.makeText(owner,
		R.string.unable_to_get_track_info,
		Toast.LENGTH_LONG).show();
}
}
