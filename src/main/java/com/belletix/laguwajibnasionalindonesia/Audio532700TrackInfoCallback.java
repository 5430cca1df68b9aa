/*
 * Shows the result of a metadata read for one item. Title and description come from the item;
 * artist, album and year come from the TrackInfo2 result, or are blank when it is null. Dialog 3
 * is removed first, and prepareTrackInfoDialog runs just before dialog 2 opens.
 */
package com.belletix.laguwajibnasionalindonesia;

final class Audio532700TrackInfoCallback implements TrackInfoCallback {
	final Audio532700 audio;
	final AudioItem adjustedItem;
	
	Audio532700TrackInfoCallback(Audio532700 audio,
			AudioItem adjustedItem) {
		this.audio = audio;
		this.adjustedItem = adjustedItem;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo2 trackInfo) {
		audio.removeDialog(3);
		audio.clearTrackInfo();
		audio.trackInfoTitle = adjustedItem.title;
		if(null != trackInfo) {
			audio.trackInfoArtist = trackInfo.artist;
			audio.trackInfoAlbum = trackInfo.album;
			audio.trackInfoYear = trackInfo.year;
		} else {
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";
		}
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = adjustedItem.description;
		audio.updateTrackInfoText();
		audio.showingTrackInfo = true;
		audio.prepareTrackInfoDialog();
			
		audio.showDialog(2);
	}

}
