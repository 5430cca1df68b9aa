/*
 * Runnable that removes dialog 3 from the Audio532677 activity and shows a long toast with the
 * unable_to_get_track_info message.
 */
package com.belletix.laguwajibnasionalindonesia;

import android.widget.Toast;

final class Audio532677TrackInfoError implements Runnable {
    final Audio532677 activity;

    Audio532677TrackInfoError(Audio532677 activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        Toast.makeText(activity,
			R.string.unable_to_get_track_info,
			Toast.LENGTH_LONG).show();
    }
}
