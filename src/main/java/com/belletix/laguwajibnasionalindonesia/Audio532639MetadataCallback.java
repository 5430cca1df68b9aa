package com.belletix.laguwajibnasionalindonesia;

/**
 * Passes track info for the captured item to showTrackInfo. Errors are not shown to the user here.
 */
final class Audio532639MetadataCallback implements MetadataTask2.DialogCallback {

    Audio532639MetadataCallback(Audio532639 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onMetadata(TrackInfo2 trackInfo2) {
        audio.showTrackInfo(item, trackInfo2);
    }

    @Override
    public final void onError(String s, int i) {
        // only these error codes keep the returned text
        switch (i) {
        case -3: 
        case -1: 
            audio.lastBadHtml = s;
            break;
        }
    }

    final Audio532639 audio;
    final AudioItem item;
}
