package com.belletix.laguwajibnasionalindonesia;

final class Audio532677$17 implements TrackInfoCallback {
    final Audio532677 activity;
    final AudioItem val$item;

    Audio532677$17(Audio532677 activity, AudioItem audioitem) {
        this.activity = activity;
        val$item = audioitem;
    }

    @Override
    public final void onInfo(TrackInfo info) {
        // The progress dialogs are closed before dialog 2 is shown with the results.
        activity.removeDialog(3);
        activity.dismissProgress();

        activity.trackInfoTitle = val$item.c;
        // With no info, artist, album and year become empty strings. Title and description always
        // come from the item.
        if(info != null) {
            activity.trackInfoArtist = info.c;
            activity.trackInfoAlbum = info.d;
            activity.trackInfoYear = info.e;
        }
        else {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }

        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = val$item.d;

        // The fields must be filled before binding and refreshing, or the views show the previous
        // track.
        activity.bindTrackInfo();

        activity.showingTrackInfo = true;

        activity.refreshTrackInfoViews();
        activity.showDialog(2);
    }
}
