package com.belletix.laguwajibnasionalindonesia;

/**
 * Receives the tags that {@link AssetMetadataTask} or {@link FileMetadataTask} read from a track,
 * or null when none could be read.
 */
public interface TrackInfoCallback {
	void onTrackInfo(TrackInfo2 trackInfo);
}
