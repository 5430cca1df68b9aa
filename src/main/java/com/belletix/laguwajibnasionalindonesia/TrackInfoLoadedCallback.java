package com.belletix.laguwajibnasionalindonesia;

final class TrackInfoLoadedCallback implements TrackInfoCallback
{
    final Audio532835 activity;
    final AudioItem item;
    
    TrackInfoLoadedCallback(final Audio532835 activity, final AudioItem item) {
        this.activity = activity;
        this.item = item;
    }
    
    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        // Dialog 3 is removed before dialog 2 is shown.
        this.activity.removeDialog(3);
        Audio532835.access$5300(this.activity);
        this.activity.trackInfoTitle = this.item.title;
        // A null trackInfo clears artist, album and comment, so values from a previous item never
        // carry over.
        if (trackInfo != null) {
            this.activity.trackInfoArtist = trackInfo.artist;
            this.activity.trackInfoAlbum = trackInfo.album;
            this.activity.trackInfoComment = trackInfo.comment;
        }
        else {
            this.activity.trackInfoArtist = "";
            this.activity.trackInfoAlbum = "";
            this.activity.trackInfoComment = "";
        }
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoLocation = this.item.location;
        Audio532835.access$5100(this.activity);
        // Set before showDialog(2) so the flag already holds when the dialog is built.
        this.activity.showingTrackInfo = true;
        Audio532835.access$5500(this.activity);
        this.activity.showDialog(2);
    }
}
