/*
 * Relays the result of one item's stream metadata fetch to Audio532682: metadata goes to
 * showTrackInfo together with the item captured at construction, and the text of some errors is
 * kept in lastBadHtml.
 */
package com.belletix.laguwajibnasionalindonesia;

final class Audio532682MetadataCallback implements MetadataTask2.DialogCallback {
    final Audio532682 outer;
    final AudioItem item;

    Audio532682MetadataCallback(Audio532682 audio, AudioItem audioItem) {
        this.outer = audio;
        this.item = audioItem;
    }

    @Override
    public final void onMetadata(TrackInfo2 trackInfo) {
        this.outer.showTrackInfo(this.item, trackInfo);
    }

    @Override
    public final void onError(String str, int i) {
        // Only the messages for result codes -3 and -1 are kept
        if (i == -3 || i == -1) {
            this.outer.lastBadHtml = str;
        }
    }
}
