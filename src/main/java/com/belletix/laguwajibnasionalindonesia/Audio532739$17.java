package com.belletix.laguwajibnasionalindonesia;

final class Audio532739$17 implements TrackInfoCallback {
	final Audio532739 outer;
	final AudioItem item;

	Audio532739$17(Audio532739 outer, AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo metaInfo) {
		outer.removeDialog(3);
		Audio532739.access$5300(outer);
		outer.trackInfoTitle = item.title;
		if (metaInfo != null) {
			outer.trackInfoArtist = metaInfo.artist;
			outer.trackInfoAlbum = metaInfo.album;
			outer.trackInfoYear = metaInfo.year;
		} else {
			outer.trackInfoArtist = "";
			outer.trackInfoAlbum = "";
			outer.trackInfoYear = "";
		}
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		Audio532739.access$5100(outer);
		outer.showingTrackInfo = true;
		Audio532739.access$5500(outer);
		outer.showDialog(2);
	}
}
