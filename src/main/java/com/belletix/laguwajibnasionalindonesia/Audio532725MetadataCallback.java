/*
 * Passes one Audio532725 item's stream metadata result to the owner's showTrackInfo. On failure it
 * keeps the failing URL in lastBadHtml only for codes -3 and -1, and ignores every other code.
 */
package com.belletix.laguwajibnasionalindonesia;

final class Audio532725MetadataCallback implements MetadataTask2.DialogCallback {
    final Audio532725 owner;
    final AudioItem item;

    Audio532725MetadataCallback(final Audio532725 owner,
                   final AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onMetadata(final TrackInfo2 trackInfo) {
        owner.showTrackInfo(item, trackInfo);
    }

    @Override
    public final void onError(final String failedUrl, final int errorCode) {
        //Remember the URL that failed with one of these error codes:
        if ((-3 == errorCode) || (-1 == errorCode)) {
            owner.lastBadHtml = failedUrl;
        }
    }
}
