/*
 * Forwards a metadata lookup for one item to Audio532838: metadata goes to showTrackInfo, and
 * error codes -3 and -1 keep the returned html in lastBadHtml.
 */
package com.belletix.laguwajibnasionalindonesia;

final class Audio532838TrackInfoDialogCallback implements MetadataTask2.DialogCallback {
    final Audio532838 audio;
    final AudioItem item;

    Audio532838TrackInfoDialogCallback(Audio532838 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onMetadata(TrackInfo2 trackInfo) {
        // Passes the item stored at construction together with the fetched metadata, so both reach
        // showTrackInfo as a pair.
        this.audio.showTrackInfo(this.item, trackInfo);
    }

    @Override
    public final void onError(String html, int statusCode) {
        // Only codes -3 and -1 keep the returned html in lastBadHtml. All other codes are ignored.
        switch (statusCode) {
            case -3:
            case -1:
                this.audio.lastBadHtml = html;
                return;
            case -2:
            default:
                return;
        }
    }
}
