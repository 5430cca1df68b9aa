/*
 * Runnable that closes the wait dialog, resets the activity's track fields and shows the track
 * info dialog with only the item's title and description, leaving artist, album, year and stream
 * text empty.
 */
package com.belletix.laguwajibnasionalindonesia;

final class Audio532650ShowTrackInfo implements Runnable
{
	final Audio532650 audio;
	final AudioItem item;
	
	Audio532650ShowTrackInfo(Audio532650 audio, AudioItem item)
	{
		this.audio = audio;
		this.item = item;
	}
	
	@Override
	public final void run()
	{
		// 3: wait dialog, 2: track info dialog
		audio.removeDialog(3);
		audio.clearTrackFields();
		audio.prepareTrackDialog();
		audio.trackTitle = item.title;
		audio.trackArtist = "";
		audio.trackAlbum = "";
		audio.trackYear = "";
		audio.trackShoutcast = "";
		audio.trackDescription = item.description;
		audio.updateTrackLabels();
		audio.showingTrackInfo = true;
		audio.showDialog(2);		
	}
}
