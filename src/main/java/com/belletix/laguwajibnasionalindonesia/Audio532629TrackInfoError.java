package com.belletix.laguwajibnasionalindonesia;

import android.widget.Toast;

final class Audio532629TrackInfoError implements Runnable {
    final Audio532629 this$0;

    Audio532629TrackInfoError(Audio532629 this$0)
    {
        this.this$0 =  this$0;
    }

    @Override
    public final void run()
    {
        this$0.removeDialog(3);
        // The duration 1 is Toast.LENGTH_LONG.
        Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
