package com.belletix.laguwajibnasionalindonesia;

final class Audio532629TrackInfoCallback implements TrackInfoCallback {
    final AudioItem val$audioItem;
    final Audio532629 this$0;

    Audio532629TrackInfoCallback(Audio532629 this$0, AudioItem audioItem)
    {
        this.this$0 =  this$0;
        val$audioItem = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo2 trackinfo)
    {
        // Dialog 3 is removed before the fields are filled and dialog 2 is shown, so dialog 2 is
        // built from these values.
        this$0.removeDialog(3);
        this$0.trackInfoTask = null; this$0.pendingItem = null;
        this$0.trackInfoTitle =  val$audioItem.title;
        // Without track info, artist, album and year are blank, leaving only the title and
        // description.
        if (trackinfo != null)
        {
            this$0.trackInfoArtist = trackinfo.artist;
            this$0.trackInfoAlbum = trackinfo.album;
            this$0.trackInfoYear = trackinfo.year;
        } else
        {
            this$0.trackInfoArtist = "";
            this$0.trackInfoAlbum = "";
            this$0.trackInfoYear = "";
        }
        // The Shoutcast field is always cleared on this path.
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$audioItem.description;
        this$0.trackInfoScrollY = 0;
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
    }
}
