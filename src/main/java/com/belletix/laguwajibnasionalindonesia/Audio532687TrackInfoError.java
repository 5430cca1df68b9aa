/*
 * Runnable that removes dialog 3 from its Audio532687 activity, then shows a long toast reporting
 * that track info is unavailable.
 */
package com.belletix.laguwajibnasionalindonesia;

import android.widget.Toast;

final class Audio532687TrackInfoError implements Runnable {
    final Audio532687 outer;
    
    Audio532687TrackInfoError(Audio532687 outer) {
    	this.outer = outer;
    }

	@Override
	public final void run() {
		this.outer.removeDialog(3);
		Toast.makeText(this.outer, R.string.unable_to_get_track_info, 
				Toast.LENGTH_LONG).show();
	}
};
