package com.belletix.laguwajibnasionalindonesia;

final class Audio532650$16 implements TrackLookup.Listener
{
	final Audio532650 audio;
	final AudioItem item;
	
	Audio532650$16(Audio532650 audio, AudioItem item)
	{
		this.audio = audio;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfo(TrackLookupResult trackInfo)
	{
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
