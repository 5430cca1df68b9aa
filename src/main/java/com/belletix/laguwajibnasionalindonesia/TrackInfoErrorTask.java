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
        // Length 1 is Toast.LENGTH_LONG.
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, 1).show();
    }
}
