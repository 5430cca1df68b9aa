/*
 * Forwards a metadata result for one captured item to Audio532625 to show its track info dialog,
 * or, on some errors, keeps the returned HTML instead.
 */
package com.belletix.laguwajibnasionalindonesia;

final class Audio532625MetadataCallback implements MetadataTask2.DialogCallback {
    final Audio532625 audio;
    final AudioItem item;

    Audio532625MetadataCallback(Audio532625 audioArg,AudioItem itemArg){
        audio = audioArg;
        item = itemArg;
    }

    @Override
    public final void onMetadata(TrackInfo2 streamMetadata) {
        audio.showTrackInfoDialog(item, streamMetadata);
    }

    @Override
    public final void onError(String html, int code) {
        // Only codes -3 and -1 store the text; any other code is dropped.
        switch (code) {
            case -3:
            case -1:
                audio.lastBadHtml = html;
                break;
        }
    }
}
