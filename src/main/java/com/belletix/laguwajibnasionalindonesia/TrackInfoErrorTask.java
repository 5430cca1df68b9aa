/*
 * Runnable that removes dialog 3 on the activity and shows a long toast saying the track info
 * could not be fetched.
 */
package com.belletix.laguwajibnasionalindonesia;

import android.widget.Toast;

final class TrackInfoErrorTask implements Runnable
{
    final Audio532835 activity;
    
    TrackInfoErrorTask(final Audio532835 activity) {
        this.activity = activity;
    }
    
    @Override
    public final void run() {
        this.activity.removeDialog(3);
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
