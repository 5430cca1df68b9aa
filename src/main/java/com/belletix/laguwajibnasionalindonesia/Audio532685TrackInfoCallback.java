package com.belletix.laguwajibnasionalindonesia;

final class Audio532685TrackInfoCallback implements TrackInfoCallback {
    final /* synthetic */ Audio532685 this$0;
    final /* synthetic */ AudioItem val$item;
    
    Audio532685TrackInfoCallback(final Audio532685 this$0, final AudioItem val$item) {
        this.this$0 = this$0;
        this.val$item = val$item;
    }
    
    @Override
    public final void onTrackInfo(final TrackInfo2 trackInfo) {
        // Dialog 3 is removed before dialog 2 is shown.
        this.this$0.removeDialog(3);
        this.this$0.showTrackTitle();
        this.this$0.trackInfoTitle = this.val$item.title;
        // A null result still shows the dialog, with empty artist, album and year.
        if (trackInfo != null) {
            this.this$0.trackInfoArtist = trackInfo.artist;
            this.this$0.trackInfoAlbum = trackInfo.album;
            this.this$0.trackInfoYear = trackInfo.year;
        }
        else {
            this.this$0.trackInfoArtist = "";
            this.this$0.trackInfoAlbum = "";
            this.this$0.trackInfoYear = "";
        }
        // Always cleared, so nothing from an earlier item carries over.
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$item.description;
        this.this$0.trackInfoScrollY = 0;
        // The flag is set before showDialog(2).
        this.this$0.showingTrackInfo = true;
        this.this$0.currentTask = null; this.this$0.pendingItem = null;
        this.this$0.showDialog(2);
    }
}
