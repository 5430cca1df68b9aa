/*
 * Relays the outcome of one MetadataTask2 fetch to the Audio532832 instance it was built with. A
 * result goes to showTrackInfo together with the audio item stored at construction, while an error
 * can at most leave its html in lastBadHtml.
 */
package com.belletix.laguwajibnasionalindonesia;

final class Audio532832MetadataCallback implements MetadataTask2.DialogCallback {
    final Audio532832 outer;
    final AudioItem item;

    Audio532832MetadataCallback(Audio532832 outer, AudioItem audioItem) {
        this.outer = outer;
        this.item = audioItem;
    }

    @Override // com.belletix.laguwajibnasionalindonesia.MetadataTask2.DialogCallback
    public final void onMetadata(TrackInfo2 trackInfo2) {
        this.outer.showTrackInfo(this.item, trackInfo2);
    }

    @Override // com.belletix.laguwajibnasionalindonesia.MetadataTask2.DialogCallback
    public final void onError(String html, int code) {
        // Only codes -3 and -1 record the html in lastBadHtml; all others are ignored.
        if (code == -3 || code == -1) {
            this.outer.lastBadHtml = html;
        }
    }
}
