/*
 * Passes metadata from a MetadataTask2 to the activity's showTrackInfo for the held item. On error
 * it keeps the returned HTML in lastBadHtml, but only for codes -3 and -1.
 */
package com.belletix.laguwajibnasionalindonesia;

final class TrackInfoDialogCallback2 implements MetadataTask2.DialogCallback {
    final Audio532719   activity;
    final AudioItem item;

    TrackInfoDialogCallback2(final Audio532719 actv, final AudioItem itm) {
        super();
        activity = actv;
        item = itm;
    }
    
    @Override
    public final void onMetadata(final TrackInfo2 info) {
        activity.showTrackInfo(item, info);
    }
    
    @Override
    public final void onError(final String html, final int errCode) {
        // only these two error codes keep the returned text
        switch (errCode) {
        case -3:
        case -1:
            activity.lastBadHtml = html;
            break;

        default:
            break;
        }
    }
}
