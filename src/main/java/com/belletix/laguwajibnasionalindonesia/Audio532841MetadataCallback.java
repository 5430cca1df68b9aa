/*
 * Hands a metadata lookup result for one AudioItem to the activity: metadata goes to showTrackInfo
 * with that item, and certain error codes store the text in lastBadHtml.
 */
package com.belletix.laguwajibnasionalindonesia;

final class Audio532841MetadataCallback implements MetadataTask2.DialogCallback {
    final AudioItem item;
    final Audio532841 activity;

    Audio532841MetadataCallback(Audio532841 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onError(String badHtml, int code)
    {
        // -1 and -3 are MetadataTask2.ERROR_NO_STATUS and ERROR_IO. Any other code (a timeout)
        // leaves lastBadHtml unchanged.
        if (code == -3 || code == -1) {
            activity.lastBadHtml = badHtml;
        }
    }

    @Override
    public final void onMetadata(TrackInfo2 metadata)
    {
        // The metadata is passed on without a null check.
        activity.showTrackInfo(item, metadata);
    }
}
