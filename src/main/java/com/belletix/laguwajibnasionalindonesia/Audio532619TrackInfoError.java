package com.belletix.laguwajibnasionalindonesia;

import android.widget.Toast;

	/**
	 * Removes dialog 3 and shows a long toast saying track info could not be fetched.
	 */
	final class Audio532619TrackInfoError implements Runnable {

		Audio532619TrackInfoError(final Audio532619 this$0) {
			this.this$0= this$0;
		}
		
		@Override
		public final void run()
		{
			this$0.removeDialog(3);
			Toast.makeText(this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
		}
		
		final Audio532619 this$0;
		
	}
