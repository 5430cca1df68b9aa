package com.belletix.laguwajibnasionalindonesia;

final class Audio532677MetadataCallback implements MetadataTask2.DialogCallback {
    final Audio532677 activity;
    final AudioItem item;

    Audio532677MetadataCallback(Audio532677 activity, AudioItem audioitem) {
        this.activity = activity;
        item = audioitem;
    }

    @Override
    public final void onError(String s, int which) {
        // For which values -3 and -1 the prompt text is kept in lastBadHtml. Any other value
        // leaves it unchanged.
        switch(which) {
            case -3:
            case -1: {
                activity.lastBadHtml = s;

                break;
            }
            default: {
                return;
            }
        }
    }

    @Override
    public final void onMetadata(TrackInfo2 info) {
        activity.showTrackInfo(item, info);
    }
}
