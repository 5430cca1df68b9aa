/*
 * Forwards stream metadata for one item to the activity's track-info display. On error codes -3 or
 * -1 it keeps the error text in the activity's lastBadHtml, and it ignores other codes.
 */
package com.belletix.laguwajibnasionalindonesia;

final class ShoutcastDialogCallback implements MetadataTask2.DialogCallback
{
    final Audio532835 activity;
    final AudioItem item;
    
    ShoutcastDialogCallback(final Audio532835 activity, final AudioItem item) {
        this.activity = activity;
        this.item = item;
    }
    
    @Override
    public final void onMetadata(final TrackInfo2 streamMetadata) {
        this.activity.showTrackInfo(this.item, streamMetadata);
    }
    
    @Override
    public final void onError(final String s, final int n) {
        if (n == -3 || n == -1) {
            this.activity.lastBadHtml = s;
        }
    }
}
