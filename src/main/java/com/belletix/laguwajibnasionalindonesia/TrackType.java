package com.belletix.laguwajibnasionalindonesia;

/**
 * Where a track comes from, as named in a screen's R.array.*_track_types: an asset file in the
 * playlist's folder, a remote file, or a live stream.
 */
public enum TrackType {
	ASSET,
	REMOTE,
	LIVE;

	public boolean isLive() {
		return this == LIVE;
	}
}
