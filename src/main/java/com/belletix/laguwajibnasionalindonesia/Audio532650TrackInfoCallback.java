/*
 * Metadata callback that replaces the wait dialog with the track info dialog, taking title and
 * description from the item and artist, album and year from the lookup result.
 */
package com.belletix.laguwajibnasionalindonesia;

final class Audio532650TrackInfoCallback implements TrackInfoCallback
{
	final Audio532650 audio;
	final AudioItem item;
	
	Audio532650TrackInfoCallback(Audio532650 audio, AudioItem item)
	{
		this.audio = audio;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo2 trackInfo2)
	{
		// 3: wait dialog, 2: track info dialog
		audio.removeDialog(3);
		audio.clearTrackFields();
		audio.trackTitle = item.title;
		// A null result still opens the dialog, with those three fields blank.
		if (trackInfo2 != null)
		{
			audio.trackArtist = trackInfo2.artist;
			audio.trackAlbum = trackInfo2.album;
			audio.trackYear = trackInfo2.year;
		}
		else
		{
			audio.trackArtist = "";
			audio.trackAlbum = "";
			audio.trackYear = "";
		}
		audio.trackShoutcast = "";
		audio.trackDescription = item.description;
		audio.updateTrackLabels();
		audio.showingTrackInfo = true;
		audio.prepareTrackDialog();
		audio.showDialog(2);
	}
}
