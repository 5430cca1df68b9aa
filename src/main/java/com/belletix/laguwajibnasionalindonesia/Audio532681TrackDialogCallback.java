package com.belletix.laguwajibnasionalindonesia;

import android.app.AlertDialog;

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
     * Only the neutral and positive buttons keep the dialog text in lastBadHtml. Any other button
     * leaves it unchanged.
     */
    @Override
    public final void onError(String text, int which) {
        switch (which) {

            case AlertDialog.BUTTON_NEUTRAL:
            case AlertDialog.BUTTON_POSITIVE:
                audio.lastBadHtml = text;
                break;
        }
    }
}
