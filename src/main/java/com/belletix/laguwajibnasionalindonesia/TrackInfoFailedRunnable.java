/*
 * Closes dialog 3 and shows a long toast saying track info could not be fetched, using the
 * activity as the toast's context.
 */
package com.belletix.laguwajibnasionalindonesia;

import android.widget.Toast;

final class TrackInfoFailedRunnable implements Runnable {
    final Audio532719 activity;
    
    TrackInfoFailedRunnable(final Audio532719 actv) {
        super();
        activity = actv;
    }
    
    @Override
    public final void run() {
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
