package com.belletix.laguwajibnasionalindonesia;

import android.widget.Toast;

// Closes the progress dialog and reports that no track info could be fetched.
final class Audio532626TrackInfoError implements Runnable {

  final Audio532626 this$0;

  Audio532626TrackInfoError(Audio532626 audio)
  {
    this.this$0 = audio;
  }

  @Override
  public final void run() {
    // Dialog 3 is removed first, so it does not stay open behind the failure message.
    this.this$0.removeDialog(3);
    Toast.makeText(this.this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }

}
