/*
 * Forwards metadata for the captured item to Audio532629.showTrackInfo, and on failure may record
 * the returned HTML.
 */
package com.belletix.laguwajibnasionalindonesia;

final class Audio532629MetadataCallback implements MetadataTask2.DialogCallback {
    final AudioItem item;
    final Audio532629 activity;

    Audio532629MetadataCallback(Audio532629 activity, AudioItem audioItem)
    {
        this.activity =  activity;
        item = audioItem;
    }

    @Override
    public final void onMetadata(TrackInfo2 trackinfo2)
    {
        activity.showTrackInfo(item, trackinfo2);
    }

    @Override
    public final void onError(String s, int i)
    {
    	// The nested ifs return for every code except -3 and -1, so only those two codes save the
    	// text.
    	if (i != -3)
    		if(i != -1)
    			return;
    	activity.lastBadHtml = s;
    }
}
