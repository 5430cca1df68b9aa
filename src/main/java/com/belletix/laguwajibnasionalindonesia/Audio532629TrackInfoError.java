/*
 * Closes dialog 3, then shows a long toast saying the track info could not be got.
 */
package com.belletix.laguwajibnasionalindonesia;

import android.widget.Toast;

final class Audio532629TrackInfoError implements Runnable {
    final Audio532629 activity;

    Audio532629TrackInfoError(Audio532629 activity)
    {
        this.activity =  activity;
    }

    @Override
    public final void run()
    {
        // Removed first so it is not left open behind the message.
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
