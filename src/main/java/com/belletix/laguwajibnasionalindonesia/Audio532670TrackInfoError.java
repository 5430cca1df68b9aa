/*
 * Reports a failed track-info lookup with a toast, and opens no track-info dialog afterwards.
 */
package com.belletix.laguwajibnasionalindonesia;

import android.widget.Toast;

/**
 * Dialog 3 is closed before the toast. The 1 is Toast.LENGTH_LONG.
 */
final class Audio532670TrackInfoError
    implements Runnable{

    @Override
    public final void run()
    {
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    /**
     * This activity owns the dialog being removed and also serves as the toast's context.
     */
    final Audio532670 activity;

    Audio532670TrackInfoError(final Audio532670 activity)
    {
        this.activity = activity;
    }
}
