package com.belletix.laguwajibnasionalindonesia;

final class Audio532685ShowTrackInfo implements Runnable {
    final /* synthetic */ Audio532685 this$0;
    final /* synthetic */ AudioItem val$item;
    
    Audio532685ShowTrackInfo(final Audio532685 this$0, final AudioItem val$item) {
        this.this$0 = this$0;
        this.val$item = val$item;
    }
    
    @Override
    public final void run() {
        // Same steps as a null trackInfo result: the title and description come from the item and
        // the other fields are empty.
        this.this$0.removeDialog(3);
        this.this$0.showTrackTitle();
        this.this$0.currentTask = null; this.this$0.pendingItem = null;
        this.this$0.trackInfoTitle = this.val$item.title;
        this.this$0.trackInfoArtist = "";
        this.this$0.trackInfoAlbum = "";
        this.this$0.trackInfoYear = "";
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$item.description;
        this.this$0.trackInfoScrollY = 0;
        this.this$0.showingTrackInfo = true;
        this.this$0.showDialog(2);
    }
}
