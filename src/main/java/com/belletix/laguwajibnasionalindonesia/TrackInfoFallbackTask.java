package com.belletix.laguwajibnasionalindonesia;

final class TrackInfoFallbackTask implements Runnable
{
    final Audio532835 activity;
    final AudioItem item;
    
    TrackInfoFallbackTask(final Audio532835 activity, final AudioItem item) {
        this.activity = activity;
        this.item = item;
    }
    
    @Override
    public final void run() {
        this.activity.removeDialog(3);
        Audio532835.access$5300(this.activity);
        // Same end state as TrackInfoLoadedCallback with null info, except access$5500 runs before
        // the fields are set rather than after.
        Audio532835.access$5500(this.activity);
        this.activity.trackInfoTitle = this.item.title;
        this.activity.trackInfoArtist = "";
        this.activity.trackInfoAlbum = "";
        this.activity.trackInfoComment = "";
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoLocation = this.item.location;
        Audio532835.access$5100(this.activity);
        this.activity.showingTrackInfo = true;
        this.activity.showDialog(2);
    }
}
