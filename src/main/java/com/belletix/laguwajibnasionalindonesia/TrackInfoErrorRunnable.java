/*
 * A Runnable that removes dialog 3 from the activity and shows a long toast with the
 * unable-to-get-track-info string.
 */
package com.belletix.laguwajibnasionalindonesia;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {
    TrackInfoErrorRunnable(Audio532624 audio)
    {
        outer = audio;
    }

	@Override
	public final void run() {
		outer.removeDialog(3);
		Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

	final Audio532624 outer;
}
