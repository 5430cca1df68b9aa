package com.belletix.laguwajibnasionalindonesia;

import android.widget.Toast;

// Closes the progress dialog and reports that no track info could be fetched.
final class Audio532626TrackInfoError implements Runnable {

  final Audio532626 activity;

  Audio532626TrackInfoError(Audio532626 audio)
  {
    this.activity = audio;
  }

  @Override
  public final void run() {
    // Dialog 3 is removed first, so it does not stay open behind the failure message.
    this.activity.removeDialog(3);
    Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }

}
