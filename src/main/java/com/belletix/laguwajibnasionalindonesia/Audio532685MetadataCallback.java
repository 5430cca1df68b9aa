package com.belletix.laguwajibnasionalindonesia;

final class Audio532685MetadataCallback implements MetadataTask2.DialogCallback {
    final /* synthetic */ Audio532685 this$0;
    final /* synthetic */ AudioItem val$item;
    
    Audio532685MetadataCallback(final Audio532685 this$0, final AudioItem val$item) {
        this.this$0 = this$0;
        this.val$item = val$item;
    }
    
    @Override
    public final void onMetadata(final TrackInfo2 streamMetadata) {
        this.this$0.showTrackInfoAsync(this.val$item, streamMetadata);
    }
    
    /**
     * Only button codes -1 and -3 store the text. Every other code is ignored.
     */
    @Override
    public final void onError(final String lastBadHtml, final int n) {
        switch (n) {
            case -3:
            case -1: {
                // Falls through into the empty default, which does nothing.
                this.this$0.lastBadHtml = lastBadHtml;
            }
            default: {
            }
        }
    }
}
