/*
 * Takes a track-info lookup result for one item, clears the owner's pending fetch, and fills the
 * owner's track-info fields from the item and the result. It then removes dialog 3 and shows
 * dialog 2.
 */
package com.belletix.laguwajibnasionalindonesia;

final class Audio532687TrackInfoCallback implements TrackInfoCallback {
    final Audio532687 outer;
    final AudioItem item;
    
    Audio532687TrackInfoCallback(Audio532687 outer, AudioItem item) {
    	this.outer = outer;
    	this.item = item;
    }
	@Override
	public final void onTrackInfo(TrackInfo2 track_info) {
		this.outer.removeDialog(3);
		this.outer.metadataTask = null; this.outer.gettingTrackInfo = null;
		this.outer.trackInfoTitle = this.item.title;
		// A null result gives empty artist, album and year instead of nulls.
		if (track_info != null) {
			this.outer.trackInfoArtist = track_info.artist;
			this.outer.trackInfoAlbum = track_info.album;			
			this.outer.trackInfoYear = track_info.year;
		} else {
			this.outer.trackInfoArtist = "";
			this.outer.trackInfoAlbum = "";			
			this.outer.trackInfoYear = "";						
		}
		// This field is always blanked here, so a value from an earlier item is not shown.
		this.outer.trackInfoShoutcast = "";
		this.outer.trackInfoDescription = this.item.description;
		// The new text is shown from its top.
		this.outer.trackInfoScrollY = 0;
		this.outer.showingTrackInfo = true;
		this.outer.showDialog(2);
	}
};
