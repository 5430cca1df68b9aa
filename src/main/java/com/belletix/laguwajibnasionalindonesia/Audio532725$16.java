package com.belletix.laguwajibnasionalindonesia;

final class Audio532725$16 implements TrackInfoLookup.DialogCallback {
    final Audio532725 owner;
    final AudioItem item;

    Audio532725$16(final Audio532725 owner,
                   final AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onResolved(final TrackInfo2 trackInfo) {
        Audio532725.access$3300(owner, item, trackInfo);
    }

    @Override
    public final void onFailed(final String failedUrl, final int errorCode) {
        //Remember the URL that failed with one of these error codes:
        if ((-3 == errorCode) || (-1 == errorCode)) {
            owner.lastBadHtml = failedUrl;
        }
    }
}
