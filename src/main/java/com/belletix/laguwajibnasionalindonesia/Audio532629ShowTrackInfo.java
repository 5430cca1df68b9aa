package com.belletix.laguwajibnasionalindonesia;

final class Audio532629ShowTrackInfo implements Runnable {
    final AudioItem val$audioItem;
    final Audio532629 this$0;

    Audio532629ShowTrackInfo(Audio532629 this$0, AudioItem audioItem)
    {
        this.this$0 =  this$0;
        val$audioItem = audioItem;
    }

    @Override
    public final void run()
    {
        // This is the same path without track info: dialog 3 is removed, the fields are filled,
        // then dialog 2 is shown.
        this$0.removeDialog(3);
        this$0.trackInfoTask = null; this$0.pendingItem = null;
        this$0.trackInfoTitle = val$audioItem.title;
        this$0.trackInfoArtist = "";
        this$0.trackInfoAlbum = "";
        this$0.trackInfoYear = "";
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$audioItem.description;
        this$0.trackInfoScrollY = 0;
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
    }
}
