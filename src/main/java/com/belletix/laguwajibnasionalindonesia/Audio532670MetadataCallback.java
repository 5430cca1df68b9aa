/*
 * Forwards stream metadata to Audio532670.showTrackInfo with the item it was built for. On error
 * codes -3 or -1 it stores the given string as lastBadHtml; it ignores any other code.
 */
package com.belletix.laguwajibnasionalindonesia;

final class Audio532670MetadataCallback implements MetadataTask2.DialogCallback{

    @Override
    public final void onMetadata(TrackInfo2 trackinfo2){
        this.activity.showTrackInfo(item, trackinfo2);
    }

    @Override
    public final void onError(String s, int i){
        if(i == -3 || i == -1)
            activity.lastBadHtml = s;
    }

    final Audio532670 activity;
    final AudioItem item;

    Audio532670MetadataCallback(final Audio532670 activity, final AudioItem item)
    {
        this.activity = activity;
        this.item = item;
    }
}
