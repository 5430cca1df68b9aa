/*
 * Handles a failed track-info request by closing dialog 3 and showing a long toast; trackInfoTask
 * and pendingItem stay as they were.
 */
package com.belletix.laguwajibnasionalindonesia;

import android.widget.Toast;

final class Audio532841TrackInfoError implements Runnable {
    final Audio532841 activity;

    Audio532841TrackInfoError(Audio532841 activity) {
        this.activity = activity;
    }

    @Override
    public final void run()
    {
        activity.removeDialog(3);
        Toast t = Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG);
        t.show();
    }
}
