package com.belletix.laguwajibnasionalindonesia;

/**
 * Callback that keeps the activity and item it was created for and forwards the fetcher's results
 * to them.
 */
final class Audio532841$16 implements StreamMetadataFetcher.DialogCallback {
    final AudioItem item;
    final Audio532841 activity;

    Audio532841$16(Audio532841 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onResult(String badHtml, int whichButton)
    {
        // -1 and -3 equal DialogInterface.BUTTON_POSITIVE and BUTTON_NEUTRAL. Any other button
        // leaves lastBadHtml unchanged.
        if (whichButton == -3 || whichButton == -1) {
            activity.lastBadHtml = badHtml;
        }
    }

    @Override
    public final void onSelected(StreamMetadata metadata)
    {
        Audio532841.showTrackInfo(activity, item, metadata);
    }
}
