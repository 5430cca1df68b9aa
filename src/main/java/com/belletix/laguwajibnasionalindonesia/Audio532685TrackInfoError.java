/*
 * Runnable that removes dialog 3 from its Audio532685 activity and then shows a long toast saying
 * the track info could not be obtained.
 */
package com.belletix.laguwajibnasionalindonesia;

import android.widget.Toast;

final class Audio532685TrackInfoError implements Runnable {
    final Audio532685 activity;
    
    Audio532685TrackInfoError(final Audio532685 activity) {
        this.activity = activity;
    }
    
    @Override
    public final void run() {
        this.activity.removeDialog(3);
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
