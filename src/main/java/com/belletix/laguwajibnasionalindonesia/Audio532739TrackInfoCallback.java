/*
 * Receives a tag lookup result for one Audio532739 item and shows it in dialog 2. It replaces
 * progress dialog 3 and clears the pending fetch first.
 */
package com.belletix.laguwajibnasionalindonesia;

final class Audio532739TrackInfoCallback implements TrackInfoCallback {
	final Audio532739 outer;
	final AudioItem item;

	Audio532739TrackInfoCallback(Audio532739 outer, AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo2 metaInfo) {
		outer.removeDialog(3);
		outer.infoTask = null; outer.pendingInfoItem = null;
		outer.trackInfoTitle = item.title;
		// A null result blanks artist, album and year, so values left from an earlier item are not
		// shown.
		if (metaInfo != null) {
			outer.trackInfoArtist = metaInfo.artist;
			outer.trackInfoAlbum = metaInfo.album;
			outer.trackInfoYear = metaInfo.year;
		} else {
			outer.trackInfoArtist = "";
			outer.trackInfoAlbum = "";
			outer.trackInfoYear = "";
		}
		// The Shoutcast row is always blank on this path.
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		outer.trackInfoScrollY = 0;
		outer.showingTrackInfo = true;
		outer.showDialog(2);
	}
}
