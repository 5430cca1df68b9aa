/*
 * Fills the activity's track-info fields from a fetched TrackInfo2 and shows the track-info
 * dialog. It removes dialog 3, clears old info, takes title and description from the AudioItem and
 * artist, album and year from the result (blank when the result is null), then refreshes the text,
 * prepares and shows dialog 2.
 */
package com.belletix.laguwajibnasionalindonesia;

final class TrackInfoCallbackImpl implements TrackInfoCallback {
    TrackInfoCallbackImpl(Audio532624 audio, AudioItem item)
    {
		outer = audio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo2 trackInfo) {
		outer.removeDialog(3);
		outer.clearTrackInfo();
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
		outer.updateTrackInfoText();
		outer.showingTrackInfo = true;
		outer.prepareTrackInfoDialog();
		outer.showDialog(2);
	}

	final Audio532624 outer;

	final AudioItem item;
}
