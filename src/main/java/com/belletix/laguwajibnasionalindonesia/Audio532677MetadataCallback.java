/*
 * Relays one audio item's metadata lookup to the activity. A result goes to showTrackInfo together
 * with the item given at construction, and error codes -3 and -1 record the html in lastBadHtml.
 */
package com.belletix.laguwajibnasionalindonesia;

final class Audio532677MetadataCallback implements MetadataTask2.DialogCallback {
    final Audio532677 activity;
    final AudioItem item;

    /**
     * Each callback is bound to one item, so each lookup needs its own instance.
     */
    Audio532677MetadataCallback(Audio532677 activity, AudioItem audioitem) {
        this.activity = activity;
        item = audioitem;
    }

    @Override
    public final void onError(String html, int code) {
        // For codes -3 and -1 the html is kept in lastBadHtml. Any other code
        // leaves it unchanged.
        switch(code) {
            case -3:
            case -1: {
                activity.lastBadHtml = html;

                break;
            }
            default: {
                return;
            }
        }
    }

    @Override
    public final void onMetadata(TrackInfo2 info) {
        activity.showTrackInfo(item, info);
    }
}
