/*
 * Passes a metadata request's outcome for one AudioItem to the Audio532620 it was built with: a
 * result goes to showTrackInfo together with that item, error codes -1 and -3 keep the HTML in
 * lastBadHtml, and other codes do nothing.
 */
package com.belletix.laguwajibnasionalindonesia;

final class Audio532620MetadataCallback
    implements MetadataTask2.DialogCallback
{

    @Override
    public final void onMetadata(TrackInfo2 trackinfo2)
    {
        outer.showTrackInfo(item, trackinfo2);
    }

    @Override
    public final void onError(String html, int code)
    {
        switch(code)
        {
        default:
            return;

        case -1: 
        case -3: 
            outer.lastBadHtml = html;
            break;
        }
    }

    final AudioItem item;
    final Audio532620 outer;

    Audio532620MetadataCallback(Audio532620 audio532620, AudioItem audioitem)
    {
        outer = audio532620;
        item = audioitem;
    }
}
