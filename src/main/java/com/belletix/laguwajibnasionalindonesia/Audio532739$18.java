package com.belletix.laguwajibnasionalindonesia;

final class Audio532739$18 implements Runnable {
	final Audio532739 outer;
	final AudioItem item;

	Audio532739$18(Audio532739 outer, AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void run() {
		outer.removeDialog(3);
		Audio532739.access$5300(outer);
		Audio532739.access$5500(outer);
		outer.trackInfoTitle = item.title;
		outer.trackInfoArtist = "";
		outer.trackInfoAlbum = "";
		outer.trackInfoYear = "";
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		Audio532739.access$5100(outer);
		outer.showingTrackInfo = true;
		outer.showDialog(2);
	}
}
