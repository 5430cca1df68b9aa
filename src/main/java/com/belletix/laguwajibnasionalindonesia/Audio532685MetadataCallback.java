/*
 * Passes the results of one stream metadata fetch back to Audio532685: metadata goes to
 * showTrackInfoAsync together with the item captured at construction, and some error texts are
 * kept in lastBadHtml.
 */
package com.belletix.laguwajibnasionalindonesia;

final class Audio532685MetadataCallback implements MetadataTask2.DialogCallback {
    final Audio532685 activity;
    final AudioItem item;
    
    Audio532685MetadataCallback(final Audio532685 activity, final AudioItem item) {
        this.activity = activity;
        this.item = item;
    }
    
    @Override
    public final void onMetadata(final TrackInfo2 streamMetadata) {
        // A null streamMetadata is forwarded unchanged; this callback does no checking of its own.
        this.activity.showTrackInfoAsync(this.item, streamMetadata);
    }
    
    /**
     * Only error codes -1 and -3 store the text. Every other code is ignored.
     */
    @Override
    public final void onError(final String lastBadHtml, final int n) {
        switch (n) {
            case -3:
            case -1: {
                this.activity.lastBadHtml = lastBadHtml;
            }
            default: {
            }
        }
    }
}
