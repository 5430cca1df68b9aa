package com.belletix.laguwajibnasionalindonesia;

final class Audio532681TrackDialogCallback implements MetadataTask2.DialogCallback {

    final Audio532681 audio;
    final AudioItem item;

    Audio532681TrackDialogCallback(Audio532681 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onMetadata(TrackInfo2 trackInfo) {
        audio.showTrackInfo(item, trackInfo);
    }

    /**
     * Only the codes ERROR_IO and ERROR_NO_STATUS keep the text in lastBadHtml. Any other code
     * leaves it unchanged.
     */
    @Override
    public final void onError(String text, int code) {
        switch (code) {

            case MetadataTask2.ERROR_IO:
            case MetadataTask2.ERROR_NO_STATUS:
                audio.lastBadHtml = text;
                break;
        }
    }
}
