/*
 * Runnable for when track info cannot be fetched: it discards dialog 3, so a later showDialog
 * builds it anew, then shows a long failure toast.
 */
package com.belletix.laguwajibnasionalindonesia;

import android.widget.Toast;

final class Audio532642TrackInfoError implements Runnable
{
    final Audio532642 owner;
    Audio532642TrackInfoError(Audio532642 aAudio532642)
    {
        owner = aAudio532642;
    }

    @Override
    public final void run()
    {
        owner.removeDialog(3);
        // Dialog 3 is removed before the message appears.
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
