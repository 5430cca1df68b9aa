/*
 * Runnable that shows track-info dialog 2 for one item when no tag data is used. Only title and
 * description come from the item.
 */
package com.belletix.laguwajibnasionalindonesia;

final class Audio532739ShowTrackInfo implements Runnable {
	final Audio532739 outer;
	final AudioItem item;

	Audio532739ShowTrackInfo(Audio532739 outer, AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void run() {
		outer.removeDialog(3);
		// Ends the pending fetch before the result dialog appears.
		outer.infoTask = null; outer.pendingInfoItem = null;
		outer.trackInfoTitle = item.title;
		outer.trackInfoArtist = "";
		outer.trackInfoAlbum = "";
		outer.trackInfoYear = "";
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		// New text, so the dialog starts at its top.
		outer.trackInfoScrollY = 0;
		outer.showingTrackInfo = true;
		outer.showDialog(2);
	}
}
