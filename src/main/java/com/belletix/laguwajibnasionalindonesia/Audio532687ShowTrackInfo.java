/*
 * Runnable that shows Audio532687's track info dialog (2) for one item with only its title and
 * description, after removing dialog 3 and clearing metadataTask and gettingTrackInfo so no fetch
 * counts as running.
 */
package com.belletix.laguwajibnasionalindonesia;

final class Audio532687ShowTrackInfo implements Runnable {
    final Audio532687 outer;
    final AudioItem item;
    
    Audio532687ShowTrackInfo(Audio532687 outer, AudioItem item) {
    	this.outer = outer;
    	this.item = item;
    }

	@Override
	public final void run() {
		this.outer.removeDialog(3);
		this.outer.metadataTask = null; this.outer.gettingTrackInfo = null;
		// Fill the dialog box with very limited data.
		this.outer.trackInfoTitle = this.item.title;
		this.outer.trackInfoArtist = "";
		this.outer.trackInfoAlbum = "";
		this.outer.trackInfoYear = "";
		this.outer.trackInfoShoutcast = "";
		
		this.outer.trackInfoDescription = this.item.description;
		// The scroll goes back to the top for the new text.
		this.outer.trackInfoScrollY = 0;
		this.outer.showingTrackInfo = true;
		this.outer.showDialog(2);
	}
};
