/*
 * Relays one metadata lookup's outcome to Audio532650: a result goes to showTrackInfo with the
 * stored item, and some errors store their HTML in lastBadHtml.
 */
package com.belletix.laguwajibnasionalindonesia;

final class Audio532650MetadataCallback implements MetadataTask2.DialogCallback
{
	final Audio532650 audio;
	final AudioItem item;
	
	Audio532650MetadataCallback(Audio532650 audio, AudioItem item)
	{
		this.audio = audio;
		this.item = item;
	}
	
	@Override
	public final void onMetadata(TrackInfo2 trackInfo)
	{
		// The item is kept from construction because onMetadata receives only the track info.
		audio.showTrackInfo(item, trackInfo);
	}

	@Override
	public final void onError(String html, int responseCode)
	{
		// Only codes -3 and -1 keep the HTML. Every other code is ignored.
		switch (responseCode)
		{
			case -3:
			case -1:
				audio.lastBadHtml = html;
				break;
				
			default:
				break;
		}
	}
}
