/*
 * Routes a metadata result for one item to Audio532635.showTrackInfo; error codes -3 and -1 store
 * the returned HTML in lastHtml, and other errors do nothing.
 */
package com.belletix.laguwajibnasionalindonesia;

final class Audio532635MetadataCallback
		implements MetadataTask2.DialogCallback
{
	final Audio532635 owner;
	final AudioItem item;

	Audio532635MetadataCallback(Audio532635 audio, AudioItem audioItem)
	{
		owner = audio;
		item = audioItem;
	}

	@Override
	public final void onMetadata(TrackInfo2 trackInfo)
	{
		owner.showTrackInfo(item, trackInfo);
	}

	@Override
	public final void onError(String html, int status)
	{
		if ((status == -3) || (status == -1))
			owner.lastHtml = html;
	}
}
