package com.belletix.laguwajibnasionalindonesia;

final class TrackInfoCallbackImpl implements TrackInfoCallback {
    TrackInfoCallbackImpl(Audio532624 audio, AudioItem item)
    {
		outer = audio;
		this.item = item;
	}

	/**
	 * Dialog 3 is removed before dialog 2 is shown. A null trackInfo blanks artist, album and
	 * year, so values from an earlier track are not shown.
	 */
	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		outer.removeDialog(3);
		Audio532624.access$5300(outer);
		outer.trackInfoTitle = item.title;
		if (trackInfo != null) {
			outer.trackInfoArtist = trackInfo.artist;
			outer.trackInfoAlbum = trackInfo.album;
			outer.trackInfoYear = trackInfo.year;
		} else {
			outer.trackInfoArtist = "";
			outer.trackInfoAlbum = "";
			outer.trackInfoYear = "";
		}
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		Audio532624.access$5100(outer);
		outer.showingTrackInfo = true;
		Audio532624.access$5500(outer);
		outer.showDialog(2);
	}

	final Audio532624 outer;

	final AudioItem item;
}
