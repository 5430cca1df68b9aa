/*
 * Shows the track-info dialog using only the AudioItem's title and description, with artist,
 * album, year and shoutcast fields blank. Unlike TrackInfoCallbackImpl, it calls
 * prepareTrackInfoDialog before filling the fields, then refreshes the text and shows dialog 2.
 */
package com.belletix.laguwajibnasionalindonesia;

final class TrackInfoLoadedRunnable implements Runnable {
    TrackInfoLoadedRunnable(Audio532624 audio, AudioItem item)
    {
		outer = audio;
		this.item = item;
	}

	@Override
	public final void run() {
		outer.removeDialog(3);
		outer.clearTrackInfo();
		outer.prepareTrackInfoDialog();
		outer.trackInfoTitle = item.title;
		outer.trackInfoArtist = "";
		outer.trackInfoAlbum = "";
		outer.trackInfoYear = "";
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		outer.updateTrackInfoText();
		outer.showingTrackInfo = true;
		outer.showDialog(2);
	}

	final Audio532624 outer;

	final AudioItem item;
}
