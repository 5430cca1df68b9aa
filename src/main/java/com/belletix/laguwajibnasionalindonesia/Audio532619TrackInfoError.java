package com.belletix.laguwajibnasionalindonesia;

import android.widget.Toast;

	/**
	 * Removes dialog 3 and shows a long toast saying track info could not be fetched.
	 */
	final class Audio532619TrackInfoError implements Runnable {

		Audio532619TrackInfoError(final Audio532619 activity) {
			this.activity= activity;
		}
		
		@Override
		public final void run()
		{
			activity.removeDialog(3);
			Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
		}
		
		final Audio532619 activity;
		
	}
