/*
 * Forwards a stream metadata result for one AudioItem to Audio532642.showTrackInfo. On an error it
 * records the message in the owner's lastBadHtml.
 */
package com.belletix.laguwajibnasionalindonesia;

final class Audio532642MetadataCallback implements MetadataTask2.DialogCallback
{
    final Audio532642 owner;
    final AudioItem item;

    Audio532642MetadataCallback(Audio532642 aInstance, AudioItem audioitem)
    {
        owner = aInstance;
        item = audioitem;
    }

    @Override
    public final void onMetadata(TrackInfo2 trackinfo2)
    {
        owner.showTrackInfo(item, trackinfo2);
    }

    @Override
    public final void onError(String s, int i)
    {
        // Only error codes -3 and -1 are recorded; any other code is ignored.
        if (i != -3 && i != -1)
        {
            return;
        } else
        {
            owner.lastBadHtml = s;
            return;
        }
    }
}
