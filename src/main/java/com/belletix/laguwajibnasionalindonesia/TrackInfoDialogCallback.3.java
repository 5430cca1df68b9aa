package com.belletix.laguwajibnasionalindonesia;

final class TrackInfoDialogCallback implements TrackInfoFetcher.DialogCallback {
    final Audio532838 audio;
    final AudioItem item;

    TrackInfoDialogCallback(Audio532838 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onLoaded(TrackInfoPage page) {
        Audio532838.handleTrackInfoPage(this.audio, this.item, page);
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
